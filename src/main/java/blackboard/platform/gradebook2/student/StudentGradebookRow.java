/*
 * Builds the row that a student's grades view shows for one gradable item: formatted dates, grade
 * text or status icon HTML, an optional review link, statistics, category, grading period, and
 * written and rubric feedback. The constructor takes a grade that may be null, plus the item, book
 * data and request, then builds locale-specific icon HTML and decides whether the grade may be
 * shown. getGrade picks a grade string and then passes it through createAttemptListLink,
 * createViewAttemptLink or createAttemptLink, depending on the item's score provider.
 * setReviewActionUrl must be called before getGrade for plain items to get a link. Subclasses
 * supply the completion icon, text rendering and the alignment check.
 */
package blackboard.platform.gradebook2.student;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.impl.GradebookUrlUtil;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BaseStagedGrading;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.Rounder;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.CachedItemStat;
import blackboard.platform.gradebook2.impl.GroupAttemptStagedGradingDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.util.CdnUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds per-row state: the grade may be null for items with no grade, while most getters assume a
 * non-null item and book data.
 */
public abstract class StudentGradebookRow {
  protected final BundleManager _bundleManager = BundleManagerFactory.getInstance();

  /**
   * Locale-specific image tags built once by initHtmlFields; _exempt1Html stops inside the alt
   * attribute, and EXEMPT_2 closes it after the exempt text is appended.
   */
  protected String _inProgressHtml;
  protected String _needsGradingHtml;
  protected String _exempt1Html;
  protected static final String EXEMPT_2 = "\" border=\"0\" />";
  /**
   * Placeholder grade text; the link builders also compare against it, so a row showing it gets no
   * attempt link unless a grade icon is flagged.
   */
  public static final String NO_GRADE = "-";
  private final GradeFormat _gf = GradeFormat.getInstance();
  private final BbLocale _locale = LocaleManagerFactory.getInstance().getLocale();
  /**
   * Base URL for the review link; it is null until setReviewActionUrl is called, and while it is
   * empty plain items render as unlinked text.
   */
  protected String _reviewActionUrl;
  protected final GradableItem _item;
  protected final GradeWithAttemptScore _grade;

  /**
   * GRADE_STRING_ONLY returns the text with no link, GRADE_WITH_URL wraps it in an anchor, and
   * GRADE_URL_ONLY returns only the URL, or null when no link applies.
   */
  public enum DISPLAY_MODE {
    GRADE_STRING_ONLY, GRADE_WITH_URL, GRADE_URL_ONLY
  }

  /**
   * Becomes true only as a side effect of getGrade, when it reaches the completion or schema-value
   * branch; it reads false before getGrade runs.
   */
  protected boolean _isGraded = false;
  protected final BookData _bookData;
  protected final HttpServletRequest _request;
  /**
   * When false, the link builders return plain text, or null in URL-only mode, instead of a link.
   */
  protected boolean _isCourseAvailableToStudent;
  protected boolean _canShowGrade;

  /**
   * Cache for getRubricDisplayComment: null means not yet queried, and an empty string means
   * queried with no visible rubric feedback.
   */
  protected String _rubricFeedback;

  /**
   * Assigns _item and _grade before initCanShowGrade, which reads both; the course defaults to
   * available.
   */
  public StudentGradebookRow(GradeWithAttemptScore grade, GradableItem item, BookData bookData, HttpServletRequest request) {
    _grade = grade;
    _item = item;
    _bookData = bookData;
    _request = request;
    _isCourseAvailableToStudent = true;
    initHtmlFields(_locale);
    initCanShowGrade();
  }

