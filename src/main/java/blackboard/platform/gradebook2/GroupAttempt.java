/*
 * Holds one group's attempt at a gradable item as a row of group_attempt, with its score, grade,
 * status, dates, feedback, notes and student submission, and implements the submittable, stageable
 * and grade-display attempt interfaces. Linked records are loaded on demand: the group assignment
 * and the gradable item are cached after their first load, the submitting user is loaded on each
 * getSubmittedBy call, and attached files are queried on every call. stealFromStagedRow copies a
 * staged grading row onto this attempt. Display helpers format dates, names and numbers with the
 * locale from LocaleManagerFactory.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.coursecontent.impl.GroupAssignmentDAO;
import blackboard.platform.gradebook2.groupattempt.GroupAttemptActivity;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Collection;

@Table("group_attempt")
public class GroupAttempt extends AbstractIdentifiable implements SubmittableAndStagableAttempt, GradeDisplayableAttempt
{
  public static final DataType DATA_TYPE = new DataType(GroupAttempt.class);
  /**
   * Threshold for the short feedback and notes: texts longer than 80 characters get a truncated
   * copy, and shorter ones get none.
   */
  public static final int MAX_COMMENT_LENGTH = 80;

  /**
   * Id of the gradable item; getGradebookItem loads from it and setGradebookItem checks against
   * it.
   */
  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  @UpdateUse(Use.None)
  private Id _gradableItemId;

  @Column("qti_result_data_pk1")
  @RefersTo(value = Object.class, name = "blackboard.data.qti.results.ResultObject")
  private Id _assessmentAttemptId;

  @Column("course_content_group_pk1")
  @RefersTo(GroupAssignment.class)
  private Id _groupAssignmentId;

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id _groupId;

  @Column(value = "group_name", multiByte = true)
  private String _groupName;

  @Column(value = "grade", multiByte = true)
  private String _grade;

  /**
   * Primitive, so it cannot be null; setScore turns NaN into 0.
   */
  @Column(value = "score")
  private double _score;

  @Column(value = {"instructor_notes", "notes_format_type"}, multiByte = true, lob = true)
  private FormattedText _instructorNotes;

  @Column(value = {"instructor_comments", "feedback_format_type"}, multiByte = true, lob = true)
  private FormattedText _feedbackToUser;

  @Column(value = "student_comments", multiByte = true, lob = true)
  private String _studentComments;

  /**
   * Starts true, and setPublicFeedbackToUser stores true whatever it is passed, so a false value
   * here would come from the mapped column rather than the setter.
   */
  @Column("comment_public_ind")
  private boolean _publicFeedbackToUser = true;

  /**
   * All five dates default to the moment the object is built, so a fresh attempt already has
   * non-null creation, modified, attempt and graded dates.
   */
  @Column("date_added")
  @UpdateUse(Use.None)
  private Calendar _creationDate = Calendar.getInstance();

  @Column("date_modified")
  private Calendar _dateModified = Calendar.getInstance();

  @Column("attempt_date")
  private Calendar _attemptDate = Calendar.getInstance();

  @Column("first_graded_date")
  @UpdateUse(Use.None)
  private Calendar _attemptFirstGradedDate = Calendar.getInstance();

  @Column("last_graded_date")
  @UpdateUse(Use.None)
  private Calendar _attemptLastGradedDate = Calendar.getInstance();

  /**
   * New attempts start as NOT_ATTEMPTED; isSubmitted and getDisplayGrade both branch on this
   * value.
   */
  @Column("status")
  private AttemptStatus _status = AttemptStatus.NOT_ATTEMPTED;

  @Column(value = {"student_submission", "text_format_type"}, multiByte = true, lob = true)
  private FormattedText _studentSubmission;

  /**
   * Boxed so the column may be null; isGradedAnonymously reads null as false.
   */
  @Column(value = "graded_anonymously_ind")
  private Boolean _gradedAnonymously;

  @Column(value = "reconciliation_mode")
  private ReconciliationMode _reconciliationMode;

  @Column(value = "show_staged_feedback")
  protected ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;

  /**
   * Boxed; isReadyToPost reads null as false.
   */
  @Column(value = "ready_to_post_ind")
  protected Boolean _readyToPost = Boolean.FALSE;

  @Column(value = "locked_grp_atmpt_actvty_pk1")
  @RefersTo(GroupAttemptActivity.class)
  private Id _groupAttemptActivityId;

  /**
   * Cache filled by getGroupAssignment; it is package-private, so classes in this package can also
   * set it directly.
   */
  GroupAssignment _groupAssignment;
  /**
   * Lazily truncated copies of the feedback and notes texts, filled by the short getters.
   */
  private String _shortInstructorNotes;
  private String _shortFeedbackToUser;
  /**
   * Cache for getGradebookItem, replaced by setGradebookItem only when the ids match.
   */
  private GradableItem _gradableItem;

  /**
   * These three fields have no Column annotation, so they live only on this object and are not
   * part of the group_attempt mapping.
   */
  private Id _stagedAttemptId = null;
  private boolean _countsTowardGrade;
  private Boolean _processViewUrls;

  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  @Override
  public Id getAssessmentAttemptId()
  {
    return _assessmentAttemptId;
  }

  @Override
  public void setAssessmentAttemptId(Id assessmentAttemptId)
  {
    _assessmentAttemptId = assessmentAttemptId;
  }

  /**
   * @return the student submission
   */
  @Override
  public FormattedText getStudentSubmission()
  {
    return _studentSubmission;
  }

  /**
   * @param studentSubmission the student submission to set
   */
  @Override
  public void setStudentSubmission(FormattedText studentSubmission)
  {
    this._studentSubmission = studentSubmission;
  }


  @Override
  public Calendar getCreationDate()
  {
    return _creationDate;
  }

  public String getFormattedCreateDate()
  {
    return getFormattedDate(_creationDate);
  }

  @Override
  public Calendar getDateModified()
  {
    return _dateModified;
  }

  public String getFormattedModifiedDate()
  {
    return getFormattedDate(_dateModified);
  }

  public String getFormattedAttemptDate()
  {
    return getFormattedDate(_attemptDate);
  }

  /**
   * Returns an empty string for a null calendar, so callers can render missing dates directly;
   * otherwise formats date and time in medium style with the locale from LocaleManagerFactory.
   */
  private String getFormattedDate(Calendar _calendarDate)
  {
    if (null == _calendarDate)
    {
      return "";
    }
    final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_calendarDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  public Id getGroupAttemptActivityId()
  {
    return _groupAttemptActivityId;
  }

  public void setGroupAttemptActivityId(Id groupAttemptActivityId)
  {
    _groupAttemptActivityId = groupAttemptActivityId;
  }

  @Override
  public void setCreationDate(Calendar date)
  {
    _creationDate = date;
  }

  public void setModifiedDate(Calendar date)
  {
    _dateModified = date;
  }

  /**
   * @return the feedbackToUser
   */
  @Override
  public FormattedText getFeedBackToUser()
  {
    return _feedbackToUser;
  }

  /**
   * @param backToUser the feedbackToUser to set
   */
  @Override
  public void setFeedBackToUser(FormattedText backToUser)
  {
    this._feedbackToUser = backToUser;
  }

  /**
   * @return the notesToInstructor
   */
  @Override
  public FormattedText getInstructorNotes()
  {
    return _instructorNotes;
  }

  /**
   * @param notes the notesToInstructor to set
   */
  @Override
  public void setInstructorNotes(FormattedText notes)
  {
    this._instructorNotes = notes;
  }

  /**
   * @return the studentCommentsToInstructor
   */
  @Override
  public String getStudentComments()
  {
    return _studentComments;
  }

  /**
   * @param comments the studentCommentsToInstructor to set
   */
  @Override
  public void setStudentComments(String comments)
  {
    this._studentComments = comments;
  }

  @Override
  public double getScore()
  {
    return _score;
  }

  @Override
  public void setScore(double score)
  {
    // NaN is stored as 0, so getScore never returns NaN; infinities pass through unchanged.
    _score = (Double.isNaN(score) ? 0 : score);
  }

  @Override
  public String getGrade()
  {
    // A null grade reads as an empty string here, while getDisplayGrade() checks the raw field for
    // null.
    return (_grade == null ? "" : _grade);
  }

  @Override
  public void setGrade(String input)
  {
    _grade = input;
  }

  @Override
  public DisplayGrade getDisplayGrade(GradeDetail gradeDetail, GradableItem gradableItem, boolean ignoreStatus)
  {
    return DisplayGrade.newInstance(this, gradeDetail, gradableItem, ignoreStatus);
  }

  @Override
  public AttemptStatus getStatus()
  {
    return _status;
  }

  /**
   * Falls back to the key unknown.status for a null status; getStatusDisplayName resolves either
   * key in the gradebook2 bundle.
   */
  public String getStatusKey()
  {
    if (null == _status)
    {
      return "unknown.status";
    }
    return _status.getBundleKey();
  }

  public String getStatusDisplayName()
  {
    return BundleUtil.getMessage("gradebook2", getStatusKey());
  }

  @Override
  public void setStatus(AttemptStatus status)
  {
    _status = status;
  }

  /**
   * Computes the truncated text once and caches it: with 120 characters of formatted feedback it
   * stores a copy truncated to MAX_COMMENT_LENGTH, but with 50 characters nothing is stored and
   * null is returned. Later changes to the feedback do not refresh the cache unless
   * setShortFeedbackToUser clears it.
   */
  public String getShortFeedbackToUser()
  {
    if (null == _shortFeedbackToUser && null != _feedbackToUser &&
      _feedbackToUser.getFormattedText().length() > MAX_COMMENT_LENGTH)
    {
      _shortFeedbackToUser = StringUtil.truncate(_feedbackToUser.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortFeedbackToUser;
  }

  public void setShortFeedbackToUser(String shortFeedbackToUser)
  {
    _shortFeedbackToUser = shortFeedbackToUser;
  }

  /**
   * Same caching rule as getShortFeedbackToUser, applied to the instructor notes.
   */
  public String getShortInstructorNotes()
  {
    if (null == _shortInstructorNotes && null != _instructorNotes &&
      _instructorNotes.getFormattedText().length() > MAX_COMMENT_LENGTH)
    {
      _shortInstructorNotes = StringUtil.truncate(_instructorNotes.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortInstructorNotes;
  }

  public void setShortInstructorNotes(String shortInstructorNotes)
  {
    _shortInstructorNotes = shortInstructorNotes;
  }

  /**
   * @return the attemptDate
   */
  @Override
  public Calendar getAttemptedDate()
  {
    return _attemptDate;
  }

  /**
   * @param date the attemptDate to set
   */
  @Override
  public void setAttemptedDate(Calendar date)
  {
    _attemptDate = date;
  }

  public Calendar getAttemptFirstGradedDate()
  {
    return _attemptFirstGradedDate;
  }

  public void setAttemptFirstGradedDate(Calendar attemptFirstGradedDate)
  {
    _attemptFirstGradedDate = attemptFirstGradedDate;
  }

  public Calendar getAttemptLastGradedDate()
  {
    return _attemptLastGradedDate;
  }

  public void setAttemptLastGradedDate(Calendar attemptLastGradedDate)
  {
    _attemptLastGradedDate = attemptLastGradedDate;
  }


  /**
   * Loads the group assignment, which is cached after first use, then its content's gradebook
   * item. The attempt is late only when that item has a due date that is strictly before the
   * attempt date, so an attempt at exactly the due time is on time and a null attempt date is
   * never late.
   */
  public boolean isLateSubmission()
  {
    GradableItem item = getGroupAssignment().getContent().getGradebookItem();
    if (item.isDueDateSet() && _attemptDate != null)
    {
      return item.getDueDate().before(_attemptDate);
    }
    return false;
  }

  public boolean isPublicFeedbackToUser()
  {
    return _publicFeedbackToUser;
  }

  public void setPublicFeedbackToUser(boolean publicFeedbackToUser)
  {
    //Private feedback comments are not supported; feedback is always stored as public.
    publicFeedbackToUser = true;
    _publicFeedbackToUser = publicFeedbackToUser;
  }

  /**
   * Hidden means non-public feedback with non-blank plain text, so whitespace-only feedback never
   * counts as hidden.
   */
  public boolean isFeedbackToUserHidden()
  {
    return !_publicFeedbackToUser && _feedbackToUser != null && _feedbackToUser.getText().trim().length() > 0;
  }

  /**
   * Gives "-" for a null or NEEDS_GRADING status. Otherwise the score is shown through the
   * locale's number format, except when the score is 0.0 and a different grade string is set. In
   * that case the grade is returned, or an empty string for the grade "!". For example, score 0.0
   * with grade "B" gives "B", while score 0.0 with grade "0.0" or null gives the formatted zero.
   */
  public String getDisplayGrade()
  {
    if (_status != null && !_status.equals(AttemptStatus.NEEDS_GRADING))
    {
      String sScore = _score + "";
      final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      //need to double-check this so we don't display score of 0.0 if a non-zero grade is set or a "!"
      if (_grade != null && !sScore.equals(_grade) && sScore.equals("0.0"))
      {
        if (_grade.equals("!"))
        {
          return "";
        }
        return _grade;
      }
      return locale.formatNumber(_score);
    }
    return "-";
  }

  public Id getGroupAssignmentId()
  {
    return _groupAssignmentId;
  }

  public void setGroupAssignmentId(Id groupAssignmentId)
  {
    this._groupAssignmentId = groupAssignmentId;
  }

  /**
   * Loads the user by id on every call without caching and formats a short name in the current
   * locale. A null user id gives an empty string, and any failure while loading or formatting is
   * rethrown wrapped in a RuntimeException.
   */
  public String getSubmittedBy()
  {
    if (_userId == null)
    {
      return "";
    }
    try
    {
      User user = UserDbLoader.Default.getInstance().loadById(_userId);
      final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return locale.formatName(user, BbLocale.Name.SHORT);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    this._userId = userId;
  }

  /**
   * Loads once by _groupAssignmentId and caches the result; setting a new assignment id afterwards
   * does not clear the cache, so the earlier assignment keeps being returned.
   */
  public GroupAssignment getGroupAssignment()
  {
    if (_groupAssignment != null)
    {
      return _groupAssignment;
    }
    _groupAssignment = GroupAssignmentDAO.get().loadById(_groupAssignmentId);
    return _groupAssignment;
  }

  /**
   * Each of the three file getters queries the group submission manager on every call, keyed by
   * this attempt's id and one AttemptFileType; nothing is cached.
   */
  public Collection<GroupAttemptFile> getStudentFiles()
  {
    return GroupSubmissionManagerFactory.getInstanceNoTransaction()
      .loadGroupAttemptFilesByFileType(getId(), AttemptFileType.STUDENT);
  }

  public Collection<GroupAttemptFile> getInstructorNotesFiles()
  {
    return GroupSubmissionManagerFactory.getInstanceNoTransaction()
      .loadGroupAttemptFilesByFileType(getId(), AttemptFileType.INSTRUCTOR_NOTES);
  }

  public Collection<GroupAttemptFile> getFeedbackFiles()
  {
    return GroupSubmissionManagerFactory.getInstanceNoTransaction()
      .loadGroupAttemptFilesByFileType(getId(), AttemptFileType.INSTRUCTOR_COMMENTS);
  }

  /**
   * Submitted means awaiting grading or graded: NEEDS_GRADING, NEEDS_MORE_GRADING or COMPLETED.
   * NOT_ATTEMPTED and any other status count as not submitted.
   */
  public boolean isSubmitted()
  {
    return getStatus() == AttemptStatus.NEEDS_GRADING || getStatus() == AttemptStatus.NEEDS_MORE_GRADING ||
      getStatus() == AttemptStatus.COMPLETED;
  }

  /**
   * Holder object for submitter details.
   */
  public static class Submitter
  {
    private Id _userId;
    private Id _courseUserId;
    private String _title;
    private String _firstName;
    private String _middleName;
    private String _lastName;
    private String _userName;
    private String _other;
    private String _suffix;
    private boolean _overridden;

    /**
     * Null name parts become empty strings, so the locale formatters always receive plain strings;
     * the user name is kept as given and may be null.
     */
    public Submitter(Id userId, Id coureseUserId, String firstName, String lastName, String userName, boolean overriden,
      String title, String middleName, String other, String suffix)
    {
      _userId = userId;
      _courseUserId = coureseUserId;
      _title = title == null ? "" : title;
      _firstName = firstName == null ? "" : firstName;
      _middleName = middleName == null ? "" : middleName;
      _lastName = lastName == null ? "" : lastName;
      _other = other == null ? "" : other;
      _suffix = suffix == null ? "" : suffix;
      _userName = userName;
      _overridden = overriden;
    }

    public String getFirstName()
    {
      return _firstName;
    }

    public String getLastName()
    {
      return _lastName;
    }

    public boolean isOverridden()
    {
      return _overridden;
    }

    public String getUserName()
    {
      return _userName;
    }

    /**
     * Uses the locale from LocaleManagerFactory, whereas getLongLocaleName formats with the locale
     * the caller passes.
     */
    public String getShortLocaleName()
    {
      final BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return locale.formatName(_firstName, _middleName, _lastName, _title, _other, _suffix, BbLocale.Name.SHORT);
    }

    public String getLongLocaleName(BbLocale locale)
    {

      return locale.formatName(_firstName, _middleName, _lastName, _title, _other, _suffix, BbLocale.Name.LONG);
    }

    public Id getUserId()
    {
      return _userId;
    }

    public void setUserId(Id userId)
    {
      this._userId = userId;
    }

    public Id getCourseUserId()
    {
      return _courseUserId;
    }

    public String getTitle()
    {
      return _title;
    }

    public String getMiddleName()
    {
      return _middleName;
    }

    public String getOther()
    {
      return _other;
    }

    public String getSuffix()
    {
      return _suffix;
    }

  }

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }

  /**
   * A null flag, from a null column or a null setter argument, reads as false.
   */
  @Override
  public boolean isGradedAnonymously()
  {
    return _gradedAnonymously == null ? false : _gradedAnonymously;
  }

  @Override
  public void setGradedAnonymously(Boolean gradedAnonymously)
  {
    _gradedAnonymously = gradedAnonymously;
  }

  @Override
  public ReconciliationMode getReconciliationMode()
  {
    return _reconciliationMode;
  }

  @Override
  public void setReconciliationMode(ReconciliationMode reconciliationMode)
  {
    _reconciliationMode = reconciliationMode;
  }

  /**
   * @return the _gradebookItem
   */
  @Override
  public GradableItem getGradebookItem()
  {
    // Loads lazily only when an item id is set. A missing key or persistence failure is logged and
    // null is returned; because the cache stays null, the next call tries the load again.
    if (_gradableItem == null && _gradableItemId != null)
    {
      try
      {
        _gradableItem = GradableItemDAO.get().loadById(_gradableItemId);
      }
      catch (KeyNotFoundException | PersistenceRuntimeException e)
      {
        LogServiceFactory.getInstance()
          .logError("Failed to load gradebook column " + _gradableItemId.toExternalString(), e);
      }
    }
    return _gradableItem;
  }

  /**
   * @param gradebookItem the _gradebookItem to set
   */
  public void setGradebookItem(GradableItem gradebookItem)
  {
    // Accepts the item only when its id matches _gradableItemId. A null item or one for another
    // column is ignored without notice, which keeps the cache consistent with the stored id.
    if (gradebookItem != null && gradebookItem.getId().equals(_gradableItemId))
    {
      _gradableItem = gradebookItem;
    }
  }

  /**
   * Picks a staged grading row to copy into this attempt. When grading is delegated and no
   * reconciliation mode is set, the grader's own row is tried first. If no row was found and
   * grading is anonymous, the anonymous row is tried next. The chosen row copies its values onto
   * this attempt and its id is returned; with no row the attempt is untouched and null is
   * returned.
   */
  public Id stealFromStagedRow(boolean isAnonymous, boolean isDelegated, Id graderUserId)
  {
    GroupAttemptStagedGrading stagedRow = null;
    if (isDelegated && null == getReconciliationMode())
    {
      stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(getId(), graderUserId);
    }
    if (stagedRow == null && isAnonymous)
    {
      stagedRow = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(getId());
    }
    if (stagedRow != null)
    {
      stagedRow.copyOverAttempt(this);
      return stagedRow.getId();
    }
    return null;
  }

  /**
   * Group attempts keep no override flag: isOverride reports false and setOverride discards its
   * argument.
   */
  @Override
  public boolean isOverride()
  {
    return false;
  }

  @Override
  public void setOverride(boolean b)
  {
  }

  /**
   * Marks this object as the group's own attempt row, so the answer is fixed at true.
   */
  @Override
  public boolean isTheActualGroupAttempt()
  {
    return true;
  }

  public void setStagedAttemptId(Id id)
  {
    _stagedAttemptId = id;
  }

  public Id getStagedAttemptId()
  {
    return _stagedAttemptId;
  }

  @Override
  public ShowStagedFeedbackMode getShowStagedFeedBackMode()
  {
    return _showStagedFeedbackMode;
  }

  @Override
  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode)
  {
    _showStagedFeedbackMode = showStagedFeedbackMode;
  }

  /**
   * A null flag reads as false.
   */
  public boolean isReadyToPost()
  {
    return _readyToPost == null ? false : _readyToPost;
  }

  public void setReadyToPost(Boolean readyToPost)
  {
    _readyToPost = readyToPost;
  }

  /**
   * For group attempts haveGradableItem is fixed at true and getGradeId at null, whatever the
   * field values.
   */
  @Override
  public boolean haveGradableItem()
  {
    return true;
  }

  @Override
  public Id getGradeId()
  {
    return null;
  }

  public boolean isCountsTowardGrade()
  {
    return _countsTowardGrade;
  }

  public void setCountsTowardGrade(boolean countsTowardGrade)
  {
    _countsTowardGrade = countsTowardGrade;
  }

  /**
   * A null value, the state until setProcessViewUrls is called, reads as TRUE.
   */
  @Override
  public Boolean getProcessViewUrls()
  {
    return _processViewUrls == null ? Boolean.TRUE : _processViewUrls;
  }

  public void setProcessViewUrls(Boolean processViewUrls)
  {
    _processViewUrls = processViewUrls;
  }
}
