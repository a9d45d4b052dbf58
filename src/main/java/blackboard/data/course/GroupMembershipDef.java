package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Definition class for {@link GroupMembership}
 *
 *
 */
@PublicAPI
public interface GroupMembershipDef extends BbObjectDef
{
  /** attribute key used to retrieve the course membership associated with this object */
	public static final String COURSE_MEMBERSHIP_ID = "courseMembershipId";
  /** attribute key used to retrieve the group associated with this object */
	public static final String GROUP_ID = "groupId";
  /** attribute key used to retrieve the group role associated with this object */
	public static final String GROUP_ROLE = "groupRoleIdentifier";
}
