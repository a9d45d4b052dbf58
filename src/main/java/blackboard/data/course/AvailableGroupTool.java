/*
 * Links one course group to one tool through the group_application table. The group's key and the
 * tool's application handle are mapped columns, and a loaded Group object can also be attached in
 * memory.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A tool (by application handle) made available to a course group.
 */
@Table("group_application")
public class AvailableGroupTool extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(AvailableGroupTool.class);

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id groupId;

  @Column("application")
  private String applicationHandle;

  /**
   * This field is transient and has no column, so Java serialization leaves it out. Only setGroup
   * fills it, and setGroupId does not change it.
   */
  private transient Group group;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getGroupId()
  {
    return groupId;
  }

  public void setGroupId(Id groupId)
  {
    this.groupId = groupId;
  }

  public String getApplicationHandle()
  {
    return applicationHandle;
  }

  public void setApplicationHandle(String applicationHandle)
  {
    this.applicationHandle = applicationHandle;
  }

  public Group getGroup()
  {
    return group;
  }

  public void setGroup(Group group)
  {
    this.group = group;
  }
}
