package blackboard.platform.announcement;

import blackboard.base.BbList;
import blackboard.data.announcement.Announcement;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.Tab;
import blackboard.db.DbUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.impl.TabDAO;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;

/**
 * AnnouncementUtil.java
 * 
 * A set of utility methods for announcements.
 * 
 */
public class AnnouncementUtil
{
  public AnnouncementUtil()
  {
  }

  /**
   * Retrieves a string representation of the location(s) that this link points to.
   * 
   * @param link
   *          The link for which you need the location.
   * @return String representation
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public String getLocation(Link link)
    throws KeyNotFoundException,
      PersistenceException
  {
    StringBuilder location = new StringBuilder();
    // Dispatches on the field name of the referred-to type, compared without regard to case.
    String linkType = link.getReferredToType().toFieldName();

    if ("CONTENT".equalsIgnoreCase(linkType))
    {
      BbList<Content> contentList = null;
      // Builds a path such as "/Week 1/Reading" from each title along the content path.
      contentList = ContentDbLoader.Default.getInstance().loadContentPath(link.getReferredToId(), null);
      for (Content content : contentList)
      {
        location.append("/").append(content.getTitle());
      }
    }
    else if ("FORUM".equalsIgnoreCase(linkType))
    {
      Forum forum = ForumDbLoader.Default.getInstance().loadById(link.getReferredToId());
      location.append('/').append(
          LocalizationUtil.getBundleString("design_template_item", "discussion_board.DiscussionBoard.label"));
      location.append("/").append(forum.getTitle());
    }
    else if ("TOOL".equalsIgnoreCase(linkType))
    {
      NavigationItem navItem = NavigationItemDbLoader.Default.getInstance().loadById(link.getReferredToId());
      location.append('/').append(navItem.getLabel());
    }
    else if ("MODULE_PAGE".equalsIgnoreCase(linkType)
        || "TAB".equalsIgnoreCase(linkType))
    {
      Tab tab = TabDAO.get().loadById(link.getReferredToId());
      location.append('/').append(tab.getLabel());
    }

    // Any other link type yields an empty string.
    return location.toString();
  }

  /**
   * Is the announcement currently available to students?
   * 
   * @param announcement
   *          Announcement to test
   * @return boolean
   */
  public static boolean isAnnouncementAvailable(Announcement announcement)
  {
    boolean available = true;
    Calendar now;
    try
    {
      // The database clock is used so availability agrees with server-side date handling; it falls
      // back to the local clock when that fails.
      now = DbUtil.getCurrentDbCalendar();
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unable to fetch the database time", e);
      now = Calendar.getInstance();
    }

    Calendar startDate = announcement.getRestrictionStartDate();
    Calendar endDate = announcement.getRestrictionEndDate();
    if (startDate != null)
    {
      // A start after now makes it unavailable; start and end are both exclusive of now, so an end
      // exactly at now still counts as available.
      if (startDate.after(now))
      {
        available = false;
      }
      // validate end date if the start date is OK
      else if (endDate != null && endDate.before(now))
      {
        available = false;
      }
    }
    // there is no start date, assume that it is OK
    else
    {
      // With no start date, only an end that has already passed makes it unavailable; no dates at
      // all means available.
      if (endDate != null && endDate.before(now))
      {
        available = false;
      }
    }
    return available;
  }
}
