package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.BaseGradingSchema.Type;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * View over a grade and its attempt score.
 *
 */
@Table(value = "gb2_score_and_attempt_vw")
public class GradeWithAttemptScore extends AbstractIdentifiable
{
  /**
   * Each row of the gb2_score_and_attempt_vw view maps to one instance, keyed by book_pk1; the
   * fields marked RefersTo hold ids of related rows, not loaded objects.
   */
  public static final DataType DATA_TYPE = new DataType(GradeWithAttemptScore.class);

  @PrimaryKey
  @Column(value = "book_pk1")
  private Id _bookPk1;

  @RefersTo(GradableItem.class)
  @Column(value = "gradebook_main_pk1")
  private Id _gradableItemId;

  @RefersTo(GradingPeriod.class)
  @Column(value = "grading_term_pk1")
  private Id _gradingPeriodId;

  @RefersTo(CourseUserInformation.class)
  @Column(value = "course_users_pk1")
  private Id _courseUserId;

  @RefersTo(AttemptDetail.class)
  @Column(value = "attempt_pk1")
  private Id _attemptId;
  
  @RefersTo(GroupAttempt.class)
  @Column(value = "group_attempt_pk1")
  private Id _groupAttemptId;

  @Column(value = "override_ind")
  private Boolean _groupAttemptOverride;
  
  @Column(value="status")
  private String _status;
  
  @Column(value="attempt_status")
  private Integer _attemptStatus;
  
  @Column(value = "attempt_score")
  private Double _attemptScore;

  @Column(value = "attempt_grade", multiByte = true)
  private String _attemptGrade;

  @Column(value = "last_attempt_date")
  private Calendar _lastAttemptDate;
  
  @Column(value = "last_graded_date")
  private Calendar _lastGradedDate;

  @Column(value = "last_override_date")
  private Calendar _overrideDate;

  @Column(value = "manual_score")
  private Double _manualScore;

  @Column(value = "pending_manual_score")
  private Double _pendingManualScore;

  /**
   * Has no Column mapping, so it is never read from the view; when unset, getPointsPossible falls
   * back to the bound item's points, then to 0.0.
   */
  private Double _pointsPossible;

  @Column(value = "manual_grade", multiByte = true)
  private String _manualGrade;

  @Column(value = "pending_manual_grade", multiByte = true)
  private String _pendingManualGrade;

  @Column(value = "version")
  private RowVersion _version;

  @Column(value = {"comments", "g_notes_format_type"}, multiByte = true, lob = true)
  private FormattedText _instructorComments;

  @Column(value = "attempt_feedback_public_ind")
  private Boolean _attemptFeedbackPublic;

  @Column(value = {"attempt_feedback", "a_feedback_format_type"}, multiByte = true, lob = true)
  private FormattedText _attemptFeedback;
  
  @Column(value = {"attempt_notes", "a_notes_format_type"}, multiByte = true, lob = true)
  private FormattedText _attemptNotes;

  @Column(value = {"for_student_comments", "g_feedback_format_type"}, multiByte = true, lob = true)
  private FormattedText _studentFeedbackComment;

  @Column(value = "exempt_ind")
  private boolean _exempt;

  @Column(value = "excluded_ind")
  private boolean _excluded = false;
  
  @Column(value = "exempt_attempt_ind")
  private boolean _hasExemptAttempt = false;
  
  @Column(value = "num_attempts")
  private String _numAttempts;
  
  @Column(value = "graded_anonymously_ind")
  private Boolean _gradedAnonymously = false;
  
  @Column(value="show_staged_feedback")
  private ShowStagedFeedbackMode _showStagedFeedbackMode = ShowStagedFeedbackMode.SHOW_ALL;
  
  @Column(value="ready_to_post_ind")
  private Boolean _readyToPost = false;
  
  @RefersTo(PerformanceCode.class)
  @Column(value="perf_code_pk1")
  private Id _perfCodeId;
  
  /**
   * Must be bound through setGradableItem before any getSchemaValue call, or those methods throw
   * IllegalStateException.
   */
  private GradableItem _gradableItem;

  // this is the internal value (not saved in the database) used to indicate whether
  // the associated course user has permission to grade the gradable item
  private boolean _canGrade = true;
  
  /**
   * Not mapped to a column; the caller sets it, and it defaults to false.
   */
  private Boolean _isCorrupt = false;

  private Boolean _isAnonymousGrading = false;
  
