/*
 * Calls handleRemove on each member in list order, with no undo step.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.metadata.service.AttributeDeletionHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs deletion steps in order.
 */
public class ChainedAttributeDeletionHandler extends LinkedList<AttributeDeletionHandler> implements AttributeDeletionHandler
{
  private static final long serialVersionUID = 1L;

  public ChainedAttributeDeletionHandler()
  {
  }

  public ChainedAttributeDeletionHandler(List<? extends AttributeDeletionHandler> handlers)
  {
    super(handlers);
  }

  @Override
  public void handleRemove() throws Exception
  {
    // The first exception stops the loop and propagates, leaving earlier removals done and later
    // ones not run. An empty list does nothing.
    for (AttributeDeletionHandler handler : this)
    {
      handler.handleRemove();
    }
  }
}
