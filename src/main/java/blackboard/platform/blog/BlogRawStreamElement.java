package blackboard.platform.blog;

import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.stream.BaseRawStreamElement;

/**
 * An event of a blog or journal (entry posted or edited, comment posted) as the activity stream
 * reads it.
 */
@Table("blog_stream_raw")
public class BlogRawStreamElement extends BaseRawStreamElement
  {
  public static final DataType DATA_TYPE = new DataType(BlogRawStreamElement.class);

  @EnumValueMapping(values = { "EntryPosted", "BlogEntryEdited", "CommentPosted" })
  public enum EventType
    {
    EntryPosted,
    BlogEntryEdited,
    CommentPosted;

    /**
     * @return the type whose name is the given text, as stored in event_type
     */
    public static EventType fromToString(String text)
      {
      return valueOf(text);
      }
    }

  @Column("event_type")
  private EventType _eventType;

  @Column("blog_pk1")
  @RefersTo(Blog.class)
  private Id _blogId;

  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  private Id _blogEntryId;

  @Column("blog_comment_pk1")
  @RefersTo(BlogEntryComment.class)
  private Id _blogCommentId;

  @Column("creator_course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id _creatorCourseUsersId;

  @Column("journal_ind")
  private boolean _journal;

  @Column("viewable_by_all")
  private boolean _viewableByAll;

  private String _blogTitle;
  private String _blogEntryTitle;

  public EventType getEventType()
    {
    return _eventType;
    }

  public void setEventType(EventType eventType)
    {
    _eventType = eventType;
    }

  public Id getBlogId()
    {
    return _blogId;
    }

  public void setBlogId(Id blogId)
    {
    _blogId = blogId;
    }

  public Id getBlogEntryId()
    {
    return _blogEntryId;
    }

  public void setBlogEntryId(Id blogEntryId)
    {
    _blogEntryId = blogEntryId;
    }

  public Id getBlogCommentId()
    {
    return _blogCommentId;
    }

  public void setBlogCommentId(Id blogCommentId)
    {
    _blogCommentId = blogCommentId;
    }

  public Id getCreatorCourseUsersId()
    {
    return _creatorCourseUsersId;
    }

  public void setCreatorCourseUsersId(Id creatorCourseUsersId)
    {
    _creatorCourseUsersId = creatorCourseUsersId;
    }

  public boolean isJournal()
    {
    return _journal;
    }

  public void setJournal(boolean journal)
    {
    _journal = journal;
    }

  public boolean isViewableByAll()
    {
    return _viewableByAll;
    }

  public void setViewableByAll(boolean viewableByAll)
    {
    _viewableByAll = viewableByAll;
    }

  public String getBlogTitle()
    {
    return _blogTitle;
    }

  public void setBlogTitle(String blogTitle)
    {
    _blogTitle = blogTitle;
    }

  public String getBlogEntryTitle()
    {
    return _blogEntryTitle;
    }

  public void setBlogEntryTitle(String blogEntryTitle)
    {
    _blogEntryTitle = blogEntryTitle;
    }
  }