  public boolean isHasExemptAttempt()
  {
    return _hasExemptAttempt;
	}
	
	public void setHasExemptAttempt(boolean hasExemptAttempt)
  {
    this._hasExemptAttempt = hasExemptAttempt;
	}

  /**
   * Gets the Gradebook Pk1 this grade is associated with.
   * @return gradebook Id
   */
  public Id getBookPk1() {
    return _bookPk1;
  }
  
  /**
   * Sets the Pk1 of the Gradebook
   * @param pk1
   */
  public void setBookPk1(Id pk1) {
    _bookPk1 = pk1;
  }

  /**
   * Reference to the Grading Term (or courses table row if this is the Total
   * column score for this student)
   */
  public Id getGradingPeriodId() {
    return _gradingPeriodId;
  }

  public void setGradingPeriod(Id gradingPeriodId) {
    _gradingPeriodId = gradingPeriodId;
  }

  /**
   * Gets the Gradable Item Id
   * @return gradable item id
   */
  public Id getGradableItemId() {
    return _gradableItemId;
  }

  /**
   * sets the _gradableItemId
   * @param gradableItemId
   */
  public void setGradableItemId(Id gradableItemId) {
    _gradableItemId = gradableItemId;
  }

  /**
   * gets the Course User Id
   * @return course user id
   */
  public Id getCourseUserId() {
    return _courseUserId;
  }

  /**
   * sets the course user id
   * @param rowId
   */
  public void setCourseUserId(Id rowId) {
    _courseUserId = rowId;
  }

  /**
   * gets the manual score
   * @return manual score
   */
  public Double getManualScore() {
    return _manualScore;
  }

  /**
   * sets the manual score
   * @param originalValue
   */
  public void setManualScore(Double originalValue) {
    _manualScore = originalValue;
  }

  /**
   * Returns the pending manual score for the current attempt.
   * @return pending manual score
   */
  public Double getPendingManualScore()
  {
    return _pendingManualScore;
  }
  
  /**
   * Sets the pending manual score for the current attempt.
   * @param pendingManualScore
   */
  public void setPendingManualScore(Double pendingManualScore)
  {
    _pendingManualScore = pendingManualScore;
  }
  
  /**
   * gets the manual grade
   * @return manual grade
   */
  public String getManualGrade() {
    return _manualGrade;
  }
  /**
   * sets the overriden value
   * @param overRiddenValue
   */
  public void setManualGrade(String overRiddenValue) {
    _manualGrade = overRiddenValue;
  }

  /**
   * Returns the pending manual grade for the current attempt.
   * @return pending manual grade
   */
  public String getPendingManualGrade()
  {
    return _pendingManualGrade;
  }
  
  /**
   * Sets the pending manual grade for the current attempt.
   * @param pendingManualGrade
   */
  public void setPendingManualGrade(String pendingManualGrade)
  {
    _pendingManualGrade = pendingManualGrade;
  }
  
  /**
   * Gets the attempt score for this grade
   * @return attempt score
   */
  public Double getAttemptScore() {
    return _attemptScore;
  }

  /**
   * sets the attempt score for this grade
   * @param score attempt score
   */
  public void setAttemptScore(Double score) {
    _attemptScore = score;
  }

  /**
   * Gets the grade status (not attempt status)
   * @return  status
   */
  public String getStatus()
  {
    return _status;
  }

  /**
   * Sets the status for this grade (not attempt status)
   * @param status
   */
  public void setStatus(String status)
  {
    this._status = status;
  }

  /**
   * Gets the attempt status for the grade
   * @return attempt status
   */
  public Integer getAttemptStatus()
  {
    return _attemptStatus;
  }

  /**
   * sets the attempt status for the grade
   * @param attemptStatus
   */
  public void setAttemptStatus(Integer attemptStatus)
  {
    _attemptStatus = attemptStatus;
  }

  /**
   * gets the row version
   * @return the version of this row
   */
  public long getVersion() {
    // A row that was never versioned reports 0 instead of failing.
    if (_version == null) {
      return 0;
    }
    return _version.getValue();
  }

  public void setVersion(RowVersion version) {
    // A null version is rejected, so once set, _version stays non-null.
    if (version == null) {
      throw new IllegalArgumentException();
    }
    _version = version;
  }

