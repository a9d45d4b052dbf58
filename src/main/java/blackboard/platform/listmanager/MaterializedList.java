package blackboard.platform.listmanager;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.listmanager.service.MaterializedListMemberManagerFactory;
import blackboard.platform.listmanager.service.MaterializedListMemberManager;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * A version of a list definition with its members fixed (table materialized_list).
 */
public class MaterializedList extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(MaterializedList.class);

  private Id _parentListDefinitionId = Id.UNSET_ID;
  private String _name;
  private String _description;
  /**
   * Defaults to the time this object was created.
   */
  private Calendar _timestamp = Calendar.getInstance();
  /**
   * Chooses the member manager getMemberList uses; materialize copies it from the definition.
   */
  private String _typeKey;
  /**
   * Null unless loaded with the recipient count.
   */
  private Integer _numberOfRecipients;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentListDefinitionId()
  {
    return _parentListDefinitionId;
  }

  public void setParentListDefinitionId(Id parentListDefinitionId)
  {
    _parentListDefinitionId = parentListDefinitionId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Calendar getTimestamp()
  {
    return _timestamp;
  }

  public void setTimestamp(Calendar timestamp)
  {
    _timestamp = timestamp;
  }

  /**
   * @return the key of the member manager that holds this list's members.
   */
  public String getTypeKey()
  {
    return _typeKey;
  }

  public void setTypeKey(String typeKey)
  {
    _typeKey = typeKey;
  }

  /**
   * @return the number of members, when loaded with the recipient count, else null.
   */
  public Integer getNumberOfRecipients()
  {
    return _numberOfRecipients;
  }

  public void setNumberOfRecipients(Integer numberOfRecipients)
  {
    _numberOfRecipients = numberOfRecipients;
  }

  /**
   * @return the members of this list, read through the member manager of its type.
   */
  public List<MaterializedListMember> getMemberList(Connection con) throws PersistenceException
  {
    // The manager is chosen by this list's type key.
    MaterializedListMemberManager mgr = MaterializedListMemberManagerFactory.getInstance(_typeKey);
    return mgr.getMembers(getId(), null, null);
  }
}
