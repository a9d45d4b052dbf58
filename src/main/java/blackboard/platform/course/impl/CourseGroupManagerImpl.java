/*
 * Creates, updates, deletes and looks up course groups and group sets, and manages their members.
 * Most writes end in persistCoreGroupAttributes, which saves the group row, replaces its tool rows
 * and sign-up sheet, refreshes embedded resource links and then tells each registered lifecycle
 * handler that the group was created or updated. A group set is a parent row whose child groups
 * are built by copying settings from the set. Changes to a set are pushed to its children through
 * GroupDAO, and each child then gets its own update notice. Single-group saves and deletions first
 * pass checkModifiable, and course-level student permissions are stored as booleans in the course
 * registry.
 */
package blackboard.platform.course.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.AvailableGroupTool;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.course.GroupSignUpSheet;
import blackboard.data.course.GroupUpdate;
import blackboard.data.course.RandomEnrollmentOption;
import blackboard.data.discussionboard.GroupDiscussionBoardGradableItemUtils;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.course.impl.GroupSignUpSheetDAO;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.course.CourseGroupHandlerManager;
import blackboard.platform.course.CourseGroupLifecycleHandler;
import blackboard.platform.course.CourseGroupManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.GroupFileManager;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.modulepage.GroupModulePageManagerFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state beyond two constant registry keys; every method works through DAO
 * singletons and factory instances.
 */
public class CourseGroupManagerImpl implements CourseGroupManager{
    /**
     * Determines if a Student role user can create groups in a course. True by
     * default.
     */
    private static final String ALLOW_STUDENT_CREATE_GROUP = "allow_student_create_group";

    /**
     * Determines if a Student role user can modify the groups in a course. True
     * by default.
     */
    private static final String ALLOW_STUDENT_MODIFY_GROUP = "allow_student_modify_group";

    @Override
    public void persistGroup(Group group) {
        // Always passes withForum as true; only persistGroupAndEnroll lets a caller pass false.
        persistGroupInternal(group, true);
    }

    /**
     * Takes one of three branches. An ordinary group is checked, saved and given a module page. A
     * set that already has an id is updated and its children are synced. A new set is created with
     * zero children. The withForum flag only reaches the ordinary-group branch.
     */
    private void persistGroupInternal(Group group, boolean withForum) {
        if (!group.isGroupSet()) {
            // A new group has no valid id, so isModifiable returns true and this check passes; for
            // an existing group it throws before anything is written.
            checkModifiable(group.getId());

            persistCoreGroupAttributes(group, withForum);

            // Only create a module page if the group does not already come with a Tab ID.
            if (group.getTabId() == null || !group.getTabId().isSet()) {
                // Runs after the group row is saved, and only when no tab id is already set on the
                // group.
                GroupModulePageManagerFactory.getInstance().createPage(group);
            }
        } else if (Id.isValidPkId(group.getId())) {
            // Group set.
            updateGroupSet(group);
        } else {
            // Group set with no pre-defined groups.
            createGroupSet(group, 0);
        }
        // Runs after every branch, so the course map cache for the group's course is dropped even
        // when only a set and its children changed.
        CourseMapManagerFactory.getInstance().invalidateCache(group.getCourseId());
    }

    @Override
    public List<Group> createGroupSet(Group group, int numberOfGroups){
        // Both checks throw before anything is written. The group must be flagged as a set and
        // must not have a valid id yet.
        if (!group.isGroupSet())
        {
            throw new IllegalArgumentException("The group is not set as a group set");
        }

        if (Id.isValidPkId(group.getId()))
        {
            throw new IllegalArgumentException("The group is not a new group, id is:" + group.getId().toExternalString());
        }

        // Persist the group set itself.
        persistCoreGroupAttributes(group);

        // Persist the child groups
        List<Group> groupsInSet = new ArrayList<Group>();
        // Children are titled with the set title plus a 1-based index. For example, a set titled
        // "Lab" with numberOfGroups 3 yields "Lab 1", "Lab 2" and "Lab 3". A count of zero or less
        // saves only the set and returns an empty list.
        String groupBaseTitle = group.getTitle();
        // Since we are going to append a number to this name we should truncate the name to avoid exceeding the max size.
        if(groupBaseTitle.length() > 250) {
            // A 260-character title is cut to 250, so child 12 gets a title of 250 + 3 = 253
            // characters. The stored set keeps its full title.
            groupBaseTitle = groupBaseTitle.substring(0,250);
        }
        for (int i = 0; i < numberOfGroups; i++)
        {
            String groupName = groupBaseTitle + " " + (i + 1);
            // Must follow the save of the set above, because the child's setId is read from
            // group.getId().
            Group groupInSet = getNewGroupForSet(group, groupName);
            persistCoreGroupAttributes(groupInSet);
            groupsInSet.add(groupInSet);

        }

        // The returned list holds only the children, not the set itself.
        return groupsInSet;
    }

