/*
 * An entitlement data object holding a uid, label, type and owning plug-in id. Equality and
 * hashing use only the uid, so entitlements loaded separately compare equal in sets and maps
 * whenever their uids match. toString returns the uid.
 */
package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A permission to do something, named by its uid (for example "system.user.DELETE"). Two
 * entitlements are equal when their uids are equal.
 */
public class Entitlement extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(Entitlement.class);

  /**
   * Where an entitlement applies; stored by name in entitlement.entitlementtype.
   */
  public enum Type
  {
    System, Course, Node;

    /**
     * Returns the constant names in declaration order: System, Course, Node.
     */
    public static String[] stringValues()
    {
      Type[] values = values();
      String[] result = new String[values.length];
      for (int i = 0; i < values.length; i++)
      {
        result[i] = values[i].name();
      }
      return result;
    }
  }

  private String entitlementUid;
  private String label;
  private Type type;
  /**
   * The plug-in id starts as Id.UNSET_ID, not null; the other fields start null unless the uid
   * constructor is used.
   */
  private Id plugInId = Id.UNSET_ID;

  public Entitlement()
  {
  }

  public Entitlement(String entitlementUid)
  {
    this.entitlementUid = entitlementUid;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getEntitlementUid()
  {
    return entitlementUid;
  }

  public void setEntitlementUid(String entitlementUid)
  {
    this.entitlementUid = entitlementUid;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public Id getPlugInId()
  {
    return plugInId;
  }

  public void setPlugInId(Id plugInId)
  {
    this.plugInId = plugInId;
  }

  @Override
  public boolean equals(Object o)
  {
    // Label, type and plug-in id are ignored here. Two entitlements whose uids are both null are
    // equal.
    return o instanceof Entitlement && java.util.Objects.equals(entitlementUid, ((Entitlement) o).entitlementUid);
  }

  @Override
  public int hashCode()
  {
    // A null uid hashes to 0, consistent with equals treating two null uids as equal.
    return entitlementUid == null ? 0 : entitlementUid.hashCode();
  }

  @Override
  public String toString()
  {
    // Returns null when no uid has been set.
    return entitlementUid;
  }
}
