/*
 * Base for persisted objects with an integer Order attribute, set to 0 at construction so getOrder
 * has a value before setOrder.
 */
package blackboard.platform.forms;

import blackboard.data.BbObject;

public abstract class OrderableElement extends BbObject
{
  private static final long serialVersionUID = -8060145489861094068L;

  public OrderableElement()
  {
    _bbAttributes.setInteger("Order", 0);
  }
  
  public int getOrder()
  {
    return _bbAttributes.getSafeInteger("Order");
  }
  
  public void setOrder(int i)
  {
    _bbAttributes.setInteger("Order", i);
  }
    
}