  /**
   * Any failure while building the icon HTML is logged and rethrown, so a row is never constructed
   * with null icon fragments.
   */
  private void initHtmlFields(BbLocale locale) {
    try {
      _inProgressHtml = "<img src=\"" + CdnUtil.getCdnURL("/images/ci/gradebook/grading_in_progress.png", locale) + "\" alt=\""
          + _bundleManager.getBundle("gradebook2").getString("instructor.spreadsheet.icon.legend.attempt.in.progress") + "\" border=\"0\" />";
      _needsGradingHtml = "<img src='" + CdnUtil.getCdnURL("/images/ci/gradebook/needs_grading.png", locale) + "' alt=\""
          + _bundleManager.getBundle("gradebook2").getString("instructor.spreadsheet.icon.legend.needs.grading") + "\" border=\"0\" />";
      _exempt1Html = "<img src=\"" + CdnUtil.getCdnURL("/images/ci/gradebook/exempt.png", locale) + "\" alt=\"";
    } catch (Throwable t) {
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error occurred while initializing html fields for StudentGradebookRow.");
      throw new RuntimeException("Error occurred while initializing html fields for StudentGradebookRow.", t);
    }
  }

  /**
   * Delegates first and then overwrites the default availability of true set by the main
   * constructor.
   */
  public StudentGradebookRow(GradeWithAttemptScore grade, GradableItem item, BookData bookData, HttpServletRequest request,
      boolean isCourseAvailableToStudent) {
    this(grade, item, bookData, request);
    _isCourseAvailableToStudent = isCourseAvailableToStudent;
  }

  /**
   * A missing grade always hides the grade; otherwise the score provider helper decides from the
   * item, attempt id and course user id.
   */
  private void initCanShowGrade() {
    ScoreProviderHelper scoreProviderHelper = ScoreProviderHelper.getInstance();
    if (_grade == null) {
      _canShowGrade = false;
    } else {
      _canShowGrade = scoreProviderHelper.getCanShowGrade(_item, _grade.getAttemptId(), _grade.getCourseUserId());
    }
  }

  public abstract String getCompleteIcon(GradeWithAttemptScore grade);

  public abstract String getTextForDisplay(FormattedText text);

  public abstract String getTextForDisplayWithRequest(FormattedText text);

  public abstract boolean isGradableItemAligned();

  public boolean isCanShowGrade() {
    return _canShowGrade;
  }

  public String getItemName() {
    return _item.getDisplayColumnName();
  }

  public String getItemTitle() {
    return StringUtil.longWordsBreakAllStyle(_item.getTitle());
  }

  /**
   * Shows a date only when the grade belongs to the membership in the current context or the user
   * is an observer; a non-empty manual grade switches to the override date.
   */
  public String getLastGradedDate() throws PersistenceException {
    if (_grade == null)
      return "";
    Id courseMembershipIdFromContext = null;
    // Rebuilds the course user id as a CourseMembership-typed Id so it can be compared with the
    // context membership's Id.
    Id courseMembershipId = Id.generateId(CourseMembership.DATA_TYPE, _grade.getCourseUserId().toExternalString());
    Context context = ContextManagerFactory.getInstance().getContext();

    User user = context.getUser();

    CourseMembership cm = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    if (cm != null) {
      courseMembershipIdFromContext = cm.getId();
    }

    Calendar date = null;
    // With no membership in context the comparison is against null, so in that case only observers
    // reach the date lookup.
    if (courseMembershipId.equals(courseMembershipIdFromContext) || ObserverUtil.isObserver(user)) {
      date = _grade.getAttemptLastGradedDate();

      if (StringUtil.notEmpty(_grade.getManualGrade())) {
        date = _grade.getOverrideDate();
      }
    }

    if (date != null) {
      return _locale.formatDateTime(date.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT);
    } else {
      return "";
    }
  }

  /**
   * Formats the grade's last attempt date; it is empty when there is no grade or no attempt date.
   */
  public String getLastStudentActivityDate() {
    Calendar date = (_grade != null) ? _grade.getLastAttemptDate() : null;
    if (date != null) {
      return _locale.formatDateTime(date.getTime(), BbLocale.Date.MEDIUM, BbLocale.Time.SHORT);
    } else {
      return "";
    }
  }

  /**
   * Due date is formatted as a date only, with no time part.
   */
  public String getDueDate() {
    Calendar date = _item.getDueDate();
    if (date != null) {
      return _locale.formatDate(date.getTime(), BbLocale.Date.MEDIUM);
    } else {
      return "";
    }
  }

