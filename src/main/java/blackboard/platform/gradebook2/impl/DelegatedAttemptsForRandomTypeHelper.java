package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.DelegatedGraderUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Trims the students a delegated grader is assigned under random assignment, by deleting staged
 * attempt and assignment rows; fixed users are never removed.
 */
public class DelegatedAttemptsForRandomTypeHelper 
{   
    private StudentToStagedAttemptLookupItemDAO _stagedAttemptDetailDAO;
    private Id _gradableItemId;
    private Id _graderUserId;
    
    public DelegatedAttemptsForRandomTypeHelper(Id gradableItemId, Id graderUserId)
    {
        _gradableItemId = gradableItemId;
        _graderUserId = graderUserId;
        _stagedAttemptDetailDAO = StudentToStagedAttemptLookupItemDAO.get();
    }
    
    /**
     * Takes the lookup DAO as an argument so callers can supply their own instead of the default
     * from get().
     */
    public DelegatedAttemptsForRandomTypeHelper(Id gradableItemId, Id graderUserId, StudentToStagedAttemptLookupItemDAO stagedAttemptDetailDAO)
    {
        _gradableItemId = gradableItemId;
        _graderUserId = graderUserId;
        _stagedAttemptDetailDAO = stagedAttemptDetailDAO;
    }       
    
    /**
     * This method finds students who are assigned to a delegated grader, 
     * and are needing grading (cannot be auto-graded) but are not yet graded.  
     * We then remove these students from the grader until the given number
     * of students has been removed.
     * 
     * @param numOfStudentsToRemoveFromGrader
     * @param assignedStudents
     * @param stagedAttempts
     * @return set of delegated grader users that were deleted from the database
     */
    public Set<DelegatedGraderUser> deleteExtraneousStagedAttempts(long numOfStudentsToRemoveFromGrader, Set<DelegatedGraderUser> assignedStudents, List<StudentToStagedAttemptLookupItem> stagedAttempts)
    {
        // A zero or negative count returns the input set unchanged, not an empty set of deletions,
        // so callers see two different meanings in the result.
        if (numOfStudentsToRemoveFromGrader <= 0)
        {
            // Sanity check (assumption has been made that the max should be non-zero)
            return assignedStudents;
        }
        
        Set<DelegatedGraderUser> deletedDelegatedGraderUsers = new HashSet<DelegatedGraderUser>();
        // Only students with no graded or draft-graded attempt are candidates; a student with any
        // graded attempt keeps the grader.
        Map<Id, List<StudentToStagedAttemptLookupItem>> ungradedStudentsLookup = findUnGradedStudents(stagedAttempts);
        
        if(ungradedStudentsLookup.size() > 0)
        {
            AttemptStagedGradingDAO attemptStagedGradingDAO = AttemptStagedGradingDAO.get();
            DelegatedGraderUserDAO delegatedGraderUserDAO = DelegatedGraderUserDAO.get();
            
            // Now that we have figured out the ungraded users, let's figure out a way to match them to delegated grader users
            Map<Id, DelegatedGraderUser> courseUserIdToDelegatedGraderUserLookup = createStudentIdToDelegatedGraderUserLookup(assignedStudents);            
            
            // Iteration follows HashMap order, so which ungraded students are removed first is not
            // predictable.
            Iterator<Id> unGradedCourseUserIdIterator = ungradedStudentsLookup.keySet().iterator();

            // The loop stops as soon as the count reaches zero or the candidates run out, so fewer
            // than the requested number may be removed.
            while (unGradedCourseUserIdIterator.hasNext() && (numOfStudentsToRemoveFromGrader > 0))
            {
                Id unGradedCourseUserId = unGradedCourseUserIdIterator.next();

                // Delete NG from AttemptStagedGrading for the ungraded student
                attemptStagedGradingDAO.deleteNeedsGradingByGradableItemAndGraderAndStudent(_gradableItemId, _graderUserId, unGradedCourseUserId);

                // In parallel, delete DelegatedGraderUser for the user
                DelegatedGraderUser unGradedUser = courseUserIdToDelegatedGraderUserLookup.get(unGradedCourseUserId);
                // Only users assigned to the grader that are not fixed users are removed
                if (unGradedUser != null && !unGradedUser.isFixedUser())
                {
                    // The lookup map already held this user; this second linear scan of
                    // assignedStudents finds the first entry with a matching course user id.
                    DelegatedGraderUser delegatedGraderUserToDelete = findDelegatedGraderUserByCourseUserId(assignedStudents, unGradedCourseUserId);

                    if (delegatedGraderUserToDelete != null)
                    {
                        delegatedGraderUserDAO.deleteById(delegatedGraderUserToDelete.getId());

                        deletedDelegatedGraderUsers.add(delegatedGraderUserToDelete);
                    }
                    
                    // Update the numStudentsToRemove
                    numOfStudentsToRemoveFromGrader--;
                }
            }
        }
        
        // Holds only users whose rows were deleted here, unlike the early return above.
        return deletedDelegatedGraderUsers;
    }

    
    /**
     * If two users share a course user id, the one seen last in iteration wins; a null set gives
     * an empty map.
     */
    private Map<Id, DelegatedGraderUser> createStudentIdToDelegatedGraderUserLookup(Set<DelegatedGraderUser> users)
    {
        Map<Id, DelegatedGraderUser> courseUserIdToDelegatedGraderUserLookup = new HashMap<Id, DelegatedGraderUser>();
        
        if (users != null)
        {
            for (DelegatedGraderUser user : users)
            {
                courseUserIdToDelegatedGraderUserLookup.put(user.getCourseUserId(), user);
            }
        }
        
        return courseUserIdToDelegatedGraderUserLookup;
    }
    
