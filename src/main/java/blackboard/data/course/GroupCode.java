/*
 * A persisted row in bb_groupcode that links a batch uid to a group and to that group's course. It
 * holds plain getters and setters with no validation; each field maps to one column.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("bb_groupcode")
public class GroupCode extends AbstractIdentifiable
{

  /**
   * Identifies this type to the persistence layer, as Group.DATA_TYPE does for groups.
   */
  public static final DataType DATA_TYPE = new DataType(GroupCode.class);
  
  @Column("batch_uid")
  private String batchUID;
  
  @Column("group_pk1")
  @RefersTo(Group.class)
  private Id groupId;
  
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id courseId;

  public String getBatchUID()
  {
    return this.batchUID;
  }
  public void setBatchUID(String uid)
  {
    this.batchUID = uid;
  }

  public Id getGroupId()
  {
    return this.groupId;
  }
  public void setGroupId(Id id)
  {
    this.groupId = id;
  }

  public Id getCourseId() 
  {
    return courseId;
  }
  public void setCourseId(Id id) 
  {
    courseId = id;
  }
}