  /**
   * @return the group attempt id (or the attempt id when there is no valid group attempt or it is overridden), replaced
   *         by the anonymous staged grading id for anonymously graded items when one exists
   */
  public Id getEvaluationEntityId() {
    if (_grade == null) {
      return null;
    }
    Id id = _grade.getGroupAttemptId();
    if (!Id.isValid(id) || _grade.isGroupAttemptOverride()) {
      id = _grade.getAttemptId();
    }

    // The anonymous row lookup uses the raw group attempt id whenever it is valid, even when the
    // group attempt is overridden; if no staged row is found, the id chosen above is kept.
    if (_grade.getGradableItem().isAnonymousGrading()) {
      // Retrieve the anonymous staged grading row associated with the attempt.
      BaseStagedGrading stagedGrading = null;
      if (Id.isValid(_grade.getGroupAttemptId())) {
        stagedGrading = GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(_grade.getGroupAttemptId());
      } else {
        stagedGrading = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(_grade.getAttemptId());
      }
      if (stagedGrading != null) {
        id = stagedGrading.getId();
      }
    }

    return id;
  }

  /**
   * A missing key and a persistence failure both report no rubric; only the persistence failure is
   * logged.
   */
  public boolean isHasRubric() {
    if (_item != null) {
      try {
        return RubricExtractionHelper.Factory.getInstance().hasAssociatedRubric(_item.getId());
      } catch (KeyNotFoundException e) {
        return false;
      } catch (PersistenceException e) {
        LogServiceFactory.getInstance().logError("Failed to load association entity ", e);
        return false;
      }
    } else {
      return false;
    }
  }

  public Id getAssociationEntityId() {
    if (_item == null) {
      return null;
    } else {
      return _item.getId();
    }
  }

  public GradeWithAttemptScore getGradeWithAttemptScore() {
    return _grade;
  }

  public String getGrade() {
    return getGrade(DISPLAY_MODE.GRADE_WITH_URL);
  }

  /**
   * Precedence is exempt, then an ungraded attempt's status icon, then the completion icon, then
   * the schema value. For example, a null grade whose attempt status is neither needs-grading nor
   * in-progress stays "-".
   */
  public String getGrade(DISPLAY_MODE mode) {
    if (_grade == null)
      return NO_GRADE;

    String gradeStr = NO_GRADE;

    if (_grade.isExempt()) {
      gradeStr = _exempt1Html + _bundleManager.getBundle("gradebook2").getString("instructor.spreadsheet.icon.exempt.grade") + EXEMPT_2;
    } else if (_grade.isNullGrade()) {
      // Attempt status is looked up in the book data by the grade's id.
      AttemptStatus attemptStatus = _bookData.getAttemptStatus().get(_grade.getId());
      if (attemptStatus == AttemptStatus.NEEDS_GRADING)
        gradeStr = _needsGradingHtml;
      else if (attemptStatus == AttemptStatus.IN_PROGRESS)
        gradeStr = _inProgressHtml;
    } else if (_item.getGradingSchema().getScaleType().equals(BaseGradingSchema.Type.COMPLETE)) {
      gradeStr = getCompleteIcon(_grade);
      _isGraded = true;
    } else {
      gradeStr = _grade.getSchemaValue();
      _isGraded = true;
    }

    // Collapses an empty icon or schema value to NO_GRADE so the link checks below see a single
    // placeholder.
    if (StringUtil.isEmpty(gradeStr)) {
      gradeStr = NO_GRADE;
    }

    // Items with a score provider always go through the provider-aware link builders and skip the
    // plain-item check below; providers that allow multiple attempts link to an attempt list.
    ScoreProvider scoreProvider = _item.getScoreProvider();
    if (scoreProvider != null) {
      if (scoreProvider.isAllowMultiple()) {
        return createAttemptListLink(scoreProvider, _reviewActionUrl, gradeStr, mode);
      } else {
        return createViewAttemptLink(_reviewActionUrl, gradeStr, mode, false, false);
      }
    }

    // Plain items get a link only with a real grade, a review URL, an attempt id and a course user
    // id.
    if (!gradeStr.equals(NO_GRADE) && StringUtil.notEmpty(_reviewActionUrl) && null != _grade.getAttemptId() && (null != _grade.getCourseUserId())) {
      return createAttemptLink(_reviewActionUrl, gradeStr, mode, false);
    } else {
      return gradeStr;
    }
  }

