package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMemberNamesCache;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.blog.impl.BlogEntryFileDAO;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.BundleUtil;

import java.util.Calendar;
import java.util.List;

/**
 * A blog entry is a single entry to a blog.  An entry is made up of
 * one or more files or an attached file, a title, a description,
 * and associated dates.  A blog entry is entered by a user and then
 * added to a particular blog.
 *
 */
@Table("blog_entry")
public class BlogEntry extends AbstractIdentifiable
  {
  public static final DataType DATA_TYPE = new DataType(BlogEntry.class);
  public static final int TITLE_MAX_LENGTH = 255;

  /**
   * Status is stored as an integer column whose values must match the dbValue of each constant.
   */
  @EnumValueMapping(values = { "1", "2" }, integer = true)
  public enum BlogEntryStatus
    {
    DRAFT("Draft", "1"),
    POSTED("Posted", "2");
    
    private final String name;
    private final String dbValue;
    
    BlogEntryStatus(String name, String dbValue)
      {
      this.name = name;
      this.dbValue = dbValue;
      }

    public String getName()
      {
      return name;
      }

    public String getDbValue()
      {
      return dbValue;
      }

  }

  @Column(value = "title", multiByte = true)
  private String title;

  @Column(value = { "description", "text_format_type" }, lob = true, multiByte = true)
  private FormattedText description;

  @Column("blog_pk1")
  @RefersTo(Blog.class)
  @UpdateUse(Use.None)
  private Id blogId;

  @Column("creator_user_id")
  @RefersTo(CourseMembership.class)
  @UpdateUse(Use.None)
  private Id creatorCourseUserId;

  /**
   * Entries are not anonymous unless set so.
   */
  @Column("anonymous_ind")
  private boolean anonymous = false;

  /**
   * Comment dates are read from the database only; saving an entry never writes them.
   */
  @Column("comment_modified_date")
  @UpdateUse(Use.None)
  private Calendar commentModifiedDate;
  
  @Column("comment_added_date")
  @UpdateUse(Use.None)
  private Calendar commentAddedDate;

  /**
   * New entries are posted, not drafts, unless the status is changed.
   */
  @Column("status")
  private BlogEntryStatus status = BlogEntryStatus.POSTED;

  @Column("creation_date")
  @UpdateUse(Use.None)
  private Calendar creationDate = Calendar.getInstance();

  @Column("update_date")
  private Calendar updateDate = Calendar.getInstance();

  /** Transient Attachment object */
  private List<BlogEntryFile> blogEntryFiles;

  /**
   * Returns The blog entry status.
   *
   * @return The blog entry status.
   */
  public BlogEntryStatus getStatus()
    {
    return status;
    }

  /**
   * Sets the blog entry status.
   *
   * @param entryStatus The blog entry status to set.
   */
  public void setStatus(BlogEntryStatus entryStatus)
    {
    status = entryStatus;
    }

  /**
   * Returns the attachments of the blog entry, loading them when not yet loaded.
   *
   * @return The blog entry attachments.
   */
  public List<BlogEntryFile> getAttachments()
    {
    // Once loaded, the attachment list is reused and never reloaded for this object.
    if (blogEntryFiles != null)
      {
      return blogEntryFiles;
      }

    // In some cases, the caller might create the BlogEntry by id without
    // doing any query so we need to populate it.
    if (getId() instanceof PkId)
      {
      // Only a persisted id is looked up; otherwise null is returned and a later call will try
      // again.
      blogEntryFiles = BlogEntryFileDAO.get().loadByBlogEntryId(getId());
      }

    return blogEntryFiles;
    }

  /**
   * Returns the Id of the blog associated with this entry.
   *
   * @return Id The Id of the blog.
   */
  public Id getBlogId()
    {
    return blogId;
    }

  /**
   * Sets the Id of the blog associated with this entry.
   *
   * @param blog_Id The Id of the blog.
   */
  public void setBlogId(Id blog_Id)
    {
    blogId = blog_Id;
    }

  /**
   * Returns the creator's Id for this entry.
   *
   * @return Id The creator's Id for this entry.
   */
  public Id getCreatorCourseUserId()
    {
    // Callers never see null; a missing creator reads as UNSET_ID.
    if (creatorCourseUserId == null)
      {
      return Id.UNSET_ID;
      }
    else
      {
      return creatorCourseUserId;
      }
    }

  /**
   * Sets the creator's Id for this entry.
   *
   * @param creatorId The creator's Id for this entry.
   */
  public void setCreatorCourseUserId(Id creatorId)
    {
    creatorCourseUserId = creatorId;
    }

  /**
   * Returns the blog title.
   *
   * @return The blog title.
   */
  @Length(max = TITLE_MAX_LENGTH, message = "blog.journal.entry.validation.title.length")
  public String getTitle()
    {
    return title;
    }

  /**
   * Sets the blog title.
   *
   * @param title The blog title.
   */
  public void setTitle(String title)
    {
    // Longer titles are cut to 255 characters instead of rejected; a null title throws.
    if (title.length() > TITLE_MAX_LENGTH) {
      this.title = title.substring(0, TITLE_MAX_LENGTH);
    } else 
      this.title = title;
    }

  /**
   * Returns the blog description.
   *
   * @return The blog description.
   */
  public FormattedText getDescription()
    {
    return description;
    }

  /**
   * Sets the blog description.
   *
   * @param desc The blog description.
   */
  public void setDescription(FormattedText desc)
    {
    description = desc;
    }

  /**
   * Returns the date the most recent comment was modified.
   *
   * @return The date the most recent comment was modified.
   */
  public Calendar getCommentModifiedDate()
    {
    return commentModifiedDate;
    }

  /**
   * Returns the date the most recent comment was added.
   *
   * @return The date the most recent comment was added.
   */
  public Calendar getCommentAddedDate()
    {
    return commentAddedDate;
    }

  /**
   * Sets the date the most recent comment was modified.
   *
   * @param commentModifiedDate The date the most recent comment was modified.
   */
  public void setCommentModifiedDate(Calendar commentModifiedDate)
    {
    this.commentModifiedDate = commentModifiedDate;
    }

  /**
   * Returns the blog entry creation date.
   *
   * @return Calendar The blog entry creation date.
   */
  public Calendar getCreationDate()
    {
    return creationDate;
    }

  /**
   * Sets the blog entry creation date.
   *
   * @param date Calendar The blog entry creation date.
   */
  public void setCreationDate(Calendar date)
    {
    creationDate = date;
    }

  /**
   * Returns the blog update date.
   * This can not be adjusted but is instead updated every time
   * the entry is edited.
   *
   * @return Calendar The blog update date.
   */
  public Calendar getUpdateDate()
    {
    return updateDate;
    }

  /**
   * Sets the blog entry update date.  This is generally used to keep
   * the update and creation dates in sync.
   *
   * @param date Calendar The blog entry update date.
   */
  public void setUpdateDate(Calendar date)
    {
    updateDate = date;
    }

  /**
   * Returns whether or not an entry has been edited.  This is done by checking if
   * the create date is more than 2000 milliseconds ( 2 seconds ) prior to the
   * update date.
   *
   * @return boolean Has the blog been edited.
   */
  public boolean isEdited()
    {
    // Edits within two seconds of creation count as unedited, so the save that follows creation is
    // not shown as an edit. For example 1,500 ms apart gives false, 2,001 ms gives true.
    return (updateDate.getTimeInMillis() - creationDate.getTimeInMillis()) > 2000;
    }

  /**
   * Retrieves the BlogEntryComments for this object.
   *
   * @param lastBlogCommentUpdateTime The timestamp of the latest blog entry comment change,
   * as used by {@link BlogCache#getBlogEntryComments(blackboard.persist.Id, blackboard.persist.Id, java.util.Calendar) }
   * to determine if the already cached comments structure needs to be reloaded.
   * @return The comments of this entry.
   */
  public BlogEntryComments getComments(Calendar lastBlogCommentUpdateTime)
    {
    // The blog id is passed so the cache can check this entry's comment change date within the
    // blog.
    return BlogCache.get().getBlogEntryComments(getBlogId(), getId(), lastBlogCommentUpdateTime);
    }

  /**
   * Returns the creator's name who made this entry.
   * @return The creator's locale name.
   */
  public String getCreatorLocaleName()
    {
    // Anonymous entries and entries without a known creator show the anonymous label, taken from
    // the blogs bundle for journals as well.
    if (creatorCourseUserId == null || creatorCourseUserId == Id.UNSET_ID || anonymous)
    {
      return BundleUtil.getMessage(Blog.Application.getApplication(false).getName(), "blog.anonymous");
    } else {
      String name = CourseMemberNamesCache.get().getLocaleName(creatorCourseUserId);
      // A member whose name resolves to empty is shown as anonymous too.
      if (name.length() == 0) {
        return BundleUtil.getMessage(Blog.Application.getApplication(false).getName(), "blog.anonymous");
      } else 
        return name;
    }
    }

  /**
   * Whether or not this entry was submitted anonymously
   * @return true if this entry was submitted anonymously
   */
  public boolean isAnonymous()
    {
    return anonymous;
    }

  /**
   * Marks this entry as having been submitted anonymously
   *
   * @param anonymous Whether this entry was submitted anonymously
   */
  public void setAnonymous(boolean anonymous)
    {
    this.anonymous = anonymous;
    }
  }