  /**
   * Constructs a DisplayGrade based on the current properties in the Engine GradeWithAttemptScore
   * @param gradableItem
   * @return a display grade.
   */
  @SuppressWarnings("hiding")
  public DisplayGrade getDisplayGrade(GradableItem gradableItem)
  {
    return DisplayGrade.newInstance(this, gradableItem);
  }
  
  /**
   * gets the score value of the grade/override grade
   * Pending manual grades are not considered.
   * @return score value
   */
  public Double getScoreValue() {
    return getInternalScoreValue(false);
  }

  /**
   * Gets the score value of the grade/override grade, optionally considering
   * the pending manual grade.
   * @param includePendingManualGrades - flag to include manual pending grades or not
   * @return score value
   */
  public Double getScoreValue(boolean includePendingManualGrades) {
    return getInternalScoreValue(includePendingManualGrades);
  }
  
  /**
   * Private method used by both 'getScoreValue' methods
   * @param includePendingManualGrades
   * @return
   */
  private Double getInternalScoreValue(boolean includePendingManualGrades)
  {
    // A manual grade takes precedence even when _manualScore is null, so a text-only override
    // yields a null score rather than falling through to the attempt score.
    if (_manualGrade != null )
    {
      return _manualScore;
    }
    // The pending score is used only when asked for and only when no manual grade exists; a
    // pending grade with a null pending score returns null.
    if (includePendingManualGrades && hasPendingManualGrade())
    {
      return _pendingManualScore;
    }
    return _attemptScore;
  }

  /**
   * Method returns a flag indicating whether a grade has a pending manual grade or not.
   * @return true if there is a pending manual grade, false otherwise
   */
  public boolean hasPendingManualGrade()
  {
    return (_pendingManualGrade != null);
  }
  
  /**
   * Gets the value of the grade
   * @return grade value
   */
  public String getTextValue() {
    // Follows the same precedence as getInternalScoreValue: manual grade, then attempt grade, then
    // an empty string, never null.
    if (_manualGrade != null) {
      return _manualGrade;
    }
    if ( _attemptGrade != null)
    {
      return _attemptGrade;
    }
    return StringUtils.EMPTY;
  }
  
  /**
   * Method returns the schema value related to a zero (0) score for an item that uses a tabular grading scheme.
   * @return string that represents the tabular schema symbol related to a zero (0) score
   * or an empty string if the override of attempted grade is null
   */
  private String getTextValueForScaleTypeTabularWhenGradeIsZero()
  {
    String grade = null;
    if ( _manualGrade != null) 
    {
      
      grade = _manualGrade;
    }
    else if ( _attemptGrade != null)
    {
      grade = _attemptGrade;
    }
  
    if (grade != null)
    {
      // The grade text must be numeric here; a non-numeric manual or attempt grade throws
      // NumberFormatException. Comparing with compareTo treats "0", "0.0" and "0.00" all as zero.
      BigDecimal attemptGradeZeroCheck = new BigDecimal(grade);

      int resultOfComparison = attemptGradeZeroCheck.compareTo(BigDecimal.ZERO);
      
      if(resultOfComparison == 0)
      {
        // see if there is any schema symbol that related to zero score.
        GradingSchema gradingSchema = _gradableItem.getGradingSchema();
        List<GradingSchemaSymbol> gradingSchemaSymbols = gradingSchema.getSymbols();
        for(GradingSchemaSymbol aSymbol : gradingSchemaSymbols)
        {
          Double aSymbolLowerBound = aSymbol.getLowerBound();
          // The first symbol whose lower bound is exactly 0.0 wins, so symbol order decides the
          // result when several start at zero. A symbol with a null lower bound throws
          // NullPointerException.
          if(aSymbolLowerBound.doubleValue() == 0.0)
          {
            return aSymbol.getSymbol();
          }
        }

        //if no schema symbol found return the numeric '0'
        return grade;
      }
      else
        return grade; // the grade is not zero so return the override/attemp grade
    }  // end if # override grade not null
    else
      return StringUtils.EMPTY;

  }
  
  /**
   * Method gets the value of the schema that corresponds to this grade
   * if available, if not available, returns the value from the getTextValue method.
   * @return schema value
   * @throws java.lang.IllegalStateException when instance of {@link GradableItem}
   * is not bound first or when a grading schema for the gradable item is not available.
   */
  public String getSchemaValue() {

    // call the respective getSchemaValue Method
    Double scoreValue = getScoreValue();
    return getSchemaValue(scoreValue);
  }

