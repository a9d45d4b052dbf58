/*
 * A persistent custom-link row, each owned by one handler through handlerId, with a display order
 * and a Type stored in link_type. DataIntegrationHandlerManagerImpl sets handlerId when it saves
 * links, and looks links up by that attribute to delete them.
 */
package blackboard.platform.dataintegration.framework;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A custom link that a data integration handler adds to its integrations' pages (table
 * data_intgr_handler_link).
 */
@Table("data_intgr_handler_link")
public class DataIntegrationHandlerLink extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(DataIntegrationHandlerLink.class);

  /** Where the link is shown: on each integration, or on the handler's type. */
  @EnumValueMapping(values = { "I", "T" })
  public enum Type
  {
    Integration, IntegrationType;

    /** The type named (case-insensitive); an unknown name throws EnumConstantNotPresentException. */
    public static Type fromValue(String value)
    {
      for (Type t : values())
      {
        // This matches the constant name, not the stored code. fromValue("integration") gives
        // Integration, while fromValue("I") throws. A null value matches nothing and also throws.
        if (t.name().equalsIgnoreCase(value))
        {
          return t;
        }
      }
      throw new EnumConstantNotPresentException(Type.class, value);
    }
  }

  @Column(value = "data_intgr_handler_pk1", def = "handlerId")
  @RefersTo(DataIntegrationHandler.class)
  private Id _handlerId;

  @Column(value = "name", multiByte = true)
  private String _name;

  @Column(value = "action_url", multiByte = true)
  private String _actionURL;

  /**
   * Nothing here sorts, checks or renumbers this value, so two links may share an order.
   */
  @Column("display_order")
  private int _displayOrder;

  @Column("link_type")
  private Type _type;

  public Id getHandlerId()
  {
    return _handlerId;
  }

  public void setHandlerId(Id handlerId)
  {
    _handlerId = handlerId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getActionURL()
  {
    return _actionURL;
  }

  public void setActionURL(String actionURL)
  {
    _actionURL = actionURL;
  }

  public int getDisplayOrder()
  {
    return _displayOrder;
  }

  public void setDisplayOrder(int displayOrder)
  {
    _displayOrder = displayOrder;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }
}