  public String getGradeUrl() {
    return getGrade(DISPLAY_MODE.GRADE_URL_ONLY);
  }

  public boolean getIsAttemptGraded() {
    return _isGraded;
  }

  /**
   * Percentage schemas show no points. Calculated items take the grade's own points possible,
   * rounded, and show nothing without a grade.
   */
  public String getPointsPossible() {
    GradingSchema schema = _item.getGradingSchema();

    if (schema != null && schema.isPercentage()) {
      return "";
    }

    double pointsPossible = _item.getPoints();

    if (_item.isCalculated()) {
      if (_grade == null) {
        return "";
      }

      pointsPossible = Rounder.round(_grade.getPointsPossible());
    }

    return _gf.formatPoints(pointsPossible);
  }

  /**
   * Unlike getPointsPossible, this returns raw, unrounded values and does not check for percentage
   * schemas; it returns null for a calculated item with no grade.
   */
  public Double getPointsPossibleAsNumber() {
    if (_item.isCalculated()) {
      if (_grade == null) {
        return null;
      }

      return _grade.getPointsPossible();
    }
    return _item.getPoints();
  }

  public String getWeight() {
    return "";
  }

  public String getId() {
    return IdWrapper.getPk1AsString(_item.getId());
  }

  /**
   * Needs both a request and a description, because rendering goes through the request-aware text
   * method.
   */
  public String getDescription() {
    if (_request == null || _item.getDescription() == null) {
      return "";
    }
    return getTextForDisplayWithRequest(_item.getDescriptionForDisplay());
  }

  public String getViewVideoFeedbackLinkHtml() {
    return null;
  }

  /**
   * Written feedback comes first, followed by any rubric feedback; with no written feedback only
   * the rubric feedback is returned.
   */
  public String getDisplayComment() {
    if (_grade == null) {
      return "";
    }

    FormattedText feedback = _grade.getGradeFeedback();
    if (StringUtil.isEmpty(feedback)) {
      return getRubricDisplayComment();
    }

    return getTextForDisplay(feedback) + getRubricDisplayComment();
  }

  /**
   * Returns the cached result once loaded, so the query runs at most once per row unless the early
   * exit below applies.
   */
  protected String getRubricDisplayComment() {
    if (null != _rubricFeedback) {
      return _rubricFeedback;
    }

    // Missing item, grade or attempt returns empty without filling the cache.
    if (_item == null || _grade == null || (_grade != null && _grade.getAttemptId() == null)) {
      return "";
    }

    List<FormattedText> rubricFeedbackFtList = new ArrayList<FormattedText>();
    // this query will return all the visible rubric feedback for the GradableItem and the attempt
    final String querySql = "SELECT re.comments FROM gradebook_main gm JOIN association_entity ae ON gm.pk1 = ae.gradebook_main_pk1 JOIN rubric_association ra ON ae.pk1 = ra.association_entity_pk1 JOIN rubric_eval re ON ra.pk1 = re.rubric_association_pk1 JOIN rubric_link rl ON re.rubric_link_pk1 = rl.pk1 JOIN evaluation_entity ee ON rl.eval_entity_pk1 = ee.pk1 WHERE gm.pk1 = ? AND ra.display_after_grading = 'Y' AND ra.display_graded_rubric = 'Y' AND rl.used_for_grading_ind = 'Y' AND ee.attempt_pk1 = ?";
    JdbcQueryHelper query = null;
    try {
      // The query selects rubric evaluation comments for this item and attempt, but only where the
      // rubric is set to display after grading, shows the graded rubric, and the link was used for
      // grading.
      query = new JdbcQueryHelper(querySql);
      query.setId(1, _item.getId());
      query.setId(2, _grade.getAttemptId());

      query.executeQuery();
      while (query.next()) {
        rubricFeedbackFtList.add(FormattedText.toFormattedText(query.getString(1)));
      }
    } finally {
      if (query != null) {
        query.close();
      }
    }

    // Only the first returned comment is rendered; the query has no ORDER BY, so with several
    // matches which one is shown is not fixed.
    if (!rubricFeedbackFtList.isEmpty()) {
      _rubricFeedback = getTextForDisplay(rubricFeedbackFtList.get(0));
    } else {
      _rubricFeedback = "";
    }

    return _rubricFeedback;
  }