  /**
   * Method gets the value of the schema that corresponds to this grade
   * if available, if not available, returns the value from the getTextValue method.
   * For calculated columns, this method will round the supplied scoreValue and the instance
   * field pointsPossible value prior to evaluating the grading schematypes.
   * @param scoreValue
   * @return schema value
   * @throws java.lang.IllegalStateException when instance of {@link GradableItem}
   * is not bound first or when a grading schema for the gradable item is not available.
   */
  public String getSchemaValue(Double scoreValue) {
    
    // Reads the bound item, which setGradableItem must have set; nothing is loaded here.
    GradableItem item = getGradableItem();
    if (item == null) {
      throw new IllegalStateException("A gradable item instance needs to be bound to this object first");
    }

    // make sure that the object returned by getGradingSchema isn't null,
    // if it is, throw an illegal state exception
    GradingSchema gradingSchema = item.loadGradingSchema();
    if (gradingSchema == null) {
      throw new IllegalStateException("A grading schema instance needs to be bound to gradable item first");
    }
    
    double pointsPossible = getPointsPossible();

    String textVal = "";
    // With no numeric score, the text value is tried as a number; text scales always return the
    // raw text, never a schema value.
    if (scoreValue == null || gradingSchema.getScaleType() == Type.TEXT) {
      textVal = getTextValue();

      if (gradingSchema.getScaleType() == Type.TEXT) {
        return textVal;
      }
      try {
        // For example a manual grade of "7.5" becomes the score 7.5, while "A" is returned as it
        // stands.
        scoreValue = Double.valueOf(textVal);
      } catch (NumberFormatException nfe) {
        return textVal;
      }
    }
    
    // Only calculated columns on a SCORE scale are rounded, and both the score and the points
    // possible, so the displayed "score / out of" pair stays consistent.
    if (getGradableItem().isCalculated() && gradingSchema.getScaleType().equals(Type.SCORE)) {
      // for calculated columns that are set to score, the schema value must be based on a rounded score and outof string.
      scoreValue = Rounder.round(scoreValue);
      pointsPossible = Rounder.round(pointsPossible);
    }

    return gradingSchema.getSchemaValue(scoreValue, pointsPossible);
  }
  
  /**
   * Method gets the value of the schema that corresponds to this grade from the current gradable
   * item if available,if not available, returns the value from the getTextValue method. This
   * method doesn't consider pending grades.
   *
   * @param bbLocale - current user locale description, will indicate how pointsPossible will
   * be displayed
   * @throws java.lang.IllegalStateException when instance of {@link GradableItem}
   * is not bound first or when a grading schema for the gradable item is not available.
   */
  public String getSchemaValue(BbLocale bbLocale)
  {
    return getSchemaValue(bbLocale, false);
  }

  /**
   * Method gets the value of the schema that corresponds to this grade from the current gradable
   * item if available,if not available, returns the value from the getTextValue method.
   *
   * @param bbLocale - current user locale description, will indicate how pointsPossible will
   * be displayed.
   * @param includePendingManualGrades - whether the pending manual grade is used when there is
   * no manual grade.
   * @throws java.lang.IllegalStateException when instance of {@link GradableItem}
   * is not bound first or when a grading schema for the gradable item is not available.
   */
  public String getSchemaValue(BbLocale bbLocale, boolean includePendingManualGrades)
  {

    // The message covers both an unbound item and an item without a grading schema.
    if (getGradableItem() == null
        || getGradableItem().getGradingSchema() == null)
    {
      throw new IllegalStateException(
        "A gradable item instance with a grading schema needs to be bound to this object first");

    } else
    {
      Double scoreValue = getScoreValue(includePendingManualGrades);

      // determine the grading schema type (ex. scoreType, percentage, etc.)
      Type gradingSchemaScaleType = getGradableItem().getGradingSchema().getScaleType();

      //only if the scoreValue is a zero grade and the scaleType is tabular 
      //should we return the tabular schema symbol that denotes the zero grade
      //instead of the default '0' value.

      if (scoreValue != null && scoreValue == 0.0 && Type.TABULAR == gradingSchemaScaleType)
      {
        return getTextValueForScaleTypeTabularWhenGradeIsZero();
      } else if (scoreValue != null && scoreValue != 0.0
          && getGradableItem().getGradingSchema().getScaleType() != Type.TEXT)
      {

        // getPointsPossible never returns null unless the bound item's getPoints does, in which
        // case unboxing would throw.
        return getGradableItem().getGradingSchema().getSchemaValue(scoreValue,
            getPointsPossible().doubleValue(), bbLocale);
      } else
      {
        return getTextValue();
      }
    }
  }

