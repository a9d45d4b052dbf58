package blackboard.platform.gradebook2.impl;

import blackboard.data.course.BaseCourseMembershipPersistListener;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.impl.CourseRoleDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes delegated grading assignments when a member's course role changes
 * from a grader role to a different role.
 */
public class DelegatedGraderCourseMembershipPersistListener extends BaseCourseMembershipPersistListener {

    /**
     * Runs on every membership update; work is done only when the role actually changes.
     */
    @Override
    public void onUpdateCourseMembership(CourseMembership oldCourseMembership, CourseMembership newCourseMembership)
    {
        Id courseId = newCourseMembership.getCourseId();
        Id userId = newCourseMembership.getUserId();
        
        if (roleChanged(oldCourseMembership, newCourseMembership))
        {
            //get a list of possible grader roles
            List<CourseRole> graderRoles = new ArrayList<CourseRole>();
            // The first list is replaced at once; a role holding both entitlements appears twice,
            // which is harmless since each list entry only sets a flag.
            graderRoles = CourseRoleDAO.get().loadWithEntitlement("course.gradebook-reconcile.EXECUTE");
            graderRoles.addAll(CourseRoleDAO.get().loadWithEntitlement("course.gradebook.MODIFY"));
            
            Id newRoleId = newCourseMembership.getRole().getDbRole().getId();
            boolean oldRoleIsGrader = false;
            boolean newRoleIsGrader = false;
            for(CourseRole graderRole : graderRoles)
            {
                if(graderRole.getId().equals(oldCourseMembership.getRole().getDbRole().getId()))
                {
                    oldRoleIsGrader = true;
                }
                if(graderRole.getId().equals(newRoleId))
                {
                    newRoleIsGrader = true;
                }
            }
            
            // Acts only when the member moves out of a grader role into a role that is not
            // any grader role; a move between two grader roles keeps the assignments.
            if(oldRoleIsGrader && !newRoleIsGrader)
            {
                // Role changed and rank has been lowered?
                try
                {
                    // Remove delegated grading assignments
                    DelegatedGraderDAO.get().deleteByCourseAndGrader(courseId, userId);
                    
                    //Remove needs_grading attempts staged grading from the grader
                    List<Id> gradableItems = AttemptStagedGradingDAO.get().loadNeedsGradingGradableItemIdsByCourseIdAndGrader(courseId, userId);
                    for(Id gradableItemId : gradableItems)
                    {
                        GradebookManagerFactory.getAttemptManager().deleteAllNeedsGradingStagedAttempts(gradableItemId, userId);
                    }
                }
                catch (PersistenceException e)
                {
                	// Wrapped as a runtime exception because the listener method cannot throw
                	// checked exceptions.
                	throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

}
