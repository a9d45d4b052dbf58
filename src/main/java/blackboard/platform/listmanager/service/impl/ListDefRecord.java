package blackboard.platform.listmanager.service.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.listmanager.MaterializedList;

import java.util.Calendar;

/**
 * The stored row of a list definition (table list_definition, view list_definition_vw); the view
 * adds the latest materialized list of the definition.
 */
public class ListDefRecord extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(ListDefRecord.class);

  public enum ListType
  {
    EMAIL, ADVANCED
  }

  public enum Availability
  {
    ALL, SELECTED
  }

  private String _name;
  private String _description;
  private ListType _type;
  /**
   * A new definition is available in all contexts and is available, and it is not refreshable
   * until set.
   */
  private Availability _contextAvailability = Availability.ALL;
  private String _typeKey;
  private boolean _isAvailable = true;
  private boolean _isRefreshable;
  private String _pointOfContact;
  private int _versions;
  /**
   * The id stays unset unless the view filled it, so a record built in memory yields a
   * materialized list with a null id.
   */
  private Id _mlId = Id.UNSET_ID;
  private String _mlName;
  private String _mlDescription;
  private Calendar _mlTimestamp;
  /**
   * Null until getCurrentMaterializedList builds it from the ml_* fields or
   * setCurrentMaterializedList sets it.
   */
  private MaterializedList _currentMaterializedList;

  /**
   * A new record starts with an unset id, so the manager takes it for a new definition (as it does
   * a copy) and not for an existing one.
   */
  public ListDefRecord()
  {
    setId(Id.UNSET_ID);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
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

  public ListType getType()
  {
    return _type;
  }

  public void setType(ListType type)
  {
    _type = type;
  }

  public Availability getContextAvailability()
  {
    return _contextAvailability;
  }

  public void setContextAvailability(Availability contextAvailability)
  {
    _contextAvailability = contextAvailability;
  }

  public String getTypeKey()
  {
    return _typeKey;
  }

  public void setTypeKey(String typeKey)
  {
    _typeKey = typeKey;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable(boolean isAvailable)
  {
    _isAvailable = isAvailable;
  }

  public boolean getIsRefreshable()
  {
    return _isRefreshable;
  }

  public void setIsRefreshable(boolean isRefreshable)
  {
    _isRefreshable = isRefreshable;
  }

  public String getPointOfContact()
  {
    return _pointOfContact;
  }

  public void setPointOfContact(String pointOfContact)
  {
    _pointOfContact = pointOfContact;
  }

  public int getVersions()
  {
    return _versions;
  }

  public void setVersions(int versions)
  {
    _versions = versions;
  }

  public Id getMLId()
  {
    return _mlId;
  }

  public void setMLId(Id mlId)
  {
    _mlId = mlId;
  }

  public String getMLName()
  {
    return _mlName;
  }

  public void setMLName(String mlName)
  {
    _mlName = mlName;
  }

  public String getMLDescription()
  {
    return _mlDescription;
  }

  public void setMLDescription(String mlDescription)
  {
    _mlDescription = mlDescription;
  }

  public Calendar getMLTimestamp()
  {
    return _mlTimestamp;
  }

  public void setMLTimestamp(Calendar mlTimestamp)
  {
    _mlTimestamp = mlTimestamp;
  }

  /**
   * @return the list last materialized from this definition in this session, else null.
   */
  /**
   * The latest version: the one set here, or else the one the view loaded (ml_* columns), whose id
   * is null when the list was never materialized.
   */
  public MaterializedList getCurrentMaterializedList()
  {
    if (null == _currentMaterializedList)
    {
      MaterializedList latest = new MaterializedList();
      // Only a valid primary key is carried over. Any other ml id leaves the list without an id.
      latest.setId(Id.isValidPkId(_mlId) ? _mlId : null);
      latest.setName(_mlName);
      latest.setDescription(_mlDescription);
      latest.setTimestamp(_mlTimestamp);
      // The parent id and type key come from this definition, not from the ml_* columns.
      latest.setParentListDefinitionId(getId());
      latest.setTypeKey(_typeKey);
      // The built list is cached. Later changes to the ml_* fields do not reach it until
      // setCurrentMaterializedList replaces it, and setting null makes the next call rebuild it.
      _currentMaterializedList = latest;
    }
    return _currentMaterializedList;
  }

  public void setCurrentMaterializedList(MaterializedList currentMaterializedList)
  {
    _currentMaterializedList = currentMaterializedList;
  }
}
