package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.rest.content.ContentDetail;
import blackboard.platform.rest.content.ContentHandlerException;
import blackboard.platform.rest.content.CoreBaseTORest;
import blackboard.platform.rest.util.IdTORest;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Course Link POJO.
 * 
 */
public class CourseLinkTORest extends CoreBaseTORest implements ContentDetail
{
  /**
   * Title of the link.
   */
  private String _title;
  
  /**
   * Whether this course link is available.
   */
  private Boolean _isAvailable;
  
  /**
   * The parent course content item.
   */
  private IdTORest _courseContent;

  /**
   * The parent announcement if in announcements.
   */
  private IdTORest _announcement;
  
  /**
   * The parent content area for the link.
   */
  private IdTORest _courseTOC;

  /**
   * Link target ID. This is the pk1 of the external item, such as a forum, content item, etc.
   */
  private IdTORest _linkSourceId;

  /**
   * Field name of the type this link refers to.
   */
  private String _linkSourceTable;

  /**
   * The type this link refers to.
   */
  private Link.ReferredToType _linkSourceName;

  /**
   * Constructor.
   * @param link
   */
  public CourseLinkTORest(Link link)
  {
    // Exactly one of course content, announcement, or TOC is set, according to the referrer type.
    // The others stay null.
    _title = link.getTitle();
    _isAvailable = link.getIsAvailable();
    if (link.getReferrerType().equals(Link.ReferrerType.CONTENT))
    {
      _courseContent = new IdTORest(link.getReferrerId());
    }
    else if (link.getReferrerType().equals(Link.ReferrerType.ANNOUNCEMENT))
    {
      _announcement = new IdTORest(link.getReferrerId());
    }
    else if (link.getReferrerType().equals(Link.ReferrerType.COURSE_TOC)) {
      _courseTOC = new IdTORest(link.getReferrerId());
    }
    _linkSourceId = new IdTORest(link.getReferredToId());
    _linkSourceTable = link.getReferredToType().getFieldName();
    _linkSourceName = link.getReferredToType();
  }
  
  /**
   * Empty constructor.
   */
  public CourseLinkTORest()
  {
  }
  
  public IdTORest getCourseContent()
  {
    return _courseContent;
  }
  
  public String getLinkSourceTable()
  {
    return _linkSourceTable;
  }

  public void setLinkSourceTable(String linkSourceTable)
  {
    this._linkSourceTable = linkSourceTable;
  }

  public void setCourseContent(IdTORest courseContent)
  {
    this._courseContent = courseContent;
  }

  public IdTORest getAnnouncement()
  {
    return _announcement;
  }
  
  public void setAnnouncement(IdTORest announceMent)
  {
    this._announcement = announceMent;
  }

  public IdTORest getCourseTOC()
  {
    return _courseTOC;
  }
  
  public void setCourseTOC(IdTORest courseTOC)
  {
    this._courseTOC = courseTOC;
  }
  
  public IdTORest getLinkSourceId()
  {
    return _linkSourceId;
  }
  
  public void setLinkSourceId(IdTORest linkSourceId)
  {
    this._linkSourceId = linkSourceId;
  }

  /**
   * Only the table name is sent to clients, not the enum.
   */
  @JsonIgnore
  public Link.ReferredToType getLinkSourceName()
  {
    return _linkSourceName;
  }

  public void setLinkSourceName(Link.ReferredToType linkSourceName)
  {
    this._linkSourceName = linkSourceName;
  }

  /**
   * Fills the link target fields from the given link.
   * @param link
   */
  public void fromLink(Link link)
  {
    // This only sets the parent for content targets, and it does not clear parents set before.
    if (link.getReferredToType().equals(Link.ReferredToType.CONTENT))
    {
      this.setCourseContent(new IdTORest(link.getReferrerId()));
    }
    
    this.setLinkSourceId(new IdTORest(link.getReferredToId()));
    this.setLinkSourceName(link.getReferredToType());
    this.setLinkSourceTable(link.getReferredToType().getFieldName());
  }

   @Override
  public String getContentHandler() {
    return ContentHandlerInfo.CourseLink.getHandle();
  }
  
  @Override
  public void validateAndPrepareContent(Content content) throws ContentHandlerException
  {
    // The course comes from the current request context, so this needs an active course context.
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    UltraContentHelper.validateContentLocation(content, course);
  }

  @Override
  public CourseLinkTORest getSampleObject(String what, Integer intention)
  {
    //Fill a simple course link item
    _courseContent = new IdTORest("_3_1", true);
    _linkSourceId = new IdTORest("_29_1", true);
    _linkSourceTable = "CONTENT";
    _isAvailable = true;
    _title = "";
    return this;
  }

  @Override
  public void setPartiallyVisible()
  {
  }
  
}
