/*
 * Persistent record that ties one user to a key in one user map, with table columns bound by
 * annotations. It refers to a UserMap and a User by their Ids. A new object starts in state New
 * with synch status None. Plain getters and setters carry the data, and nothing that is set is
 * checked.
 */
package blackboard.platform.user.mapping.service;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Maps one user to a key in an outside system (a row of user_mapping), with the state of the
 * mapping and of its synchronization.
 */
@Table("user_mapping")
public class UserMapping extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(UserMapping.class);

  /**
   * The stored values listed in the annotation match the constant names one for one; keep both
   * lists in step when a state is added.
   */
  @EnumValueMapping(values = { "None", "New", "Modified", "Deleted" })
  public enum MappingState
  {
    None, New, Modified, Deleted
  }

  /**
   * Same pairing as MappingState: each listed value matches a constant of the same name, in the
   * same order.
   */
  @EnumValueMapping(values = { "None", "PendingFull" })
  public enum SynchStatus
  {
    None, PendingFull
  }

  @Column(value = "user_map_pk1", def = "userMapId")
  @RefersTo(UserMap.class)
  private Id _mapId;

  @Column(value = "users_pk1", def = "userId")
  @RefersTo(User.class)
  private Id _userId;

  @Column(value = "mapping_key", def = "mappingKey", multiByte = true)
  private String _mappingKey;

  /**
   * Defaults to New, so a mapping built in code counts as new until setMappingState changes it.
   */
  @Column(value = "mapping_state", def = "mappingState")
  private MappingState _mappingState = MappingState.New;

  /**
   * Defaults to None; PendingFull is the only other status.
   */
  @Column(value = "synch_status", def = "synchStatus")
  private SynchStatus _synchStatus = SynchStatus.None;

  public Id getMapId()
  {
    return _mapId;
  }

  public void setMapId(Id mapId)
  {
    _mapId = mapId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public String getMappingKey()
  {
    return _mappingKey;
  }

  public void setMappingKey(String mappingKey)
  {
    _mappingKey = mappingKey;
  }

  public MappingState getMappingState()
  {
    return _mappingState;
  }

  public void setMappingState(MappingState mappingState)
  {
    _mappingState = mappingState;
  }

  public SynchStatus getSynchStatus()
  {
    return _synchStatus;
  }

  public void setSynchStatus(SynchStatus synchStatus)
  {
    _synchStatus = synchStatus;
  }
}