    /**
     * Returns the first user with a matching course user id, or null; users must not be null and
     * no element may have a null course user id.
     */
    private DelegatedGraderUser findDelegatedGraderUserByCourseUserId(Set<DelegatedGraderUser> users, Id courseUserId)
    {
        DelegatedGraderUser foundUser = null;
       
        for (DelegatedGraderUser user : users)
        {
            if (user.getCourseUserId().equals(courseUserId))
            {
                foundUser = user;
                break;
            }
        }
        
        return foundUser;
    }

    /**
     * This method finds students who are assigned to a delegated grader, 
     * and are in groups that are NOT delegated.  
     * 
     * Clear the attempted_staged_grading and group_attempt_staged_grading tables to 
     * ensure no orphaned records are persisted.  
     * 
     * @param gradableItemId
     * @param graderUserId
     * @param users
     */
    public Set<DelegatedGraderUser> deleteExtraneousStagedGroupAttempts(Id gradableItemId, Id graderUserId, Set<DelegatedGraderUser> users)
    {
        // The result starts as a copy of all given users, so it returns every input user whether
        // or not a row was deleted.
        Set<DelegatedGraderUser> deletedDelegatedGraderUsers = new HashSet<DelegatedGraderUser>(users);

        // clear all 'needs grading' records from the attempt-staged-grading and group-attempt-staged-grading tables
        GroupAttemptStagedGradingDAO.get().deleteNeedsGradingByItemIdAndGrader(gradableItemId, graderUserId);        
        // Both needs-grading tables are cleared for the item and grader before the lookup items
        // are loaded, so the lookup reflects the state after this clear.
        AttemptStagedGradingDAO.get().deleteNeedsGradingByGradableItemAndGrader(gradableItemId, graderUserId);
        
        // get all users that this delegated grader can view
        List<StudentToStagedAttemptLookupItem> stagedGroupAttempts = _stagedAttemptDetailDAO.loadStagedGroupAttemptLookupItems(gradableItemId, graderUserId);
        
        // compute map of course users for which we have results so we may now delete
        // all other delegated course users
        Set<Id> courseUserIdsFromDelegatedGraderGroups = new HashSet<Id>();
        for(StudentToStagedAttemptLookupItem stagedGroupAttempt : stagedGroupAttempts)
        {
            courseUserIdsFromDelegatedGraderGroups.add(stagedGroupAttempt.getCourseMembershipId());
        }
        
        // delete all delegated course users for which we have no staged attempts 
        for(DelegatedGraderUser delegatedGraderUser : users)
        {
            // Fixed users stay even when none of the grader's groups gives them a staged attempt.
            if(courseUserIdsFromDelegatedGraderGroups.contains(delegatedGraderUser.getCourseUserId())==false && !delegatedGraderUser.isFixedUser())
            {
                DelegatedGraderUserDAO.get().deleteById(delegatedGraderUser.getId());
                deletedDelegatedGraderUsers.add(delegatedGraderUser);
            }
        }
        
        return deletedDelegatedGraderUsers;
    }
    