  /**
   * gets the attempt grade backing this bean
   * @return attempt grade
   */
  public String getAttemptGrade() {
    return _attemptGrade;
  }

  /**
   * sets the attempt grade backing this bean
   * @param attemptGrade
   */
  public void setAttemptGrade(String attemptGrade) {
    _attemptGrade = attemptGrade;
  }

  /**
   * gets a string representation of this bean useful for debugging.
   * @return string representation of this bean
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("\nGradeWithAttemptScore[");
    sb.append("[bookId:").append(_bookPk1 == null? "null" : _bookPk1.getExternalString()).append("]");
    sb.append("[gradableItemId:").append(_gradableItemId == null ? "null" : _gradableItemId.getExternalString()).append("]");
    sb.append("[courseUserId:").append(_courseUserId == null ? "null" : _courseUserId.getExternalString()).append("]");
    sb.append("[Manual Score:").append(_manualScore).append("]");
    sb.append("[Manual Grade:").append(_manualGrade).append("]");
    sb.append("[Pending Manual Score:").append(_pendingManualScore).append("]");
    sb.append("[Pending Manual Grade:").append(_pendingManualGrade).append("]");
    sb.append("[perfCodeId:").append(_perfCodeId == null ? "null" : _perfCodeId.getExternalString()).append("]");
    sb.append("[Attemp Grade:").append(_attemptScore).append("]");
    return sb.toString();
  }

  public void setGradableItem(GradableItem item)
  {
    _gradableItem = item;
  }

  public GradableItem getGradableItem()
  {
    return _gradableItem;
  }

  /**
   * Gets the instructor comments related to the manual grade
   * @return instructor comments
   */
  public FormattedText getInstructorComments()
  {
    // Never returns null; an unset comment comes back as a new, empty FormattedText. The other
    // FormattedText getters follow the same rule.
    if(_instructorComments == null)
      return new FormattedText();
    else
      return _instructorComments;
  }
  
  /**
   * Sets the instructor comments on this bean
   * @param comments
   */
  public void setInstructorComments(FormattedText comments)
  {
    _instructorComments = comments;
  }

  /**
   * Gets the feedback related to the related to the manual grade.
   * @return student feedback
   */
  public FormattedText getStudentFeedbackComment()
  {
    if(_studentFeedbackComment == null)
      return new FormattedText();
    else
      return _studentFeedbackComment;
  }
  
  /**
   * Sets the student feedback related to the manual grade.
   * @param feedback
   */
  public void setStudentFeedbackComment(FormattedText feedback)
  {
    _studentFeedbackComment = feedback;
  }
  
  /** 
   * Returns whether this grade was overridden (the manual grade is
   * considered the override).
   *
   * @return whether grade was overridden
   */
  public boolean isOverridden() {
    // A pending manual grade counts as an override only for users with full gradebook access, so
    // the answer can differ between users for the same row.
    return _manualGrade != null || _perfCodeId != null || (_pendingManualGrade != null && GradebookSecurityUtil.userHasFullGradebookAccess());
}

  /**
   * Gets whether this grade was exempted.
   * @return exempt
   */
  public boolean isExempt()
  {
    return _exempt;
  }
  
  /**
   * Set whether this grade was exempted form the calculations.
   * @param exempt
   */
  public void setExempt(boolean exempt)
  {
    _exempt = exempt;
  }

  /**
   * Gets whether this grade should be excluded from the calculations
   * @return excluded
   */
  public boolean isExcluded() {
    return _excluded;
  }

  /**
   * Set whether this grade should be excluded from the calculatoins
   * @param excluded
   */
  public void setExcluded(boolean excluded) {
    this._excluded = excluded;
  }

  /**
   * Returns whether this grade was exempted or excluded
   * @return whether grade was exempted/excluded
   */
  public boolean isExempted() {
    // True when either flag is set; isExempt reports only the exempt flag.
    return ((_exempt) || _excluded);
  }