  /**
   * Returns NO_GRADE when the book data has no cached statistics for the item; getMedian below
   * does the same.
   */
  public String getMean() {
    CachedItemStat stat = _bookData.getItemStats(_item.getId());
    if (stat == null) {
      return NO_GRADE;
    }
    return toStat(stat.getMean());
  }

  public String getMedian() {
    CachedItemStat stat = _bookData.getItemStats(_item.getId());
    if (stat == null) {
      return NO_GRADE;
    }
    return toStat(stat.getMedian());
  }

  /**
   * Rounds the statistic, formats it for the current locale, and adds "%" for calculated items,
   * whose statistics are treated as percentages.
   */
  private String toStat(double value) {
    String suffix = _item.isCalculated() ? "%" : "";

    return LocaleManagerFactory.getInstance().getLocale().formatNumber(Rounder.round(value)) + suffix;
  }

  /**
   * Needs both the item's show-to-student flag and cached statistics, so the statistics getters
   * never fall back to NO_GRADE when this is true.
   */
  public boolean isShowStats() {
    return (_item.isShowStatsToStudent() && (_bookData.getItemStats(_item.getId()) != null));
  }

  /**
   * Falls back to the localized "none" text when the item has no category or the book data cannot
   * resolve it.
   */
  public String getCategory() {
    String noneStr = _bundleManager.getBundle("gradebook2").getString("student_view.none");
    Id categoryId = _item.getCategoryId();

    if (categoryId == null)
      return noneStr;

    GradebookType category = _bookData.getGradebookType(categoryId);
    if (category == null)
      return noneStr;

    return category.getDisplayedTitle();
  }

  public boolean isShowGradingPeriod() {
    return (!_bookData.getGradingPeriods().isEmpty());
  }

  /**
   * Uses the same "none" fallback for a missing or unresolved grading period.
   */
  public String getGradingPeriod() {
    String noneStr = _bundleManager.getBundle("gradebook2").getString("student_view.none");
    Id gradingPeriodId = _item.getGradingPeriodId();
    if (gradingPeriodId == null)
      return noneStr;

    GradingPeriod gp = _bookData.getGradingPeriod(gradingPeriodId);
    if (gp == null)
      return noneStr;

    return gp.getTitle();
  }

  public boolean isCumulativeGradingItem() {
    return _item.isCalculated();
  }

  /**
   * Renders the cumulative formula in locale form against the book data; empty when no formula is
   * stored.
   */
  public String getFormulaDefinition() {
    CumulativeGradingFormula formula = _bookData.getFormula(_item.getId());

    return ((formula == null) || (formula.getFormula() == null)) ? "" : formula.getFormula().toLocaleString(_bookData);
  }

  /**
   * Returns plain text, or null in URL-only mode, when there is no grade and no icon, no view URI,
   * or no grade or course user. hasGradeIcon lets a "-" row with an icon still be linked.
   */
  protected String createViewAttemptLink(String viewURI, String gradeStr, DISPLAY_MODE mode, boolean hasGradeIcon, boolean allowNullAttempt) {
    if (((gradeStr.equals(NO_GRADE)) && (!hasGradeIcon)) || (!StringUtil.notEmpty(viewURI)) || ((_grade == null) || (null == _grade.getCourseUserId()))) {
      return (mode.equals(DISPLAY_MODE.GRADE_URL_ONLY)) ? null : gradeStr;
    } else {
      return createAttemptLink(viewURI, gradeStr, mode, allowNullAttempt);
    }
  }

