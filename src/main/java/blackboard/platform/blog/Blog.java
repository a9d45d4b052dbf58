package blackboard.platform.blog;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Available;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMemberNamesCache;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.collab.CollabObject;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.BundleUtil;

import java.util.Calendar;
import java.util.List;

/**
 * A class to define a blog object. A blog object contains blog entries ( {@link BlogEntry}).
 * For blog type {@link BlogType#GROUP}, a blog is specific to a group.
 *
 */
@Table("blogs")
public class Blog extends AbstractIdentifiable implements Available
  {
  /**
   * Identifies Blog records to the persistence layer; shared by every instance.
   */
  public static final DataType DATA_TYPE = new DataType(Blog.class);
  /**
   * Activity type key recorded when an entry is added to a blog.
   */
  public static final String ADD_ENTRY_ACTIVITY_TYPE = "addEntry";
  /**
   * Activity type key recorded when a comment is added to an entry.
   */
  public static final String ADD_COMMENT_ACTIVITY_TYPE = "addComment";
  
  /**
   * Blog types.
   */
  @EnumValueMapping(values = { "I", "C", "G" })
  public enum BlogType
    {
    // The second argument is the value stored in the "type" column and must match the order and
    // letters listed in the EnumValueMapping above.
    INDIVIDUAL("Individual", "I"),
    COURSE("Course", "C"),
    GROUP("Group", "G");
    
    private final String name;
    private final String dbValue;
    
    BlogType(String name, String dbValue)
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
  
  /**
   * Blog applications.
   */
  public enum Application {
    /**
     * The name is used both as the resource bundle name and as the group tool key, so changing it
     * affects message lookup and group availability.
     */
    JOURNAL("journal"),
    BLOG("blogs");
    
    private String _name;
    Application(String name) {
      _name = name;
    }
    public String getName() {
      return _name;
    }
    
    /**
     * A blog that is not a journal always maps to BLOG, so getApplication(false) yields "blogs".
     */
    public static Application getApplication(boolean isJournal) {
      return (isJournal) ? JOURNAL : BLOG;
    }
  }
  
  /**
   * Course and group references are written on insert only; an update never moves a blog to
   * another course or group.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  @UpdateUse(Use.None)
  private Id courseId;
  
  @Column("groups_pk1")
  @RefersTo(Group.class)
  @UpdateUse(Use.None)
  private Id groupId;
  
  @Column("available_ind")
  private boolean isAvailable;
  
  @Column("journal_ind")
  private boolean isJournal;
  
  @Column("allow_anonymous_ind")
  private boolean allowAnonymous;

  // Default values for each of the persistent fields are assigned here
  // for convenience.  They will be initialized to these values no
  // matter what constructor is used.
  @Column(value = "title", multiByte = true)
  private String title;

  /**
   * Description text and its format type are stored in two columns as one FormattedText.
   */
  @Column(value = {"description", "text_format_type"}, lob = true, multiByte = true)
  private FormattedText description;
  
  /**
   * Entry and comment modified dates are final and never updated through this object; they start
   * at construction time and are replaced only by the load.
   */
  @Column("entry_modified_date")
  @UpdateUse(Use.None)
  private final Calendar entryModifiedDate = Calendar.getInstance();
  
  @Column("comment_modified_date")
  @UpdateUse(Use.None)
  private final Calendar commentModifiedDate = Calendar.getInstance();

  /**
   * A new blog is INDIVIDUAL until setType is called.
   */
  @Column("type")
  private BlogType _blogType = BlogType.INDIVIDUAL;

  /**
    * This is the blog index type. It determines if the blog contains month indexes
    * for each month the blog has entries for, or if it contains a contributor index
    * for each instructor.
    */
  @Column("index_type")
  private BlogIndexType _blogIndexType = BlogIndexType.MONTH;

  @Column("allow_mod_entry")
  private boolean entryModificationAllowed;

  @Column("allow_mod_comments")
  private boolean commentModificationAllowed;

  @Column("viewable_by_all")
  private boolean viewableByAll;

  @Column("update_date")
  private Calendar updateDate = Calendar.getInstance();
  
  @Column("start_date")
  private Calendar startDate;
  
  @Column("end_date")
  private Calendar endDate;
  
  @Column("allow_grading")
  private boolean gradingAllowed;
  
  @Column( value = "grade_handle", multiByte = true)
  private String gradeHandle;
  
  /**
   * Optional link to the grade attempt; null means no attempt is linked.
   */
  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;
    
  public BlogType getType()
    {
    return _blogType;
    }

  public void setType(BlogType newBlogType)
    {
    _blogType = newBlogType;
    }

  public BlogIndexType getIndexType()
    {
    return _blogIndexType;
    }

  public void setIndexType(BlogIndexType indexType)
    {
    _blogIndexType = indexType;
    }

  /**
   * Gets the course Id to which this blog is associated.
   */
  public Id getCourseId()
    {
    return courseId;
    }

  /**
   * Sets the course Id to which this blog is associated.
   */
  public void setCourseId(Id cId)
    {
    courseId = cId;
    }

  /**
   * Returns the blog title.
   *
   * @return The blog title.
   */
  @Length(max = 333, message = "blog.journal.validation.title.length")
  public String getTitle()
    {
    return title;
    }

  /**
   * Returns the blog title.
   *
   * @param userId The student taking the course.
   * @return The blog title.
   */
  public String getTitle(Id userId)
    {
    // Only an individual blog with a known user gets the user's name added to the title; every
    // other case returns the stored title unchanged.
    if (userId != null && _blogType == BlogType.INDIVIDUAL)
      return BundleUtil.getFormattedMessage("blogs", 
          "blog.title.individual",
          getTitle(), 
          CourseMemberNamesCache.get().getLocaleName(userId));
    else
      return getTitle();
    }

  /**
   * Sets the blog title.
   *
   * @param title The blog title.
   */
  public void setTitle(String title)
    {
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

  @Override
  public boolean getIsAvailable()
  {
    return isAvailable;
  }
  @Override
  public void setIsAvailable(boolean isAvailable)
  {
    this.isAvailable = isAvailable;
  }
  /**
   * For a group blog the stored flag is ignored: the blog is available only while the group is
   * enabled and the blog or journal tool is turned on for it. Both checks query the database on
   * each call.
   */
  public boolean isAvailable()
  {
    // Id.isValid, not a null check, decides the group branch, so an unset group id falls back to
    // the stored flag.
    if (Id.isValid(groupId) ) {
      return GroupDAO.get().isGroupEnabled(groupId) && AvailableGroupToolDAO.get().isAvailableToGroup(groupId, Application.getApplication(isJournal).getName());
    } else
      return isAvailable;
  }
  public boolean getIsJournal()
  {
    return isJournal;
  }
  public void setIsJournal(boolean isJournal)
  {
    this.isJournal = isJournal;
  }

  public Calendar getEntryModifiedDate()
    {
    return entryModifiedDate;
    }

  public Calendar getCommentModifiedDate()
    {
    return commentModifiedDate;
    }

  /**
   * Millisecond form of the comment modified date, for callers that compare plain timestamps.
   */
  public long getCommentModifiedDateMS()
    {
    return commentModifiedDate.getTimeInMillis();
    }

  public BlogIndexes getBlogIndexes()
    {
    // The entry modified date is passed so the cache reloads the indexes once a newer entry
    // exists.
    return BlogCache.get().getBlogIndexes(getId(), getIndexType(), getEntryModifiedDate());
    }


  public boolean isEntryModificationAllowed()
    {
    return entryModificationAllowed;
    }

  public void setEntryModificationAllowed(boolean entryModificationAllowed)
    {
    this.entryModificationAllowed = entryModificationAllowed;
    }

  public boolean isCommentModificationAllowed()
    {
    return commentModificationAllowed;
    }

  public void setCommentModificationAllowed(boolean commentModificationAllowed)
    {
    this.commentModificationAllowed = commentModificationAllowed;
    }

  public boolean isGradingAllowed()
    {
    return gradingAllowed;
    }

  public void setGradingAllowed(boolean gradingAllowed)
    {
    this.gradingAllowed = gradingAllowed;
    }
  
  @Length(max = 255, message = "blog.journal.validation.gradeHandle.length")
  public String getGradeHandle()
    {
    return gradeHandle;
    }
  
  public void setGradeHandle(String handle)
    {
    this.gradeHandle = handle;
    }

  public Calendar getUpdateDate()
    {
    return updateDate;
    }

  public void setUpdateDate(Calendar date)
  {
  this.updateDate = date;
  }
  
  /**
   * Contributors come from the cached indexes, so they reflect the current index type and entry
   * date.
   */
  public List<BlogContributor> getContributors()
    {
    return getBlogIndexes().getContributors(false);
    }
  
  public Calendar getStartDate() 
  {
    return startDate;
  }

  public void setStartDate(Calendar startDate) 
  {
    this.startDate = startDate;
  }

  public Calendar getEndDate() 
  {
    return endDate;
  }

  public void setEndDate(Calendar endDate) 
  {
    this.endDate = endDate;
  }
  
  /**
   * Checks if now is between the available start and end date
   */
  public boolean isNowBetweenStartAndEndDate()
    {
    Calendar now = Calendar.getInstance();
    // A missing bound counts as open, so a blog with neither date is always in range. Both bounds
    // are inclusive: a start equal to now already counts as started.
    return  (null == startDate || startDate.compareTo(now) <= 0) && (null == endDate || endDate.compareTo(now) >= 0);
    }
  
  public boolean isViewableByAll()
    {
    return viewableByAll;
    }

  public void setViewableByAll(boolean viewableByAll)
    {
    this.viewableByAll = viewableByAll;
    }
  
  /**
   * Gets the groupId to which this blog is associated.
   * @return Id
   */
  public Id getGroupId()
    {
    return groupId;
    }
  
  /**
   * Sets the groupId to which this blog is associated. If it is a Course blog, then setGroupId(null).
   * @param groupId
   */
  public void setGroupId(Id groupId)
    {
    this.groupId = groupId;
    }

  /**
   * Return true if this blog is associated to a group, otherwise it return false, in this case it is 
   * a regular Course blog which doesn't belong to a group. 
   * 
   * @return boolean
   */
  
  public boolean isGroupBlog()
    {
    // Any non-null group id counts, including one that Id.isValid would reject; isAvailable uses
    // the stricter test.
    return !(groupId == null); 
    }
  
  /**
   * Creates a GroupBlog.
   * @param group
   * @param isJournal if this should create a groups journal
   * 
   * @return Blog
   */
  public static Blog newGroupBlog(Group group, boolean isJournal)
    {
    Blog blog = new Blog();
    blog.setDescription(new FormattedText());
    blog.setTitle(group.getTitle());
    // A sign-up-only group with self enrollment starts with its blog unavailable whatever the
    // group's own flag says.
    if (group.isSelfEnrolledAllowed() && group.isSignUpOnly())
      {
      blog.setIsAvailable(false);
      }
    else
      {
      blog.setIsAvailable(group.getIsAvailable());
      }
    blog.setType(BlogType.GROUP);
    blog.setAllowAnonymous(true);
    blog.setIsJournal(isJournal);
    
    blog.setCommentModificationAllowed(true);
    blog.setEntryModificationAllowed(true);
    blog.setViewableByAll(true);

    // Course and group must be set here because updates do not write these columns later.
    blog.setCourseId(group.getCourseId());
    blog.setGroupId(group.getId());
    blog.setIndexType(BlogIndexType.MONTH);
    return blog;
    }
  
  /**
   * Returns true if the blog allows for blog entries or journal entries to be posted
   * anonymously (depending on the type of blog).  If set to true, this setting is used
   * to determine whether the user can post entries anonymously.
   * 
   * @return true if anonymous is permitted
   */
  public boolean isAllowAnonymous()
  {
    return allowAnonymous;
  }

  /**
   * Sets whether entries to the blog can be posted anonymously.  If true, users will
   * be given the option to post anonymously.  If false, users will not be able to post
   * anonymously.
   * 
   * @param allowAnonymous If true, users can post anonymously.  If false, they cannot.
   */
  public void setAllowAnonymous(boolean allowAnonymous)
  {
    this.allowAnonymous = allowAnonymous;
  }

  /**
   * Returns true if anonymous entries can be posted to this blog or journal.
   * This will return true if anonymous posting is allowed and:
   * - This is a Post To Course blog
   * - This is a Group blog
   * - This is a Group journal
   * 
   * Returns false if this is a Post To Self blog.
   * 
   * @return True if the blog supports anonymous entries, false otherwise
   */
  public boolean isAllowAnonymousEntry()
  {
    // Anonymous posting needs the flag and a shared space: a non-journal blog that is not
    // individual, or a group journal. Individual blogs and course journals always return false.
    // For example a COURSE journal with allowAnonymous true returns false.
    return allowAnonymous && ((!isJournal && _blogType != BlogType.INDIVIDUAL) || (isJournal && _blogType == BlogType.GROUP));
  }
  
  /**
   * Returns the id of the column/attempt to which this blog's grading should go.
   * @return {@link Id}
   */
  public Id getGroupAttemptId()
    {
    return _groupAttemptId;
    }
  
  /**
   * Sets the id of the column/attempt to which this blog's grading should go.
   * 
   * @param attemptId id of a GroupAttempt or null.
   */
  public void setGroupAttemptId(Id attemptId)
    {
    _groupAttemptId = attemptId;
    }
  
  /**
   * Returns the {@link GroupAttempt} linked to this Blog.
   * @return GroupAttempt  linked to the blog
   */
  public GroupAttempt getGroupAttempt()
    {
    // No linked attempt means no lookup; the DAO is only called with a non-null id.
    if (_groupAttemptId == null)
      {
      return null;
      }
    return GroupAttemptDAO.get().loadById(_groupAttemptId);
    }
  
  /**
   * Answers whether or not the current user has the grading entitlement for this blog or journal.
   * @return boolean
   */
  public boolean currentUserCanGrade()
    {
    // Journals and blogs are graded under separate entitlements, chosen by the journal flag.
    return SecurityUtil.userHasEntitlement((isJournal) ? 
        "course.journal.grade.EXECUTE" : "course.blog.grade.EXECUTE");
    }
  
  /**
   *Determines the number of points possible on the blog grade.
   **/
  public float getPointsPossible()
  {
    return BlogGradeManagerFactory.getInstance().getBlogPointsPossible(this);
  }
  
  /**
   * Determines if the student can view the grade.
   * @return true if the student can view the grade.
   **/
  public boolean isGradeVisibleToStudent()
  {
    return BlogGradeManagerFactory.getInstance().isGradeVisibleToStudent(this);
  }
  
  /**
   * Returns the collab object representing this blog.
   * @return {@link CollabObject}
   */
  public CollabObject getCollabObject()
    {
    // The grade handle becomes part of the collab object, so it may be null when grading is not
    // set up.
    return new CollabObject(getCourseId(), getGroupId(), getGradeHandle());
    }
  }
