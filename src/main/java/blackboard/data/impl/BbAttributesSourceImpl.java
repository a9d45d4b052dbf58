/*
 * Adapts a data object to BbAttributesSource: each getAttributes call asks the wrapped object for
 * its attribute set at that moment.
 */
package blackboard.data.impl;

import blackboard.data.BbAttributes;
import blackboard.data.BbAttributesSource;
import blackboard.data.IBbObject;

/**
 * Hands out the attributes of a data object.
 */
public class BbAttributesSourceImpl implements BbAttributesSource
{
  private final IBbObject _object;

  public BbAttributesSourceImpl( IBbObject object )
  {
    _object = object;
  }

  public BbAttributes getAttributes()
  {
    return _object.getBbAttributes();
  }
}
