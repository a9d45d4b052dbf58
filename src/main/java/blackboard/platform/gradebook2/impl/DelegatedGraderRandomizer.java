package blackboard.platform.gradebook2.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that allocates users to random graders
 */
public class DelegatedGraderRandomizer {

    /**
     * One shared instance serves all callers; the class keeps no per-call state in fields, so
     * concurrent calls share nothing but this object.
     */
    public static final IFactory<DelegatedGraderRandomizer> Factory = SingletonFactory.getFactory(new DelegatedGraderRandomizer());

    /**
     * Fills RANDOM type graders with randomly chosen students of the course, up to each grader's
     * "RandomCount", spreading the students as evenly as possible across all graders.
     *
     * @param courseId course to load students of
     * @param graders The list of graders to be populated. non-RANDOM type graders are unaffected as they do not support RANDOM
     */
    public void distributeRandomGraders(Id courseId, Set<DelegatedGrader> graders) {

        // If no graders are passed in, there isn't anything to assign or do.
        if (graders == null || graders.size() == 0) {
            return;
        }

        // A single pass that stops at the first RANDOM grader, so a set with no RANDOM graders
        // costs no student query.
        boolean foundOneRandom = false;
        for (DelegatedGrader grader : graders) {
            if (grader.getType().equals(DelegatedGrader.GraderType.RANDOM)) {
                foundOneRandom = true;
                break;
            }
        }

        // If no RANDOM type graders can be found, no need to continue.
        // Other grader types are by default unaffected.
        if (!foundOneRandom) {
            return;
        }

        // Number of graders each student is already assigned to. Students are allocated at the lowest
        // level first, and the level is raised only when no student is left at the current one, so no
        // student gets a substantially larger share of allocations than any other.
        Map<Id, Integer> graderCounts = new HashMap<Id, Integer>();

        //The shuffled list of randomizable users.
        List<Id> randomizedMembershipIds = new ArrayList<Id>();

        //Obtain the list of course students
        try {
            List<Id> students = null;
            students = CourseMembershipDbLoaderEx.Default.getInstance()
                    .loadIdsByCourseIdAndRole(courseId, CourseMembership.Role.STUDENT);

            // Every student starts at zero; only ids entered here are counted later, so group
            // members or direct users outside the student role never enter the tally.
            for(Id id : students){
                graderCounts.put(id, 0);
                randomizedMembershipIds.add(id);
            }
        } catch (PersistenceException e) {
            // On a load failure no grader is changed at all, rather than filling some graders and
            // not others.
            LogServiceFactory.getInstance().logError("Failed to load students while distributing random graders - continuing without assigning any students", e);
            return;
        }

        // If there are no students, we need to quit, or there is no chance of finishing.
        int maxPossible = graderCounts.size();
        // With no students, the level search in addRandomUserToGrader would never find an id and
        // would loop forever.
        if (maxPossible == 0) {
            return;
        }

        // Baseline counts must be in place before any random pick, so students already covered by
        // groups or direct assignment are passed over first.
        setBaselineGraderCounts(courseId, graders, graderCounts);

        //Randomly sort the list of students
        Collections.shuffle(randomizedMembershipIds);

        // Shared across graders so later graders resume at the level reached by earlier ones
        // instead of rescanning lower levels that are known to be full.
        int assignedLevelForRandomization = 0;
        // This loop looks through all the grading staff.
        for (DelegatedGrader grader : graders) {
            // all non-RANDOM type are ignored in here.
            DelegatedGrader.GraderType graderType = grader.getType();
            //This is for RANDOM users
            if(graderType.equals(DelegatedGrader.GraderType.RANDOM)){

                // Capping at the student count keeps the loop finite, because a grader can hold
                // each student only once. For example, 40 requested with 25 students becomes 25.
                int count = grader.getRandomCount();

                // Prevent trying to assign (forever) more users to a grader than can exist.
                if ( count > maxPossible) {
                   count = maxPossible;
                }

                //Randomly add users up to count, less those already assigned.
                Set<DelegatedGraderUser> users = grader.getDelegatedUsers();

                // Only guards the size read below; findNextKeyAtLevel reads
                // grader.getDelegatedUsers() directly, not this local set.
                if (users == null) {
                    users = new HashSet<DelegatedGraderUser>();
                }

                // Users already assigned count toward the target. For example, a RandomCount of 10
                // with 4 existing users adds 6; if the grader already has 10 or more, the loop
                // adds none.
                count = count - users.size();

                while(count > 0){

                    // Each call may raise the level, and the returned level feeds the next call,
                    // so the level only ever rises during one distribution.
                    assignedLevelForRandomization = addRandomUserToGrader(grader, randomizedMembershipIds, graderCounts,
                                                                            assignedLevelForRandomization);
                    count--;
                }
            }

        }

    }

