package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

import java.util.Calendar;

/**
 * A comment on a blog or journal entry.
 */
@Table("blog_comment")
public class BlogEntryComment extends AbstractIdentifiable
  {
  public static final DataType DATA_TYPE = new DataType(BlogEntryComment.class);

  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  @UpdateUse(Use.None)
  private Id blogEntryId;

  @Column("creator_user_id")
  @RefersTo(CourseMembership.class)
  @UpdateUse(Use.None)
  private Id creatorCourseUserId;

  @Column(value = "comment_text", lob = true, multiByte = true)
  private String description;

  @Column("anonymous_ind")
  private boolean anonymous;

  @Column("creation_date")
  @UpdateUse(Use.None)
  private Calendar creationDate = Calendar.getInstance();

  public Id getBlogEntryId()
    {
    return blogEntryId;
    }

  public void setBlogEntryId(Id blogEntryId)
    {
    this.blogEntryId = blogEntryId;
    }

  public Id getCreatorCourseUserId()
    {
    return creatorCourseUserId;
    }

  public void setCreatorCourseUserId(Id creatorCourseUserId)
    {
    this.creatorCourseUserId = creatorCourseUserId;
    }

  public String getDescription()
    {
    return description;
    }

  public void setDescription(String description)
    {
    this.description = description;
    }

  public boolean isAnonymous()
    {
    return anonymous;
    }

  public void setAnonymous(boolean anonymous)
    {
    this.anonymous = anonymous;
    }

  public Calendar getCreationDate()
    {
    return creationDate;
    }
  }
