package blackboard.data.content;

import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * The GroupUpload class is used to represent individual uploads within a group
 * 
 * @see Upload
 * 
 * 
 */

@PublicAPI
public class GroupUpload extends Upload
{
  public static final DataType DATA_TYPE = new DataType(GroupUpload.class);
  /** Serial Id */
  private static final long serialVersionUID = -5270046608634843157L;

  /**
   * Default Constructor
   */
  public GroupUpload()
  {
    //Initial Values
    setGroupId(Id.UNSET_ID);
  }

  /**
   * Get the Id of the group for this upload
   * @return Id of the group
   */
  public Id getGroupId()
  {
    // Read with getSafeId, so callers get an Id object rather than null.
    return _bbAttributes.getSafeId(GroupUploadDef.GROUP_ID);
  }

  /**
   * Set the group for this upload
   * @param groupId - Id of the group
   */
  public void setGroupId(Id groupId)
  {
    _bbAttributes.setId(GroupUploadDef.GROUP_ID, groupId);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Only the group id is required; an unset id makes this throw.
   */
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    if (!getGroupId().isSet())
    {
      ve
          .addWarning(new ValidationWarning("Required field not set.", "GroupId value must be set."));
    }

    if(ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
