package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.group.impl.GroupRoleDAO;
import blackboard.platform.security.GroupRole;
import blackboard.platform.validation.constraints.NotNull;

/**
 * Data object to store membership information tying a student's course membership to a {@link Group}.
 *
 */
@Table(value = "group_users")
@PublicAPI
public class GroupMembership extends AbstractIdentifiable
{

  /**
   * Shared type token returned by getDataType for every instance, so all memberships report the
   * same DataType.
   */
  public static final DataType DATA_TYPE = new DataType(GroupMembership.class);
  @Column(value = "groups_pk1")
  @RefersTo(Group.class)
  private Id groupId;
  @Column(value = "course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id courseMembershipId;
  /**
   * Defaults to the participant role, so a new membership passes the null-role check in validate
   * without an explicit set.
   */
  @Column(value = "group_role", multiByte = true)
  private String groupRoleIdentifier = "BB_PARTICIPANT";

  @NotNull(message = "group.membership.group.id.required", bundle = "groups")
  public Id getGroupId()
  {
    return groupId;
  }

  public void setGroupId(Id groupId)
  {
    this.groupId = groupId;
  }

  @NotNull(message = "group.membership.course.mem.id.required", bundle = "groups")
  public Id getCourseMembershipId()
  {
    return courseMembershipId;
  }

  public void setCourseMembershipId(Id courseMembershipId)
  {
    this.courseMembershipId = courseMembershipId;
  }

  @NotNull(message = "group.membership.group.role.required", bundle = "groups")
  public String getGroupRoleIdentifier()
  {
    return groupRoleIdentifier;
  }

  public void setGroupRoleIdentifier(String role)
  {
    this.groupRoleIdentifier = role;
  }


  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }


  /**
   * Gets the {@link GroupRole} corresponding to this object. <br>
   * <em>Note</em>: This object does not load the corresponding {@link GroupRole} object during load time.
   *               Use this method instead to load on-demand.
   * @return the {@link GroupRole} associated with this object.
   * @throws KeyNotFoundException If the corresponding {@link GroupRole} is not found.
   */
  public GroupRole getRole() throws KeyNotFoundException
  {
    // Looks the role up on every call and does not cache it; a null identifier is passed straight
    // to the DAO.
    return GroupRoleDAO.get().loadByIdentifier(this.getGroupRoleIdentifier());
  }

  /**
   * Validation does not validate uniqueness, just required fields
   *
   * @see blackboard.data.BbObject#validate()
   */
  public void validate() throws ValidationException
  {
    // Collects all missing-field warnings first and throws once, so the caller sees every problem
    // together rather than only the first.
    ValidationException ve = new ValidationException();
    Id iCourseMembershipId = getCourseMembershipId();
    Id iGroupId = getGroupId();
    // An Id equal to UNSET_ID counts as missing, the same as null.
    if (iCourseMembershipId == null || iCourseMembershipId.equals(Id.UNSET_ID))
    {
      ve.addWarning(new ValidationWarning("Required field not set", "CourseMembershipId value must be set."));
    }
    if ( iGroupId == null || iGroupId.equals(Id.UNSET_ID) )
    {
      ve.addWarning(new ValidationWarning("Required field not set", "GroupId value must be set."));
    }
    // The role is only checked for null; an empty string passes here.
    if ( getGroupRoleIdentifier() == null )
    {
      ve.addWarning(new ValidationWarning("Required field not set", "GroupRoleIdentifier value must be set."));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }


}
