/*
 * Manages discussion-board conferences for courses, groups and the system. Most methods hand off
 * to the ConferenceDbLoader and ConferenceDbPersister default instances, while a few assemble
 * lists across a course's groups or enrich loaded records. Group conference lookups go through
 * loadGroupConferenceOrNull, so a group without a conference is skipped or reported as null
 * instead of raising KeyNotFoundException. Dashboard and name-check methods work with forum data
 * through a fresh ForumManagerImpl and swallow lookup failures rather than propagating them.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumStatus;
import blackboard.data.discussionboard.datamanager.ConferenceManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManager;
import blackboard.data.discussionboard.datamanager.DiscussionBoardManager;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ConferenceDbPersister;
import blackboard.persist.discussionboard.impl.ConferenceDbMap;
import blackboard.persist.gradebook.ext.GradebookCourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.course.CourseGroupEntitlement;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**************************************************************************************

 Implementation for ConferenceManager
 blackboard.data.discussionboard.datamanager.ConferenceManager

 **************************************************************************************/

public class ConferenceManagerImpl extends DiscussionBoardManager implements ConferenceManagerEx
{
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#getConferenceIdFromCourseId(blackboard.persist.Id)
   */
  public Id getConferenceIdFromCourseId(Id course_id) throws PersistenceException, KeyNotFoundException
  {
    // A null conference gives a null id. A KeyNotFoundException from the loader is not caught
    // here, unlike the group variant.
    Conference conf = ConferenceDbLoader.Default.getInstance().loadByCourseId(course_id);
    if (conf != null)
      return conf.getId();
    return null;
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#getConferenceIdFromGroupId(blackboard.persist.Id)
   */
  public Id getConferenceIdFromGroupId(Id group_id) throws PersistenceException, KeyNotFoundException
  {
    // Goes through the helper, so a group with no conference yields null instead of an exception.
    Conference conf = loadGroupConferenceOrNull(group_id);

    if (conf != null)
      return conf.getId();
    return null;
  }

  /**
   * Loads the conference of the given group, or null when the group has none.
   */
  private Conference loadGroupConferenceOrNull(Id groupId) throws PersistenceException
  {
    // Only KeyNotFoundException is turned into null; any other persistence failure from the loader
    // still propagates to the caller.
    try {
      return ConferenceDbLoader.Default.getInstance().loadByGroupId(groupId);
    } catch (KeyNotFoundException e) {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#getConferenceOwnerType(blackboard.data.discussionboard.Conference)
   */
  @Deprecated
  public ConferenceOwner.OwnerType getConferenceOwnerType(Conference conf)
  {
    return conf.getOwnerType();
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#getConferenceType(blackboard.data.discussionboard.Conference)
   */
  public Conference.Type getConferenceType(Conference conf)
  {
    return conf.getType();
  }

  public Course getEnclosingCourse(Conference conf) throws PersistenceException
  {
    // Only COURSE and GROUP conferences have an enclosing course. A group conference resolves
    // through its own course id, and any other type returns null without a database call.
    Conference.Type type = getConferenceType(conf);
    if (Conference.Type.COURSE.equals(type) || Conference.Type.GROUP.equals(type)) {
      Id conf_owner_id = conf.getCourseId();
      Course course = CourseDbLoader.Default.getInstance().loadById(conf_owner_id);
      return course;
    }
    return null;
  }


  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#loadSystemConferences(boolean)
   */
  public List<Conference> loadSystemConferences(boolean isAvailable) throws KeyNotFoundException, PersistenceException
  {
    // Passes null for both the map and the last argument; the two-argument overload below passes
    // the caller's map instead.
    return ConferenceDbLoader.Default.getInstance().loadSystemConferences(isAvailable, null, null);
  }

  public List<Conference> loadSystemConferences() throws KeyNotFoundException, PersistenceException
  {
    // Fixes isAvailable to false; resetPosition renumbers exactly the list this returns.
    return loadSystemConferences(false);
  }

  public List<Conference> loadSystemConferences(boolean isAvailable, DbObjectMap map) throws KeyNotFoundException, PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadSystemConferences(isAvailable, map, null);
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#loadAvailableSystemConferencesById
   */
  public List<Conference> loadAvailableSystemConferencesById(List<Id> id_list) throws KeyNotFoundException, PersistenceException
  {
    // The filtered map limits what the loader reads to these five field names, so other properties
    // of the returned conferences are not filled from this map.
    String[] _fields = {"Title", "Description", "id", "Position", "Icon"};
    final DbObjectMap map = new FilteredDbObjectMap(ConferenceDbMap.MAP, _fields);
    List<Conference> confs = ConferenceDbLoader.Default.getInstance().loadSystemConferencesByIds(id_list, map);
    return confs;
  }


  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id) throws PersistenceException
  {
    // Forums of the conference are deleted before the conference row itself, so no forum is left
    // referring to a removed conference id.
    ForumManagerExFactory.getInstance().deleteByConferenceId(id);
    ConferenceDbPersister.Default.getInstance().deleteById(id);
  }

  /**
   * Renumbers positions from 1 in the order the loader returns them. For example, conferences at
   * positions 2, 5 and 9 become 1, 2 and 3. Each conference is saved by its own persist call.
   */
  public void resetPosition() throws PersistenceException, ValidationException
  {
    List<Conference> sysconfs = loadSystemConferences();

    for (int i = 0; i < sysconfs.size(); i++) {
      Conference conf_now = sysconfs.get(i);
      conf_now.setPosition(i + 1);
      save(conf_now);
    }
  }

  /**
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#save(blackboard.data.discussionboard.Conference)
   * 
   */
  public void save(Conference conference) throws PersistenceException, ValidationException
  {
    ConferenceDbPersister.Default.getInstance().persist(conference);
  }

  /**
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#loadById
   * 
   */
  public Conference loadById(Id id) throws PersistenceException
  {
    Conference conf = ConferenceDbLoader.Default.getInstance().loadById(id);
    return conf;
  }

  /**
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#loadById
   * 
   */
  public Conference loadById(Id id, Connection con) throws PersistenceException
  {
    // Runs the load on the caller's connection rather than one the loader obtains itself.
    Conference conf = ConferenceDbLoader.Default.getInstance().loadById(id, con);
    return conf;
  }

  /**
   * @see blackboard.data.discussionboard.datamanager.ConferenceManager#loadUsersByCourseId
   */
  public List<CourseMembership> loadUsersByCourseId(Id id) throws PersistenceException
  {
    // Uses the shared default loader; loadGradebookUsersByCourseId makes the same call with the
    // same arguments through a newly built loader.
    return GradebookCourseMembershipDbLoader.Default.getInstance().loadByCourseId(id, null, true);
  }

  public List<CourseMembership> loadGradebookUsersByCourseId(Id id) throws PersistenceException
  {
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    // Builds a loader directly on the database persistence manager for each call instead of using
    // the default instance.
    GradebookCourseMembershipDbLoader cmLoader = new GradebookCourseMembershipDbLoader(pm);
    return cmLoader.loadByCourseId(id, null, true);
  }



  /**
   * Returns the course memberships of the users in a group.
   */
  public List<CourseMembership> loadUsersByGroupId(Id id) throws PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadUserMembershipsByGroupId(id);
  }

  /**
   * Moves the conference to the given position.
   */
  public void reposition(Id conf_id, int posn) throws PersistenceException
  {
    ConferenceDbPersister.Default.getInstance().reposition(conf_id, posn);
  }

  /**
   *  Method to return all conferences belonging to course and its group(s)
   */
  public List<Conference> loadByCourseId(Id id) throws PersistenceException
  {
    // Group conferences come first, in the loader's group order, and the course conference is
    // appended last. For example, with groups A and B where only B has a conference, the result is
    // B's conference followed by the course conference.
    List<Group> groupList = GroupDbLoader.Default.getInstance().loadByCourseId(id);
    List<Conference> ls = new ArrayList<Conference>();

    if (groupList != null && groupList.size() > 0) {
      for (int i = 0; i < groupList.size(); i++) {
        // Groups with no conference are skipped.
        Conference groupConf = loadGroupConferenceOrNull(groupList.get(i).getId());
        if (groupConf != null) {
          ls.add(groupConf);
        }
      }
    }
    Conference confCourse = ConferenceDbLoader.Default.getInstance().loadByCourseId(id);
    ls.add(confCourse);
    return ls;
  }

  public Conference loadByForumId(Id forumId) throws PersistenceException
  {
    Conference conf = ConferenceDbLoader.Default.getInstance().loadByForumId(forumId);
    return conf;
  }


  /**
   *  Method to return the group conferences of the course that the user may see:
   *  all of them for group managers, otherwise those of the groups the user belongs to.
   */
  public List<Conference> loadFilteredForUserByCourseId(CourseMembership cm) throws PersistenceException
  {

    Id courseId = cm.getCourseId();
    List<Group> groupList = GroupDbLoader.Default.getInstance().loadByCourseId(courseId);
    // Checked once before the loop. Holding any one of the create, delete or modify group
    // entitlements is enough to see every group's conference.
    boolean canManageGroups = SecurityUtil.userHasAnyEntitlements(new String[] { CourseGroupEntitlement.CREATE_GROUP.getEntitlementUid(), 
                                                                                 CourseGroupEntitlement.DELETE_GROUP.getEntitlementUid(), 
                                                                                 CourseGroupEntitlement.MODIFY_GROUP.getEntitlementUid() });

    List<Conference> ls = new ArrayList<Conference>();

    if (groupList != null && groupList.size() > 0) {
      for (int i = 0; i < groupList.size(); i++) {
        Id groupId = groupList.get(i).getId();
        // Without those entitlements, membership is tested with the course membership id. Unlike
        // loadByCourseId, the course conference itself is never added.
        if (canManageGroups || groupList.get(i).isUserAMember(cm.getId())) {
          Conference groupConf = loadGroupConferenceOrNull(groupId);
          if (groupConf != null) {
            ls.add(groupConf);
          }
        }
      }
    }
    return ls;
  }

  public List<Conference> loadWithStatusByCourseId(Id id) throws PersistenceException
  {
    List<Conference> sysconfs = null;
    try {
      //List that will be returned containing the conferences with their status information.
      sysconfs = ConferenceDbLoader.Default.getInstance().loadConferenceWithStatusByCourseId(id);
      // A null or empty result skips the loop and is returned as it is.
      if (sysconfs != null && sysconfs.size() != 0) {
        for (int i = 0; i < sysconfs.size(); i++) {
          // Each status record is reloaded by id only to copy its course and group ids onto it,
          // which costs one extra load per conference.
          Id conf_id = sysconfs.get(i).getId();
          Conference con = loadById(conf_id);
          sysconfs.get(i).setCourseId(con.getCourseId());
          sysconfs.get(i).setGroupId(con.getGroupId());
        }
      }
      return sysconfs;
    }
    catch (Exception e) {
      // Any failure, including one from the per-conference loadById, is rethrown wrapped in a
      // PersistenceException.
      throw new PersistenceException(e);
    }
  }


  /**
   * The loader supplies the forums and their status objects. Each title is then replaced from a
   * full forum load, and a grade is attached from the user's outcome. The user's outcome is found
   * through cm's membership id, not user_id.
   */
  public List<Forum> loadDashboardDetails(Id course_id, Id user_id, CourseMembership cm) throws PersistenceException
  {
    List<Forum> forums = null;
    OutcomeDefinition ocd = null;
    Outcome oc = null;
    ForumStatus forumS = null;

    OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
    DiscussionBoardGradeManager _gradeMgr = getDiscussionBoardGradeManager();

    ForumManagerImpl forumMgrImpl = new ForumManagerImpl();
    forums = ConferenceDbLoader.Default.getInstance().loadDashboardDetails(course_id, user_id);

    try {
      for (int i = 0; i < forums.size(); i++) {
        Forum forum = forums.get(i);

        // Each forum costs an extra load here. If it fails, the outer catch ends the loop, leaving
        // later forums without a title or grade.
        forum.setTitle(forumMgrImpl.loadById(forum.getId()).getTitle());

        forumS = forum.getStatus();
        try {
          // If a forum has no outcome definition or outcome, a null value throws and the inner
          // catch sets the grade to "". A missing attempt does the same.
          ocd = _gradeMgr.loadOutcomeDefinitionByForumIdAndCourseId(forum.getId(), course_id);

          oc = ocLoader.loadByOutcomeDefinitionIdAndCourseUserId(ocd.getId(), cm.getId());
          // The attempt whose grade is shown is picked by the outcome's aggregation model, not
          // simply the latest attempt.
          Attempt attempt = oc.getAttemptBasedOnAggregationModel();

          forumS.setGrade(attempt.getGrade());
        }
        catch (Exception e) {
          forumS.setGrade("");
        }
      }
    }
    catch (Exception e) {}

    // Returns whatever the loop had filled before any failure. If the loader returned null, the
    // size call throws inside the outer try and null is returned.
    return forums;
  }

  /**
   * Returns true when a forum in the conference has exactly this title. If any load fails, it
   * returns false instead of throwing.
   */
  public boolean checkForumName(String forumName, Id conferenceId)
  {
    ForumManagerImpl forumMgrImpl = new ForumManagerImpl();
    List<Forum> forumInConf;

    boolean isSameName = false;
    try {
      forumInConf = forumMgrImpl.loadByConferenceId(conferenceId);

      Iterator<Forum> iterForum = forumInConf.iterator();
      Map<String, Forum> mapForum = new HashMap<String, Forum>();
      while (iterForum.hasNext()) {
        Forum agFr = iterForum.next();
        // Forums sharing a title overwrite each other in the map, which does not change the
        // answer.
        mapForum.put(agFr.getTitle(), agFr);
      }
      // The match uses String equality on the key, so it is case-sensitive. With titles "Intro"
      // and "Week 1", the name "intro" returns false.
      if (mapForum.get(forumName) != null) {
        isSameName = true;

      }

    }
    catch (Exception e) {

    }

    return isSameName;

  }


  public List<CourseMembership> loadUsersByGroupIdAndUserFilter(Id groupId, String userQueryString) throws PersistenceException
  {
    // The filter string is passed to the loader unchanged.
    return ConferenceDbLoader.Default.getInstance().loadUserMembershipsByGroupIdAndUserFilter(groupId, userQueryString);
  }


}
