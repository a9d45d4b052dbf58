package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * AttemptDetail contains the attempt information and the various details.
 * It also contains the attempted date and its format.
 *
 */
@Table("attempt")
public class AttemptDetail extends BaseAttempt implements SubmittableAndStagableAttempt, GradeDisplayableAttempt
{
  /**
   * Persist data type info
   */
  public static final DataType DATA_TYPE = new DataType(AttemptDetail.class);
  /**
   * Limit for the short feedback and notes text.
   */
  public static final int MAX_COMMENT_LENGTH = 80;

  @Column("gradebook_grade_pk1")
  @UpdateUse(Use.None)
  @RefersTo(GradeDetail.class)
  protected Id _gradeId;
  @Column("comment_public_ind")
  protected boolean _publicFeedbackToUser = true;
  @UpdateUse(Use.None)
  @Column("attempt_date")
  protected Calendar _attemptDate = Calendar.getInstance(); // On construction time of the instance creation.
  @Column("exempt_ind")
  protected boolean _exempt;
  @Column("group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  protected Id _groupAttemptId;
  //Multilingual column, handled just like the feedback columns.
  @Column(value = "student_comments", multiByte = true, lob = true)
  protected String _studentComments;
  @Column("override_ind")
  protected boolean _override;
  @Column(value = {"student_submission", "text_format_type"}, multiByte = true, lob = true)
  protected FormattedText _studentSubmission;
  @Column("show_staged_feedback")
  protected ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;
  @Column("expected_end_date")
  @InsertUse(Use.None)
  @UpdateUse(Use.None)
  protected Calendar _expectedEndDate;

  @Column("ready_to_post_ind")
  protected Boolean _readyToPost = Boolean.FALSE;

  private String _shortInstructorNotes;
  private String _shortFeedbackToUser;

  private GradableItem _gradableItem;
  private Id _groupAttemptStagedId;
  private boolean _countsTowardGrade;

  private Boolean _processViewUrls;

  /**
   * Gets the expected end date of the attempt.
   *
   * @return the expected end date
   */
  public Calendar getExpectedEndDate()
  {
    return _expectedEndDate;
  }

  /**
   * Sets the expected end date of the attempt.
   *
   * @param date
   */
  public void setExpectedEndDate(Calendar date)
  {
    _expectedEndDate = date;
  }

  @Override
  public FormattedText getStudentSubmission()
  {
    return _studentSubmission;
  }

  @Override
  public void setStudentSubmission(FormattedText studentSubmission)
  {
    _studentSubmission = studentSubmission;
  }

  public String getFormattedAttemptDate()
  {
    // An empty string is returned instead of throwing when no date is set.
    if (null == _attemptDate) {
      return "";
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatDateTime(_attemptDate.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.MEDIUM);
  }

  @Override
  public Id getGradeId()
  {
    return _gradeId;
  }

  public void setGradeId(Id id)
  {
    // A different, non-null grade id drops the cached gradable item, so getGradebookItem reloads
    // it from the new grade. Setting null keeps the cache.
    if (_gradableItem != null && id != null && !id.equals(_gradeId)) {
      _gradableItem = null;
    }
    _gradeId = id;
  }

  public FormattedText getShortFeedbackToUserAsFormattedText()
  {
    // Falls back to HTML when there is no feedback, so the wrapper always has a type.
    FormattedText.Type type = _feedbackToUser != null ? _feedbackToUser.getType() : FormattedText.Type.HTML;
    return new FormattedText(getShortFeedbackToUser(), type);
  }

  public String getShortFeedbackToUser()
  {
    // Computed once and cached. Text of 80 characters or fewer leaves the result null, and later
    // changes to the feedback do not refresh it.
    if (null == _shortFeedbackToUser
        && null != _feedbackToUser
        && _feedbackToUser.getFormattedText().length() > MAX_COMMENT_LENGTH) {
      _shortFeedbackToUser = StringUtil.truncate(_feedbackToUser.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortFeedbackToUser;
  }

  public void setShortFeedbackToUser(String shortFeedbackToUser)
  {
    _shortFeedbackToUser = shortFeedbackToUser;
  }

  public String getShortInstructorNotes()
  {
    // Same caching as the short feedback: null when the notes fit in 80 characters, and not
    // recomputed afterwards.
    if (null == _shortInstructorNotes
        && null != _instructorNotes
        && _instructorNotes.getFormattedText().length() > MAX_COMMENT_LENGTH) {
      _shortInstructorNotes = StringUtil.truncate(_instructorNotes.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return _shortInstructorNotes;
  }

  public FormattedText getShortInstructorNotesAsFormattedText()
  {
    FormattedText.Type type = _instructorNotes != null ? _instructorNotes.getType() : FormattedText.Type.HTML;
    return new FormattedText(getShortInstructorNotes(), type);
  }

  public void setShortInstructorNotes(String shortInstructorNotes)
  {
    _shortInstructorNotes = shortInstructorNotes;
  }

  /**
   * Returns the date on which the attempt was started.
   * @return The date of the attempt.
   */
  public Calendar getAttemptDate()
  {
    return _attemptDate;
  }

  /**
   * Same as getAttemptDate.
   */
  @Override
  public Calendar getAttemptedDate()
  {
    return getAttemptDate();
  }

  /**
   * Sets the date on which the user began the attempt.
   * @param date The date the attempt was started.
   */
  public void setAttemptDate(Calendar date)
  {
    _attemptDate = date;
  }

  /**
   * Same as setAttemptDate.
   */
  @Override
  public void setAttemptedDate(Calendar date)
  {
    setAttemptDate(date);
  }

  /**
   * Indicates whether the use can see the feedback to user.
   * @return if the user can see the feedback
   */
  public boolean isPublicFeedbackToUser()
  {
    return _publicFeedbackToUser;
  }

  /**
   * Sets the visibility of the feeback to user. The feedback is always made public.
   * @param publicFeedbackToUser ignored
   */
  public void setPublicFeedbackToUser(boolean publicFeedbackToUser)
  {
    // Whatever the caller passes, the stored value is always true.
    publicFeedbackToUser = true;
    _publicFeedbackToUser = publicFeedbackToUser;
  }

  /**
   * Indicates whether the currently logged in user has been hidden the feedback to user for this attempt.
   *
   * @return true if the logged in user can not see the cell's feedback, else false
   */
  public boolean isFeedbackToUserHidden()
  {
    // Blank or whitespace-only feedback never counts as hidden.
    return !_publicFeedbackToUser && _feedbackToUser != null && _feedbackToUser.getText().trim().length() > 0;
  }

  /**
   * Indicates whether the student is exempt from this item.
   * @return true if the student is exempt, else false.
   */
  public boolean isExempt()
  {
    return _exempt;
  }

  /**
   * Sets whether the student is exempt from this item.
   *
   * @param exempt
   */
  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

  /**
   * Gets the grade for this attempt. If the attempt is a group attempt, this
   * will be the grade shared by all users in the group.
   * @return the letter grade
   * @deprecated
   */
  @Deprecated
  public String getDisplayGrade()
  {
    return getDisplayGrade(false).getUntranslatedString();
  }

  /**
   * Gets the grade for this attempt. If the attempt is a group attempt, this
   * will be the grade shared by all users in the group.
   * @return the DisplayGrade.
   */
  public DisplayGrade getDisplayGrade(boolean ignoreStatus)
  {
    return getDisplayGrade(null, null, ignoreStatus);
  }

  /**
   * Gets the Grade for this attempt. Rather than fetching the grade directly from this attempt,
   * uses the grade provided. If the attempt is a group attempt, this
   * will be the grade shared by all users in the group. If the "ignoreStatus" flag is
   * true, then grade will be displayable, regardless of status.
   * @param gradeDetail - the GradeDetail to obtain the score from
   * @param ignoreStatus - If true, then the score will be displayed regardless of the status of the attempt
   * @return the DisplayGrade.
   */
  public DisplayGrade getDisplayGrade(GradeDetail gradeDetail, boolean ignoreStatus)
  {
    return getDisplayGrade(gradeDetail, null, ignoreStatus);
  }

  /**
   * Gets the grade for this attempt using the given gradable item.
   *
   * @param gradableItem - the GradableItem - provides access to possible grading schema
   * @param ignoreStatus
   *          - whether to ignore the status of the attempt
   * @return the DisplayGrade.
   */
  public DisplayGrade getDisplayGrade(GradableItem gradableItem, boolean ignoreStatus)
  {
    return getDisplayGrade(null, gradableItem, ignoreStatus);
  }

  /**
   * Returns the grade for the passed in GradeDetail's Score
   * @param gradeDetail - the GradeDetail to obtain the score from
   * @param ignoreStatus - If true, then the score will be displayed regardless of the status of the attempt
   * @return the DisplayGrade.
   */
  @Override
  public DisplayGrade getDisplayGrade(GradeDetail gradeDetail, GradableItem gradableItem, boolean ignoreStatus)
  {
    return DisplayGrade.newInstance(this, gradeDetail, gradableItem, ignoreStatus);
  }

  /**
   * Gets the Id for the group attempt on which this attempt is a member. If this attempt is not a member of a
   * group attempt this method returns null.
   */
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  /**
   * Sets the ID for the group attempt on which this attempt is a member.
   * @param id
   */
  public void setGroupAttemptId(Id id)
  {
    _groupAttemptId = id;
  }

  public GroupAttempt getGroupAttempt()
  {
    if (_groupAttemptId == null) {
      return null;
    }
    // Hits the database on every call; the result is not cached.
    return GroupAttemptDAO.get().loadById(_groupAttemptId);
  }

  @Override
  public GradableItem getGradebookItem()
  {
    // Uses the cached item first. Otherwise it is loaded through the grade and then cached.
    if (_gradableItem != null) {
      return _gradableItem;
    }
    if (_gradeId == null) {
      return null;
    }

    try {
      GradeDetail gd = GradeDetailDAO.get().loadById(_gradeId);
      _gradableItem = gd.getGradableItem();
      return _gradableItem;
    } catch (Exception e) {
      // Any load failure, including a missing grade, comes out as an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean haveGradableItem()
  {
    return (_gradableItem != null);
  }

  public void setGradableItem(GradableItem gradable)
  {
    _gradableItem = gradable;
  }

  @Override
  public String getStudentComments()
  {
    return _studentComments;
  }

  @Override
  public void setStudentComments(String comments)
  {
    _studentComments = comments;
  }

  public boolean isGroupAttempt()
  {
    // Uses Id.isValid, so an unset id counts as "not a group attempt", the same as null.
    return Id.isValid(_groupAttemptId);
  }

  @Override
  public boolean isOverride()
  {
    return _override;
  }

  @Override
  public void setOverride(boolean override)
  {
    _override = override;
  }

  /**
   * If the grading entity is the student attempt or group attempt. The id on the
   * Rubric evaluation change depends on if the entity is anonymous/delegated.
   *
   * @return the groupAttempt id or the attemptDetail id if the grading entity is
   *         the student attempt/group attempt or the staged attempt id. If the attempt
   *         is a group attempt, the groupAttemptId should be returned.
   */
  public Id getRubricEvalId()
  {
    Id evaluationEntityId = Id.UNSET_ID;
    if (shouldUseStagedAttemptAsEvaluationEntity()) {
      evaluationEntityId = getStagedAttemptId();
    } else {
      /*
       * If this a group attempt, and override is not set, then the groupAttemptId should be used
       */
      evaluationEntityId = _groupAttemptId;
      // With no valid group attempt, or with a personal override, the rubric is bound to this
      // attempt instead of the shared group attempt.
      if (!Id.isValid(evaluationEntityId) || isOverride()) {
        evaluationEntityId = getId();
      }
    }
    return evaluationEntityId;
  }

  /**
   * Returns the correct id for the user's staged attempt
   *
   * @return the staged attempt id, or Id.UNSET_ID if there is none
   */
  private Id getStagedAttemptId()
  {
    Id evaluationEntityId = Id.UNSET_ID;

    // The staged row is picked per grader, so the result depends on the user in the current
    // context.
    Id graderUserId = ContextManagerFactory.getInstance().getContext().getUserId();

    // A group member's staged row belongs to the group attempt, not to this attempt's id.
    if (PkId.isValid(_groupAttemptId)) {
      GroupAttemptStagedGrading gasg = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(_groupAttemptId, graderUserId);
      if (gasg != null) {
        evaluationEntityId = gasg.getId();
      }
    } else {
      AttemptStagedGrading asg = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(getId(), graderUserId);
      if (asg != null) {
        evaluationEntityId = asg.getId();
      }
    }

    return evaluationEntityId;
  }

  /**
   * Gets the rubric_evl_id for the override grade. If the grade is anonymous or delegated,
   * the override is staged, otherweise the override is live.
   *
   * @return the evaluation entity id
   */
  public Id getOverrideGradeRubricEvalId()
  {
    Id evaluationEntityId = Id.UNSET_ID;

    if (shouldUseStagedAttemptAsEvaluationEntity()) { //Anonymous or Delegated
      Id stagedAttemptId = getStagedAttemptId();

      // getStagedAttemptId returns UNSET_ID, never null, so this branch always runs and makes a
      // second lookup.
      if (stagedAttemptId != null) {
        evaluationEntityId = getStagedAttemptId();
      }
    } else {
      evaluationEntityId = getId();
    }

    return evaluationEntityId;
  }

  /**
   * Returns true if we should evaluate rubrics at the staged attempt level.
   *
   * @return true if the item uses delegated or anonymous grading
   */
  private boolean shouldUseStagedAttemptAsEvaluationEntity()
  {
    GradableItem gradableItem = getGradebookItem();
    // Calls getGradebookItem, which may load from the database and throw a RuntimeException.
    return (gradableItem != null) && (gradableItem.isDelegatedGrading() || gradableItem.isAnonymousGrading());
  }

  /**
   * Copies over grades from staged to the user's live attempt, depending on the type of grading.
   *
   * Returns the id we used to reconcile with or null if we didn't reconcile
   */
  public Id stealFromStagedRow(boolean isAnonymous, boolean isDelegated, Id graderUserId)
  {
    AttemptStagedGrading stagedRow = null;
    AttemptStagedGrading anonRow = null;

    if (isAnonymous) {
      // Looked up early so its reconciliation mode can decide whether the grader's own staged row
      // is used.
      anonRow = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(getId());
    }

    // The grader's own staged row is used only while neither this attempt nor the anonymous row is
    // in reconciliation.
    if (isDelegated && (null == getReconciliationMode()) &&  // Question: is this safeguard still necessary?
        ((anonRow == null) || (anonRow.getReconciliationMode() == null))) {
      stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(getId(), graderUserId);
    }

    // With no delegated row, anonymous grading falls back to the shared anonymous row.
    if ((stagedRow == null) && isAnonymous) {
      stagedRow = anonRow;
    }

    if (stagedRow != null) {
      stagedRow.copyOverAttempt(this);
      return stagedRow.getId();
    }
    return null;
  }

  /**
   * Determines if the grading entity is a group attempt.
   *
   * @return false for every student_attempt.
   */
  @Override
  public boolean isTheActualGroupAttempt()
  {
    return false;
  }

  public void setGroupAttemptStagedId(Id stagedAttemptId)
  {
    _groupAttemptStagedId = stagedAttemptId;
  }

  public Id getGroupAttemptStagedId()
  {
    return _groupAttemptStagedId;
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

  public boolean isReadyToPost()
  {
    return _readyToPost == null ? false : _readyToPost;
  }

  public void setReadyToPost(Boolean readyToPost)
  {
    _readyToPost = readyToPost;
  }

  /**
   * Sets the Attempt status based on the grade value.
   */
  public void setStatusBasedOnAttemptGrade() {
    String textInput = getGrade();
    // A single dash counts as no grade, the same as an empty value.
    if ("-".equals(textInput) || StringUtil.isEmpty(textInput)) {
      setStatus(AttemptStatus.NEEDS_GRADING);
    } else {
      setStatus(AttemptStatus.COMPLETED);
    }
  }

  /**
   * Clears various Attempt fields.
   */
  public void setToClearAttemptState(boolean keepFeedBack) {
    // Resets the score to 0.0 and the grade to empty, which setStatusBasedOnAttemptGrade would
    // read as needing grading.
    setStatus(AttemptStatus.NEEDS_GRADING);
    setScore(0.0);
    setGrade("");

    if (!keepFeedBack) {
      setFeedBackToUser(null);
      setInstructorNotes(null);
    }

    setReadyToPost(false);
  }

  @Override
  public Id getAssessmentAttemptId()
  {
    return null;
  }

  @Override
  public void setAssessmentAttemptId(Id assessmentAttemptId)
  {
    // no-op
  }

  /**
   * Indicates if the attempt counts towards the grade
   * @return countsTowardGrade  counts towards grade
   */
  public boolean isCountsTowardGrade()
  {
    return _countsTowardGrade;

  }

  /**
   * Sets the indicator to set if the attempt counts towards the grade.
   * @param countsTowardGrade counts toward grade
   */
  public void setCountsTowardGrade(boolean countsTowardGrade)
  {
    _countsTowardGrade = countsTowardGrade;
  }

  @Override
  public Boolean getProcessViewUrls()
  {
    // Null means true, so view URLs are processed unless processing is turned off explicitly.
    return _processViewUrls == null ? Boolean.TRUE : _processViewUrls;
  }

  public void setProcessViewUrls(Boolean processViewUrls)
  {
    _processViewUrls = processViewUrls;
  }
}