    private Map<Id, List<StudentToStagedAttemptLookupItem>> findUnGradedStudents(List<StudentToStagedAttemptLookupItem> stagedAttempts)
    {
        // Groups attempts by course membership id so that "graded" is judged per student across
        // all their attempts.
        Map<Id, List<StudentToStagedAttemptLookupItem>> studentIdToStagedAttemptLookup = loadStudentIdToStagedAttemptsLookup(stagedAttempts);
        Map<Id, List<StudentToStagedAttemptLookupItem>> studentsWithoutAnyGradedAttemptsLookup = 
            new HashMap<Id, List<StudentToStagedAttemptLookupItem>>();
        Set<Map.Entry<Id, List<StudentToStagedAttemptLookupItem>>> entrySet = studentIdToStagedAttemptLookup.entrySet();
        
        for(Map.Entry<Id, List<StudentToStagedAttemptLookupItem>> entry : entrySet)
        {
            boolean hasGradedAttempt = false;
            List<StudentToStagedAttemptLookupItem> stagedAttemptsLookup = entry.getValue();
            
            for(StudentToStagedAttemptLookupItem stagedAttemptLookup : stagedAttemptsLookup)
            {
                if(stagedAttemptLookup.isGradedOrDraftGraded() == true)
                {
                    hasGradedAttempt = true;
                    break;
                }
            }
            
            if(hasGradedAttempt == false)
            {
                // The student's full attempt list is kept as the map value; callers here use only
                // the keys.
                studentsWithoutAnyGradedAttemptsLookup.put(entry.getKey(), stagedAttemptsLookup);
            }
        }
        
        return studentsWithoutAnyGradedAttemptsLookup;
    }
    
    /**
     * Keeps input order inside each student's list; an empty input gives an empty map.
     */
    private Map<Id, List<StudentToStagedAttemptLookupItem>> loadStudentIdToStagedAttemptsLookup(List<StudentToStagedAttemptLookupItem> stagedAttempts)
    {
        Map<Id, List<StudentToStagedAttemptLookupItem>> studentIdsToStagedAttempts = new HashMap<Id, List<StudentToStagedAttemptLookupItem>>();
        
        for(StudentToStagedAttemptLookupItem stagedAttempt : stagedAttempts)
        {
            Id courseMembershipId = stagedAttempt.getCourseMembershipId();
            List<StudentToStagedAttemptLookupItem> studentIdStagedAttempts = studentIdsToStagedAttempts.get(courseMembershipId);
            
            if(studentIdStagedAttempts == null)
            {
                studentIdStagedAttempts = new ArrayList<StudentToStagedAttemptLookupItem>();
                studentIdsToStagedAttempts.put(courseMembershipId, studentIdStagedAttempts);
            }
            
            studentIdStagedAttempts.add(stagedAttempt);
        }
        
        return studentIdsToStagedAttempts;
    }
    
    /**
     * The result starts as a copy of users, and deleted users are taken out, so it holds the users
     * that remain assigned, unlike the other delete methods.
     */
    public Set<DelegatedGraderUser> deleteExtraneousStudentsWithNoStagedAttempts(long numOfStudentsToRemoveFromGrader, Id delegatedGraderId, Set<DelegatedGraderUser> users)
    {
        Set<DelegatedGraderUser> deletedDelegatedGraderUsers = new HashSet<DelegatedGraderUser>(users);
        
        Set<DelegatedGraderUser> loadedDelegatedGraderUsers = DelegatedGraderUserDAO.get().loadStudentsWithNoStagedAttempts(delegatedGraderId, _gradableItemId, _graderUserId);
        
        Iterator<DelegatedGraderUser> loadedDelegatedGraderUsersIterator = loadedDelegatedGraderUsers.iterator();  
        // Order comes from the loaded set, and fixed users are skipped without reducing the count.
        while (loadedDelegatedGraderUsersIterator.hasNext() && (numOfStudentsToRemoveFromGrader > 0))
        {
            DelegatedGraderUser delegatedGraderUser = loadedDelegatedGraderUsersIterator.next();
            if(!delegatedGraderUser.isFixedUser())
            {
                DelegatedGraderUserDAO.get().deleteById(delegatedGraderUser.getId());
                
                deletedDelegatedGraderUsers.remove(delegatedGraderUser);
    
                numOfStudentsToRemoveFromGrader--;
            }
        }
        
        return deletedDelegatedGraderUsers;
    }
}