    /**
     * Increments the counts of students already allocated to graders, through the groups of GROUPS type
     * graders and through the users directly assigned to RANDOM or GROUPS type graders.
     *
     * @param courseId course whose group memberships are loaded
     * @param graders List of graders to tabulate
     * @param graderCounts Hashmap pointing to the individual users.  This Hashmap will be incremented
     *                     on each user
     * @return the group memberships of the course, or null if none were loaded
     */
    private List<GroupMembership> setBaselineGraderCounts(Id courseId, Set<DelegatedGrader> graders, Map<Id,Integer> graderCounts) {

        // Loaded lazily and at most once, and only when some GROUPS grader has groups, so courses
        // without group graders skip the query.
        List<GroupMembership> groupMemberships = null;

        for (DelegatedGrader grader : graders) {
            // Count the members of the groups delegated to GROUPS type graders
            DelegatedGrader.GraderType graderType = grader.getType();
            if (graderType.equals(DelegatedGrader.GraderType.GROUPS)) {
                Set<DelegatedGraderGroup> delegatedGroups = grader.getDelegatedGroups();
                if (delegatedGroups != null && delegatedGroups.size() > 0) {
                    if (groupMemberships == null)   {
                      groupMemberships = GroupMembershipDAO.get().loadByCourseId(courseId);
                    }
                    if (groupMemberships != null) {
                        for (DelegatedGraderGroup dgg : delegatedGroups) {
                           Id groupId = dgg.getGroupId();
                           // A student in two delegated groups, or in groups of two graders, is
                           // counted once per membership.
                           for (GroupMembership gm : groupMemberships) {
                              if (gm.getGroupId().equals(groupId))  {
                                 incrementCountForId(graderCounts, gm.getCourseMembershipId());
                              }
                           }
                        }
                    }
                }
            }

            //Count the users directly assigned to RANDOM or GROUPS type graders.
            if (graderType.equals(DelegatedGrader.GraderType.RANDOM) || graderType.equals(DelegatedGrader.GraderType.GROUPS)) {
                // A user who is both a group member and directly assigned to the same grader is
                // counted twice.
                Set<DelegatedGraderUser> users = grader.getDelegatedUsers();
                if (users != null) {
                    for (DelegatedGraderUser user : users) {
                        incrementCountForId(graderCounts, user.getCourseUserId());
                    }
                }
            }
        }
        return groupMemberships;
    }

    /**
     * Utility method which increments the count of an existing item
     * @param graderCounts
     * @param cmId
     */
    private void incrementCountForId(Map<Id,Integer> graderCounts,Id cmId)   {
        // A null here means the id is not a course student, which is not an error.
        Integer start = graderCounts.get(cmId);

        //Increment the count for a tracked student or skip if the id is not a student of the course
        if(start != null){
            start++;
            graderCounts.put(cmId, start);
        }

    }
    /**
     * Utility method that adds a single user to a grader.
     *
     * @param grader The Grader to get a new user added
     * @param randomizedMembershipIds Shuffled list of all student Ids.
     * @param graderCounts Hashmap pointing to the individual users.
     *                     This Hashmap will be incremented for the chosen user.
     *
     * @param assignedLevelForRandomization The level at which users are looked for.
     *                                      If no users are found at this level, progressively
     *                                      higher levels are tried.
     * @return the level at which a user was found
     */
    private int addRandomUserToGrader(DelegatedGrader grader, List<Id> randomizedMembershipIds, Map<Id,Integer> graderCounts,
                                       int assignedLevelForRandomization) {

        // Each pass either returns an id or raises the level. Because the count was capped at the
        // student total, some student not yet with this grader is eventually at or below the
        // level.
        Id nextId = null;

        //Find a user at the lowest possible level
        do {
            //This method is a bit brute force: it scans the entire list every time to find the
            //next user for a given user level.
            nextId = findNextKeyAtLevel(randomizedMembershipIds, graderCounts, assignedLevelForRandomization,
                    grader.getDelegatedUsers());

            if (nextId == null) {
                assignedLevelForRandomization++;
            }

        } while (nextId == null);
        // Adding the user here makes findNextKeyAtLevel skip that student on this grader's next
        // pick, since it reads the grader's live user set.
        grader.addCourseUser(nextId, false);

        return assignedLevelForRandomization;
    }

    /**
     *
     *  Method walks the list, which is in random order, so the
     *  value will be randomly chosen. It skips users already in the
     *  given set, then checks whether the value for the key in the
     *  hashmap is less than or equal to assignCount, and if so
     *  increments the value corresponding to the key in the hashmap
     *  and returns the key. If none is found, the return value is null.
     *
     *  @param list   Collection of Course Users
     *  @param map   Hashmap containing keys of course users and number of times that course
     *               users is selected for grading.
     *  @param assignCount   Number of times course user to be selected.
     *  @param set   Users already assigned to the grader.
     *
     */
    private Id findNextKeyAtLevel(List<Id> list, Map<Id, Integer> map, int assignCount,
                                   Set<DelegatedGraderUser> set) {

        for (Id key : list) {
            boolean skipUser = false;
            //Skip users already assigned to this grader.
            for (DelegatedGraderUser dgu : set) {
                // This is a linear scan of the grader's users for every candidate, so a full pick
                // costs about students times assigned users.
                if (dgu.getCourseUserId().equals(key)) {
                    skipUser = true;
                    break;
                }
            }
            if (skipUser) {
                continue;
            }

            // Never null here: the list and the map were filled from the same student ids.
            Integer i = map.get(key);
            // Using <= rather than == lets any student under the current level be taken too,
            // including ones whose count stayed low after the level rose.
            if (i.intValue() <= assignCount) {
                // The count is raised at the moment of choice, so later graders in the same run
                // see this allocation.
                i = i + 1;
                map.put(key, i);
                return key;
            }
        }

        return null;
    }

}
