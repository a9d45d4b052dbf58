package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Provides a view of group membership
 *
 */
@Table(value = "group_users")
public class GroupMembershipView extends AbstractIdentifiable {

  /**
   * Read-oriented mapping of group_users rows linking a course membership to a group.
   */
  public static final DataType DATA_TYPE = new DataType(GroupMembershipView.class);

  public GroupMembershipView() {}

  /**
   * @return course membership id for this group membership
   */
  public Id getCourseUserId() {
    return _courseUserId;
  }

  public void setCourseUserId(Id courseUserId) {
    _courseUserId = courseUserId;
  }

  /**
   * @returns associated group id for this group membership
   */
  public Id getGroupId() {
    return _groupId;
  }

  /**
   * @param groupId set the group id for this membership
   *
   */
  public void setGroupId(Id groupId) {
    _groupId = groupId;
  }

  /**
   * Holds the course membership id (course_users_pk1), not the user id, so it must be mapped
   * through the course membership to reach a user.
   */
  @Column("course_users_pk1")
  @RefersTo(CourseUserInformation.class)
  private Id _courseUserId;

  @Column("groups_pk1")
  @RefersTo(GroupView.class)
  private Id _groupId;

}
