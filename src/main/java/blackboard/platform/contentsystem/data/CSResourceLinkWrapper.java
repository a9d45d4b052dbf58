/*
 * Wraps a persisted course-to-resource link together with its course and the object that owns the
 * link, and turns that owner into readable labels. The constructor keeps the owner only when it is
 * an Identifiable. getParentDisplayName picks a localized type label from the owner's class and
 * pairs it with the owner's own name. getParentPath builds on that label by loading the content
 * ancestry when the owner is Content. Course and resource id accessors pass straight through to
 * the wrapped link.
 */
package blackboard.platform.contentsystem.data;

import blackboard.data.Identifiable;
import blackboard.data.announcement.Announcement;
import blackboard.data.calendar.CalendarEntry;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.navigation.Tab;
import blackboard.data.task.Task;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.datatypeext.DataTypeExtension;
import blackboard.persist.datatypeext.DataTypeExtensionFactory;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.group.fileexchange.GroupFile;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.List;

public class CSResourceLinkWrapper
{
  /**
   * Constructor
   *
   * @param link
   * @param course
   * @param parentDataObject
   */
  public CSResourceLinkWrapper(CSResourceLink link, Course course, Object parentDataObject)
  {
    // The link is stored without a null check, yet getCourseId, getResourceId and the course
    // banner check all read through it, so it must be set before those are called.
    _link = link;
    _course = course;

    // A parent that is not Identifiable, including null, leaves _parentEntity null, and
    // getParentDisplayName then returns null for it.
    if(parentDataObject instanceof Identifiable)
    {
      _parentEntity = (Identifiable)parentDataObject;
    }

  }
  
