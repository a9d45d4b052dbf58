/*
 * Implements the announcement service on top of the platform loaders and persisters. Course and
 * user listings go through AnnouncementManagerExFactory, with branches for a date cutoff, a type
 * filter and guest visibility. Single announcements are turned into ExtendedAnnouncement views
 * that carry the creator, availability, link, location title and launch URL. Saves and deletes
 * also notify AnnouncementEventManager, and a delete shifts the positions of the announcements
 * that follow. Email sends the announcement to the course's users as Bcc. The class keeps no
 * fields; the current user, host and course come from the Context held by ContextManagerFactory.
 */
package blackboard.platform.announcement.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.AnnouncementStatus;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.announcement.dao.AnnouncementStatusDAO;
import blackboard.persist.announcement.impl.AnnouncementEventManager;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.announcement.AnnouncementUtil;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.NotificationException;
import blackboard.util.BundleUtil;
import blackboard.util.ContextCachingLoader;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AnnouncementManagerImpl implements AnnouncementManager
{
  /*
   * (non-Javadoc)
   * @see blackboard.platform.announcement.service.AnnouncementManager#getAnnouncementsList(blackboard.persist.Id,
   *      java.util.Calendar)
   */
  @Override
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince)
      throws NotificationException
  {
    // With no dtSince, the whole course list is loaded with system announcements included (the
    // true flag); with a cutoff, the date-limited loader is used, which takes no such flag.
    List<ExtendedAnnouncement> lstAnnouncements;

    // if dtSince is specified, limit announcements to those since that date
    if (dtSince != null) {
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourseAndDateSince(
          courseId, dtSince);
    } else {
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourse(courseId,
          true);
    }
    return lstAnnouncements;
  }

  @Override
  public List<ExtendedAnnouncement> getAnnouncementsListWithUnavailable(Id courseId)
      throws NotificationException
  {
    List<ExtendedAnnouncement> lstAnnouncements = null;

    // Unlike the other course loaders, this one also returns unavailable announcements and applies
    // no date cutoff.
    lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourseWithUnavailable(
        courseId);
    return lstAnnouncements;
  }

  @Override
  public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince,
      boolean includeSystemAnnouncements) throws NotificationException
  {
    // Branches like the two-argument overload, but includeSystemAnnouncements reaches the loader
    // only when dtSince is null; with a cutoff the flag is not passed on.
    List<ExtendedAnnouncement> lstAnnouncements = null;

    // if dtSince is specified, limit announcements to those since that date
    if (dtSince != null) {
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourseAndDateSince(
          courseId, dtSince);
    } else {
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourse(courseId,
          includeSystemAnnouncements);
    }
    return lstAnnouncements;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.announcement.service.AnnouncementManager#getAnnouncementsList(blackboard.persist.Id,
   *      java.lang.Character, java.util.Calendar)
   */
  @Override
  public List<ExtendedAnnouncement> getAnnouncementsList(Id userId, Character announceType,
      Calendar dtSince) throws NotificationException, KeyNotFoundException, PersistenceException
  {
    List<ExtendedAnnouncement> lstAnnouncements = null;
    // Every branch below passes the system role of the context's user to the loader, so the role
    // drives which announcements come back.
    Context ctx = ContextManagerFactory.getInstance().getContext();

    // if announceType is not specified, return announcements by user regardless of type
    if (announceType == null) {
      // if dtSince is specified, limit announcements to those since that date
      if (dtSince != null) {
        lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByUserAndDateSince(
            userId, dtSince, ctx.getUser().getSystemRole());
      } else {
        lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByUser(userId,
            ctx.getUser().getSystemRole());
      }
    }
    // otherwise, return announcements filtered by specified announceType
    else {
      // With a type given, dtSince is passed through as is, so a null cutoff goes to the type
      // loader rather than picking a separate no-date loader.
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByUserAndType(
          announceType, userId, ctx.getUser().getSystemRole(), dtSince);
    }

    // Without a user context or for a guest, only announcements flagged show-on-login survive; for
    // example, three loaded announcements with one flagged yield a list of one. A new list is
    // built, so the loader's list is left unmodified.
    if (!ctx.hasUserContext() || ctx.getUser().isGuest()) {
      List<ExtendedAnnouncement> newlst = new ArrayList<ExtendedAnnouncement>();
      for (ExtendedAnnouncement a : lstAnnouncements) {
        if (a.getAnnouncement().getShowOnLogin()) {
          newlst.add(a);
        }
      }
      lstAnnouncements = newlst;
    }
    return lstAnnouncements;
  }

  @Override
  public void dismissAnnouncement(Id announcementId, Id userId) throws PersistenceException,
      ValidationException
  {
    // Dismissal is per user: a status row marks this announcement hidden ("Y") for this user only,
    // and the announcement itself is untouched. The announcement id is not validated here.
    if (Id.isValid(userId)) {
      AnnouncementStatus announcementStatus = new AnnouncementStatus();
      announcementStatus.setAnnouncementId(announcementId);
      announcementStatus.setUserId(userId);
      announcementStatus.setHidden("Y");
      AnnouncementStatusDAO announcementStatusDao = AnnouncementStatusDAO.Factory.getInstance();
      announcementStatusDao.persist(announcementStatus);
    } else {
      // The ternary keeps a null userId from failing while the message is built, so the caller
      // gets the ValidationException.
      throw new ValidationException("Invalide user id "
          + (userId != null ? userId.toExternalString() : "null"));
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.announcement.service.AnnouncementManager#deleteAnnouncement(blackboard.persist.Id)
   */
  @Override
  public void deleteAnnouncement(Id announcementId) throws PersistenceException, ValidationException
  {
    // A null course id skips both the ownership check and the resource-link unregistration in the
    // two-argument version.
    deleteAnnouncement(announcementId, null);
  }

  @Override
  public void deleteAnnouncement(Id announcementId, Id courseId) throws PersistenceException,
      ValidationException
  {
    // getAnnouncement returns null when the linked content's path is not available to the current
    // user, so the fallback loads the announcement and its link directly and the delete still
    // proceeds whatever the caller can see.
    ExtendedAnnouncement extAnnouncement = getAnnouncement(announcementId);
    if (extAnnouncement == null) {
      extAnnouncement = new ExtendedAnnouncement(AnnouncementDbLoader.Default.getInstance().loadById(announcementId));
      extAnnouncement.setLink(LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(announcementId,
          Link.ReferrerType.ANNOUNCEMENT));
    }
    Announcement announcement = extAnnouncement.getAnnouncement();
    // The ownership check runs only for a valid course id; on a mismatch it throws before anything
    // is deleted.
    if ((null != courseId) && Id.isValid(courseId)) {
      if (!announcement.getCourseId().equals(courseId)) {
        throw new ValidationException("Cannot delete announcement id: "
            + announcementId.toExternalString() + " of course id: "
            + announcement.getCourseId().toExternalString()
            + " that doesn't belong to specified course id: " + courseId.toExternalString());
      }
    }

    // The announcement's link row is deleted before the announcement row itself.
    if (extAnnouncement.getLink() != null) {
      LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
      linkPersister.deleteById(extAnnouncement.getLink().getId());
    }

    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();
    persister.deleteById(announcementId);

    // Unregistration uses the course id passed in, not the announcement's own course, so it
    // happens only when the caller supplied a valid one.
    if (Id.isValidPkId(courseId)) {
      // unregister the resource links
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(
          courseId, announcementId);
    }
    // The announcement is already gone, so each remaining one at or after its position moves up
    // one; deleting position 3 turns 4 into 3 and 5 into 4.
    resetPosition(announcement.getCourseId(), announcement.getPosition(), -1);

    // register with eventmanager
    AnnouncementEventManager.Factory.getInstance().registerAnnouncementRemoved(announcementId);
  }

  /**
   * Adds down to the position of each course announcement whose position is at least the given
   * one; lower positions stay unchanged. System announcements are excluded from the load, and each
   * change is saved with persistSimple and a null link.
   */
  protected void resetPosition(Id courseId, int position, int down)
      throws PersistenceException, ValidationException, NotificationException
  {
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();

    List<ExtendedAnnouncement> announcements = AnnouncementManagerExFactory.getInstance()
        .loadExtendedByCourse(courseId, false);
    for (ExtendedAnnouncement extAnnouncement : announcements) {
      Announcement announcement = extAnnouncement.getAnnouncement();
      if (announcement.getPosition() >= position) {
        int oldPos = announcement.getPosition();
        // The old position is passed along with the new one, so the setter receives both values.
        announcement.setPosition(oldPos + down, oldPos);

        persister.persistSimple(announcement, null);
      }
    }
  }

  @Override
  public ExtendedAnnouncement getAnnouncement(Id announcementId) throws KeyNotFoundException,
      PersistenceException
  {
    Announcement announcement = AnnouncementDbLoader.Default.getInstance().loadById(announcementId);
    // The result is null when the announcement's link points to content the current user cannot
    // reach; see convertAnnouncementToExtendedAnnouncement.
    return convertAnnouncementToExtendedAnnouncement(announcement);
  }

  public List<Course> getEnrolledCourses(Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadByUserId(userId);
  }

  @Override
  public List<Announcement> getSystemLoginAnnouncements(int numberOfAnnouncement)
      throws PersistenceException
  {
    // The requested count is passed straight to the loader.
    return AnnouncementDbLoader.Default.getInstance().getSystemLoginAnnouncements(numberOfAnnouncement);
  }

  public void reposition(Id announcementId, int position) throws PersistenceException,
      KeyNotFoundException
  {
    // Repositioning goes directly to the persister, and unlike saves and deletes, no event is
    // registered.
    AnnouncementDbPersister.Default.getInstance().reposition(announcementId, position);
  }

  @Override
  public boolean sendAnnouncementEmail(Announcement announcement, String displayText)
      throws KeyNotFoundException, PersistenceException
  {
    // A null attachment map means the mail is sent without attachments.
    return sendAnnouncementEmail(announcement, displayText, null);
  }

  @Override
  public boolean sendAnnouncementEmail(Announcement announcement, String displayText,
      Map<String, String> filePathContentIdMap) throws KeyNotFoundException, PersistenceException
  {
    // The result is true only when send() returns normally. A send failure is logged and reported
    // as false, but failures while loading the course or its users propagate as the declared
    // exceptions.
    boolean success = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User currentUser = ctx.getUser();

    // Get the list of users in this course
    Id courseId = announcement.getCourseId();
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);

    // Each address returned for the course goes into Bcc, so recipients do not see one another;
    // the recipient alias shows the course's id string instead.
    List<UserEmailView> courseUserList = EmailUserLoaderUtil.loadByCourseId(courseId);
    List<String> courseUserEmails = new ArrayList<String>(courseUserList.size());
    for (UserEmailView courseUser : courseUserList) {
      courseUserEmails.add(courseUser.getEmailAddress());
    }

    BbMail eMail = BbMailManagerFactory.getInstance().createMessage();
    eMail.setRecipientAlias(course.getCourseId());
    eMail.setFrom(currentUser);
    eMail.setBcc(courseUserEmails);

    // Set the subject line of the e-mail announcement
    eMail.setSubject(announcement.getTitle());

    // Set the subject alias of this e-mail to the branded course title
    Branding currentBrand = ContextCachingLoader.loadBrandingByHostAndUserId(ctx.getHostName(),
        ctx.getUserId());
    // The subject alias is the branded title of the context's course, and the branding is looked
    // up by the context's host name and user id.
    eMail.setSubjectAlias(currentBrand.getCourseTitle(ctx.getCourse()));

    // Set the body line of the e-mail to be the e-mail text, if one was supplied by the user
    if (StringUtil.notEmpty(displayText)) {
      // A non-empty displayText replaces the announcement body; otherwise the body's formatted
      // text is sent.
      eMail.setBody(displayText);
    } else {
      eMail.setBody(announcement.getBody().getFormattedText());
    }
    // add attachment
    if (null != filePathContentIdMap) {
      for (Map.Entry<String, String> entry : filePathContentIdMap.entrySet()) {
        // Each entry adds one attachment, passing the entry's value first and its key last.
        eMail.addAttachment(entry.getValue(), null, entry.getKey());
      }
    }

    try {
      eMail.send();
      success = true;
    } catch (Exception emailExc)
    {
      LogServiceFactory.getInstance().logError("Error in sending email announcment.", emailExc);
      success = false;
    }

    return success;
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.announcement.service.AnnouncementManager#saveAnnouncement(blackboard.data.announcement.Announcement
   * , blackboard.data.content.Link)
   */
  @Override
  public void saveAnnouncement(Announcement announcement, Link link) throws PersistenceException,
      ValidationException
  {
    // The id is read before saving, so a null value means the announcement was new and the added
    // event is chosen, whatever the save does to the object.
    Id announcementId = announcement.getId();

    AnnouncementManagerExFactory.getInstance().saveAnnouncementInternal(announcement, link);
    // Only course announcements raise added or updated events; other types are saved without
    // notification.
    if (announcement.getType().equals(Announcement.Type.COURSE)) {
      if (announcementId != null) {
        // register announcement updated
        AnnouncementEventManager.Factory.getInstance().registerAnnouncementUpdated(announcement);
      } else {
        // register announcement added
        AnnouncementEventManager.Factory.getInstance().registerAnnouncementAdded(announcement);
      }
    }
  }

  protected ExtendedAnnouncement convertAnnouncementToExtendedAnnouncement(
      Announcement announcement) throws PersistenceException
  {
    ExtendedAnnouncement extAnnouncement = new ExtendedAnnouncement(announcement);

    User user = null;

    try {
      // An unknown creator leaves the creator null instead of failing the conversion.
      user = UserDbLoader.Default.getInstance().loadById(announcement.getCreatorUserId());
    } catch (KeyNotFoundException e) {}

    extAnnouncement.setCreatorUser(user);

    extAnnouncement.setCourseId(announcement.getCourseId());

    // Availability is computed by AnnouncementUtil from the announcement itself and stored on the
    // view.
    extAnnouncement.setAvailable(AnnouncementUtil.isAnnouncementAvailable(announcement));

    Link link = null;
    try {
      // A missing link leaves link null, so announcements without a link skip the visibility check
      // and get no link title.
      link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(announcement.getId(),
          Link.ReferrerType.ANNOUNCEMENT);
    } catch (KeyNotFoundException e) {}

    if (link != null) {
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      // Returning null here hides the whole announcement. getAnnouncement passes the null to its
      // callers, and deleteAnnouncement falls back to a direct load.
      if (! isAnnouncementAvailableForUser(link, userId)) {
        return null;
      }

      extAnnouncement.setLink(link);

      String strLocation = "";
      try {
        // If the location cannot be resolved, a localized "unknown" message is used and the error
        // is logged; an empty location then falls back to the announcement title.
        strLocation = new AnnouncementUtil().getLocation(link);
      } catch (Exception e)
      {
        strLocation = BundleUtil.getMessage("announcements", "announcement.location.unknown");
        LogServiceFactory.getInstance().logError("Error in getting Location for link " + link, e);
      }
      if (StringUtil.isEmpty(strLocation)) {
        strLocation = extAnnouncement.getAnnouncement().getTitle();
      }
      extAnnouncement.setLinkTitle(strLocation);
    }

    // The launch URL carries the external ids of the announcement and its course, as
    // launchLink.jsp?ann_id=<id>&course_id=<id>, so both ids must be set.
    StringBuilder result = new StringBuilder("/webapps/blackboard/content/launchLink.jsp?ann_id=");
    result.append(extAnnouncement.getAnnouncement().getId().toExternalString());
    result.append("&course_id=").append(extAnnouncement.getAnnouncement().getCourseId().toExternalString());

    extAnnouncement.setUrl(result.toString());
    return extAnnouncement;
  }

  /**
   * Checks whether or not the announcement link is available to the given user. Announcements
   * linked to content are not available if the full path to that content is not available to the
   * user.
   *
   * @return false if linked to content whose full path is not available to the user, true otherwise
   *         (including when availability cannot be determined)
   */
  protected boolean isAnnouncementAvailableForUser(Link announcementLink, Id userId)
  {
    if (announcementLink.getReferredToType().equals(Link.ReferredToType.CONTENT)) {
      Id contentId = announcementLink.getReferredToId();
      if (Id.isValid(contentId)) {
        try {
          // The content manager's answer for the given content and user is returned unchanged;
          // only the failure and non-content cases default to true.
          if (CourseContentManagerFactory.getInstance().getIsFullPathAvailable(contentId, userId)) {
            return true;
          } else {
            return false;
          }
        } catch (PersistenceException e) {
          return true;
        }
      }
    }

    return true;
  }
}