  /**
   * Returns whether this grade was has no values
   * @return nullGRade
   */
  public boolean isNullGrade()
  {
    // Any manual grade, pending manual grade or performance code means the grade has a value,
    // whatever the attempt state.
    if(StringUtil.notEmpty(_manualGrade) || StringUtil.notEmpty(_pendingManualGrade) || _perfCodeId != null)
    {
      return false;
    }
    else 
    {
      if(Id.isValid(_attemptId))
      {
        // With an attempt, the grade stays null until the attempt leaves the in-progress or
        // needs-grading states, or when its status is unknown.
        return (_attemptStatus == null || _attemptStatus == AttemptStatus.IN_PROGRESS.getDbIntValue() || _attemptStatus == AttemptStatus.NEEDS_GRADING.getDbIntValue());
      }
      else
      {
        return true;
      }
    }
  }

  /**
   * Returns true if this grade has instructor comments, otherwise false.
   * @return flag indicating instructor comments
   */
  private boolean hasInstructorComments()
  {
    return (_instructorComments != null && StringUtil.notEmpty(_instructorComments.getFormattedText())); 
  }

  /**
   * Returns true if this grade has student feedback comments, otherwise false.
   * @return flag indicating student feedback comments
   */
  private boolean hasStudentFeedbackComment()
  {
    return (_studentFeedbackComment != null && StringUtil.notEmpty(_studentFeedbackComment.getFormattedText()));
  }

