package blackboard.platform.forms;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Links a Form to an entity which is associated with it.
 */
public class FormAssociation extends BbObject
{
  private static final long serialVersionUID = 7828392245261066415L;

  public static final DataType DATA_TYPE = new DataType(FormAssociation.class);

  /**
   * Create a new blank form association.
   */
  public FormAssociation()
  {
    // A blank association starts with the unset id rather than null so the form id is always
    // present.
    _bbAttributes.setId("formId", Id.UNSET_ID);
    _bbAttributes.setString("entityId", null);
  }
  
  /**
   * Create a form association given the form Id and an entity Id. 
   * @param formId the form Id.
   * @param entityId the entity Id.
   */
  public FormAssociation(Id formId, String entityId)
  {
    // Values are stored as given; neither argument is checked for null.
    _bbAttributes.setId("formId", formId);
    _bbAttributes.setString("entityId", entityId);
  }

  /* (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /**
   * Returns the EntityId of the item which should be used with Forms.
   * 
   * @return the EntityId of the item which should be used with Forms.
   */
  public String getEntityId()
  {
    return _bbAttributes.getSafeString("entityId");
  }

}