    /**
     * Builds an unsaved child of the set. The child is linked by setId and copies the set's
     * course, tools, description, maximum enrollment, customizable, self-enroll, sign-up and
     * availability settings. It is flagged as a non-set and its id is left unset, so
     * persistCoreGroupAttributes treats it as an insert.
     */
    private Group getNewGroupForSet(Group group, String groupName){
        Group groupInSet = new Group();
        groupInSet.setSetId(group.getId());
        groupInSet.setCourseId(group.getCourseId());
        // When the child is saved, persistCoreGroupAttributes resets each of these tools' ids to
        // unset and inserts it as a new row.
        groupInSet.addAvailableTool(group.getAvailableTools());
        groupInSet.setTitle(groupName);
        groupInSet.setDescription(group.getDescription());
        groupInSet.setMaximumEnrollment(group.getMaximumEnrollment());
        groupInSet.setCustomizable(group.isCustomizable());
        groupInSet.setSelfEnrolledAllowed(group.isSelfEnrolledAllowed());
        groupInSet.setShowSignUp(group.isShowSignUp());
        groupInSet.setSignUpOnly(group.isSignUpOnly());
        groupInSet.setGroupSet(false);
        groupInSet.setIsAvailable(group.getIsAvailable());

        return groupInSet;
    }

    /**
     * This method is specially for group set.
     *
     * @param group
     */
    private void updateGroupSet(Group group){
        // The set itself goes through the partial-update branch of persistCoreGroupAttributes. Its
        // own update notice is dropped by sendNotification, because sets are skipped there.
        persistCoreGroupAttributes(group);

        // Sync the groups in the set with the group set
        GroupDAO.get().syncGroupsToGroupSet(group.getId());

        // Partial update will not send out group updated notifications for sub-groups in a group set, so send the notification here
        List <Group> subGroupList = GroupDAO.get().loadGroupSetList(group.getId());
        // Children are loaded after the DAO sync, so each handler receives the synced values.
        for(Group subGroup : subGroupList){
        sendGroupUpdatedNotifications(subGroup);
        }
    }

    private void sendGroupUpdatedNotifications(final Group group)
    {
        sendNotification(group, new LifecycleRunnable() {
            public void run(CourseGroupLifecycleHandler lifecycleHandler) {
                lifecycleHandler.handleGroupUpdated(group);
            }
        });
    }

    private void sendGroupCreatedNotifications(final Group group)
    {
        sendNotification(group, new LifecycleRunnable() {
            public void run(CourseGroupLifecycleHandler lifecycleHandler) {
                lifecycleHandler.handleGroupCreated(group);
            }
        });
    }

    /**
     * Public, unlike the other senders, so outside callers can announce a group through
     * handleGroupCreatedByCX; no method in this class calls it.
     */
    public void sendGroupCreatedByCXNotifications(final Group group) {
        sendNotification(group, new LifecycleRunnable() {
            public void run(CourseGroupLifecycleHandler lifecycleHandler) {
                lifecycleHandler.handleGroupCreatedByCX(group);
            }
        });
    }

    private void sendGroupDeletedNotifications(final Group group, final List<String> gradeCenterToolColumnsToDelete)
    {
        sendNotification(group, new LifecycleRunnable() {
            public void run(CourseGroupLifecycleHandler lifecycleHandler) {
                // The choice is made per handler. With a list of ["discussion_board"], only a
                // handler whose tool handle is "discussion_board" is told to delete its grade
                // center column. With the empty list from deleteGroup(Id), every handler gets
                // false.
                boolean shouldDeleteGradeCenterColumn = gradeCenterToolColumnsToDelete.contains(lifecycleHandler.getToolHandle());
                lifecycleHandler.handleGroupDeleted(group.getId(), group.getCourseId(), shouldDeleteGradeCenterColumn);
            }
        });
    }

