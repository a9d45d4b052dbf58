/*
 * A link does not store its referrer type. getReferrerType infers it from which of AnnouncementId
 * and CourseTocId holds a real id, and falls back to CONTENT. getReferrerId and setReferrerId then
 * work on the column for that inferred type. setReferrerType moves the current id into the column
 * of the requested type, so the id must be present before the type can change. ReferredToType
 * pairs each linked table name with the DataType used for ids of that kind.
 */
package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.announcement.Announcement;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.Tab;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;

/**
 * A link from a referrer (content item, course menu entry or announcement) to another object.
 * The referrer id is kept in the column of its type (CourseContentId, CourseTocId or
 * AnnouncementId); the object linked to is kept as LinkSourceId with its type in LinkSourceTable.
 */
public class Link extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(Link.class);

  /**
   * The kind of object that holds the link.
   */
  public static final class ReferrerType extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final ReferrerType CONTENT = new ReferrerType("CONTENT");
    public static final ReferrerType COURSE_TOC = new ReferrerType("COURSE_TOC");
    public static final ReferrerType ANNOUNCEMENT = new ReferrerType("ANNOUNCEMENT");
    /**
     * defineDefault registers CONTENT as the default; the constructor relies on the linked-to
     * enum's matching default.
     */
    public static final ReferrerType DEFAULT = (ReferrerType) BbEnum.defineDefault(CONTENT);

    private ReferrerType(String name)
    {
      super(name);
    }
  }

  /**
   * The kind of object linked to; the field name is the table name stored in link_source_table.
   */
  public static final class ReferredToType extends BbEnum
  {
    private static final long serialVersionUID = 1L;

    public static final ReferredToType CONTENT = new ReferredToType("CONTENT", Content.DATA_TYPE);
    /**
     * COURSE_ASSESSMENT and COLLAB_SESSION carry DataType.NULL_DATA_TYPE, so toDataType gives no
     * specific data type for them.
     */
    public static final ReferredToType COURSE_ASSESSMENT = new ReferredToType("COURSE_ASSESSMENT", DataType.NULL_DATA_TYPE);
    public static final ReferredToType COLLAB_SESSION = new ReferredToType("COLLAB_SESSION", DataType.NULL_DATA_TYPE);
    public static final ReferredToType BLOG_JOURNAL = new ReferredToType("BLOG_JOURNAL", Blog.DATA_TYPE);
    public static final ReferredToType COURSE_TOC = new ReferredToType("COURSE_TOC", CourseToc.DATA_TYPE);
    public static final ReferredToType GROUP = new ReferredToType("GROUP", Group.DATA_TYPE);
    public static final ReferredToType FORUM = new ReferredToType("FORUM", Forum.DATA_TYPE);
    public static final ReferredToType STAFF_INFO = new ReferredToType("STAFF_INFO", StaffInfo.DATA_TYPE);
    public static final ReferredToType TOOL = new ReferredToType("TOOL", NavigationItem.DATA_TYPE);
    public static final ReferredToType MODULE_PAGE = new ReferredToType("MODULE_PAGE", Tab.DATA_TYPE);
    public static final ReferredToType DEFAULT = (ReferredToType) BbEnum.defineDefault(CONTENT);

    /**
     * Marked transient, so it is left out of the serialized form of the constant.
     */
    private final transient DataType _dataType;

    private ReferredToType(String name, DataType dataType)
    {
      super(name);
      _dataType = dataType;
    }

    /**
     * The data type of the ids of the objects of this type.
     */
    public DataType toDataType()
    {
      return _dataType;
    }

    public static ReferredToType fromExternalString(String externalString)
    {
      // The cast is needed because the BbEnum lookup returns the base enum type.
      return (ReferredToType) BbEnum.fromExternalString(externalString, ReferredToType.class);
    }
  }

  public Link()
  {
    // All three referrer columns start unset, so a new link reports CONTENT as its referrer type;
    // the linked-to type also starts as CONTENT.
    _bbAttributes.setString("Title", null);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setId("AnnouncementId", Id.UNSET_ID);
    _bbAttributes.setId("CourseTocId", Id.UNSET_ID);
    _bbAttributes.setId("CourseContentId", Id.UNSET_ID);
    _bbAttributes.setBbEnum("LinkSourceTable", ReferredToType.DEFAULT);
    _bbAttributes.setId("LinkSourceId", Id.UNSET_ID);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  public void setTitle(String title)
  {
    _bbAttributes.setString("Title", title);
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  public void setIsAvailable(boolean available)
  {
    _bbAttributes.setBoolean("IsAvailable", available);
  }

  public ReferrerType getReferrerType()
  {
    // The check order settles ties: if both AnnouncementId and CourseTocId hold ids, ANNOUNCEMENT
    // wins. CourseContentId is never checked and is simply the fallback.
    if (isSet("AnnouncementId"))
    {
      return ReferrerType.ANNOUNCEMENT;
    }
    if (isSet("CourseTocId"))
    {
      return ReferrerType.COURSE_TOC;
    }
    return ReferrerType.CONTENT;
  }

  /**
   * Moves the referrer id into the column of the new type.
   */
  public void setReferrerType(ReferrerType type)
  {
    // The id must be read before the columns are cleared, since getReferrerId finds it through the
    // currently inferred type. Example: with id X in CourseTocId, setReferrerType(ANNOUNCEMENT)
    // reads X, unsets all three columns, then writes X to AnnouncementId.
    Id id = getReferrerId();
    // Clearing all three columns leaves at most one set afterwards, which keeps getReferrerType's
    // inference unambiguous.
    _bbAttributes.setId("AnnouncementId", Id.UNSET_ID);
    _bbAttributes.setId("CourseTocId", Id.UNSET_ID);
    _bbAttributes.setId("CourseContentId", Id.UNSET_ID);
    // If the link had no id, this writes Id.UNSET_ID, and the type still reads as CONTENT
    // afterwards.
    _bbAttributes.setId(referrerAttribute(type), id);
  }

  public Id getReferrerId()
  {
    return _bbAttributes.getSafeId(referrerAttribute(getReferrerType()));
  }

  public void setReferrerId(Id id)
  {
    // This writes to the column of the inferred type. On a fresh link that column is
    // CourseContentId, so set the id first and then call setReferrerType to move it. Calling
    // setReferrerType first with no id leaves every column unset, and this call then lands in
    // CourseContentId.
    _bbAttributes.setId(referrerAttribute(getReferrerType()), id);
  }

  public ReferredToType getReferredToType()
  {
    return (ReferredToType) _bbAttributes.getBbEnum("LinkSourceTable");
  }

  public void setReferredToType(ReferredToType type)
  {
    _bbAttributes.setBbEnum("LinkSourceTable", type);
  }

  public Id getReferredToId()
  {
    return _bbAttributes.getSafeId("LinkSourceId");
  }

  public void setReferredToId(Id id)
  {
    _bbAttributes.setId("LinkSourceId", id);
  }

  private boolean isSet(String attribute)
  {
    // A null id and Id.UNSET_ID both count as not set.
    Id id = _bbAttributes.getId(attribute);
    return id != null && !Id.UNSET_ID.equals(id);
  }

  private static String referrerAttribute(ReferrerType type)
  {
    if (ReferrerType.ANNOUNCEMENT.equals(type))
    {
      return "AnnouncementId";
    }
    // Any type other than ANNOUNCEMENT or COURSE_TOC, including CONTENT and null, maps to
    // CourseContentId.
    return ReferrerType.COURSE_TOC.equals(type) ? "CourseTocId" : "CourseContentId";
  }
}
