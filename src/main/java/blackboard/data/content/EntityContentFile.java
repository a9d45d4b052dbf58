package blackboard.data.content;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.LoaderKey;
import blackboard.persist.PersisterKey;

/**
 * The EntityContentFile class represents a file uploaded to an entity.
 * 
 * 
 */

@LoaderKey("EntityContentFileDbLoader")
@PersisterKey("EntityContentFileDbPersister")
public class EntityContentFile extends AbstractContentFile
{
  public static final DataType DATA_TYPE = new DataType(EntityContentFile.class);
  /** Serial Id */
  private static final long serialVersionUID = 5680856048090788385L;

  /**
   * Constructor
   */
  public EntityContentFile()
  {
    // Both ids start unset so that validate can find an entity id that was never assigned.
    _bbAttributes.setId(EntityContentFileDef.ENTITY_ID, Id.UNSET_ID);
    _bbAttributes.setId("ContentId", Id.UNSET_ID);
  }

  /**
   * Retrieve the Id of the Entity this file is attached to
   * 
   * @return Id of the entity.
   */
  public Id getEntityId()
  {
    return _bbAttributes.getId(EntityContentFileDef.ENTITY_ID);
  }

  /**
   * Set the Entity this item is attached to.
   * 
   * @param iEntityId
   *          the id of the entity.
   */
  public void setEntityId(Id iEntityId)
  {
    _bbAttributes.setId(EntityContentFileDef.ENTITY_ID, iEntityId);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Only the entity id is checked; an unset id adds a warning and the exception is thrown.
   */
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    if (!getEntityId().isSet())
    {
      ve
          .addWarning(new ValidationWarning("Required field not set.", "EntityId value must be set."));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }

}
