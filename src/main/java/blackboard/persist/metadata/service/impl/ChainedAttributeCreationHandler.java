/*
 * Handlers are added through the inherited LinkedList methods and run by handleCreate in list
 * order. The _done list records which ones finished, so rollbackCreate undoes only those.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.metadata.service.AttributeCreationHandler;
import blackboard.persist.metadata.service.FatalRollbackException;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs creation steps in order; a rollback undoes the steps that completed, last first.
 */
public class ChainedAttributeCreationHandler extends LinkedList<AttributeCreationHandler> implements AttributeCreationHandler
{
  private static final long serialVersionUID = 1L;

  /**
   * Finished handlers with the newest at the head, because addFirst is used; rollbackCreate walks
   * it head to tail.
   */
  private final LinkedList<AttributeCreationHandler> _done = new LinkedList<AttributeCreationHandler>();

  public ChainedAttributeCreationHandler()
  {
  }

  public ChainedAttributeCreationHandler(List<? extends AttributeCreationHandler> handlers)
  {
    super(handlers);
  }

  @Override
  public void handleCreate() throws Exception
  {
    // Clearing first means a repeated run rolls back only its own steps. Example: members A, B, C
    // where B throws leaves _done as [A]; C never runs, and rollback undoes A only.
    _done.clear();
    for (AttributeCreationHandler handler : this)
    {
      handler.handleCreate();
      _done.addFirst(handler);
    }
  }

  @Override
  public void rollbackCreate() throws FatalRollbackException
  {
    for (AttributeCreationHandler handler : _done)
    {
      handler.rollbackCreate();
    }
    // Skipped if a rollbackCreate throws, so _done then still holds the failed handler and the
    // ones after it.
    _done.clear();
  }
}
