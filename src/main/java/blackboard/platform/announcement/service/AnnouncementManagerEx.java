/*
 * Extends the announcement manager with loaders that return extended announcements for a course or
 * a user, optionally filtered by a since date or an announcement type. It also adds helpers that
 * count recent system announcements, choose the next list position and save an announcement as a
 * separate transactional step. The registry key below is read by the save path to decide where a
 * new announcement is placed in its list.
 */
package blackboard.platform.announcement.service;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.nautilus.NotificationException;

import java.util.Calendar;
import java.util.List;

public interface AnnouncementManagerEx extends AnnouncementManager
{

  /**
   * Registry key for the list position that new announcements are placed after. System
   * announcements read it from the system registry and others from their course registry, with "0"
   * when the key is absent.
   */
  public static final String COURSE_INSERTION_POSITION_KEY = "insertionMarker.announcementList";
  
  
  /**
   * The flag only chooses between two query definitions that both take the course Id, one of which
   * also brings in system-wide announcements.
   */
  public List<ExtendedAnnouncement> loadExtendedByCourse(Id courseId, boolean includeAdminAnnouncements) throws NotificationException; 
  
  public List<ExtendedAnnouncement> loadExtendedByCourseWithUnavailable(Id courseId) throws NotificationException; 
  
  public List<ExtendedAnnouncement> loadExtendedByUser(Id userId, User.SystemRole systemRole) throws NotificationException, KeyNotFoundException, PersistenceException;
  
  
  public List<ExtendedAnnouncement> loadExtendedByCourseAndDateSince(Id courseId, Calendar calendar) throws NotificationException;
  
  public List<ExtendedAnnouncement> loadExtendedByUserAndDateSince(Id id, Calendar calendar, User.SystemRole systemRole) throws NotificationException, KeyNotFoundException, PersistenceException;

  public List<ExtendedAnnouncement> loadExtendedByUserAndType(char announceType, Id userId, User.SystemRole systemRole, Calendar calendar) throws NotificationException, KeyNotFoundException, PersistenceException;
  
  public List<ExtendedAnnouncement> loadExtendedExcludeHiddens(Id userId) throws NotificationException, KeyNotFoundException, PersistenceException;
  
  
  public List<Course> getEnrolledCourses(Id userId) throws KeyNotFoundException, PersistenceException;
  
  
  
  public int getCountSystemAnnouncementsSince(Calendar dtSince);
  
  
  /**
   * Returns one more than the number of available announcements in the course, so a course with 3
   * announcements gives 4.
   */
  public int getNextOrderNum(Id courseId);


  
  @Transaction
  public void saveAnnouncementInternal(Announcement ann, Link link) throws PersistenceException, ValidationException;


  public List<Announcement> loadAvailableAnnouncementForUser(Id courseId, Id userId, int numDaysBack) throws KeyNotFoundException, PersistenceException;

}
