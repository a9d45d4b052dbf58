/*
 * Loads announcements for a course or a user by running named external queries mapped through
 * AnnouncementDbMap, turning each row into an ExtendedAnnouncement. Each extended loader binds its
 * parameters, and for user queries whether the user is a valid observer, then hands the query to
 * executeExternalQuery, which wraps any failure in NotificationException. Saving fixes a new
 * announcement's list position and start date before persisting it, then persists an optional Link
 * that refers back to it and registers file links found in its body. getNextOrderNum and
 * loadAvailableAnnouncementForUser build on the course loader and the link lookup to derive
 * ordering and per-user visibility.
 */
package blackboard.platform.announcement.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.announcement.service.AnnouncementManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.nautilus.NotificationException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AnnouncementManagerExImpl extends AnnouncementManagerImpl implements AnnouncementManagerEx
{

  /**
   * Names of the external query definitions. Which one runs depends on the scope (user or course),
   * on whether a since date is given, and on whether the type, unavailable items or hidden system
   * announcements matter.
   */
  private static final String GET_ANNOUNCEMENT_LIST_ALL = "announcement/announcement/announcement.get_announcement_list_all";

  private static final String GET_ANNOUNCEMENT_LIST_SINCE = "announcement/announcement/announcement.get_announcement_list_since";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_SINCE = "announcement/announcement/announcement.get_announcement_list_for_course_since";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL = "announcement/announcement/announcement.get_announcement_list_for_course_all";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE = "announcement/announcement/announcement.get_announcement_list_for_course";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE = "announcement/announcement/announcement.get_announcement_list_for_announce_type";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE_SINCE = "announcement/announcement/announcement.get_announcement_list_for_announce_type_since";  

  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_WITH_UNAVAILABLE = "announcement/announcement/announcement.get_announcement_list_for_course_all_with_unavailable";

  private static final String GET_ANNOUNCEMENT_LIST_FOR_SYSTEM_ANNOUNCEMENT_EXCLUDE_HIDDEN = "announcement/announcement/announcement.get_announcement_list_exclude_hidden";

  /**
   * Shared list that executeExternalQuery returns for every query that finds no rows; the early
   * guards in the loaders return Collections.emptyList instead.
   */
  static ArrayList<ExtendedAnnouncement> EMPTY_EXTENDED_ANNOUNCEMENT = new ArrayList<ExtendedAnnouncement>();

  /**
   * Used by the user loaders to tell the query whether the user is a valid observer.
   */
  private ObserverManager observerManager = ObserverManagerFactory.getInstance();

  /**
   * Returns available announcements
   * 
   * @param courseId
   * @return
   * @throws NotificationException
   */
  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedByCourse(Id courseId, boolean includeAdminAnnouncements)
  {
    // A null or unset course Id returns an immutable empty list without touching the database.
    if (courseId == null || courseId == Id.UNSET_ID) return Collections.emptyList();

    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();

    // get announcements for the given course, related to Blackboard
    ExternalSelectQuery query = factory.loadSelect(includeAdminAnnouncements ? GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL : GET_ANNOUNCEMENT_LIST_FOR_COURSE, AnnouncementDbMap.MAP);
    // Both query definitions take the same course_id value, so includeAdminAnnouncements changes
    // only which definition was loaded.
    query.setValue("course_id", courseId);

    return executeExternalQuery(query);
  }

  /**
   * Uses the same guard and binding as loadExtendedByCourse, but runs the definition that also
   * returns unavailable announcements.
   */
  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedByCourseWithUnavailable(Id courseId)
  {
    if (courseId == null || courseId == Id.UNSET_ID) return Collections.emptyList();

    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();

    // get announcements for the given course, related to Blackboard
    ExternalSelectQuery query = factory.loadSelect(GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_WITH_UNAVAILABLE, AnnouncementDbMap.MAP);
    query.setValue("course_id", courseId);

    return executeExternalQuery(query);
  }

  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedByUser(Id userId, User.SystemRole systemRole) throws KeyNotFoundException, PersistenceException
  {
    if (userId == null || userId == Id.UNSET_ID) return Collections.emptyList();

    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();

    // get announcements for the given user, related to Blackboard
    ExternalSelectQuery query = factory.loadSelect(GET_ANNOUNCEMENT_LIST_ALL, AnnouncementDbMap.MAP);
    query.setValue("user_id", userId);

    // Whether the user is a valid observer goes to the query as a variable, alongside the bound
    // user_id value.
    query.setVariable("observer", observerManager.isValidObserver(userId));

    return executeExternalQuery(query);
  }

  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedByCourseAndDateSince(Id courseId, Calendar dtSince)
  {
    if (courseId == null || courseId == Id.UNSET_ID) return Collections.emptyList();

    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect(GET_ANNOUNCEMENT_LIST_FOR_COURSE_SINCE, AnnouncementDbMap.MAP);
    query.setValue("course_id", courseId);
    // dtSince must be non-null. Its instant is bound to since_date as a SQL Timestamp.
    query.setValue("since_date", new Timestamp(dtSince.getTime().getTime()));

    return executeExternalQuery(query);
  }

  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedByUserAndType(char announceType, Id userId, User.SystemRole systemRole, Calendar calendar) throws KeyNotFoundException, PersistenceException
  {
    if (userId == null || userId == Id.UNSET_ID) return Collections.emptyList();

    // A null calendar selects the type query that has no date bound, and since_date is then left
    // unset below. For example, type 'S' with a null calendar runs the plain type query.
    String queryName =  (calendar == null) ? GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE : GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE_SINCE;
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect(queryName, AnnouncementDbMap.MAP);
    // The type is supplied twice: here as a bound value wrapped in StringWrapper, and below as a
    // query variable.
    query.setValue("announce_type", new StringWrapper(Character.toString(announceType), false));
    query.setValue("user_id", userId);

    query.setVariable("observer", observerManager.isValidObserver(userId));

    query.setVariable("announce_type", Character.toString(announceType));
    
    if (calendar != null) query.setValue("since_date", new Timestamp(calendar.getTime().getTime())); 
    

    return executeExternalQuery(query);
  }
  
  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedExcludeHiddens(Id userId) throws KeyNotFoundException, PersistenceException
  {
    String queryName = GET_ANNOUNCEMENT_LIST_FOR_SYSTEM_ANNOUNCEMENT_EXCLUDE_HIDDEN;
    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect(queryName, AnnouncementDbMap.MAP);
    // There is no early return here, so the user Id goes straight to the query and to the observer
    // check.
    query.setValue("user_id", userId);

    query.setVariable("observer", observerManager.isValidObserver(userId));

    return executeExternalQuery(query);
  }

  @SuppressWarnings("unchecked")
  public List<ExtendedAnnouncement> loadExtendedByUserAndDateSince(Id userId, Calendar dtSince, User.SystemRole systemRole) throws KeyNotFoundException, PersistenceException
  {
    if (userId == null || userId == Id.UNSET_ID) return Collections.emptyList();

    ExternalQueryFactory factory = ExternalQueryFactory.getInstance();
    ExternalSelectQuery query = factory.loadSelect(GET_ANNOUNCEMENT_LIST_SINCE, AnnouncementDbMap.MAP);
    // dtSince must be non-null, because its time is read directly to build the Timestamp.
    query.setValue("since_date", new Timestamp(dtSince.getTime().getTime()));
    query.setValue("user_id", userId);

    // Gives the same result as passing the observer check straight to setVariable, as the other
    // user loaders do.
    if (observerManager.isValidObserver(userId))
    {
      query.setVariable("observer", true);
    }
    else
    {
      query.setVariable("observer", false);
    }

    return executeExternalQuery(query);
  }

  @Override
  public int getCountSystemAnnouncementsSince(Calendar dtSince)
  {
    // Counts system announcements ('S') that have no end date or end after the database's own
    // current time, and that were modified at or after the single bound parameter. Using the
    // database's now() function means the end date is compared with database time, not the
    // application server's clock.
    StringBuilder sb = new StringBuilder();
    sb.append("select count(1) from announcements where announcement_type = 'S' and ");
    sb.append("(end_date is null or end_date > ").append(BbDatabase.getDefaultInstance().getType().getFunctions().now()).append(" ");
    sb.append(") and dtmodified >=?");
    
    // Binds dtSince to parameter 1 and returns the count from the one-row result.
    return JdbcQueryHelper.get(sb.toString()).setCalendar(1, dtSince).getFirstInt(0);
  }
  
  /**
   * execute an ExternalSelectQuery
   * 
   * @return list of ExtendedAnnouncement objects
   */
  private List<ExtendedAnnouncement> executeExternalQuery(ExternalSelectQuery query)
  {
    // The row handler has to be in place before run. It unmarshalls each row into an Announcement
    // using the map the query was loaded with, then converts it with
    // convertAnnouncementToExtendedAnnouncement.
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        Announcement ann = (Announcement) ((ExternalSelectQuery) query).getUnmarshaller().unmarshall();
        ExtendedAnnouncement entry = convertAnnouncementToExtendedAnnouncement(ann);
        return entry;
      }
    });

    try
    {
      query.run();
      // QueryLoader collects the handler's results after run. A null or empty result is replaced
      // by the shared empty list, so callers never receive null.
      QueryLoader<ExtendedAnnouncement> qLoader = new QueryLoader<ExtendedAnnouncement>();
      List<ExtendedAnnouncement> aList = qLoader.getResults(query);
      if (!CollectionUtils.isEmpty(aList))
      {
        return aList;
      }
      else
      {
        return EMPTY_EXTENDED_ANNOUNCEMENT;
      }
    }
    catch (Exception e)
    {
      // Any failure, including checked SQL and persistence errors, is rethrown as
      // NotificationException, so callers deal with one exception type.
      throw new NotificationException("Error attempting to load available announcements", e);
    }
  }

  @Override
  public int getNextOrderNum(Id courseId)
  {
    int maxOrderNum = 0;
    try
    {
      // The next order number comes from a count of available course announcements plus one, not
      // from a stored maximum. Three announcements give 4, and a null course Id gives 0 + 1 = 1
      // through the loader's guard.
      maxOrderNum = loadExtendedByCourse(courseId, false).size(); // get the total
      // number of
      // Announcements
    }
    catch(Exception ex)
    {
      // If loading fails, the error is printed and the count stays 0, so the method returns 1.
      ex.printStackTrace();
    }
    return maxOrderNum + 1;
  }

  
  @Override
  public void saveAnnouncementInternal(Announcement announcement, Link link) throws PersistenceException, ValidationException
  {
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();
    Id id = announcement.getId();
    // Position handling applies only to new announcements, which are recognised by an Id that is
    // not a valid primary key; existing announcements keep their position.
    if (!Id.isValidPkId(id))
    {
      // system announcement without a course, use the system course
      if(announcement.getType() == Announcement.Type.SYSTEM && !Id.isValidPkId(announcement.getCourseId()))
      {
        // A system announcement without a valid course is attached to the system course, so it has
        // a course Id for positioning and for registering resource links below.
        Course course = CourseDbLoader.Default.getInstance().loadSystemCourse();
        announcement.setCourseId(course.getId());
      }      
      
      // The new position is one past the registry insertion marker. For example, a marker of "2"
      // gives top = 3 and a missing key gives "0" + 1 = 1. A non-numeric value makes parseInt
      // throw, and a non-system announcement without a course keeps top = 1.
      int top = 1;
      if(announcement.getType() == Announcement.Type.SYSTEM)
      {
        top = Integer.parseInt(SystemRegistryUtil.getString(COURSE_INSERTION_POSITION_KEY, "0")) + 1;
      }
      else if (announcement.getCourseId() != null)
      {
        top = Integer.parseInt(CourseRegistryUtil.getString(announcement.getCourseId(), COURSE_INSERTION_POSITION_KEY, "0")) + 1;
      }
      
      // resetPosition receives the course Id, the new position and 1 before this announcement
      // takes position top, so the course's existing ordering is adjusted first.
      resetPosition(announcement.getCourseId(), top, 1);

      announcement.setPosition(top);
    }

    //set the start date if permanent is true or this is date restricted without a start date
    boolean isDateRestrictedWithoutStartDate = !announcement.getIsPermanent() && announcement.getRestrictionStartDate() == null;
    // Permanent announcements always have their start replaced with the current database time,
    // even if they already had one; date-restricted ones get it only when they had no start.
    if (announcement.getIsPermanent() || isDateRestrictedWithoutStartDate)
    {
      announcement.setRestrictionStartDate(DbUtil.getCurrentDbCalendar());
      
      // if date restricted without a start date and the end date is before the new start date, make the start date 1 min before the end date.
      if (isDateRestrictedWithoutStartDate && announcement.getRestrictionEndDate() != null && announcement.getRestrictionStartDate().after(announcement.getRestrictionEndDate()))
      {
        // The end date is cloned so that moving the start back does not change it. For example, an
        // end of 10:00 with a database time of 10:05 gives a start of 09:59.
        Calendar startDate = (Calendar)announcement.getRestrictionEndDate().clone();
        startDate.add(Calendar.MINUTE, -1);
        announcement.setRestrictionStartDate(startDate);
      }
    }
    
    // The announcement is persisted before the link, so that its Id, whether new or existing, can
    // be set as the link's referrer.
    persister.persistSimple(announcement, null);
    if (link != null)
    {
      link.setReferrerId(announcement.getId());
      LinkDbPersister.Default.getInstance().persist(link);
    }
    
    // parse body for file links to register
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(announcement.getCourseId(), announcement.getId(), announcement.getBody());    
  }
  
  
  /**
   * Starts from the course's available announcements within numDaysBack days. It then removes
   * those whose announcement Link makes them unavailable to this user, and keeps announcements
   * that have no link.
   */
  public List<Announcement> loadAvailableAnnouncementForUser(Id courseId, Id userId, int numDaysBack) throws KeyNotFoundException, PersistenceException
  {
    List<Announcement> lst = AnnouncementDbLoader.Default.getInstance().loadAvailableByCourseId(courseId, numDaysBack);
    
    Iterator<Announcement> it = lst.iterator();
    
    while(it.hasNext())
    {
      Announcement ann = it.next();
      Link link = null;
      
      try
      {
        // When there is no link, the loader throws KeyNotFoundException; it is swallowed, so the
        // link stays null and the announcement is kept.
        link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(ann.getId(), Link.ReferrerType.ANNOUNCEMENT);
      }
      catch (KeyNotFoundException e) {}
      
      if(link != null && !isAnnouncementAvailableForUser(link, userId))
      {
        // Removing through the iterator lets the list be pruned while it is walked, which requires
        // the list from the loader to support removal.
        it.remove();
      }
    }
    
    return lst;
  }


}
