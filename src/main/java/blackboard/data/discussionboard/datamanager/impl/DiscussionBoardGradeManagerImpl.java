/*
 * Links discussion forums and threads to gradebook items through a grade handle, which is a link
 * reference id. A forum keeps it as a forum property and a thread keeps it on its message. The
 * handle plus the owning course id finds the GradableItem or OutcomeDefinition. The code creates
 * or updates those items, reads each member's grades, writes or deletes attempts, and deletes or
 * detaches items when a forum goes away. No instance state is kept; every method gets its loaders,
 * DAOs and managers from their factories or singletons on each call. Gradable items must be
 * handled before the forum row is deleted, because finding them reads the forum and its
 * conference.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardManager;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerExFactory;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.NoSuchOutcomeException;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of DiscussionBoardGradeManagerEx
 */
public class DiscussionBoardGradeManagerImpl extends DiscussionBoardManager implements DiscussionBoardGradeManagerEx
{
  /**
   * Passed as the score provider handle only when the eleven-argument createGradableItem creates a
   * new item.
   */
  public static final String DB_GRADE_SCORE_PROVIDER_HANDLE = "resource/x-bb-forumlink";

  public DiscussionBoardGradeManagerImpl()
  {
    super();
  }

  /**
   * @param forumId
   * @return grade information
   * @throws PersistenceException
   */
  @Override
  public GradableItem loadGradableItemByForumId(Id forumId) throws PersistenceException
  {
    // An empty handle means the forum is not graded, so null is returned without any gradebook
    // query.
    String uuid = getForumGradeHandle(forumId);
    if (StringUtil.notEmpty(uuid))
    {
      try
      {
        // The course comes from the forum's conference, not from ForumManagerEx, and an invalid
        // course id gives null instead of a lookup with a bad key.
        Id courseId = getConferenceCourseOwnerIdByForumId(forumId); // all gradable forum should belong to a course
        if (null == courseId)
        {
          return null;
        }
        return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    else
      return null;
  }

  /**
   * @param forumId
   * @return the course id of the forum's conference, or null if it is not valid
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private Id getConferenceCourseOwnerIdByForumId(Id forumId) throws KeyNotFoundException, PersistenceException
  {
    // There are two reads, the forum and then its conference; either can throw
    // KeyNotFoundException, which both callers in this class turn into null.
    Forum f = ForumDbLoader.Default.getInstance().loadById(forumId);
    Conference db = ConferenceDbLoader.Default.getInstance().loadById(f.getConferenceId());
    Id courseId = db.getCourseId();
    // An unset or invalid course id becomes null, so callers need only a null check.
    if( !Id.isValid(courseId))
      courseId = null;
    return courseId;
  }

  /**
   * @param forumId
   * @return outcome definition information.
   * 
   * @throws PersistenceException
   */
  @Override
  public OutcomeDefinition loadOutcomeDefinitionByForumId(Id forumId) throws PersistenceException
  {
    String uuid = getForumGradeHandle(forumId);

    // No gradable is associated with the forum
    if (StringUtil.isEmpty(uuid))
    {
      return null;
    }

    // Unlike loadGradableItemByForumId, the course id here comes from ForumManagerEx.
    Id courseId = ForumManagerExFactory.getInstance().getCourseId(forumId);
    if (!Id.isValid(courseId))
    {
      return null;
    }

    OutcomeDefinitionDbLoader ocLoader = OutcomeDefinitionDbLoader.Default.getInstance();
    OutcomeDefinition oc = null;

    try
    {
      oc = ocLoader.loadByCourseIdAndLinkRefId(courseId, uuid);
    }
    catch (KeyNotFoundException e)
    {
      // A forum that still has a handle but no matching definition counts as a broken gradebook
      // link; the exception is rethrown with this user-facing message and keeps the original as
      // its cause.
      String msg = "The connection for the gradebook has been lost. It must be redefined in Modify Forum.";
      throw new KeyNotFoundException(msg, e);
    }

    return oc;
  }

  /**
   * @param forumId
   * @param courseId
   * @return grade information
   * @throws PersistenceException
   */
  @Override
  public GradableItem loadGradableItemByForumIdAndCourseId(Id forumId, Id courseId) throws PersistenceException
  {
    String uuid = getForumGradeHandle(forumId);
    // The caller supplies the course id, so it is not validated and no forum or conference lookup
    // is made.
    if (StringUtil.isEmpty(uuid))
    {
      return null;
    }
    else
      return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
  }

  /**
   * 
   * @param forum_id
   * @param course_id
   * @return outcome definition information.
   * @throws PersistenceException
   */
  @Override
  public OutcomeDefinition loadOutcomeDefinitionByForumIdAndCourseId(Id forum_id, Id course_id) throws PersistenceException
  {
    String uuid = getForumGradeHandle(forum_id);
    // The handle is trimmed before the empty check, so a handle of spaces only also counts as
    // absent.
    if (uuid != null && !uuid.trim().equals(""))
    {
      OutcomeDefinitionDbLoader ocLoader = OutcomeDefinitionDbLoader.Default.getInstance();
      OutcomeDefinition oc = null;
      try
      {
        // A missing definition is swallowed here, so this variant returns null where
        // loadOutcomeDefinitionByForumId throws.
        oc = ocLoader.loadByCourseIdAndLinkRefId(course_id, uuid);
      }
      catch (KeyNotFoundException e)
      {

      }
      return oc;
    }
    else
      return null;
  }

  /**
   * @param threadId
   * @return grade information
   * @throws PersistenceException
   */
  @Override
  public GradableItem loadGradableItemByThreadId(Id threadId) throws PersistenceException
  {
    // An unknown thread id fails in the loader; the item lookup itself is shared with
    // loadGradableItemForThread.
    Message m = MessageDbLoader.Default.getInstance().loadById(threadId);
    return loadGradableItemForThread(m);
  }

  /**
   * @param msg
   * @return grade information for the thread, or null if it has none
   * @throws PersistenceException
   */
  @Override
  public GradableItem loadGradableItemForThread(Message msg) throws PersistenceException
  {
    // A thread's handle is its own link reference id, not a forum property, but the course is
    // still found through the thread's forum and that forum's conference.
    String uuid = msg.getLinkRefId();

    if (StringUtil.notEmpty(uuid))
    {
      try
      {
        Id courseId = getConferenceCourseOwnerIdByForumId(msg.getForumId()); // all gradable forum should belong to a course
        if (null == courseId)
        {
          return null;
        }
        return GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    else
      return null;
  }

  /**
   * @param threadId
   * @return outcome definition information.
   * @throws PersistenceException
   */
  @Override
  public OutcomeDefinition loadOutcomeDefinitionByThreadId(Id threadId) throws PersistenceException
  {
    String uuid = getThreadGradeHandle(threadId);

    // No gradable is associated with the thread
    if (StringUtil.isEmpty(uuid))
    {
      return null;
    }

    // The course is resolved through MessageManagerEx, unlike loadGradableItemForThread, which
    // goes through the conference.
    Id courseId = MessageManagerExFactory.getInstance().getCourseId(threadId);
    if (!Id.isValid(courseId))
    {
      return null;
    }

    OutcomeDefinitionDbLoader ocLoader = OutcomeDefinitionDbLoader.Default.getInstance();
    // A missing definition is not caught, so KeyNotFoundException reaches the caller, unlike the
    // forum variant.
    return ocLoader.loadByCourseIdAndLinkRefId(courseId, uuid);
  }

  /**
   * @param forum_id
   * @return the "forum property" FORUM_GRADE_HANDLE
   * @throws PersistenceException
   */
  @Override
  public String getForumGradeHandle(Id forum_id) throws PersistenceException
  {
    // A new ForumManagerImpl is built on each call; the handle is the forum property named
    // FORUM_GRADE_HANDLE.
    ForumManagerImpl forumMgrImpl = new ForumManagerImpl();
    return forumMgrImpl.getForumProperty("FORUM_GRADE_HANDLE", forum_id);
  }

  /**
   * @param thread_id
   * @return the LinkRefId of Message
   * @throws PersistenceException
   */
  @Override
  public String getThreadGradeHandle(Id thread_id) throws PersistenceException
  {
    MessageManagerImpl messsageMgrImpl = new MessageManagerImpl();
    // The whole message is loaded only to read its link reference id; an unknown id fails in the
    // loader rather than returning null.
    Message thread = messsageMgrImpl.loadById(thread_id);
    return thread.getLinkRefId();
  }

  /**
   * @param forum_id
   * @return points possible for forum
   * @throws PersistenceException
   */
  @Override
  public float getForumPointsPossible(Id forum_id) throws PersistenceException
  {
    // The double points value is narrowed to float.
    GradableItem gi = loadGradableItemByForumId(forum_id);
    if (gi != null)
      return (float) gi.getPoints();
    else
      return Float.NaN;
  }

  /**
   * @param thread_id
   * @return points possible for thread
   * @throws PersistenceException
   */
  @Override
  public float getThreadPointsPossible(Id thread_id) throws PersistenceException
  {
    // Same NaN rule as getForumPointsPossible, here using the thread's own handle.
    GradableItem gi = loadGradableItemByThreadId(thread_id);
    if (gi != null)
      return (float) gi.getPoints();
    else
      return Float.NaN;

  }

  /**
   * Creates a new gradable item, or updates the existing one with the same link reference id in the course.
   */
  @Override
  public Id createGradableItem(Id courseId, String title, String uuid, double pointsPossible, Id groupId)
  {
    // Delegates with no activity-count column definitions.
    return createGradableItem(courseId, title, uuid, pointsPossible, groupId, null);
  }

  /**
   * Creates a new gradable item, or updates the existing one with the same link reference id in the course.
   */
  @Override
  public Id createGradableItem(Id courseId, String title, String uuid, double pointsPossible, Id groupId,
      List<ActivityCountColumnDef> colDefs)
  {
    // Delegates with no old forum id, so no due date is carried over from another forum.
    return createGradableItem(courseId, title, uuid, pointsPossible, groupId, colDefs, null);
  }
  

    /**
     * Creates a new gradable item, or updates the existing one with the same link reference id in the course. A new item gets
     * the course's score grading schema; an existing item keeps its visibility and due date.
     */
    @Override
    public Id createGradableItem(Id courseId, String title, String uuid, double pointsPossible, Id groupId,
        List<ActivityCountColumnDef> colDefs, Id oldForumId)
    {
      // This stays UNSET_ID for an existing item, which makes the eleven-argument overload keep
      // that item's grading schema.
      Id schemaId = Id.UNSET_ID;
      GradableItem gi = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
      if (gi == null)
      {
        // For a new item, the first course schema carrying the score schema's title is used; if
        // there is none the schema id stays unset.
        List<GradingSchema> schemas = GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, BaseGradingSchema.Type.SCORE.getTitle(), true);
        if (schemas != null && schemas.size() > 0)
        {
          schemaId = schemas.get(0).getId();
        }
      }
      try
      {
        // An existing item passes its own visibility and due date, so the due-date comparison sees
        // no change and sends no notification. A new item defaults to visible with no due date.
        // The forum id is UNSET_ID, so getHardContentId gives no content link.
        return createGradableItem(courseId, title, uuid, pointsPossible, schemaId, gi != null ? gi
            .isVisibleToStudents() : true, gi != null ? gi.getDueDate() : null, groupId, Id.UNSET_ID, colDefs,oldForumId);
      }
      catch (BbSecurityException e)
      {
        // A security failure is logged and returned as a null id, because this overload declares
        // no checked exceptions.
        LogServiceFactory.getInstance().logError("Bb security exception", e);
        return null;
      }
    }

  /**
   * Returns the referrer id only when exactly one link points at the forum and that link's
   * referrer is content. Zero or several links, another referrer type, an invalid forum id or a
   * load failure all give UNSET_ID.
   */
  private Id getHardContentId(Id forumId)
  {
    if (Id.isValid(forumId))
    {
      try
      {
        List<Link> links = LinkDbLoader.Default.getInstance().loadByReferredToIdAndType(forumId,
          Link.ReferredToType.FORUM);
        if (links != null && links.size() == 1)
        {
          Link link = links.get(0);
          if (link.getReferrerType().equals(Link.ReferrerType.CONTENT))
          {
            return link.getReferrerId();
          }
        }
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("ReferredTOType is FORUM, ForumId is " + forumId, e);
      }
    }
    return Id.UNSET_ID;
  }

  @Override
  public Id createGradableItem(
    Id courseId,
    String title,
    String uuid,
    double pointsPossible,
    Id schemaId,
    boolean visibleToStudent,
    Calendar dueDate,
    Id groupId,
    Id forumId,
    List<ActivityCountColumnDef> colDefs) throws BbSecurityException
  {
    // Delegates with no old forum id.
    return createGradableItem(courseId, title, uuid, pointsPossible, schemaId, visibleToStudent, dueDate, groupId, forumId, colDefs, null);
  }
  

    @Override
    public Id createGradableItem(
        Id courseId,
        String title,
        String uuid,
        double pointsPossible,
        Id schemaId,
        boolean visibleToStudent,
        Calendar dueDate,
        Id groupId,
        Id forumId,
        List<ActivityCountColumnDef> colDefs,
        Id oldForumId) throws BbSecurityException
    {
      // The course and link reference id decide between update and create, so a second call with
      // the same handle updates the first item instead of adding another.
      GradableItem gi = GradableItemDAO.get().getGradableItemByCourseIdAndLinkRefId(courseId, uuid);
      boolean notify = false;

      // notify is true only when the due date changes: set where none existed (this includes any
      // new item given a date), cleared, or moved. A stored Monday with a Tuesday argument gives
      // true; both null gives false; a new item with a null date gives false.
      if ((dueDate != null && (gi == null || gi.getDueDate() == null)) || (dueDate == null && gi != null && gi.getDueDate() != null)
          || (dueDate != null && gi != null && dueDate.compareTo(gi.getDueDate()) != 0))
      {
        notify = true;
      }

      if (gi != null)
      {
        // The update is made on a copy, so the unchanged original can be passed beside it to
        // persistGradebookItemAndNotify.
        GradableItem newGi = new GradableItem(gi);
        newGi.setTitle(title);
        newGi.setPoints(pointsPossible);
        newGi.setVisibleToStudents(visibleToStudent);
        // The due date is written only when it changed; otherwise the copy keeps the stored one.
        if (notify)
        {
          newGi.setDueDate(dueDate);
        }
        // An unset schema id keeps the item's current grading schema.
        if (Id.isValid(schemaId))
        {
          newGi.setGradingSchemaId(schemaId);
        }
        // Updates use the instance obtained without a security check, while creation below uses
        // the checked instance, which can throw BbSecurityException.
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItemAndNotify(newGi, gi, null, notify);
      }
      else
      {
        String categoryTitle = "Discussion.name";
        // A valid group id marks the new item as group-graded and later adds that group's members
        // as attendees.
        boolean isGroupForumOrThread = Id.isValid(groupId);
        // Check if it migrated from the old version, if so, preserve the dueDate value.
        try
        {
          // With a valid old forum id that has an item, its due date replaces the dueDate
          // argument, even a non-null argument and even with a null old date. notify was computed
          // from the argument, so it does not follow the replaced date.
          if(Id.isValid(oldForumId))
          {
            GradableItem oldGradableItem = DiscussionBoardGradeManagerExFactory.getInstance().loadGradableItemByForumId(oldForumId);
            if(oldGradableItem != null)
            {
              dueDate = oldGradableItem.getDueDate();
            }
          }
        }
        catch(PersistenceException e)
        {
          // If the lookup fails, the passed due date is kept and creation goes on.
          LogServiceFactory.getInstance().logError("Failed to get dueDate from old GradableItem.", e);
        }
        // New items go into the category titled Discussion.name and carry the score provider
        // handle. They are linked to the forum's content item only when getHardContentId finds
        // one.
        gi = GradebookManagerFactory.getInstance().createGradableItem(title, courseId, pointsPossible, uuid, DB_GRADE_SCORE_PROVIDER_HANDLE,
          categoryTitle, schemaId, visibleToStudent, isGroupForumOrThread, getHardContentId(forumId), notify, dueDate);
        if (isGroupForumOrThread)
        {
          GradebookManagerFactory.getInstance().addAllAsAttendee(gi.getId(), groupId);
        }
      }
      // persist all activity count column definitions.
      InteractiveActivityManagerFactory.getInstance().persistActivityCountColumnDefs(gi.getId(), colDefs);
      return gi.getId();
    }
  

  /**
   * Delete the gradable item of the given forum, if there is one.
   * 
   * @param forumId
   * @throws PersistenceException
   */
  @Override
  public void deleteGradableItemByForumId(Id forumId) throws PersistenceException
  {
    // Deletes the item outright; deleteGradableItemExternalReferencesByForumId instead keeps it in
    // the grade center.
    GradableItem gi = loadGradableItemByForumId(forumId);
    if (gi != null)
    {
      GradableItemDAO.get().deleteById(gi.getId());
    }
  }

  /**
   * Instead of deleting the gradable item completely we only removes its external reference. The transferOwnershipToGradeCenter in
   * GradebookManager function does exactly the same thing. If the forum has no gradable item, the gradable items of its threads are
   * handled instead.
   * 
   * @param forumId
   * @throws PersistenceException
   */
  @Override
  public void deleteGradableItemExternalReferencesByForumId(Id forumId) throws PersistenceException
  {
    GradableItem gi = loadGradableItemByForumId(forumId);
    if (gi != null)
    {
      // When the forum itself is graded, only its item is detached and its threads are not
      // examined.
      GradebookManagerFactory.getGradableItemManager().transferOwnershipToGradeCenter(gi.getId());
    }
    else
    {
      // check if there is a gradable thread within this forum
      MessageManagerImpl messageMgrImpl = new MessageManagerImpl();
      // Each thread is looked up on its own, and ungraded threads are skipped.
      List<Message> threads = messageMgrImpl.loadAllByForum(forumId);
      if (CollectionUtils.notEmpty(threads))
      {
        for (Message thread : threads)
        {
          GradableItem giThread = loadGradableItemByThreadId(thread.getId());
          if (giThread != null)
          {
            GradebookManagerFactory.getGradableItemManager().transferOwnershipToGradeCenter(giThread.getId());
          }
        }
      }
    }
  }

  /**
   * Delete the gradable item of the given thread, if there is one.
   * 
   * @param threadId
   * @throws PersistenceException
   */
  @Override
  public void deleteGradableItemByThreadId(Id threadId) throws PersistenceException
  {
    GradableItem gi = loadGradableItemByThreadId(threadId);
    if (gi != null)
    {
      GradableItemDAO.get().deleteById(gi.getId());
    }
  }

  /**
   * @param forum_id
   * @return grades hash
   * @throws PersistenceException
   */
  @Override
  public Map<Long, List<String>> loadGradeHashByForumId(Id forum_id) throws PersistenceException
  {

    Id courseId = ForumManagerExFactory.getInstance().getCourseId(forum_id);
    if (!Id.isValid(courseId))
    {
      throw new NullPointerException("no course Id found for forum " + forum_id.toExternalString());
    }
    else
      return loadGradeHashByForumId(forum_id, courseId);
  }

  /**
   * @param forum_id
   * @param course_id
   * @return grades hash
   * @throws PersistenceException
   */
  @Override
  public Map<Long, List<String>> loadGradeHashByForumId(Id forum_id, Id course_id) throws PersistenceException
  {
    // Keys are course membership primary keys. Each value holds two strings, the manual override
    // grade and the attempt grade, with "" where one does not apply. A membership that repeats
    // keeps its last entry.
    Map<Long, List<String>> map = new HashMap<Long, List<String>>();

    OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
    OutcomeDefinition ocd = null;
    Attempt attempt = null;

    // A forum with no handle or no definition in the course gives an empty map, not null.
    ocd = loadOutcomeDefinitionByForumIdAndCourseId(forum_id, course_id);
    if (ocd == null)
      return map;

    List<Outcome> outcomes = ocLoader.loadByOutcomeDefinitionId(ocd.getId());
    for (Outcome oc : outcomes)
    {
      // The attempt is chosen by the outcome's aggregation model, and it is used only when the
      // outcome has a first attempt or no manual grade.
      attempt = oc.getAttemptBasedOnAggregationModel();
      String strOverrideGrade = "";

      // There is an override grade, but not a score
      if (oc.getManualGrade() != null && oc.getFirstAttemptId() == null)
      {
        strOverrideGrade = oc.getManualGrade();
        List<String> grades = new ArrayList<String>();
        grades.add(strOverrideGrade);
        grades.add("");
        // The cast requires the membership id to be a PkId; its numeric key becomes the map key.
        map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
        continue;
      }

      String strGrade = Float.toString(oc.getScore());
      if (strGrade == null || strGrade.equals(""))
      {
        List<String> grades = new ArrayList<String>();
        grades.add(oc.getGrade());
        grades.add("");
        map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
        continue;
      }

      // With manual grade "B" and an attempt graded "8" the entry is ["B", "8"]; with no manual
      // grade the first element is null, not "".
      if (attempt != null)
      {
        strOverrideGrade = oc.getManualGrade();
        strGrade = attempt.getGrade();
        List<String> grades = new ArrayList<String>();
        grades.add(strOverrideGrade);
        grades.add(strGrade);
        map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
        continue;
      }

      // No attempt: only the manual grade is recorded, and it may be null.
      String mOverrideGrade = oc.getManualGrade();
      List<String> grades = new ArrayList<String>();
      grades.add(mOverrideGrade);
      grades.add("");
      map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
    }
    return map;
  }

  /**
   * @param thread_id
   * @return grades hash
   * @throws PersistenceException
   */
  @Override
  public Map<Long, List<String>> loadGradeHashByThreadId(Id thread_id) throws PersistenceException
  {
    // Same layout and rules as the forum variant, but the definition comes from the thread's
    // handle, and a missing definition throws instead of giving an empty map.
    Map<Long, List<String>> map = new HashMap<Long, List<String>>();

    OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
    OutcomeDefinition ocd = null;
    Attempt attempt = null;

    ocd = loadOutcomeDefinitionByThreadId(thread_id);
    if (ocd == null)
      return map;

    List<Outcome> outcomes = ocLoader.loadByOutcomeDefinitionId(ocd.getId());
    for (Outcome oc : outcomes)
    {
      attempt = oc.getAttemptBasedOnAggregationModel();
      String strOverrideGrade = "";

      // There is an override grade, but not a score
      if (oc.getManualGrade() != null && oc.getFirstAttemptId() == null)
      {
        strOverrideGrade = oc.getManualGrade();
        List<String> grades = new ArrayList<String>();
        grades.add(strOverrideGrade);
        grades.add("");
        map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
        continue;
      }

      String strGrade = Float.toString(oc.getScore());
      if (strGrade == null || strGrade.equals(""))
      {
        List<String> grades = new ArrayList<String>();
        grades.add(Float.toString(oc.getScore()));
        grades.add("");
        map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
        continue;
      }

      if (attempt != null)
      {
        strOverrideGrade = oc.getManualGrade();
        strGrade = attempt.getGrade();
        List<String> grades = new ArrayList<String>();
        grades.add(strOverrideGrade);
        grades.add(strGrade);
        map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
        continue;
      }

      List<String> grades = new ArrayList<String>();
      String mOverrideGrade = oc.getManualGrade();
      grades.add(mOverrideGrade);
      grades.add("");
      map.put(((PkId) oc.getCourseMembershipId()).getKey(), grades);
    }
    return map;
  }

  /**
   * @param ocd
   * @param cm
   * @param points
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void createOutcome(OutcomeDefinition ocd, CourseMembership cm, String points) throws PersistenceException, ValidationException
  {
    // Writes one grade for one member. The member's existing outcome is reused; if there is none,
    // a new one is created and persisted first so the attempt has an outcome id to reference.
    OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
    Outcome oc = null;
    Calendar cal = Calendar.getInstance();
    Attempt attempt = null;
    try
    {
      // The outcome list is reloaded before the search, so findOutcome sees rows added after ocd
      // was loaded.
      ocd.setOutcomes(ocLoader.loadByOutcomeDefinitionId(ocd.getId()));
      oc = ocd.findOutcome(cm.getId());
      oc.setModifiedDate(cal);
    }
    catch (Exception e)
    {
      // Any exception while loading or finding, not only a missing outcome, leads to a new
      // outcome.
      oc = new Outcome();
      oc.setCreatedDate(cal);
      oc.setOutcomeDefinitionId(ocd.getId());
      oc.setCourseMembershipId(cm.getId());
      OutcomeDbPersister ocPersister = OutcomeDbPersister.Default.getInstance();
      ocPersister.persist(oc);
    }

    // With no attempt, a new completed attempt is added; otherwise the attempt chosen by the
    // aggregation model is rewritten in place.
    attempt = oc.getAttemptBasedOnAggregationModel();
    if (attempt == null)
    {
      attempt = new Attempt();
      attempt.setStatus(IAttempt.Status.COMPLETED);
      attempt.setGrade(points);
      // Null or empty points give score 0 while the grade text stays as given. Any other text must
      // parse as a float: "8.5" scores 8.5 and "A" throws NumberFormatException.
      if (points == null || points.equals(""))
      {
        attempt.setScore(0);
      }
      else
        attempt.setScore(Float.parseFloat(points + ""));

      oc.addAttempt(attempt);
    }
    else
    {
      attempt.setGrade(points);
      if (points == null || points.equals(""))
        attempt.setScore(0);
      else
        attempt.setScore(Float.parseFloat(points + ""));
      // The rewritten attempt is stored at the last index (index 2 of three attempts), whichever
      // attempt the aggregation model returned.
      oc.setAttempt(oc.getAttemptCount() - 1, attempt);
    }
    // Set after any new outcome has been persisted, so the attempt points at an existing outcome
    // row.
    attempt.setOutcomeId(oc.getId());

    AttemptDbPersister attemptPersister = AttemptDbPersister.Default.getInstance();
    attemptPersister.persist(attempt);
  }

  /**
   * @param ocd
   * @param cm
   * @param messageId
   * @param userId
   * @throws PersistenceException
   */
  @Override
  public void deleteOutcome(OutcomeDefinition ocd, CourseMembership cm, Id messageId, Id userId) throws PersistenceException
  {
    OutcomeDbLoader ocLoader = OutcomeDbLoader.Default.getInstance();
    Outcome oc = null;
    try
    {
      ocd.setOutcomes(ocLoader.loadByOutcomeDefinitionId(ocd.getId()));
      // Only the member's last attempt is deleted and the outcome row stays. A member with no
      // outcome, or an unknown key, is ignored without error.
      oc = ocd.findOutcome(cm.getId());
      oc.setOutcomeDefinitionId(ocd.getId());
      oc.setCourseMembershipId(cm.getId());
      Id attemptId = oc.getLastAttemptId();
      if (attemptId != null && attemptId.isSet())
      {
        AttemptDbPersister attemptPersister = AttemptDbPersister.Default.getInstance();
        attemptPersister.deleteById(attemptId);
      }
    }
    catch (NoSuchOutcomeException | KeyNotFoundException e)
    {
    }
  }

  @Override
  public void deleteAllGradableItems(Id forumId) throws PersistenceException
  {
    MessageManagerImpl messageMgrImpl = new MessageManagerImpl();
    // The forum's item is deleted first, then each thread's item; any of them with no item is
    // skipped.
    deleteGradableItemByForumId(forumId);

    List<Message> threads = messageMgrImpl.loadAllByForum(forumId);
    if (CollectionUtils.notEmpty(threads))
    {
      for (Message thread : threads)
      {
        deleteGradableItemByThreadId(thread.getId());
      }
    }
  }

  /**
   * @param forumId
   * @throws PersistenceException
   */
  @Override
  public void deleteAllOutcomes(Id forumId) throws PersistenceException
  {
    // Deletes the forum itself as well as every gradable item of the forum and its threads, not
    // only outcomes.
    deleteForum(forumId, true);
  }

  /**
   *
   * @param forumId
   * @param deleteAllGradableItems
   * @throws PersistenceException
   */
  @Override
  public void deleteForum(Id forumId, boolean deleteAllGradableItems) throws PersistenceException
  {
    // The assert runs only when assertions are enabled; otherwise a null id goes on to the
    // loaders.
    assert null != forumId;

    // Items are handled before the forum row is removed, because finding them needs the forum's
    // handle and its conference.
    if (deleteAllGradableItems)
    {
      deleteAllGradableItems(forumId);
    }
    else
    {
        deleteGradableItemExternalReferencesByForumId(forumId);
    }
    try
    {
      // A KeyNotFoundException from this delete is ignored, but exceptions from the gradable-item
      // step above are not.
      ForumManagerExFactory.getInstance().deleteById(forumId);
    }
    catch (KeyNotFoundException e)
    {
      // Ignore, the forum is already deleted.
    }
  }

  @Override
  public List<Message> loadMessagesByForumIdAndGradableItemDeletedStatus(Id forumId, boolean deleted)
      throws PersistenceException
  {
    try
    {
      // On KeyNotFoundException the method returns null, not an empty list, so callers must check
      // for null.
      return MessageDbLoader.Default.getInstance().loadByForumIdAndGradeColumnDeletedStatus(forumId, deleted);
    }
    catch (KeyNotFoundException knfe)
    {
      // do nothing
    }
    return null;
  }

  @Override
  public List<Forum> loadGradableForumsByGroupId(Id courseId, Id groupId) throws PersistenceException
  {
    try
    {
      // Null on KeyNotFoundException, as in loadMessagesByForumIdAndGradableItemDeletedStatus.
      return ForumDbLoader.Default.getInstance().loadGradableForumsByGroupId(courseId, groupId);
    }
    catch (KeyNotFoundException knfe)
    {
      // do nothing
    }
    return null;
  }

  @Override
  public List<Forum> loadGradableThreadsByGroupId(Id courseId, Id groupId) throws PersistenceException
  {
    try
    {
      // Returns forums, not threads: those in the group that contain gradable threads; null on
      // KeyNotFoundException.
      return ForumDbLoader.Default.getInstance().loadForumsWithGradableThreadsByGroupId(courseId, groupId);
    }
    catch (KeyNotFoundException knfe)
    {
      // do nothing
    }
    return null;
  }

  @Override
  public boolean isForumGradable(Id forumId) throws PersistenceException
  {
    try
    {
      // True when the loader finds the forum with its grade column not marked deleted; a
      // KeyNotFoundException gives false.
      return null != ForumDbLoader.Default.getInstance().loadByForumIdAndGradedForumDeletedStatus(forumId, false);
    }
    catch (KeyNotFoundException knfe)
    {
      // do nothing
    }
    return false;
  }

  @Override
  public List<Forum> getGradableForums(Id courseId, Id[] forumIds) throws PersistenceException
  {
    try
    {
      // Null, not an empty list, when the loader reports a missing key.
      return ForumDbLoader.Default.getInstance().loadByForumIdsAndGradedForumDeletedStatus(courseId, forumIds, false);
    }
    catch (KeyNotFoundException knfe)
    {
      // do nothing
    }
    return null;
  }

  @Override
  public boolean doesForumHaveGradableThreads(Id forumId) throws PersistenceException
  {
    try
    {
      // True when the loader finds the forum with a gradable thread whose column is not deleted; a
      // KeyNotFoundException gives false.
      return null != ForumDbLoader.Default.getInstance().loadByForumIdAndGradedThreadDeletedStatus(forumId, false);
    }
    catch (KeyNotFoundException knfe)
    {
      // do nothing
    }
    return false;
  }

  /**
   * @param forumIds
   * @return the forums among the given ids that have gradable threads, each forum once; null if none are found.
   * @throws PersistenceException
   */
  @Override
  public List<Forum> getForumsWithGradableThreads(Id[] forumIds) throws PersistenceException
  {
    List<Forum> forumsWithGradableThreads = null;
    try
    {
      List<Forum> forums = ForumDbLoader.Default.getInstance().loadByForumIdsAndGradedThreadDeletedStatus(forumIds, false);
      // A null or empty load result leaves the return value null.
      if (forums != null && !forums.isEmpty())
      {
        forumsWithGradableThreads = new ArrayList<Forum>();
        Set<Id> resultForumIds = new HashSet<Id>();
        for (Forum forum : forums)
        {
          // Duplicates by id are dropped in first-seen order, so [A, A, B] becomes [A, B].
          if (!resultForumIds.contains(forum.getId()))
          {
            forumsWithGradableThreads.add(forum);
            resultForumIds.add(forum.getId());
          }
        }
      }
    }
    catch (KeyNotFoundException e)
    {
      // gobble
    }
    return forumsWithGradableThreads;
  }

  /**
   * @param courseId
   * @param messageIds
   * @return the gradable threads among the given message ids; null if they cannot be found.
   * @throws PersistenceException
   */
  @Override
  public List<Message> getGradableThreads(Id courseId, Id[] messageIds) throws PersistenceException
  {
    try
    {
      // Null on KeyNotFoundException, as in the other loader wrappers here.
      return MessageDbLoader.Default.getInstance().loadByMessageIdsAndGradeColumnDeletedStatus(courseId, messageIds, false);
    }
    catch (KeyNotFoundException e)
    {
    }
    return null;
  }
}
