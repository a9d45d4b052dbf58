package blackboard.data.announcement;

import blackboard.data.content.Link;
import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * An announcement together with what a page needs to show it: its creator, course, availability,
 * and the content link it points at with that link's title and launch url.
 */
public class ExtendedAnnouncement
{
  /**
   * Only the announcement is fixed. Every other field is null or false until its setter is called.
   */
  private final Announcement _announcement;
  private User _creatorUser;
  private Id _courseId;
  private boolean _available;
  private Link _link;
  private String _linkTitle;
  private String _url;

  public ExtendedAnnouncement( Announcement announcement )
  {
    _announcement = announcement;
  }

  public Announcement getAnnouncement()
  {
    return _announcement;
  }

  public User getCreatorUser()
  {
    return _creatorUser;
  }

  public void setCreatorUser( User creatorUser )
  {
    _creatorUser = creatorUser;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  /**
   * The setter is named setAvailable, not setIsAvailable. This class does not implement Available,
   * so AvailabilityFilter never passes it.
   */
  public boolean getIsAvailable()
  {
    return _available;
  }

  public void setAvailable( boolean available )
  {
    _available = available;
  }

  public Link getLink()
  {
    return _link;
  }

  public void setLink( Link link )
  {
    _link = link;
  }

  public String getLinkTitle()
  {
    return _linkTitle;
  }

  public void setLinkTitle( String linkTitle )
  {
    _linkTitle = linkTitle;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl( String url )
  {
    _url = url;
  }
}