  /**
   * Needs Grading means the associated attempts is either set to NEEDS_GRADING or NEEDS_MORE_GRADING
   */
  public boolean isNeedsGrading()
  {
    // Queries the DAO on each call instead of using the mapped _attemptStatus, so the three status
    // checks below may disagree with that field.
    AttemptStatus attemptStatus = GradeDAO.get().getGradeAttemptStatus(_gradableItemId, _courseUserId);
    if (attemptStatus == null)
    {
      return false;
    }
    return (attemptStatus.equals(AttemptStatus.NEEDS_GRADING) || attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING));
  }

  /**
   * Graded means the associated attempt has been set to COMPLETED by the instructor
   */
  public boolean isGraded()
  {
    AttemptStatus attemptStatus = GradeDAO.get().getGradeAttemptStatus(_gradableItemId, _courseUserId);
    if (attemptStatus == null)
    {
      return false;
    }
    return (attemptStatus.equals(AttemptStatus.COMPLETED));
  }

  /**
   * In progress means that the attempt status associated with the CourseUser
   * is IN_PROGRESS or IN_MORE_PROGRESS.
   */
  public boolean isInProgress()
  {
    AttemptStatus attemptStatus = GradeDAO.get().getGradeAttemptStatus(_gradableItemId, _courseUserId);
    if (attemptStatus == null)
    {
      return false;
    }
    return (attemptStatus.equals(AttemptStatus.IN_PROGRESS) || attemptStatus.equals(AttemptStatus.IN_MORE_PROGRESS));
  }


  /**
 * Gets the points possible
 * @return points possible
 */

  public Double getPointsPossible()
  {
    // An explicitly set value wins over the item's points; with neither present, 0.0 is returned.
    if (_pointsPossible != null)
    	return _pointsPossible;
    if(_gradableItem != null)
    	return _gradableItem.getPoints();	
    
    return 0.0;
  }
  
  /**
   * sets the points possible
   * @param pointsPossible
   */
  public void setPointsPossible(Double pointsPossible) {
    _pointsPossible = pointsPossible;
  }

  /**
   * gets the latest associated attempt PK
   * @return _latestAttemptId
   */
  public Id getAttemptId()
  {
    return _attemptId;
  }

  /**
   * sets the latest associated attempt PK
   * @param attemptId
   */
  public void setAttemptId(Id attemptId)
  {
    _attemptId = attemptId;
  }

  /**
   * Gets the date of the last attempt
   * @return last attempt date
   */
  public Calendar getLastAttemptDate()
  {
    return _lastAttemptDate;
  }
  
  /**
   * Gets the last time the attempt was graded
   * @returns last graded date
   */
  public Calendar getAttemptLastGradedDate()
  {
    return _lastGradedDate; 
  }

  /**
   * Sets the last time the attemp date was updated
   * @param attemptDate
   */
  public void setLastAttemptDate(Calendar attemptDate)
  {
    _lastAttemptDate = attemptDate;
  }
  
  /**
   * Sets the lastt time the attempt was graded
   * @param lastGradedDate
   */
  public void setAttemptLastGradedDate(Calendar lastGradedDate)
  {
    _lastGradedDate = lastGradedDate;
  }

  /**
   * Sets the date for a score override
   * @param overrideDate
   */
  public void setOverrideDate(Calendar overrideDate)
  {
    _overrideDate = overrideDate;
  }

  /**
   * Returns true if the attempt date was made after the override date
   * this only matters if the grade has a non-null grade value
   * @return true if there was an attempt after the override date, false otherwise
   */
  public boolean isOverrideBeforeAttempt()
  {
    // With an attempt and no override date, this is always true. With an override date, it is true
    // only if a non-empty manual grade exists and was recorded before the last attempt.
    return (getLastAttemptDate() != null && 
        (getOverrideDate() == null || (!StringUtils.isEmpty(getManualGrade()) && getOverrideDate().before(getLastAttemptDate()))));
  }

  /**
   * Returns the date that the override grade was recorded
   * @return date the override was made
   */
  public Calendar getOverrideDate()
  {
    return _overrideDate;
  }

  /**
   * Gets the feedback visible flag for the attempt
   * @return feedback visible flag
   */
  public Boolean getAttemptFeedbackPublic()
  {
    return _attemptFeedbackPublic;
  }

  /**
   * sets the feedback visible flag
   * @param attemptFeedbackPublic
   */
  public void setAttemptFeedbackPublic(Boolean attemptFeedbackPublic)
  {
    _attemptFeedbackPublic = attemptFeedbackPublic;
  }

  /**
   * gets the feedback text attached to the attempt 
   * @return attempt feedback
   */
  public FormattedText getAttemptFeedback()
  {
    if(_attemptFeedback == null)
      return new FormattedText();
    else
      return _attemptFeedback;
  }

  /**
   * sets the feedback text attached to the attempt
   * @param attemptFeedback
   */
  public void setAttemptFeedback(FormattedText attemptFeedback)
  {
    _attemptFeedback = attemptFeedback;
  }
  
  /**
   * gets the directions provided by the instructor
   * @return attemptNotes
   */
  public FormattedText getAttemptNotes()
  {
    if(_attemptNotes == null)
      return new FormattedText();
    else
      return _attemptNotes;
  }

  /**
   * sets the directions provided by the instructor
   * @param attemptNotes
   */
  public void setAttemptNotes(FormattedText attemptNotes)
  {
    _attemptNotes = attemptNotes;
  }
  /**
   * Gets the feedback which will apply to the grade object
   * @return grade feedbaack
   */
  public FormattedText getGradeFeedback()
  {
    // Overridden grades, or grades carrying their own student feedback, show that feedback.
    // Otherwise attempt feedback is shown only when it is explicitly marked public, and a null
    // flag hides it.
    if(isNullGrade() && !hasStudentFeedbackComment())
    {
      return new FormattedText();
    } 
    else
    { 
      if(isOverridden() || hasStudentFeedbackComment())
      {
        return getStudentFeedbackComment();
      }
      else
      {
        if (Boolean.TRUE.equals(getAttemptFeedbackPublic()))
        {
          return getAttemptFeedback();
        }
        else
        {
          return new FormattedText();
        }
      }
    }
  }

  /**
   * gets the directions set by the instructor
   * @return directions 
   */

  public FormattedText getGradeNotes()
  {
    // Mirrors getGradeFeedback, except attempt notes carry no visibility flag and are returned
    // whenever no instructor comment applies.
    if(isNullGrade() && !hasInstructorComments())
      return new FormattedText();
    else
    {
      if(isOverridden() || hasInstructorComments())
        return getInstructorComments();
      else
        return getAttemptNotes();
    }


  }
  

  /**
   * Method determines if an attemptable grade allows multiple attempts.
   * @return true when grade attempt has multiple attempt cardinality, false otherwise
   */
  public boolean isMutlipleAttempts()
  {
    // _numAttempts holds a cardinality code: "M" for multiple, "1" for single, "0" for none. Any
    // other value, including null, makes all three checks false.
    return "M".equals(_numAttempts);
  }
  
  /**
   * Method determines if an attemptable grade only allows a single attempt.
   * @return true when grade attempt has single attempt cardinality, false otherwise
   */
  public boolean isSingleAttempt()
  {
    return "1".equals(_numAttempts);
  }
  
  public boolean hasNoAttempts()
  {
    return "0".equals(_numAttempts);
  }

  /**
   * Gets the attempt cardinality for the attempt
   * @return attempt cardinality  
   */
  public String getAttemptCardinality()
  {
    return _numAttempts;
  }

  /**
   * sets the attempt cardinality for the attempt
   * @param attemptCardinality
   */
  public void setAttemptCardinality(String attemptCardinality)
  {
    _numAttempts = attemptCardinality;
  }
  
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }
  
  public void setGroupAttemptId(Id groupAttemptId)
  {
    _groupAttemptId = groupAttemptId;
  }
  
  public boolean isGroupAttemptOverride()
  {
    // A null column value reads as false.
    return _groupAttemptOverride == null ? false : _groupAttemptOverride.booleanValue();
  }
  
  public void setGroupAttemptOverride(boolean override)
  {
    _groupAttemptOverride = Boolean.valueOf(override);
  }
  
  /**
   * Internal flag, not stored in the database.
   * 
   * @return whether the grade is associated with a course user that has grading permissions
   * for the associated gradable item
   */
  public boolean isCanGrade() {
    return _canGrade;
  }
  
  /**
   * Internal flag, not stored in the database.
   * 
   * @param canGrade whether the grade is associated with a course user that has grading permissions
   * for the associated gradable item
   */
  public void setCanGrade(boolean canGrade)
  {
    this._canGrade = canGrade;
  }
  
  /**
   * Determines if this grade was graded anonymously
   * @return true if it was graded anonymously otherwise false
   */
  public boolean isGradedAnonymously()
  {
    if (_gradedAnonymously == null)
      return false;
    return _gradedAnonymously;
  }
  
  /**
   * Sets if this grade was graded anonymously
   * @param gradedAnonymously - true if graded anonymously otherwise false
   */
  public void setGradedAnonymously(boolean gradedAnonymously)
  {
    this._gradedAnonymously = gradedAnonymously;
  }

  /**
   * gets the mode for showing staged feedback
   * @return show staged feed back mode
   */
  public ShowStagedFeedbackMode getShowStagedFeedBackMode()
  {
    return _showStagedFeedbackMode;
  }
  
  /**
   * Sets the mode for showing staged feedback
   * @param showStagedFeedbackMode
   */
  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode showStagedFeedbackMode)
  {
    this._showStagedFeedbackMode = showStagedFeedbackMode;
  }
  
  
  /**
   * gets the value indicating if the grade is ready to post or not
   * @return value indicating if the grade is ready to post or not
   */
  public boolean isReadyToPost()
  {
    return null == _readyToPost ? false : _readyToPost;
  }

  /**
   * sets the value indicating if the grade is ready to post or not
   * @param readyToPost 
   */
  public void setReadyToPost(boolean readyToPost)
  {
    this._readyToPost = readyToPost;
  }

  /**
   * is the grade corrupt or not
   * @return is the grade corrupt or not
   */
  public boolean isCorrupt()
  {
    return null == _isCorrupt ? false : _isCorrupt;
  }

  /**
   * Set the grade as corrupt
   * @param isCorrupt 
   */
  public void setCorrupt(boolean isCorrupt)
  {
    this._isCorrupt = isCorrupt;
  }

  /**
   * Is the grade being accessed anonymously
   * @return
   */
  public boolean isAnonymousGrading()
  {
    return Boolean.TRUE.equals(_isAnonymousGrading);
  }
  
  public void setAnonymousGrading(boolean isAnonymousGrading)
  {
    this._isAnonymousGrading = isAnonymousGrading;
  }
  
  /**
   * Gets the id of the performance code used to assign this grade
   * @return performance code id
   */
  public Id getPerfCodeId()
  {
    return _perfCodeId;
  }
  
  /**
   * sets the id of the performance code used to grade this item
   * @param perfCodeId - PK1 of the performance code
   */
  public void setPerfCodeId(Id perfCodeId)
  {
    this._perfCodeId = perfCodeId;
  }
  
  public PerformanceCode getPerfCode()
  {
    // Returns null both for an invalid id and when the lookup fails on a missing key or a security
    // check, so a null result cannot tell these cases apart.
    if(Id.isValidPkId(_perfCodeId))
    {
      try
      {
        return PerformanceCodeManagerFactory.getInstance().getPerformanceCode(_perfCodeId);
      
      } catch (KeyNotFoundException e) {
        return null;
      } catch (BbSecurityException e) {
        return null;
      }
    }
    return null;
  }
}