    private void sendNotification(Group group, LifecycleRunnable action)
    {
    	// Group sets never reach handlers. Each handler runs in its own try, so one failing
    	// handler is logged and the rest still run.
    	if(!group.isGroupSet()) {
        for (CourseGroupLifecycleHandler lifecycleHandler : CourseGroupHandlerManager.get().getLifecycleHandlers())
        {
            try
            {
                action.run(lifecycleHandler);
            } catch (Throwable t)
            {
                ExceptionUtil.checkForThreadDeath(t);
                LogServiceFactory.getInstance().logError("Lifecycle handler failed", t);
            }
        }
    	}
    }

    @Override
    public void addGroupToSet(Id groupSetId){
        try {
            // A missing set raises KeyNotFoundException, and the catch below turns that into a
            // silent return.
            Group groupSet = GroupDAO.get().loadById(groupSetId);

            if (!groupSet.isGroupSet()) {
                throw new IllegalArgumentException("Specified group is not a group set " + groupSetId.toExternalString());
            }
            Set<String> groupNames = new HashSet<String>();
            List <Group> subGroupList = GroupDAO.get().loadGroupSetList(groupSetId);
            for(Group subGroup : subGroupList){
                groupNames.add(subGroup.getTitle());
            }
            // Starts at the set's group-set size and counts up until the title is unused. For
            // example, if getGroupSetSize returns 3 and the children are "Team 1" to "Team 3",
            // then "Team 3" is taken and i = 1 gives "Team 4".
            int i = 0;
            String newGroupName = groupSet.getTitle() + " " + (groupSet.getGroupSetSize() + i);
            while(groupNames.contains(newGroupName)){
                newGroupName = groupSet.getTitle()+ " " + (groupSet.getGroupSetSize() + ++i);
            }
            Group newGroup = getNewGroupForSet(groupSet, newGroupName);
            persistCoreGroupAttributes(newGroup);

        } catch (KeyNotFoundException e) {
            return;
        }
    }

