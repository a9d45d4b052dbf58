/*
 * Defines a tab-group domain collection that refuses calculate() by always throwing
 * UnsupportedOperationException.
 */
package blackboard.platform.security;

public class TabGroupCollection extends DomainCollection
{
  public TabGroupCollection()
  {
    super(DomainCollection.Type.TabGroup);
  }
  
  /**
   * Callers must not invoke calculate() on this collection, because it fails instead of returning.
   */
  @Override
  public void calculate()
  {
    throw new UnsupportedOperationException("calculate() should not be called on TabGroupCollection because tab groups are not supported in legacy domains subsystem");
  }
}
