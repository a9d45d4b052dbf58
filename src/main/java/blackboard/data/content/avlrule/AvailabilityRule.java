/*
 * Models an availability rule on a content item. The rule has a title, the content item's Id, a
 * list of criteria and a type that is USER or SYSTEM. All values sit in the shared attribute map
 * under the keys from AvailabilityRuleDef. The getters and setters read and write that map
 * directly, with no checks on the values. The nested Type enum fixes the allowed rule types and
 * the default given to a new rule.
 */
package blackboard.data.content.avlrule;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.List;

public class AvailabilityRule extends BbObject
{
  private static final long serialVersionUID = 3398199001770633564L;

  /**
   * Data type for rule object.
   */
  public static final DataType DATA_TYPE;

  static
  {
    DATA_TYPE = new DataType(AvailabilityRule.class);
  }

  /**
   * Defines type-safe enumeration for the rule types.
   */
  public static final class Type extends BbEnum
  {
    public static final Type USER = new Type("USER");

    public static final Type SYSTEM = new Type("SYSTEM");

    /**
     * Registers USER as the default; the constructor reads this value, so every new rule starts as
     * a USER rule until setType is called.
     */
    public static final Type DEFAULT = (Type) defineDefault(USER);

    private Type(String externalString)
    {
      super(externalString);
    }

    public static Type[] getValues()
    {
      return (Type[]) BbEnum.getValues(Type.class);
    }

    public static Type fromExternalString(String externalString) throws IllegalArgumentException
    {
      return (Type) BbEnum.fromExternalString(externalString, Type.class);
    }
  }

  /**
   * Creates a new <code>AvailabilityRule</code> instance.
   */
  public AvailabilityRule()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setString(AvailabilityRuleDef.TITLE, null);
    _bbAttributes.setId(AvailabilityRuleDef.CONTENT_ID, Id.UNSET_ID);
    _bbAttributes.setObject(AvailabilityRuleDef.CRITERIA);
    // Type.DEFAULT must already be set when this runs; it is set during class loading, before any
    // instance can be built.
    _bbAttributes.setBbEnum(AvailabilityRuleDef.RULE_TYPE, AvailabilityRule.Type.DEFAULT);
  }

  /**
   * @return iContentId  Id
   */
  public Id getContentId()
  {
    return (_bbAttributes.getSafeId(AvailabilityRuleDef.CONTENT_ID));
  }

  /**
   * @param iContentId  Id
   */
  public void setContentId(Id iContentId)
  {
    _bbAttributes.setId(AvailabilityRuleDef.CONTENT_ID, iContentId);
  }

  /**
   * @return title  string
   */
  public String getTitle()
  {
    return (_bbAttributes.getSafeString(AvailabilityRuleDef.TITLE));
  }

  /**
   * @param title  string
   */
  public void setTitle(String title)
  {
    _bbAttributes.setString(AvailabilityRuleDef.TITLE, title);
  }

  /**
   * @return criteria  List<AvailabilityCriteria>
   */
  @SuppressWarnings("unchecked")
  public List<AvailabilityCriteria> getAvailabilityCriteria()
  {
    // The unchecked cast holds only if every list stored through setAvailabilityCriteria holds
    // AvailabilityCriteria elements.
    return (List<AvailabilityCriteria>) _bbAttributes.getObject(AvailabilityRuleDef.CRITERIA);
  }

  /**
   * @param criteria  List<AvailabilityCriteria>
   */
  public void setAvailabilityCriteria(List<AvailabilityCriteria> criteria)
  {
    _bbAttributes.setObject(AvailabilityRuleDef.CRITERIA, criteria);
  }

  /**
   * @return Bb DataType
   */
  @Override
  public DataType getDataType()
  {
    return (AvailabilityRule.DATA_TYPE);
  }

  /**
  * @return type Type
  */
  public AvailabilityRule.Type getType()
  {
    return (AvailabilityRule.Type) _bbAttributes.getBbEnum(AvailabilityRuleDef.RULE_TYPE);
  }

  /**
  * @param eType Type
  */
  public void setType(AvailabilityRule.Type eType)
  {
    _bbAttributes.setBbEnum(AvailabilityRuleDef.RULE_TYPE, eType);
  }
}