    @Override
    public Collection<Group> createGroupSetWithRandomEnrollment(Group groupSet, RandomEnrollmentOption randomOption){
        try{
            // Only active users with the student role are loaded, as course memberships. Their
            // membership ids, not user ids, are used for enrollment below.
            List<CourseMembership> students = CourseMembershipDbLoaderEx.Default.getInstance().loadByCourseIdAndRoleOnlyActiveUsers(groupSet.getCourseId(), CourseMembership.Role.STUDENT, Boolean.TRUE);

            // The option derives the group count from the student count, and createGroupSet saves
            // the set and that many empty children.
            List<Group> groups = createGroupSet(groupSet, randomOption.getNumOfGroupsToCreate(students.size()));

            // Shuffled students fill the groups in blocks. The remainder is either put into a new group
            // or distributed round robin across the groups.
            Collections.shuffle(students);

            // Student indexes are filled in blocks: group g takes shuffled students g*numPerGroups
            // up to g*numPerGroups + numPerGroups - 1. This relies on the option returning a group
            // count times a group size that does not exceed the student count.
            int numPerGroups = randomOption.getNumOfMembersPerGroup(students.size());
            int numOfStudentsInGroup = 0;
            for(int groupIndex = 0; groupIndex < groups.size(); groupIndex++){
                for(int i = 0; i < numPerGroups; i++){
                    enrollInGroup(groups.get(groupIndex).getId(), students.get(groupIndex*numPerGroups+i).getId());
                    numOfStudentsInGroup++;
                }
            }

            // Example: 10 students with 3 groups of 3 places 9. DISTRIBUTE puts student 10 into
            // group 1, since i = 0 gives index 0. EXTRA_GROUP creates a fourth group holding only
            // that student. With any other remainder option the leftover students join no group.
            if(numOfStudentsInGroup != students.size()){
                if(randomOption.getReminderOption() == RandomEnrollmentOption.ReminderOption.DISTRIBUTE)
                {
                    for(int i = 0; (numOfStudentsInGroup+i) < students.size(); i++){
                        // Round robin to distribute the reminders to the groups
                        enrollInGroup(groups.get(i % groups.size()).getId(), students.get(numOfStudentsInGroup+i).getId());
                    }
                }else if(randomOption.getReminderOption() == RandomEnrollmentOption.ReminderOption.EXTRA_GROUP){
                    // Named with the next index after the existing children; with 3 groups the new
                    // group is the set title plus " 4". It is added to the returned list.
                    Group extraGroup = getNewGroupForSet(groupSet, groupSet.getTitle()+ " " + (groups.size()+1));
                    persistCoreGroupAttributes(extraGroup);
                    groups.add(extraGroup);
                    for(int i = numOfStudentsInGroup; i < students.size(); i++){
                        enrollInGroup(extraGroup.getId(), students.get(i).getId());
                    }
                }
            }

            return groups;
        }catch(PersistenceException e){
            // Checked persistence failures from loading the students surface as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }

    }

    /**
     * memberId is a course membership id. Each call persists a new membership, and this method
     * does not check for an existing one.
     */
    private void enrollInGroup(Id groupId, Id memberId){
        GroupMembership groupMembership = new GroupMembership();
        groupMembership.setGroupId(groupId);
        groupMembership.setCourseMembershipId(memberId);
        GroupMembershipDAO.get().persist(groupMembership);
    }

    @Override
    public void persistGroupAvailabilityAttributes(Group group){
        // The notice below is dropped by sendNotification when the group is a set. The set's
        // children receive the new availability through the DAO sync, but get no notices here.
        GroupDAO.get().partialUpdate(group);

        // Send out an update notification
        sendGroupUpdatedNotifications(group);

        // If this is a group set, we need to synchronize the availability for all of the
        // subgroups that are in the set.
        if (group.isGroupSet())
        {
            GroupDAO.get().syncGroupsToGroupSetAvailabiltiy(group.getId());
        }
    }

    private void persistCoreGroupAttributes(Group group){
        // Defaults withForum to true for the set, child and extra-group saves in this class.
        persistCoreGroupAttributes(group, true);
    }

    private void persistCoreGroupAttributes(Group group, boolean withForum){
        // A valid primary key means update; otherwise the group is inserted.
        boolean isUpdate = Id.isValidPkId(group.getId());

        AvailableGroupToolDAO toolDAO = AvailableGroupToolDAO.get();

        // Tools are always rewritten: an update deletes the old rows first, and the loop below
        // inserts the current ones.
        if (isUpdate)
        {
            // Delete all tools for the group; they are persisted again below
            toolDAO.deleteByGroupId(group.getId());
        }

        FormattedText previousDescription = null;
        FormattedText previousSignupSheet = null;

        if (group.isGroupSet() && isUpdate)
        {
            // Sets take a partial update and skip all resource-link handling, so both previous
            // values stay null.
            GroupDAO.get().partialUpdate(group);
        }
        else
        {
            // Store previous descriptions for resource link processing on update
            if (isUpdate)
            {
                try
                {
                    // Must run before the save below, which would overwrite the description being
                    // compared. A failure is only logged, and the comparison then proceeds with
                    // null previous values.
                    Group previousGroup = GroupDAO.get().loadById(group.getId());
                    previousDescription = previousGroup.getDescription();

                    // A group without a sign-up sheet leaves previousSignupSheet null.
                    if(previousGroup.loadSignUpSheet() != null) {
                        previousSignupSheet = previousGroup.getSignUpSheet().getDescription();
                    }
                } catch(Exception e)
                {
                    LogServiceFactory.getInstance().logError("Could not re-fetch group before update", e);
                }
            }

        	// Everything after this line reads group.getId(), so for a new group it relies on this
        	// save having set one.
        	GroupDAO.get().persist(group, withForum);
            // New links are registered from the saved description before links that only the
            // previous description had are removed.
            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(group.getCourseId(), group.getId(), group.getDescription());
            if(isUpdate){
            	try{
                // A failure while removing old links is logged and does not stop the update.
                ContentSystemServiceExFactory.getInstance().getResourceLinkManager().removeOldResourceLinks(previousDescription, group.getDescription(), group.getId(), false);
            	}catch(Exception e){
            		LogServiceFactory.getInstance().logError("Could not remove old resource links during group update", e);
            	}
            }
        }

        // Each tool id is reset so every tool is inserted as a new row, replacing the rows deleted
        // above.
        for (AvailableGroupTool tool : group.getAvailableTools())
        {
            // Persist each tool as a new row
            tool.setId(Id.UNSET_ID);
            toolDAO.persist(tool);
        }

        // Add sign up sheet, if any
        GroupSignUpSheet signup = group.getSignUpSheet();

        if (signup != null)
        {
            // The old sheet is deleted and the current one inserted with an unset id. When the
            // group carries no sheet, any stored sheet is left untouched.
            signup.setGroupId(group.getId());
            // Delete any associated sign up sheet
            GroupSignUpSheetDAO.get().deleteByGroupId(group.getId());
            signup.setId(Id.UNSET_ID);
            GroupSignUpSheetDAO.get().persist(signup);

            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(group.getCourseId(), group.getId(), signup.getDescription());

            if(isUpdate){
            	try{
                ContentSystemServiceExFactory.getInstance().getResourceLinkManager().removeOldResourceLinks(previousSignupSheet, signup.getDescription(), group.getId(), false);
            	}
            	catch(Exception e){
            		LogServiceFactory.getInstance().logError("Could not remove old resource links during group update", e);
            	}
            }
        }

        // Notices go out last, after the tools and sheet are stored. For sets, sendNotification
        // drops them.
        if (isUpdate)
        {
            sendGroupUpdatedNotifications(group);
        }
        else
        {
            sendGroupCreatedNotifications(group);
        }
    }

    public void persistGroupAndEnroll(Group group, Set <Id> courseUsers ) {
        persistGroupAndEnroll(group, courseUsers, true);
    }

    /**
     * For an existing group, notification recipients are diffed against the stored memberships
     * before setGroupMembers replaces them; after that, the diff would find nothing. A new group
     * skips the diff, and its enrollment uses the id set by the save.
     */
    public void persistGroupAndEnroll(Group group, Set <Id> courseUsers, boolean withForum) {
        checkModifiable(group.getId());

        if (Id.isValidPkId(group.getId()))
        {
            updateGroupNotifications(group.getId(), courseUsers);
        }

        persistGroupInternal(group, withForum);
        persistGroupEnrollment( group.getId(), courseUsers );
    }

    public void persistGroupEnrollment(Id groupId, Set <Id> courseUsers) {

        // The member rows are replaced with courseUsers, and the membership loader's cache is then
        // refreshed so later reads see the new roster.
        GroupMembershipDAO.get().setGroupMembers(groupId, courseUsers);

        try {
            GroupMembershipDbLoader.Default.getInstance().refreshCache();
        } catch (PersistenceException persistException) {
            // Checked persistence failures are rethrown unchecked.
            throw new PersistenceRuntimeException(persistException);
        }
    }

    public void deleteGroup(Id groupId) {
        // Passes an empty column list and a null map. No handler deletes a grade center column,
        // discussion gradable items are removed with false, and no assigned content is removed.
        deleteGroup(groupId, new ArrayList(), null);
    }

    /**
     * Runs in this order: check modifiable, load, unassign from content, remove the mapped
     * content, notify handlers, remove discussion gradable items, delete the row, delete the file
     * folder, and unregister resource links. A missing group ends quietly. Any other failure is
     * logged and rethrown unchecked, and steps already done are not undone here.
     */
    public void deleteGroup(Id groupId, List<String> gradeCenterToolColumnsToDelete, Map<GroupAssignment, Boolean> assignmentDeleteGradesMap)
    {
        checkModifiable(groupId);

        try
        {
            Group group = GroupDAO.get().loadById(groupId);
            // Unassign from content
            GroupAssignmentManagerFactory.getInstanceNoTransaction().unassignGroupFromAllContent(groupId, assignmentDeleteGradesMap);
            if(assignmentDeleteGradesMap != null && !assignmentDeleteGradesMap.isEmpty()) {
            	// Each mapped assignment's content item is removed, and the Boolean value is
            	// passed to removeContent as its flag.
            	for(Map.Entry<GroupAssignment, Boolean> entry : assignmentDeleteGradesMap.entrySet()) {
            		Content contentToRemove = ContentDbLoader.Default.getInstance().loadById(entry.getKey().getContentId());
            		CourseContentManagerFactory.getInstance().removeContent(contentToRemove, entry.getValue().booleanValue());
            	}
            }
            // Handlers are notified while the group row still exists.
            sendGroupDeletedNotifications(group, gradeCenterToolColumnsToDelete);

            // True only when the caller listed "discussion_board" among the columns to delete.
            boolean isDelete = gradeCenterToolColumnsToDelete.contains("discussion_board");
            GroupDiscussionBoardGradableItemUtils.deleteGradableItems(groupId, isDelete);

            GroupDAO.get().deleteById(groupId);

            // Delete the group's file system folder
            GroupFileManager gMgr = (GroupFileManager)FileSystemServiceFactory.getInstance().getFileManager(Group.DATA_TYPE);
            // Uses the group object loaded at the start, because the row has already been deleted.
            File groupRoot = gMgr.getRootDirectory(group.getCourseId(), groupId);
            if (groupRoot.exists())
            {
                FileUtil.delete(groupRoot);
            }

            ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(group.getCourseId(), group.getId());
        } catch (KeyNotFoundException keyError)
        {
             // Silently ignore false deletes
        }
        catch (Exception error)
        {
            LogServiceFactory.getInstance().logError("Could not delete group", error);
            throw new PersistenceRuntimeException(error);
        }
    }

    @Override
    public void deleteGroupSet(Id groupSetId){
        try {
            Group groupSet = GroupDAO.get().loadById(groupSetId);
            // For the sub-groups in the group set
            for(Group groupInSet : groupSet.loadSetGroups()){
                // Delete the sub group
                deleteGroup(groupInSet.getId());
            }
            // Delete the group set itself
            GroupDAO.get().deleteById(groupSet.getId());

        } catch (KeyNotFoundException e) {
            return;
        }
    }

    @Override
    public List<Group> getAvailableGroupSetList(Id groupSetId, Id userId){
        List<Group> groupSetList = new ArrayList<Group>();
        List <Group> subGroupList = GroupDAO.get().loadGroupSetList(groupSetId);
        for(Group group : subGroupList){
            boolean maxReached = GroupDAO.get().isMaxEnrollmentReached(group.getId());
            boolean isEnrolled = true;
            try {
                // Membership is detected by exception: a KeyNotFoundException means the user is
                // not in this group.
                GroupMembershipDAO.get().loadByGroupAndUserId(group.getId(), userId);
            } catch (KeyNotFoundException e) {
                isEnrolled = false;
            }
            if(!maxReached && !isEnrolled){
                groupSetList.add(group);
            }
        }
        return groupSetList;
    }

    @Override
    public boolean updateGroupSet(Id groupSetId, Collection<Id> groupsToRemove, Collection<GroupUpdate> groupUpdates){
        // Check that the group ids we are sending through do match up with the group ids in the set
        List<Id> incomingGroupIds = new ArrayList<Id>();
        incomingGroupIds.addAll(groupsToRemove);

        for(GroupUpdate groupUpdate : groupUpdates)
        {
            if(Id.isValidPkId(groupUpdate.getGroupId()))
            {
                incomingGroupIds.add(groupUpdate.getGroupId());
            }
        }

        if(!GroupDAO.get().checkGroupSetIdsEquality(groupSetId, incomingGroupIds))
        {
            return false;
        }
        try
        {
            Group groupSet = GroupDAO.get().loadById(groupSetId);
            // Removals run first, each with deleteGroup's checks and notices.
            for(Id groupToRemove : groupsToRemove)
            {
                deleteGroup(groupToRemove);
            }
            for(GroupUpdate groupUpdate : groupUpdates)
            {
                if(Id.isValidPkId(groupUpdate.getGroupId()))
                {
                    // Update notification recipients for added and removed members
                    updateGroupNotifications(groupUpdate.getGroupId(), groupUpdate.getGroupCourseMemberIds());

                    // Update the group name
                    GroupDAO.get().updateGroupName(groupUpdate.getGroupId(), groupUpdate.getGroupName());
                    // send out update notifications
                    Group group = GroupDAO.get().loadById(groupUpdate.getGroupId());
                    // The group is reloaded after the rename so handlers receive the new name.
                    sendGroupUpdatedNotifications(group);
                }
                else
                {
                    Group group = getNewGroupForSet(groupSet, groupUpdate.getGroupName());
                    // Saved through persistGroup, which also creates the child's module page and
                    // invalidates the course map cache.
                    persistGroup(group);
                    // The new id is written back so setGroupMembers below can use it and the
                    // caller can read it.
                    groupUpdate.setGroupId(group.getId());
                }
                GroupMembershipDAO.get().setGroupMembers(groupUpdate.getGroupId(), groupUpdate.getGroupCourseMemberIds());
            }
        }
        catch (KeyNotFoundException e)
        {
            // Also reached when a group reload inside the loop fails; deletions and updates made
            // before that point remain.
            return false;
        }
        return true;
    }

    /**
     * Return the course's allow_student_create_group setting.
     *
     * @return true if students can create groups (default value)
     */
    @Override
    public boolean getCourseAllowStudentCreateGroup(Id courseId)
    {
        return CourseRegistryUtil.getBoolean(courseId, ALLOW_STUDENT_CREATE_GROUP, true);
    }

    /**
     * Return the course's allow_student_modify_group setting.
     *
     * @return true if students can modify groups (default value)
     */
    @Override
    public boolean getCourseAllowStudentModifyGroup(Id courseId)
    {
        return CourseRegistryUtil.getBoolean(courseId, ALLOW_STUDENT_MODIFY_GROUP, true);
    }

    /**
     * Set the course's allow_student_create_group setting
     *
     * @param allow
     */
    @Override
    public void setCourseAllowStudentCreateGroup(Id courseId, boolean allow)
    {
        CourseRegistryUtil.setBoolean(courseId, ALLOW_STUDENT_CREATE_GROUP, allow);
    }

    /**
     * Set the course's allow_student_modify_group setting
     *
     * @param allow
     */
    @Override
    public void setCourseAllowStudentModifyGroup(Id courseId, boolean allow)
    {
        CourseRegistryUtil.setBoolean(courseId, ALLOW_STUDENT_MODIFY_GROUP, allow);
    }

    /**
     * Compare the group's existing roster of users to the new set of users being
     * applied to the group. Determine which users have been added to the group
     * or which users have been removed. This difference is then used to remove
     * or add the group's notification recipients.
     *
     * @param groupId
     * @param enrollments
     */
    private void updateGroupNotifications(Id groupId, Set<Id> enrollments)
    {

        List<GroupMembership> currentMemberships = GroupMembershipDAO.get().loadByGroupId(groupId);
        HashSet<Id> currentMembershipIds = new HashSet<Id>();
        for (GroupMembership membership : currentMemberships)
        {
            currentMembershipIds.add(membership.getCourseMembershipId());
        }
        // Added is the new set of CourseMembershipId's minus the existing set
        HashSet<Id> newMembershipIds = new HashSet<Id>(enrollments);
        // Example: stored members {A, B} and new members {B, C} give added {C}, and after the next
        // removeAll, removed {A}.
        newMembershipIds.removeAll(currentMembershipIds);

        // Removed is existing set of CourseMembershipId's minus the new set
        currentMembershipIds.removeAll(enrollments);
        InternalNotificationStoreManager mgr = InternalNotificationStoreManagerFactory.getInstance();

        // The notification store is only called for a non-empty difference.
        if (currentMembershipIds.size() > 0)
        {
            mgr.hardDeleteRecipientsByGroupAndMembership(groupId, currentMembershipIds);
        }
        if (newMembershipIds.size() > 0)
        {
            mgr.addRecipientsForNewGroupEnrollment(groupId, newMembershipIds);
        }
    }

    @Override
    public List<String> getGroupToolsAvailable(Id courseId) {

        List<String> tools = new ArrayList<String>();
        try{
            Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
            // A FULL service level counts as a course, and any other level uses the organization
            // flag of each tool.
            boolean isCourse = course.getServiceLevelType().equals(Course.ServiceLevel.FULL);
            List<NavigationApplication> toolList = NavigationApplicationDbLoader.Default.getInstance().loadByTypeAndFilter(NavigationApplicationDbLoader.Type.GROUP, NavigationApplicationDbLoader.Filter.ALL);
            for(NavigationApplication tool : toolList){
                if((isCourse && tool.isCourseGroupEnabled()) || (!isCourse && tool.isOrgGroupEnabled())){
                    tools.add(tool.getApplication());
                }
            }
            return tools;
        }catch(KeyNotFoundException e){
            // An unknown course returns null, not an empty list; other persistence failures are
            // rethrown unchecked.
            return null;
        }catch(PersistenceException e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Group> getCourseGroups(String courseIdString)
    {
        try
        {
            // Any failure here, including a malformed id string, is logged and turned into an
            // empty list, so callers cannot tell it from a course with no groups.
            Id courseId = Id.generateId(Course.DATA_TYPE, courseIdString);
            BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().
                                            getDbPersistenceManager();
            final GroupDbLoader groupDbLoader =
                    (GroupDbLoader) bbPm.getLoader("GroupDbLoader");
            List<Group> groupList = groupDbLoader.loadByCourseId(courseId);

            return groupList;
        } catch(Exception ex) {
            LogServiceFactory.getInstance().logError(ex.getMessage(), ex);
            return new ArrayList<Group>();
        }
    }

    @Override
    public Group getGroup(Id groupId) {
        Group group = null;
        try {
            // A missing group leaves group null.
            group = GroupDAO.get().loadById(groupId);
        } catch(KeyNotFoundException ex) {
            //the null returned below will tell us the group does not exist
        } //end try-catch
        return group;
    } //end getGroup()

    /**
     * Fetch a group that has the specified Batch UID.
     *
     * @param groupBatchUid The Batch UID of the group to retrieve.
     *
     * @return The group object corresponding to the Batch UID. If no such group
     * is found null is returned.
     */
    @Override
    public Group getGroupByBatchUid(String groupBatchUid)
    {
        Group group = null;
        try
        {
            group = GroupDAO.get().loadByBatchUid(groupBatchUid);
        } catch (KeyNotFoundException ex)
        {
            //the null returned below will tell us the group does not exist
        } //end try-catch

        return group;
    }

    public List<Group> getEnrolledGroups(Id courseId, Id userId, boolean availableOnly)
    {
        // The DAO takes the user id first and the course id second, the reverse of this method's
        // parameters.
        return GroupDAO.get().loadEnrolledByUserId(userId, courseId, availableOnly);
    }

    /**
     * check if group can/should be modified / deleted
     */
    @Override
    public boolean isModifiable(Id groupId)
    {
        // Ids that are not valid keys, as for new groups, are always modifiable. A saved group is
        // blocked only when the DAO reports that it is tied to an assignment that has attempts.
        return !Id.isValidPkId(groupId) || !GroupDAO.get().isGroupAssociatedWithUltraAssignmentAndHasAttempt(groupId);
    }

    /**
     * check if group can/should be modified / deleted
     *
     * @param groupId
     */
    private void checkModifiable(Id groupId)
    {
        // Throws IllegalArgumentException naming the group's external id.
        if (!isModifiable(groupId)) {
            throw new IllegalArgumentException(String.format("Group %s is associated with an ultra-assignment and has attempts."
                    + " Any update / delete is not allowed", groupId.toExternalString()));
        }
    }

    /**
     * A callback run once per lifecycle handler by sendNotification; the anonymous subclasses
     * above capture the group they announce.
     */
    private static abstract class LifecycleRunnable
    {
        /**
         * Performs whatever action against each lifecycle handler.
         *
         * @param lifecycleHandler
         *            The handler upon which to perform the action.
         */
        public abstract void run(CourseGroupLifecycleHandler lifecycleHandler);
    }

	@Override
	public boolean isCourseGroupMatched(Id courseId, Id groupId)
	{
        // The group is loaded before the null check on courseId.
        Group group = getGroup(groupId);

        // A null course id never matches. An unknown group counts as matched, so only an existing
        // group in a different course is rejected. For example, course X with a group stored under
        // course Y gives false.
        if (courseId == null)
            return false;
        else if (group == null)
            return true;

        return courseId.equals(group.getCourseId());
	}

	@Override
	public void checkCourseGroupMatched(Id courseId, Id groupId) throws BbSecurityException
	{
		// A mismatch raises BbSecurityException with the localized access-denied text from the
		// "common" bundle.
		if(!isCourseGroupMatched(courseId, groupId))
			throw new BbSecurityException(LocalizationUtil.getBundleString("common", "common.accessdenied.text"));

	}

}
