package blackboard.platform.announcement.service;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.nautilus.NotificationException;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * An announcement represents a message that can be sent from an instructor to 
 * the members of a course or to the administrators of the system. An 
 * Announcement contains a course Id, creation date, subject, message body, 
 * creator, and other information.
 *
 * blackboard.data.announcement.Announcement
 *
 */
public interface AnnouncementManager
{
  
  /**
   * Loads and returns an Announcement object. This method loads the saved data  
   * from the database for the specified saved object and returns the instantiated 
   * Announcement object.
   *
   * @param id Unique identifier of the saved Announcement object to load.
   * @return Announcement object for the loaded saved object.
   * 
   * @throws  KeyNotFoundException No object could be found with the specified 
   *    unique Id.
   * @throws  PersistenceException Unable to perform the necessary I/O tasks for 
   *    this operation.
   */
  public ExtendedAnnouncement getAnnouncement( Id id ) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Saves the specified Announcement data to the database. When the call is 
   * successful and if the Announcement object is new, it is assigned a newly 
   * generated Id. If the announcement is a personal announcement, a Link entry 
   * will be created in the LINKS table to store the personal announcement to 
   * Group relationship.
   *
   * This version of save is not transactional and assumes the caller has already 
   * wrapped the casll in a transaction.
   *
   * @param ann Announcement object to save to the database.
   * @param link a Link object that indicate where the annoucement come from. 
   * @throws  PersistenceException Unable to perform the necessary I/O tasks 
   *    for this operation.
   * @throws  ValidationException The specified object failed internal validation.
   */
  public void saveAnnouncement( Announcement ann, Link link) 
    throws PersistenceException, ValidationException;
 
 
  /**
   * Deletes the announcement with the specified Id.
   *
   * @param  announcementId  Id of the announcement to delete.
   * @throws  PersistenceException Unable to perform the necessary I/O tasks 
   *    for this operation.
   * @throws  ValidationException The specified object failed internal validation.
   */
  @Transaction
  public void deleteAnnouncement( Id announcementId ) 
    throws PersistenceException, ValidationException;
  
  /**
   * Dismiss an announcement 
   * @param userId user who dismiss the announcement
   * @param announcementId
   * @throws PersistenceException
   * @throws ValidationException
   * 
   */
  @Transaction
  public void dismissAnnouncement( Id userId, Id announcementId ) 
    throws PersistenceException, ValidationException;
  
  /**
   * delete an announcement 
   * @param userId user who delete the announcement
   * @param announcementId
   * @throws PersistenceException
   * @throws ValidationException
   * 
   */
  @Transaction
  public void deleteAnnouncement( Id userId, Id announcementId ) 
    throws PersistenceException, ValidationException;

  /**
   * get a certain type of announcement list
   * @param id
   * @param type
   * @param dtSince
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ExtendedAnnouncement> getAnnouncementsList(Id id, Character type, Calendar dtSince) 
                               throws KeyNotFoundException, PersistenceException;
  
  /**
   * get a list of announcements posted since a certain date
   * @param id
   * @param dtSince
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ExtendedAnnouncement> getAnnouncementsList(Id id, Calendar dtSince) 
                               throws KeyNotFoundException, PersistenceException;

   /**
    * get a list of announcements for course/course group that includes corresponding system-wide ads
    * @param courseId
    * @param dtSince if null, fetches most recent n, if not null will fetch all after of specified date
    * @return
    */
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince, boolean includeAdminAnnouncements)
                               throws NotificationException;
  
  /**
   * Get a list of announcements which includes unavailable (non-permanent) powered by course and system announcement tables
   * @param id
   * @return
   */
  public List<ExtendedAnnouncement> getAnnouncementsListWithUnavailable(Id id) 
                               throws KeyNotFoundException, PersistenceException;  
   
  /**
   * Returns system announcements to show at login; maxAverageDaysPermanent is passed straight to
   * the implementation, which alone decides how it limits the result.
   */
  public List<Announcement> getSystemLoginAnnouncements(int maxAverageDaysPermanent) throws PersistenceException;
  
  /**
   * Sends the announcement by email to addr and reports success as a boolean; the overload below
   * also takes a map of substitution keys for the message.
   */
  public boolean sendAnnouncementEmail(Announcement ann, String addr) 
                               throws KeyNotFoundException, PersistenceException;
  
  /**
   * Email an announcement to a course/org
   * @param ann
   * @param addr
   * @param variableKeys
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public boolean sendAnnouncementEmail(Announcement ann, String addr, Map<String, String> variableKeys) 
                               throws KeyNotFoundException, PersistenceException;

}
