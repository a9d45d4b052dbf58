package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This helper class is used to retrieve due date exceptions for either
 * a single user or a user within a group.
 * 
 * For a group, the following rules decide between the members' values:
 * 
 * 1) 0 has higher precedence over all other values
 *    
 * If any member has an exception of 0, the result is 0.
 * 
 * 2) bigger values have higher precedence than smaller values
 *    
 * This ensures a deterministic outcome when members have different settings.
 *    
 */
public class DueDateExceptionHelper
{
    /**
     * This method determines the number of due date exceptions which apply
     * overall by performing a max algorithm where the max should favour 0 values
     * over any other value in the list.
     * @param courseId
     * @param groupId
     * @return
     */
    public static Integer getDueDateExceptionByGroup(Id courseId, Id groupId)
    {
        // Null means no available member has an exception set.
        Integer dueDateException = null;      

        List<GroupMembership> groupMemberships = GroupMembershipDAO.get().loadByGroupIdAndCourseId(
                                                    Arrays.asList(groupId),Arrays.asList(courseId));
        // The group's memberships are mapped to their course membership ids. The copy into a new
        // ArrayList makes the lazy transformed view concrete before it is handed to the loader.
        List<CourseMembership> associatedCourseMemberships = CourseMembershipDAO.get().loadWithUserByIds(
                new ArrayList<Id>(
                    Lists.transform(groupMemberships, new Function<GroupMembership, Id>()
                        {
                        @Override
                        public Id apply(GroupMembership groupMembership) { return groupMembership.getCourseMembershipId(); }
                        }))
            );
        for(CourseMembership associatedCourseMembership: associatedCourseMemberships)
        {
            //Membership is disabled, so do not consider its due date exception override.
            if (!associatedCourseMembership.getIsAvailable())
                continue;
                            
            Integer dueDateTmp = associatedCourseMembership.getDueDateException();
            if (dueDateTmp != null)
            {
                // Merge rule. The first non-null value is taken, a 0 always replaces the current
                // value, and a larger value replaces a smaller positive one. Once the result is 0
                // it never changes, because later values fail "dueDateException > 0". For example,
                // values 3, 7, 0, 5 give 3, then 7, then 0, and 0 stays.
                if( (dueDateException == null) || (dueDateTmp == 0) ||
                    (dueDateException > 0 && dueDateException < dueDateTmp))
                    dueDateException = dueDateTmp;
            }
        }
        
        return dueDateException;
    }

    /**
     * Convenience method to standardize the approach to calculating
     * due date overrides for a user.
     * 
     * @param membership
     * @return
     */
    public static Integer getDueDateExceptionByUser(CourseMembership membership)
    {
        // A null or unavailable membership gives null, which is the same result as having no
        // exception.
        return membership == null || !membership.getIsAvailable() ? null : membership.getDueDateException();
    }
}
