/*
 * Holds one course user's grade record for one gradable item, mapped to the gradebook_grade table
 * through column annotations, with attempt pointers, manual override values, comments and
 * exemption flags. Display values are derived on demand: getGrade, getAttemptGrade and
 * getGradeStatusKey call deriveGradeScore. That method picks an attempt through getGradeAttemptId
 * according to an aggregation model, finds it among the attempts loaded by AttemptDAO, and caches
 * the results in _grade, _attemptGrade and _gradeStatusKey. A non-empty manual grade replaces the
 * attempt-based grade. The cached values are recomputed only when empty or when the grader id rule
 * in the getters fires, not when the aggregation model or posted-grade flag changes.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@Table("gradebook_grade")
public class GradeDetail extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GradeDetail.class );
  /**
   * Serves as both the threshold and the target length for getShortInstructorComments and
   * getShortStudentComments, so a comment of 80 characters or fewer gets no short form.
   */
  public static final int MAX_COMMENT_LENGTH = 80;
  @Column("gradebook_main_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;
  @Column("course_users_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(CourseUserInformation.class)
  private Id _courseUserId;
  @Column("batch_uid")
  private String _batchUid;
  @Column(value = "manual_grade", multiByte = true)
  private String _manualGrade;
  @Column("manual_score")
  private Double _manualScore;
  @Column("last_override_date")
  private Calendar _overrideDate;
  @Column("average_score")
  @UpdateUse(value = Use.None)
  private Double _averageScore;
  @Column("highest_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _highestAttemptId;
  @Column("lowest_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lowestAttemptId;
  @Column("last_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lastAttemptId;
  @Column("first_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _firstAttemptId;
  @Column("last_graded_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _lastGradedAttemptId;
  @Column("first_graded_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _firstGradedAttemptId;
  @Column("exempt_attempt_ind")
  @UpdateUse(value = Use.None)
  private boolean _hasExemptAttempt = false;
  /**
   * One FormattedText value spans two columns, the comment body and its format type.
   */
  @Column(value = {"comments", "notes_format_type"}, multiByte = true, lob = true)
  private FormattedText _instructorComments;
  @Column(value = {"for_student_comments", "feedback_format_type"}, multiByte = true, lob = true)
  private FormattedText _studentComments;
  // 1 = grading completed, 2 = grading required
  @Column("status")
  @UpdateUse(value = Use.None)
  private int status = 1;
  @Column("exempt_ind")
  private boolean _exempt;
  @Column("excluded_ind")
  private boolean _excluded = false;
  /**
   * The up_ attempt ids and up_average_score are the alternatives that getGradeAttemptId and
   * deriveGradeScore read when the posted-grade flag is false.
   */
  @Column("up_first_graded_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upFirstGradedAttemptId;
  @Column("up_last_graded_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upLastGradedAttemptId;
  @Column("up_highest_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upHighestAttemptId;
  @Column("up_lowest_attempt_pk1")
  @UpdateUse(value = Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _upLowestAttemptId;
  @Column("up_average_score")
  @UpdateUse(value = Use.None)
  private Double _upAverageScore;
  /**
   * The pending manual grade lets getDisplayGrade build a real grade, for users with full
   * gradebook access, even when there is no attempt and no override.
   */
  @Column(value = "pending_manual_grade", multiByte = true)
  private String _pendingManualGrade;
  @Column("pending_manual_score")
  private Double _pendingManualScore;
  /**
   * A set performance code counts as an override in isOverridden and isNoAttemptAndNoOverride,
   * just like a manual grade.
   */
  @Column("perf_code_pk1")
  @RefersTo(PerformanceCode.class)
  private Id _perfCodeId;
  
  public Id getCourseUserId()
  {
    return this._courseUserId;
  }
  
  public void setCourseUserId(Id userId)
  {
    this._courseUserId = userId;
  }
  
  @Length(max=256, message="gradebook.validation.column.batchuid.length")
  public String getBatchUid()
  {
    return this._batchUid;
  }
  
  public void setBatchUid(String batchUid)
  {
    this._batchUid = batchUid;
  }
  
  public Id getGradableItemId()
  {
    return this._gradableItemId;
  }
  
  public void setGradableItemId(Id itemId)
  {
    this._gradableItemId = itemId;
  }
  
  public FormattedText getInstructorComments()
  {
    return this._instructorComments;
  }
  
  public void setInstructorComments(FormattedText comments)
  {
    this._instructorComments = comments;
  }
  
  public Double getManualScore()
  {
    return this._manualScore;
  }
  
  public void setManualScore(Double score)
  {
    // A NaN score is stored as null, so a later derivation falls back to the manual grade string
    // instead of printing "NaN".
    if ((score != null) && (score.isNaN())) {
      score = null;
    }
    this._manualScore = score;
  }
  
  public FormattedText getStudentComments()
  {
    return this._studentComments;
  }
  
  public void setStudentComments(FormattedText comments)
  {
    this._studentComments = comments;
  }
  
  public String getManualGrade()
  {
    return this._manualGrade;
  }
  
  public void setManualGrade(String input)
  {
    this._manualGrade = input;
  }
  
  public List<AttemptDetail> getAttempts()
  {
    // Loads the attempts once, ordered by date, and keeps them for later calls; setAttempts
    // replaces this cached list, while getAttempts with a valid grader id bypasses it.
    if (null == this._attempts) {
      this._attempts = AttemptDAO.get().getAttemptsOrderedByDate(getId());
    }
    return this._attempts;
  }
  
  public void setAttempts(List<AttemptDetail> attempts)
  {
    this._attempts = attempts;
  }
  
  public boolean isExcluded()
  {
    return this._excluded;
  }
  
  public void setExcluded(boolean excluded)
  {
    this._excluded = excluded;
  }
  
  public List<GradeHistoryEntry> getHistory()
  {
    return this.history;
  }
  
  public void setHistory(List<GradeHistoryEntry> history)
  {
    this.history = history;
  }
  
  public GradableItem getGradableItem()
  {
    // When the item is not found, null is returned without caching, so the next call tries the
    // lookup again.
    if (null == this._gradableItem) {
      try
      {
        this._gradableItem = GradebookCachingLoader.getInstance().getGradableItemById(this._gradableItemId);
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    return this._gradableItem;
  }
  
  public boolean haveGradableItem()
  {
    // Reports only whether the item is already cached and never triggers the lookup that
    // getGradableItem performs.
    return this._gradableItem != null;
  }
  
  public void setGradableItem(GradableItem gradableItem)
  {
    this._gradableItem = gradableItem;
  }
  
  public String getGrade(GradableItem.AttemptAggregationModel aggregationModel, boolean isForPostedGrade)
  {
    // Rederives when nothing is cached or when the last derivation was filtered by a grader, so
    // this getter always ends up with the unfiltered result for a null grader.
    if ((null == this._grade) || (this._lastDerivedGraderUserId != null)) {
      deriveGradeScore(aggregationModel, null, isForPostedGrade);
    }
    return this._grade;
  }
  
  public void setOverrideDate(Calendar overrideDate)
  {
    this._overrideDate = overrideDate;
  }
  
  public Calendar getOverrideDate()
  {
    return this._overrideDate;
  }
  
  public Double getAverageScore()
  {
    return this._averageScore;
  }
  
  public void setAverageScore(Double score)
  {
    this._averageScore = score;
  }
  
  public Id getFirstAttemptId()
  {
    return this._firstAttemptId;
  }
  
  public void setFirstAttemptId(Id attemptId)
  {
    this._firstAttemptId = attemptId;
  }
  
  public Id getHighestAttemptId()
  {
    return this._highestAttemptId;
  }
  
  public void setHighestAttemptId(Id attemptId)
  {
    this._highestAttemptId = attemptId;
  }
  
  public Id getLastAttemptId()
  {
    return this._lastAttemptId;
  }
  
  public void setLastAttemptId(Id attemptId)
  {
    this._lastAttemptId = attemptId;
  }
  
  public Id getLastGradedAttemptId()
  {
    return this._lastGradedAttemptId;
  }
  
  public void setLastGradedAttemptId(Id lastGradedAttemptId)
  {
    this._lastGradedAttemptId = lastGradedAttemptId;
  }
  
  public Id getFirstGradedAttemptId()
  {
    return this._firstGradedAttemptId;
  }
  
  public void setFirstGradedAttemptId(Id firstGradedAttemptId)
  {
    this._firstGradedAttemptId = firstGradedAttemptId;
  }
  
  public Id getLowestAttemptId()
  {
    return this._lowestAttemptId;
  }
  
  public void setLowestAttemptId(Id attemptId)
  {
    this._lowestAttemptId = attemptId;
  }
  
  public boolean isGradingRequired()
  {
    // Status is only ever set here through setGradingRequired or from the database, which maps
    // true to 2 and false to 1.
    return this.status == 2;
  }
  
  public int getStatus()
  {
    return this.status;
  }
  
  public void setGradingRequired(boolean needsGrading)
  {
    this.status = (needsGrading ? 2 : 1);
  }
  
  public String getShortInstructorComments()
  {
    // A short form is built only for comments longer than 80 characters and is then cached; for
    // shorter or missing comments this returns null unless a value was set explicitly.
    if ((null == this._shortInstructorComments) && (null != this._instructorComments) && (this._instructorComments.getFormattedText().length() > MAX_COMMENT_LENGTH)) {
      this._shortInstructorComments = StringUtil.truncate(this._instructorComments.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return this._shortInstructorComments;
  }
  
  public void setShortInstructorComments(String shortInstructorComments)
  {
    this._shortInstructorComments = shortInstructorComments;
  }
  
  public String getShortStudentComments()
  {
    // Same rule as the instructor version: only text over 80 characters gets a cached truncated
    // copy.
    if ((null == this._shortStudentComments) && (null != this._studentComments) && (this._studentComments.getFormattedText().length() > MAX_COMMENT_LENGTH)) {
      this._shortStudentComments = StringUtil.truncate(this._studentComments.getFormattedText(), MAX_COMMENT_LENGTH, true);
    }
    return this._shortStudentComments;
  }
  
  public void setShortStudentComments(String shortStudentComments)
  {
    this._shortStudentComments = shortStudentComments;
  }
  
  public String getAttemptGrade(GradableItem.AttemptAggregationModel aggregationModel, boolean isForPostedGrade)
  {
    // Uses the same recompute rule as getGrade, because one derivation fills _grade, _attemptGrade
    // and _gradeStatusKey together.
    if ((null == this._attemptGrade) || (this._lastDerivedGraderUserId != null)) {
      deriveGradeScore(aggregationModel, null, isForPostedGrade);
    }
    return this._attemptGrade;
  }
  
  public String getGradeStatusKey(GradableItem.AttemptAggregationModel aggregationModel, boolean isForPostedGrade)
  {
    return getGradeStatusKey(aggregationModel, null, isForPostedGrade);
  }
  
  public String getGradeStatusKey(GradableItem.AttemptAggregationModel aggregationModel, Id graderUserId, boolean isForPostedGrade)
  {
    // Rederives when nothing is cached, when the last run had no grader but one is given now, or
    // when the last grader differs from the given one; for example, a run for grader A followed by
    // a call with null recomputes, because A.equals(null) is false.
    if ((null == this._gradeStatusKey) || ((this._lastDerivedGraderUserId == null) && (graderUserId != null)) || ((this._lastDerivedGraderUserId != null) && (!this._lastDerivedGraderUserId.equals(graderUserId)))) {
      deriveGradeScore(aggregationModel, graderUserId, isForPostedGrade);
    }
    return this._gradeStatusKey;
  }
  
  public String getGradeStatusKey()
  {
    // With no arguments the status key is derived with the LAST model from posted grades only.
    return getGradeStatusKey(GradableItem.AttemptAggregationModel.LAST, true);
  }
  
  public boolean isExempt()
  {
    return this._exempt;
  }
  
  public void setExempt(boolean exempt)
  {
    this._exempt = exempt;
  }
  
  public boolean isNoAttemptAndNoOverride()
  {
    // The test uses the last attempt id, while hasAttempt looks at the first attempt id or the
    // exempt-attempt flag.
    return (getManualGrade() == null) && (getPerfCodeId() == null) && (getLastAttemptId() == null);
  }
  
  public boolean isOverridden()
  {
    if ((this._manualGrade == null) && (this._perfCodeId == null)) {
      return false;
    }
    return true;
  }
  
  public boolean hasAttempt()
  {
    // An exempt attempt counts as an attempt even when no first attempt id is recorded.
    return (this._firstAttemptId != null) || (this._hasExemptAttempt);
  }
  
  public boolean isHasExemptAttempt()
  {
    return this._hasExemptAttempt;
  }
  
  public boolean isSingleAttempt()
  {
    // A record with one attempt has equal first and last ids, so getGradeAttemptId can return it
    // directly under any model.
    return (this._firstAttemptId != null) && (this._lastAttemptId != null) && (this._firstAttemptId.equals(this._lastAttemptId));
  }
  
  public Id getUpFirstGradedAttemptId()
  {
    return this._upFirstGradedAttemptId;
  }
  
  public void setUpFirstGradedAttemptId(Id upFirstGradedAttemptId)
  {
    this._upFirstGradedAttemptId = upFirstGradedAttemptId;
  }
  
  public Id getUpLastGradedAttemptId()
  {
    return this._upLastGradedAttemptId;
  }
  
  public void setUpLastGradedAttemptId(Id upLastGradedAttemptId)
  {
    this._upLastGradedAttemptId = upLastGradedAttemptId;
  }
  
  public Id getUpHighestAttemptId()
  {
    return this._upHighestAttemptId;
  }
  
  public void setUpHighestAttemptId(Id upHighestAttemptId)
  {
    this._upHighestAttemptId = upHighestAttemptId;
  }
  
  public Id getUpLowestAttemptId()
  {
    return this._upLowestAttemptId;
  }
  
  public void setUpLowestAttemptId(Id upLowestAttemptId)
  {
    this._upLowestAttemptId = upLowestAttemptId;
  }
  
  public Double getUpAverageScore()
  {
    return this._upAverageScore;
  }
  
  public void setUpAverageScore(Double upAverageScore)
  {
    this._upAverageScore = upAverageScore;
  }
  
  public Id getGradeAttemptId()
  {
    // Each call runs a query to read the item's aggregation model, then resolves the attempt from
    // posted grades only.
    JdbcQueryHelper query = new JdbcQueryHelper("select aggregation_model from gradebook_main gm join gradebook_grade gg on gg.gradebook_main_pk1 = gm.pk1 where gg.pk1=?");
    GradableItem.AttemptAggregationModel aggregationModel = GradableItem.AttemptAggregationModel.fromDbValue(query.setId(1, getId()).getFirstInt(1));
    return getGradeAttemptId(aggregationModel, true);
  }
  
  public Id getGradeAttemptId(GradableItem.AttemptAggregationModel am, boolean usePostedGradeOnly)
  {
    // With assertions enabled a null model fails here; otherwise the last graded attempt is used.
    if (null == am)
    {
      assert (false);
      return getLastGradedAttemptId();
    }
    // A single attempt is chosen before the model is examined, so every model gives the same
    // answer for it.
    if (isSingleAttempt()) {
      return getFirstAttemptId();
    }
    if (am.equals(GradableItem.AttemptAggregationModel.HIGHEST)) {
      // Each model lists its preferred pointer first and a fallback second; for example, under
      // HIGHEST with posted grades, an unset highest id and a valid last attempt id, the last
      // attempt id is returned.
      return pickFirstValid(new Id[] { usePostedGradeOnly ? getHighestAttemptId() : getUpHighestAttemptId(), getLastAttemptId() });
    }
    if (am.equals(GradableItem.AttemptAggregationModel.LOWEST)) {
      return pickFirstValid(new Id[] { usePostedGradeOnly ? getLowestAttemptId() : getUpLowestAttemptId(), getLastAttemptId() });
    }
    if (GradableItem.AttemptAggregationModel.AVERAGE.equals(am)) {
      // AVERAGE picks the same attempt as LAST; the average itself is applied later in
      // deriveGradeScore.
      return pickFirstValid(new Id[] { usePostedGradeOnly ? getLastGradedAttemptId() : getUpLastGradedAttemptId(), getLastAttemptId() });
    }
    if (am.equals(GradableItem.AttemptAggregationModel.FIRST)) {
      // FIRST is the only model that falls back to the first attempt id rather than the last.
      return pickFirstValid(new Id[] { usePostedGradeOnly ? getFirstGradedAttemptId() : getUpFirstGradedAttemptId(), getFirstAttemptId() });
    }
    if (am.equals(GradableItem.AttemptAggregationModel.LAST)) {
      return pickFirstValid(new Id[] { usePostedGradeOnly ? getLastGradedAttemptId() : getUpLastGradedAttemptId(), getLastAttemptId() });
    }
    // A model that matches none of the five cases yields no attempt.
    return null;
  }
  
  private Id pickFirstValid(Id... ids)
  {
    // Order decides precedence: the first id that Id.isValid accepts wins, and if none does the
    // result is null.
    for (Id id : ids) {
      if (Id.isValid(id)) {
        return id;
      }
    }
    return null;
  }
  
  public int getNumHistory()
  {
    return this.history != null ? this.history.size() : 0;
  }
  
  public DisplayGrade getDisplayGrade(GradableItem item, boolean isForPostedGrade)
  {
    DisplayGrade result;
    // With no attempt and no override, a real display grade is built only for a user with full
    // gradebook access when a pending manual grade exists; everyone else gets the null instance.
    if (isNoAttemptAndNoOverride())
    {
      if ((GradebookSecurityUtil.userHasFullGradebookAccess()) && (getPendingManualGrade() != null)) {
        result = DisplayGrade.newInstance(this, item, isForPostedGrade, GradebookSecurityUtil.userHasFullGradebookAccess());
      } else {
        result = DisplayGrade.nullInstance();
      }
    }
    else {
      result = DisplayGrade.newInstance(this, item, isForPostedGrade, GradebookSecurityUtil.userHasFullGradebookAccess());
    }
    return result;
  }
  
  private void deriveGradeScore(GradableItem.AttemptAggregationModel aggregationModel, Id graderUserId, boolean isForPostedGrade)
  {
    // The grader is recorded first so the getters can tell on their next call whether this
    // derivation was grader-filtered.
    this._lastDerivedGraderUserId = graderUserId;
    // When there is no attempt, no override and no exempt attempt, the cached fields keep what
    // they held, which is null on a fresh object.
    if ((!isNoAttemptAndNoOverride()) || (isHasExemptAttempt()))
    {
      // Both values are reset to empty strings so that a missing attempt does not leave values
      // from an earlier derivation behind.
      this._attemptGrade = "";
      this._gradeStatusKey = "";
      
      Id attemptId = getGradeAttemptId(aggregationModel, isForPostedGrade);
      if (Id.isValid(attemptId))
      {
        // The grader id filters which attempts are searched, so a grader-specific derivation may
        // find no match and keep the empty values.
        AttemptDetail attemptDetail = getAttempt(attemptId, graderUserId);
        if (attemptDetail != null)
        {
          this._gradeStatusKey = attemptDetail.getStatusKey();
          // For AVERAGE with a posted average, the number is turned into text by concatenation,
          // for example 87.5 becomes "87.5"; the posted flag picks between the posted and the up_
          // average.
          if ((aggregationModel.equals(GradableItem.AttemptAggregationModel.AVERAGE)) && (getAverageScore() != null)) {
            this._attemptGrade = ((isForPostedGrade ? getAverageScore() : getUpAverageScore()) + "");
          } else {
            // Passes the _gradableItem field directly, which is null unless getGradableItem or
            // setGradableItem has filled it.
            this._attemptGrade = attemptDetail.getDisplayGrade(this, this._gradableItem, false).getUntranslatedString();
          }
        }
      }
      // A non-empty manual grade overrides the attempt: the manual score is preferred as text, for
      // example 9.0 becomes "9.0", and the status key is cleared so no attempt status shows with
      // it.
      if (StringUtil.notEmpty(getManualGrade()))
      {
        this._grade = (getManualScore() != null ? getManualScore().toString() : getManualGrade());
        this._gradeStatusKey = "";
      }
      else
      {
        // Without a manual grade the attempt-based text is the grade, and it may be empty when no
        // attempt was found.
        this._grade = this._attemptGrade;
      }
    }
  }
  
  public AttemptDetail getAttempt(Id attemptId, Id graderUserId)
  {
    // A null or unset id returns null without loading any attempts; otherwise the list is scanned
    // in order until the ids match.
    if ((attemptId != null) && (attemptId.isSet()))
    {
      for (Iterator<AttemptDetail> it = getAttempts(graderUserId).iterator(); it.hasNext();)
      {
        AttemptDetail attemptDetail = it.next();
        if (attemptId.equals(attemptDetail.getId())) {
          return attemptDetail;
        }
      }
      return null;
    }
    return null;
  }
  
  public List<AttemptDetail> getAttempts(Id graderUserId)
  {
    // A valid grader id triggers a fresh query on every call, and the result is not cached.
    if (Id.isValid(graderUserId)) {
      return AttemptDAO.get().getAttemptsByGradeAndGrader(getId(), graderUserId);
    }
    return getAttempts();
  }
  
  public String getPendingManualGrade()
  {
    return this._pendingManualGrade;
  }
  
  public void setPendingManualGrade(String pendingManualGrade)
  {
    this._pendingManualGrade = pendingManualGrade;
  }
  
  public Double getPendingManualScore()
  {
    return this._pendingManualScore;
  }
  
  public void setPendingManualScore(Double pendingManualScore)
  {
    this._pendingManualScore = pendingManualScore;
  }
  
  public Id getPerfCodeId()
  {
    return this._perfCodeId;
  }
  
  public void setPerfCodeId(Id perfCodeId)
  {
    this._perfCodeId = perfCodeId;
  }
  
  public PerformanceCode getPerfCode()
  {
    // Only a valid primary key is looked up; not-found and security exceptions both end in null,
    // as does an unset id.
    if (Id.isValidPkId(this._perfCodeId)) {
      try
      {
        return PerformanceCodeManagerFactory.getInstance().getPerformanceCode(this._perfCodeId);
      }
      catch (KeyNotFoundException e) {}catch (BbSecurityException e) {}
    }
    return null;
  }
  
  public long countAttemptsPostedForGrade()
  {
    // Each call queries the count through AttemptDAO for this grade's id.
    return AttemptDAO.get().countAttemptsPostedForGrade(getId());
  }
  
  /**
   * These fields carry no column annotation; they hold derived or lazily loaded state that
   * deriveGradeScore and the getters fill in.
   */
  private String _grade;
  private String _shortInstructorComments;
  private String _shortStudentComments;
  private String _attemptGrade;
  private String _gradeStatusKey;
  private List<AttemptDetail> _attempts;
  private List<GradeHistoryEntry> history;
  private GradableItem _gradableItem;
  /**
   * Null means the cached grade values were derived without a grader filter.
   */
  private Id _lastDerivedGraderUserId = null;
}