  /**
   * Returns a readable name for the entity that "owns" the resource
   *
   * @return the owning entity's readable name, or null if there is no owner.
   */
  public String getParentDisplayName()
  {
    if (_parentEntity != null )
    {
      // Each recognized type yields the common pair-colon message, built from a type label and the
      // owner's own name field (title, link name, subject or label); types are tested in this
      // order and the first match returns.
      if (_parentEntity instanceof Announcement)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.announcement"), ((Announcement)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof Blog)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.blog"), ((Blog)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof BlogEntry)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.blog.entry"), ((BlogEntry)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof CalendarEntry)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.calendar.entry"), ((CalendarEntry)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof Content)
      {
        // The content subtype label comes from the name configured for the item's content handler;
        // the generic content label is used only when that name is empty.
        ContentHandlerWrapper chWrapper = ContentHandlerWrapper.getDefaultInstance();
        String contentSubType = chWrapper.getName(chWrapper.getContentHandler((Content)_parentEntity));
        // if the content handler is not configured for display, use the default
        if(StringUtil.isEmpty(contentSubType))
        {
          contentSubType = BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.content");
        }
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", contentSubType, ((Content)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof ContentFile)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.content.file"), ((ContentFile)_parentEntity).getLinkName());
      }
      else if (_parentEntity instanceof Course)
      {
        Course course = (Course)_parentEntity;
        // The course branch returns only when the banner image filename contains this link's
        // resource id; the label then names the banner as belonging to an organization or to a
        // course, depending on isOrganization.
        if(course.getBannerImageFile().getFilename().contains(this.getResourceId()))
        {          
          if(course.isOrganization())
          {
            return BundleUtil.getFormattedMessage("common", "common.pair.colon", 
                BundleUtil.getFormattedMessage("course", "banner.alt", BundleUtil.getFormattedMessage("common", "common.service_level_label.organization")),
                course.getTitle());
          }
          else
          {
            return BundleUtil.getFormattedMessage("common", "common.pair.colon", 
                BundleUtil.getFormattedMessage("course", "banner.alt", BundleUtil.getFormattedMessage("common", "common.service_level_label.course")),
                course.getTitle());
          }
        }
        else if(((Course)_parentEntity).getBannerImageFile().getFilename().contains(this.getResourceId()))
        {          
          return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("common", "common.service_level_label.course"), ((Course)_parentEntity).getTitle());
        }
      }

      // a course whose banner does not match falls through to the data type extension lookup
      if (_parentEntity instanceof Forum)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.forum"), ((Forum)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof GroupFile)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.group.file"), ((GroupFile)_parentEntity).getLinkName());
      }
      else if (_parentEntity instanceof Message)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.message"), ((Message)_parentEntity).getSubject());
      }
      else if (_parentEntity instanceof StaffInfo)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.staffinfo"), ((StaffInfo)_parentEntity).getTitle());
      }
      else if (_parentEntity instanceof Tab)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.tab"), ((Tab)_parentEntity).getLabel());
      }
      else if (_parentEntity instanceof Task)
      {
        return BundleUtil.getFormattedMessage("common", "common.pair.colon", BundleUtil.getFormattedMessage("cs_linkchecker", "linkchecker.item.type.task"), ((Task)_parentEntity).getTitle());
      }
      else
      {
        // Types with no case above are looked up as data type extensions by their data type name;
        // when no extension is registered, control reaches the class-name fallback below.
        String type = _parentEntity.getDataType().getName();
        DataTypeExtension dataExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(type);
        if(dataExtension != null)
        {
          return dataExtension.getDisplayName();
        }
      }
    }
    
    // Last resort: the owner's simple class name, or null when there is no owner.
    return ((null == _parentEntity)?
             null : _parentEntity.getClass().getSimpleName()); 
  }

  /*
   * Returns the object path of the resource, if a hierarchy can be determined
   *
   * @return the parent path, or the similar type as {@link #getParentDisplayName()} if not applicable.
   */
  public String getParentPath()
  {
    // only determine a path when the parent object is a Content object
    if (_parentEntity instanceof Content) 
    {
      // Any exception while loading or assembling the path is swallowed and the plain display name
      // is returned instead. With an empty ancestry list, the separator trim gets start index -1
      // and throws, which lands in the same fallback.
      try
      {
        // initiate a database load of the object's ancestry
        List<Content> contentPath = ContentDbLoader.Default.getInstance().loadContentPath(_parentEntity.getId());
        StringBuilder strPath = new StringBuilder(getParentDisplayName()).append(" ( ");
        // build the paths sub-headers
        for (Content content : contentPath)
        {
          // With display name D and ancestry titles A then B, the builder holds "D ( A > B > ";
          // the last " > " is then cut and " ) " appended, giving "D ( A > B ) ".
          strPath = strPath.append(content.getTitle()).append(" > ");
        }
        // populate the full path string
        return strPath.delete(strPath.lastIndexOf(" > "), strPath.length()).append(" ) ").toString();
      }
      catch (Exception e)
      {
        // Ignore this as the parentpath retrieval is failed
      }
    }
    return getParentDisplayName();
  }
  
  /**
   * Gets the value of the course id.
   *
   * @return the course id
   */
  public Id getCourseId()
  {
    // Reads the current link on each call, so a later setLink changes what this and getResourceId
    // return.
    return _link.getCourseId();
  }

  /**
   * Gets the identifier string for the referenced resource.  May be a GUID or
   * a Xythos id.
   *
   * @return the identifier string for the resource
   */
  public String getResourceId()
  {
    // Also used by the course banner check in getParentDisplayName to match against the banner
    // filename.
    return _link.getResourceId();
  }

  /**
   * The course is only stored and returned; none of the label methods here read it.
   */
  public Course getCourse()
  {
    return _course;
  }
  
  public void setCourse(Course course)
  {
    _course = course;
  }
  
  
  public CSResourceLink getLink()
  {
    return _link;
  }
  
  public void setLink(CSResourceLink link)
  {
    _link = link;
  }
  
  public Identifiable getParentEntity()
  {
    return _parentEntity;
  }
  
  /**
   * Labels are computed afresh on every call, so a new owner set here takes effect at once.
   */
  public void setParentEntity(Identifiable parentEntity)
  {
    _parentEntity = parentEntity;
  }


  private CSResourceLink _link;
  private Course _course;
  private Identifiable _parentEntity;
}
