/*
 * Keeps track of which course groups a piece of content is delivered to, with one GroupAssignment
 * record per content and group, stored through GroupAssignmentDAO. It also keeps the gradebook's
 * limited-attendance list in step with those groups. A save runs in a fixed order: content first,
 * then the gradable item, then group assign and unassign, then assignment events. Assign and
 * unassign paths can end with syncGradeCenterAttendance, which reloads the assigned groups and
 * passes their ids to the grade manager. Unassigning removes attempts and then either deletes the
 * record or marks it unassigned when attempts remain. Query helpers derive group sets per content,
 * group or course membership.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.course.impl.GroupMembershipDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupSubmissionManager;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.OrderBy;
import blackboard.platform.security.authentication.BbSecurityException;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupAssignmentManagerImpl implements GroupAssignmentManager {

  /**
   * Written by each persistGroupAssignment call and read by the event call later in that same
   * call, so it holds the result of the most recent save on this instance.
   */
  private boolean groupIdsChanged = false;

  /**
   * True only when cm is not null and one of the groups that getByCourseMembership returns for
   * this content has groupId. Those are only available groups that are not group sets and that the
   * membership belongs to. A null cm gives false without a query.
   */
  @Override
  public boolean validateGroupMembership(Id groupId, Id contentId, CourseMembership cm) throws Exception {
    if (cm != null) {
      List<GroupAssignment> groups = getByCourseMembership(contentId, cm.getId());
      for (GroupAssignment groupAssign : groups) {
        if (groupId.equals(groupAssign.getGroupId())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * When only viewing (submitAssignment false), group membership alone decides the answer.
   */
  @Override
  public boolean isAllowedSubmission(Id groupId, Id contentId, CourseMembership cm, boolean submitAssignment)
          throws Exception {
    boolean isGroupMember = validateGroupMembership(groupId, contentId, cm);
    if (!submitAssignment) {
      return isGroupMember;
    }
    // When submitting, the member must also hold a student role. getRole is only reached once
    // membership is confirmed, so cm is not null there.
    return isGroupMember && RoleUtil.isStudentRole(cm.getRole());
  }

  /**
   * Persists the content and its gradebook item, then assigns and unassigns the given groups.
   */
  @Override
  public void persistGroupAssignment(Content content, GradableItem gradableItem, List<Id> assignGroupIds,
          List<Id> unAssignGroupIds, AssignmentEventHandler.Operation operation) throws PersistenceException,
          ValidationException {
    try {
      Content oldContent = null;
      GradableItem oldGradableItem = null;
      GradableItemManager gradableItemManager = GradebookManagerFactory
          .getGradableItemManagerWithoutSecurityCheck();
      // Null id lists become empty lists, so the assign and unassign calls and the isEmpty checks
      // below need no null handling.
      if (null == assignGroupIds) {
        assignGroupIds = Collections.<Id> emptyList();
      }
      if (null == unAssignGroupIds) {
        unAssignGroupIds = Collections.<Id> emptyList();
      }
      // Only a MODIFY operation loads the previous gradebook item and content. The event handler
      // and the delegated-grading notification compare them with the new ones. For any other
      // operation both stay null.
      if (operation != null && operation == AssignmentEventHandler.Operation.MODIFY) {
        oldGradableItem = gradableItemManager.getGradebookItemByContentId(content.getId());
        oldContent = AssignmentManagerFactory.getInstance().getContent(gradableItem);
      }

      // The content is flagged as group content and persisted before the gradable item, because
      // the item is linked to it through content.getId() on the next step.
      content.setIsGroupContent(true);
      ContentDbPersister.Default.getInstance().persist(content);

      gradableItem.setCourseContentId(content.getId());
      gradableItem.setScoreProviderHandle(ScoreProviderStrings.ASSIGNMENT);
      if (oldGradableItem != null && oldGradableItem.isDelegatedGrading()){
        for (DelegatedGrader grader : oldGradableItem.getDelegatedGraders()){
          if (grader.getType().equals(DelegatedGrader.GraderType.GROUPS)){
            grader.getDelegatedGroups();
          } else if (grader.getType().equals(DelegatedGrader.GraderType.RANDOM)){
            grader.getDelegatedUsers();
          }
        }
      }

      // The old item (null unless MODIFY) is passed along with the new one. After it is saved,
      // limited attendance is switched on so that the item's attendance follows group assignment.
      gradableItemManager.persistGradebookItem(oldGradableItem, gradableItem, true);
      gradableItemManager.setLimitedAttendance(gradableItem.getId(), true, true);
      // Neither assignToGroups nor the unassign loop syncs per group. The single sync happens at
      // the end of unassignGroups, after both lists are applied. For example, assign [A, B] and
      // unassign [C] persists A and B, unassigns C, then syncs once.
      assignToGroups(content.getId(), assignGroupIds, false);
      unassignGroups(content.getId(), unAssignGroupIds, true);
      // For example, an empty assign list with unassign [C] gives true, and two empty lists give
      // false.
      groupIdsChanged = !assignGroupIds.isEmpty() || !unAssignGroupIds.isEmpty() ? true : false;

      // Events fire only after all persistence above has finished, and they receive both old and
      // new content and item.
      if (operation != null) {
        AssignmentEventManager.Factory.getInstance().handleAssignmentOperation(operation, content, gradableItem, oldContent,
            oldGradableItem, true, groupIdsChanged);
      }
      if (null != operation && operation.equals(AssignmentEventHandler.Operation.MODIFY)) {
        AssignmentEventUtil.updateAssignmentNotificationForDelegateGrading(content, true /* isGroupContent */,
            gradableItem, oldGradableItem);
      }
    } catch (BbSecurityException bse) {
      // Security failures from the gradebook calls are logged and rethrown as
      // PersistenceException, which this method declares.
      LogServiceFactory.getInstance().logError("security error saving group assignment", bse);
      throw new PersistenceException(bse);
    }
  }

  /**
   * Assigns each group with syncing off, then syncs attendance at most once. A group that no
   * longer exists is skipped, because assignToGroup returns null for it and that result is ignored
   * here.
   */
  public void assignToGroups(Id contentId, List<Id> groupIds, boolean syncAttendance) {
    for (Id groupId : groupIds) {
      assignToGroup(contentId, groupId, false);
    }
    if(syncAttendance){
      syncGradeCenterAttendance(contentId, null);
    }
  }

  /**
   * Makes the content's assigned groups equal to requestGroupIds and orders their positions by
   * that list. A null list does nothing. An empty list unassigns every current group. A non-empty
   * list on content that is not group content throws.
   */
  @Override
  public void assignToGroups(final Content content, List<Id> requestGroupIds) {
    if (requestGroupIds == null) {
      return;
    }

    if (!content.getIsGroupContent() && requestGroupIds.size() > 0) {
      throw new IllegalArgumentException(String.format("Content %s is not a group content", content.getId()
          .toExternalString()));
    }
    // Retrieve Course Groups
    Id courseId = content.getCourseId();
    // Indexes the course's groups by id for the existence check. Guava's uniqueIndex throws
    // IllegalArgumentException if two groups share an id.
    Map<Id, Group> courseGroups = Maps.uniqueIndex(
        CourseGroupManagerFactory.getInstance().getCourseGroups(courseId.toExternalString()).iterator(),
        new Function<Group, Id>() {
          @Override
          public Id apply(Group input) {
            return input.getId();
          }
        });
    // Verify that each requested group exists in the course
    for (Id groupId : requestGroupIds) {
      // Every requested id is checked before anything is written, so one unknown group aborts the
      // whole call with no changes.
      if (!courseGroups.containsKey(groupId)) {
        throw new IllegalArgumentException(String.format("Group %s is not defined in the course %s",
            groupId.toString(), courseId.toExternalString()));
      }
    }

    List<GroupAssignment> currentGroupAssignments = getGroupAssignmentsByContent(content.getId());
    final Map<Id, GroupAssignment> finalGroupAssignments = new HashMap<Id, GroupAssignment>(requestGroupIds.size());
    // The transform function also fills finalGroupAssignments as a side effect. Lists.transform is
    // a lazy view, so the map is filled when the ArrayList copies that view here.
    final List<Id> currentGroupIds = new ArrayList<Id>(Lists.transform(currentGroupAssignments,
        new Function<GroupAssignment, Id>() {
          @Override
          public Id apply(GroupAssignment input) {
            finalGroupAssignments.put(input.getGroupId(), input);
            return input.getGroupId();
          }
        }));
    // Compare GroupId
    Set<Id> groupsDeleting = new HashSet<Id>(currentGroupIds);
    Set<Id> groupsAdding = new HashSet<Id>(requestGroupIds);
    for (Id newGroup : requestGroupIds) {
      groupsDeleting.remove(newGroup);
    }
    for (Id curGroup : currentGroupIds) {
      groupsAdding.remove(curGroup);
    }

    // Process Deleted groups
    Iterator<Id> deletingGroups = groupsDeleting.iterator();
    Iterator<Id> addingGroups = groupsAdding.iterator();
    while (deletingGroups.hasNext()) {
      Id removingGroupId = deletingGroups.next();
      // Only the last change of the call syncs attendance. A deletion syncs only if it is the
      // final deletion and there are no additions; otherwise the final addition syncs. If nothing
      // changes, no sync happens.
      boolean needSync = !deletingGroups.hasNext() && !addingGroups.hasNext();
      // This overload passes deleteGrades false, so a record with attempts left is kept and marked
      // unassigned rather than deleted.
      unassignGroup(content.getId(), removingGroupId, needSync);
      finalGroupAssignments.remove(removingGroupId);
    }

    // Process Adding details
    while (addingGroups.hasNext()) {
      Id addingGroupId = addingGroups.next();
      GroupAssignment newAssignment = assignToGroup(content.getId(), addingGroupId, !addingGroups.hasNext());
      finalGroupAssignments.put(addingGroupId, newAssignment);
    }

    // Sort Position (in the requestGroupId order)
    int newPosition = 0;
    for (Id groupId : requestGroupIds) {
      GroupAssignment assignment = finalGroupAssignments.get(groupId);
      if (assignment.getGroupPosition() != null && assignment.getGroupPosition() >= newPosition) {
        newPosition = assignment.getGroupPosition() + 10;
        continue;
      }
      assignment.setGroupPosition(newPosition);
      GroupAssignmentDAO.get().persist(assignment);
      newPosition += 10;
    }
  }

  /**
   * Reuses the record for this content and group, or builds a new one named after the group's
   * title. An existing record that was unassigned is reactivated. The record is persisted in both
   * cases. A group that cannot be found returns null with nothing written, and other load failures
   * become RuntimeException.
   */
  @Override
  public GroupAssignment assignToGroup(Id contentId, Id groupId, boolean syncAttendance) {
    // The group is loaded even when a record exists, so a deleted group still yields null and no
    // write.
    GroupAssignment groupAssignment = GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
    Group group;
    try {
      group = GroupDbLoader.Default.getInstance().loadById(groupId);
    } catch (KeyNotFoundException e) {
      return null;
    } catch (PersistenceException e) {
      throw new RuntimeException(e);
    }
    if (groupAssignment == null) {
      groupAssignment = new GroupAssignment();
      groupAssignment.setContentId(contentId);
      groupAssignment.setGroupId(groupId);
      groupAssignment.setAssigned(true);
      groupAssignment.setGroupName(group.getTitle());
    } else {
      if (!groupAssignment.isAssigned()) {
        groupAssignment.setAssigned(true);
      }
    }
    GroupAssignmentDAO.get().persist(groupAssignment);
    if(syncAttendance){
      syncGradeCenterAttendance(contentId, null);
    }
    return groupAssignment;
  }

  /**
   * Unassigns each group with syncing off, then syncs attendance at most once if asked.
   */
  public void unassignGroups(Id contentId, List<Id> groupIds, boolean syncAttendance) {
    for (Id groupId : groupIds) {
      unassignGroup(contentId, groupId, false);
    }
    if(syncAttendance){
      syncGradeCenterAttendance(contentId, null);
    }
  }

  /**
   * Does nothing, not even a sync, when no record exists for this content and group. Submitted
   * attempts are kept, because deleteGrades is passed as false.
   */
  @Override
  public void unassignGroup(Id contentId, Id groupId, boolean syncAttendance) {
    GroupAssignment groupAssignment = GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
    if (groupAssignment == null) {
      return;
    }
    unassignGroup(groupAssignment, false);
    if(syncAttendance){
      syncGradeCenterAttendance(contentId, null);
    }
  }

  /**
   * Works the same way, but looks the record up by its own id and syncs using the record's content
   * id.
   */
  @Override
  public void unassignGroup(Id groupAssignmentId, boolean syncAttendance) {
    GroupAssignment groupAssignment = GroupAssignmentDAO.get().loadById(groupAssignmentId);
    if (groupAssignment == null) {
      return;
    }
    unassignGroup(groupAssignment, false);
    if(syncAttendance){
      syncGradeCenterAttendance(groupAssignment.getContentId(), null);
    }
  }

  /**
   * When deleteGrades is null or true, all attempts and the record are removed. When it is false,
   * only unsubmitted attempts are removed, and the record is kept but marked unassigned if
   * attempts remain, or deleted otherwise. The boxed Boolean lets map values from
   * unassignGroupFromAllContent pass straight through.
   */
  private void unassignGroup(GroupAssignment groupAssignment, Boolean deleteGrades) {
    GroupSubmissionManager groupSubmissionManager = GroupSubmissionManagerFactory.getInstanceNoTransaction();
    try {
      if (deleteGrades == null || deleteGrades) {
        groupSubmissionManager.removeAllAttempts(groupAssignment.getId());
        GroupAssignmentDAO.get().deleteById(groupAssignment.getId());
      } else {
        groupSubmissionManager.removeUnsubmittedAttempts(groupAssignment.getId());
        if (groupAssignment.hasAttempts()) {
          groupAssignment.setAssigned(false);
          GroupAssignmentDAO.get().persist(groupAssignment);
        } else {
          GroupAssignmentDAO.get().deleteById(groupAssignment.getId());
        }
      }
    } catch (PersistenceException | FileSystemException pe) {
      // Persistence and file-system failures are rethrown unchecked, so callers see no checked
      // exception from unassigning.
      throw new RuntimeException(pe);
    }
  }

  @Override
  public GroupAssignment getGroupAssignmentByContentAndGroup(Id contentId, Id groupId) {
    return GroupAssignmentDAO.get().loadByGroupAndContent(contentId, groupId);
  }

  /**
   * Differs from getAllGroupAssignmentsByContent only in the flag passed to loadByContent (false
   * here, true there).
   */
  @Override
  public List<GroupAssignment> getGroupAssignmentsByContent(Id contentId) {
    return GroupAssignmentDAO.get().loadByContent(contentId, false);
  }

  @Override
  public List<GroupAssignment> getGroupAssignmentsByGroupIds(Id ... groupIds) {
    // An empty argument list returns an empty mutable list without calling the DAO.
    if (groupIds.length == 0) {
      return new ArrayList<GroupAssignment>(0);
    }
    return GroupAssignmentDAO.get().loadByGroups(groupIds);
  }

  @Override
  public List<GroupAssignment> getAllGroupAssignmentsByContent(Id contentId) {
    return GroupAssignmentDAO.get().loadByContent(contentId, true);
  }

  /**
   * Inner-joins assignments to groups (the group must be available and not a group set) and to
   * group memberships on groupId. It filters by course membership and content, and orders by
   * groupPosition, so the result lists the member's groups for this content in display order.
   */
  @Override
  public List<GroupAssignment> getByCourseMembership(Id contentId, Id courseMemId) {
    DbObjectMap groupAssignMap = AnnotationMappingFactory.getMap(GroupAssignment.class);
    SimpleJoinQuery query = new SimpleJoinQuery(groupAssignMap, "ga");
    SimpleJoinQuery.Join groupJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupDbMap.MAP, "g", "id",
        "groupId", false);
    groupJoin.getCriteria().add(groupJoin.getCriteria().equal("isAvailable", true));
    groupJoin.getCriteria().add(groupJoin.getCriteria().equal("isGroupSet", false));
    SimpleJoinQuery.Join groupMemJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP,
        "gm", "groupId", "groupId", false);
    groupMemJoin.getCriteria().add(groupMemJoin.getCriteria().equal("courseMembershipId", courseMemId));
    query.getCriteria().add(query.getCriteria().equal("contentId", contentId));
    query.setSingleObject(true);
    OrderBy orderClause = query.getOrderBy();
    orderClause.add(orderClause.ascending("groupPosition"));
    DAOSupport<GroupAssignment> daoSupport = new DAOSupport<GroupAssignment>(groupAssignMap);
    return daoSupport.loadList(query);
  }

  /**
   * Returns the course's available groups minus those that have an assignment for this content.
   * Order follows a HashMap, so it is unspecified. A PersistenceException gives an empty list.
   */
  @Override
  public List<Group> getUnassignedGroupsByCourseContent(Id contentId, Id courseId) {
    try {
      GroupDbLoader groupLoader = GroupDbLoader.Default.getInstance();
      List<Group> allAvailableGroups = groupLoader.loadAvailableByCourseId(courseId);
      Map<Id, Group> availGroupMap = new HashMap<Id, Group>();
      for (Group group : allAvailableGroups) {
        availGroupMap.put(group.getId(), group);
      }

      List<GroupAssignment> assignedGroupAssigns = getGroupAssignmentsByContent(contentId);
      for (GroupAssignment groupAssign : assignedGroupAssigns) {
        if (availGroupMap.containsKey(groupAssign.getGroupId())) {
          availGroupMap.remove(groupAssign.getGroupId());
        }
      }
      return new ArrayList<Group>(availGroupMap.values());
    } catch (PersistenceException e) {
      // fall through to an empty result
    }
    return new ArrayList<Group>();
  }

  /**
   * With a null or empty map, every assignment of courseGroupId is unassigned with grades kept.
   * Otherwise only the map's entries are processed, each with its own deleteGrades value, and
   * courseGroupId is not used. No attendance sync is done in either case.
   */
  @Override
  public void unassignGroupFromAllContent(Id courseGroupId, Map<GroupAssignment, Boolean> assignmentDeleteGradesMap) {
    if (assignmentDeleteGradesMap == null || assignmentDeleteGradesMap.isEmpty()) {
      for (GroupAssignment groupAssignment : GroupAssignmentDAO.get().loadByGroup(courseGroupId)) {
        unassignGroup(groupAssignment, false);
      }
    } else {
      for (Map.Entry<GroupAssignment, Boolean> entry : assignmentDeleteGradesMap.entrySet()) {
        unassignGroup(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Resolves the gradable item id from the content when the id given is not valid. It then deletes
   * the group records directly without removing attempts, switches the content to individual
   * delivery and turns limited attendance off.
   */
  @Override
  public void revertToIndividualAssignment(Id contentId, Id gradableItemId) {
    gradableItemId = toGradableItemId(contentId, gradableItemId);
    for (GroupAssignment ga : getGroupAssignmentsByContent(contentId)) {
      GroupAssignmentDAO.get().deleteById(ga.getId());
    }
    GroupAssignmentDAO.get().setContentToIndividualDelivery(contentId);
    GradebookManagerFactory.getGradableItemManager().setLimitedAttendance(gradableItemId, false, true);
  }

  /**
   * Removes every attempt of each group assignment of the content but leaves the assignment
   * records in place. Any failure is wrapped in RuntimeException.
   */
  @Override
  public void removeGroupAssignmentsAndGroupAttempts(Id contentId) {
    GroupSubmissionManager groupSubmissionManager = GroupSubmissionManagerFactory.getInstanceNoTransaction();
    try {
      for (GroupAssignment groupAssignment : GroupAssignmentDAO.get().loadByContent(contentId)) {
        groupSubmissionManager.removeAllAttempts(groupAssignment.getId());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Re-syncs each gradable item linked to the group, for use when the group's membership changes.
   */
  @Override
  public void updateGradeCenterAttendanceOnGroupEnrollmentChange(Id groupId) {
    List<GradableItemAndGroups> itemsAndGroups = GroupAssignmentDAO.get().getItemAndGroupsAssignedToGroup(groupId);
    for (GradableItemAndGroups itemAndGroup : itemsAndGroups) {
      itemAndGroup.sync();
    }
  }

  /**
   * Every caller in this class passes null, so the item id is always looked up from the content.
   * If no item is found, nothing is synced. An empty group list is still passed on when an item
   * exists.
   */
  private void syncGradeCenterAttendance(Id contentId, Id gradableItemId) {
    gradableItemId = toGradableItemId(contentId, gradableItemId);
    List<GroupAssignment> groupAssignments = GroupAssignmentDAO.get().loadByContent(contentId, false); // Groups assigned to the Content
    List<Id> groupIds = new ArrayList<Id>();
    for (GroupAssignment ga : groupAssignments) {
      groupIds.add(ga.getGroupId());
    }

    if (gradableItemId != null) {
      GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().syncAttendanceWithGroups(gradableItemId, groupIds);
    }
  }

  /**
   * Runs a named external query with groupId and userId, and maps the rows to Content through the
   * base map. Any failure is logged and rethrown unchecked.
   */
  @Override
  public List<Content> getLiteContentByGroupAndUser(Id groupId, Id userId) {
    try {
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
          "group/groupcontent/load.availgroupcontent.module");
      query.addMap(ContentDbMap.BASE_MAP);
      query.setValue("groupId", groupId);
      query.setValue("userId", userId);
      query.run();
      return new QueryLoader<Content>().getResults(query);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Could not load content by group and user", e);
      throw new PersistenceRuntimeException("", e);
    }
  }

  /**
   * A null or empty list gives an empty set, and duplicate group ids collapse into one.
   */
  @Override
  public Set<Id> getGroupIdsByContentId(Id contentId) {
    Set<Id> groupIds = new HashSet<Id>();
    List<GroupAssignment> ga = getGroupAssignmentsByContent(contentId);
    if (ga != null && ga.size() > 0) {
      for (GroupAssignment groupAssignment : ga) {
        groupIds.add(groupAssignment.getGroupId());
      }
    }
    return groupIds;
  }

  /**
   * Returns groups assigned to this content that have no assignment for any other content. For
   * example, if group A is only used here it is kept, and if group B is also used by another
   * content it is dropped.
   */
  @Override
  public List<Id> getGroupIdOnlyAssignedToContent(Id contentId) {
    Function<GroupAssignment, Id> funcIndexedByGroupId = new Function<GroupAssignment, Id>() {

      @Override
      public Id apply(GroupAssignment input) {
        return input.getGroupId();
      }
    };
    Id[] associatedGroupIds = Lists
        .transform(getGroupAssignmentsByContent(contentId), funcIndexedByGroupId).toArray(new Id[0]);

    Map<Id, Collection<GroupAssignment>> contentsByGroupId = Multimaps
        .index(getGroupAssignmentsByGroupIds(associatedGroupIds), funcIndexedByGroupId).asMap();
    return new ArrayList<Id>(Maps.filterValues(contentsByGroupId,
      new Predicate<Collection<GroupAssignment>>() {
        @Override
        public boolean apply(Collection<GroupAssignment> input) {
          return input.size() == 1 && input.iterator().next().getContentId().equals(contentId);
        }
      }).keySet());
  }

  /**
   * When the given id is not valid, it is looked up from the content. The result may still be
   * null, which syncGradeCenterAttendance checks before syncing.
   */
  private static Id toGradableItemId(Id contentId, Id gradableItemId) {
    if (!Id.isValid(gradableItemId)) {
      gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);
    }
    return gradableItemId;
  }

  @Override
  public boolean userHasAccessToGroupContent(Id contentId, Id courseMembershipId) {
    return GroupAssignmentDAO.get().userHasAccessToGroupContent(contentId, courseMembershipId);
  }

  /**
   * Applies the same validation as assignToGroups(Content, List) but writes nothing. It returns a
   * map whose only key, "groupsAdding", holds requested minus current group ids. A null list gives
   * an empty map with no key.
   */
  @Override
  public HashMap<String, Set<Id>> needAddingGroups(Content content, List<Id> requestGroupIds) {
    HashMap<String, Set<Id>> needprocessgroups = new HashMap<String, Set<Id>>();
    if (requestGroupIds == null) {
      return needprocessgroups;
    }

    if (!content.getIsGroupContent() && requestGroupIds.size() > 0) {
      throw new IllegalArgumentException(String.format("Content %s is not a group content",
          content.getId().toExternalString()));
    }
    // Retrieve Course Groups
    Id courseId = content.getCourseId();
    Map<Id, Group> courseGroups = Maps.uniqueIndex(
        CourseGroupManagerFactory.getInstance().getCourseGroups(courseId.toExternalString()).iterator(),
        new Function<Group, Id>() {
          @Override
          public Id apply(Group input) {
            return input.getId();
          }
        });
    // Verify that each requested group exists in the course
    for (Id groupId : requestGroupIds) {
      if (!courseGroups.containsKey(groupId)) {
        throw new IllegalArgumentException(String.format("Group %s is not defined in the course %s",
            groupId.toString(), courseId.toExternalString()));
      }
    }

    List<GroupAssignment> currentGroupAssignments = getGroupAssignmentsByContent(content.getId());
    final List<Id> currentGroupIds = new ArrayList<Id>(Lists.transform(currentGroupAssignments,
        new Function<GroupAssignment, Id>() {
          @Override
          public Id apply(GroupAssignment input) {
            return input.getGroupId();
          }
        }));
    // Compare GroupId
    Set<Id> groupsAdding = new HashSet<Id>(requestGroupIds);
    for (Id curGroup : currentGroupIds) {
      groupsAdding.remove(curGroup);
    }

    needprocessgroups.put("groupsAdding", groupsAdding);

    return needprocessgroups;
  }

}