  /**
   * Callers guarantee that _grade and its course user id are non-null. Without an attempt id, and
   * unless allowNullAttempt is set, it returns the text, or null in URL-only mode.
   */
  private String createAttemptLink(String viewURI, String gradeStr, DISPLAY_MODE mode, boolean allowNullAttempt) {
    if (mode.equals(DISPLAY_MODE.GRADE_STRING_ONLY)) {
      return gradeStr;
    }

    String newUrl = viewURI;
    if (null != _grade.getAttemptId()) {
      newUrl = UrlUtil.addParameterToUrl(newUrl, "attempt_id", _grade.getAttemptId().toExternalString(), false);
    } else if (!allowNullAttempt) {
      switch (mode) {
        case GRADE_URL_ONLY:
          return null;
        default:
          break;
      }
      return gradeStr;
    }

    newUrl = UrlUtil.addParameterToUrl(newUrl, "course_id", _bookData.getBookId().toExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "outcomeDefinitionId", _item.getId().toExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "linkRefId", _item.getLinkId(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "courseMembershipId", _grade.getCourseUserId().getExternalString(), false);
    // The My Grades URL is encoded first so that its own query string stays inside the single
    // cancelGradeUrl parameter value.
    newUrl = UrlUtil.addParameterToUrl(newUrl, "cancelGradeUrl", URLUTF8Encoder.encode(GradebookUrlUtil.getMyGradesUrl(_item.getCourseId())), false);

    switch (mode) {
      case GRADE_URL_ONLY:
        // An unavailable course yields null in URL-only mode and the unlinked grade text
        // otherwise.
        return _isCourseAvailableToStudent ? newUrl : null;
      default:
        return _isCourseAvailableToStudent ? "<a href=\"" + newUrl + "\"><strong>" + gradeStr + "</strong></a>" : gradeStr;
    }

  }

  /**
   * Links to the provider's own view URI when the helper says it can show multiple attempts
   * directly, otherwise to the gradebook's attempt list page.
   */
  protected String createAttemptListLink(ScoreProvider scoreProvider, String viewURI, String gradeStr, DISPLAY_MODE mode) {
    if (mode.equals(DISPLAY_MODE.GRADE_STRING_ONLY)) {
      return gradeStr;
    }

    String newUrl;
    if (ScoreProviderHelper.getInstance().supportsViewMultipleAttemptsDirectly(scoreProvider.getHandle())) {
      newUrl = viewURI;
    } else {
      newUrl = "/webapps/gradebook/do/student/viewAttempts?method=list";
    }

    newUrl = UrlUtil.addParameterToUrl(newUrl, "course_id", _bookData.getBookId().toExternalString(), false);
    newUrl = UrlUtil.addParameterToUrl(newUrl, "outcome_definition_id", _item.getId().toExternalString(), false);
    // getGrade never reaches this with a null grade, but other callers may, so outcome_id is added
    // only when a grade exists.
    if (_grade != null) {
      newUrl = UrlUtil.addParameterToUrl(newUrl, "outcome_id", _grade.getId().toExternalString(), false);
    }

    switch (mode) {
      case GRADE_URL_ONLY:
        return _isCourseAvailableToStudent ? newUrl : null;
      default:
        return _isCourseAvailableToStudent ? "<a href=\"" + newUrl + "\"><strong>" + gradeStr + "</strong></a>" : gradeStr;
    }
  }

  public String getPersistUtilId() {
    return PersistUtil.createExternalIdString(_item.getId());
  }

  public Id getAssessmentId() {
    return _item.getAssessmentId();
  }

  /**
   * @param reviewActionUrl the reviewActionUrl to set
   */
  public void setReviewActionUrl(String reviewActionUrl) {
    _reviewActionUrl = reviewActionUrl;
  }

  /**
   * @return the reviewActionUrl
   */
  public String getReviewActionUrl() {
    return _reviewActionUrl;
  }

  /**
   * Indicates whether or not this row was graded anonymously.
   */
  public boolean isGradedAnonymously() {
    return (_grade == null) ? false : _grade.isGradedAnonymously();
  }

  /**
   * Items without delegated grading always allow grader feedback. Delegated items need a grade
   * whose staged feedback mode is not NONE, and a null mode counts as allowed.
   */
  public boolean isCanShowStudentGradersFeedback() {
    if ((_item != null) && _item.isDelegatedGrading()) {
      if (_grade == null) {
        return false;
      } else {
        ShowStagedFeedbackMode showMode = _grade.getShowStagedFeedBackMode();

        return (showMode == null) || (showMode != ShowStagedFeedbackMode.NONE);
      }
    }

    return true;
  }
}
