/*
 * Implements GradebookManager as a facade that forwards each call to one of ten per-area managers:
 * attempts, grades, items, gradebook-wide operations, student info, grading schemas, grading
 * periods, custom views and grade history. The constructor builds all ten once and keeps them in
 * final fields, so the routing is fixed for the facade's lifetime and the facade adds no mutable
 * state of its own. Most methods are single-line pass-throughs. Only
 * canChangeAnonymousGradingSetting, checkUserInContextCanAccessCourse and the two-step
 * getGradebookItem(courseId, itemId) contain logic of their own.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.base.Metadata;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.CustomViewManager;
import blackboard.platform.gradebook2.DefaultGradingSchema;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeDTO;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeHistoryManager;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.StageableAttempt;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * One instance serves one securityCheck setting: the flag is applied at construction and cannot be
 * changed later. A caller that needs the other setting must build a second facade.
 */
public class GradebookManagerFacade implements GradebookManager
{


  /**
   * Attempt manager built with the no-argument constructor, so the facade's securityCheck flag
   * never reaches it. Most attempt operations are routed here, including creation, lookup, grade
   * updates, removal, posting and staged-attempt deletion.
   */
  private final AttemptManager _attemptMgr;
  /**
   * Second attempt manager, built with securityCheck. Eight calls go here instead of to
   * _attemptMgr: bonus attempts, grade-attempt id lookup, loading and applying reconciliation,
   * creating and pruning delegated attempts, staged-feedback visibility, and loading anonymous
   * rows.
   */
  private final AttemptManager _secureAttemptMgr;
  private final GradeManager _gradeMgr;
  /**
   * Declared as the concrete class rather than an interface, so every call routed here binds to
   * GradableItemManagerImpl's own methods.
   */
  private final GradableItemManagerImpl _itemMgr;
  /**
   * Receives gradebook-wide calls: book data, settings, categories, groups, import, layout and
   * every handle*Notification and deanonymize* call in this facade.
   */
  private final GradebookManagerImpl _bookMgr;
  private final GCStudentInfoManagerImpl _studentInfoMgr;
  private final GradingSchemaManagerImpl _schemaMgr;
  private final GradingPeriodManagerImpl _gradingPeriodMgr;
  private final CustomViewManager _customViewMgr;
  private final GradeHistoryManager _gradeHistoryMgr;

  // _attemptMgr never checks security; all other managers follow securityCheck
  public GradebookManagerFacade(boolean securityCheck)
  {
    _attemptMgr = new AttemptManagerImpl();
    _secureAttemptMgr = new AttemptManagerImpl(securityCheck);
    _gradeMgr = new GradeManagerImpl(securityCheck);
    _itemMgr = new GradableItemManagerImpl(securityCheck);
    _bookMgr = new GradebookManagerImpl(securityCheck);
    _studentInfoMgr = new GCStudentInfoManagerImpl(securityCheck);
    _schemaMgr = new GradingSchemaManagerImpl(securityCheck);
    _gradingPeriodMgr = new GradingPeriodManagerImpl(securityCheck);
    _customViewMgr = new CustomViewManagerImpl(securityCheck);
    _gradeHistoryMgr = new GradeHistoryManagerImpl(securityCheck);
  }


  public boolean addBonusAttempt(Id gradeId)
  {
    // Uses the securityCheck-built attempt manager, unlike createAttempt and prepareNewAttempt.
    // The boolean result is returned as given.
    return _secureAttemptMgr.addBonusAttempt(gradeId);
  }


  public void clearHistory(Id courseId) throws BbSecurityException
  {
    // Any BbSecurityException raised by the history manager propagates to the caller unchanged.
    _gradeHistoryMgr.clearHistory(courseId);
  }


  public void copyGradingSchema(Id srcSchemaId, String newTitle) throws PersistenceRuntimeException, KeyNotFoundException,
      BbSecurityException
  {
    // Returns nothing, so a caller that needs the new schema has to look it up afterwards, for
    // example through getGradingSchemaForCourse or getGradingSchemaNames.
    _schemaMgr.copyGradingSchema(srcSchemaId, newTitle);
  }


  public AttemptDetail createAttempt(Id gradeId, Id courseMembershipId)
  {
    // Uses the attempt manager that did not receive securityCheck. It takes the same arguments as
    // prepareNewAttempt; the two differ only in which manager method runs.
    return _attemptMgr.createAttempt(gradeId, courseMembershipId);
  }


  public AttemptDetail prepareNewAttempt(Id gradeId, Id courseMembershipId)
  {
    // Same manager and signature as createAttempt. Only the called method differs.
    return _attemptMgr.prepareNewAttempt(gradeId, courseMembershipId);
  }


  public void createCumulativeFormulaItem(GradableItem item, String formula, Map<String, Id> aliasMap)
      throws PersistenceRuntimeException, BbSecurityException
  {
    // The formula text and the aliasMap, which maps alias strings to item Ids, are passed through
    // together and unmodified.
    _itemMgr.createCumulativeFormulaItem(item, formula, aliasMap);
  }


  public void createCustomView(GradebookCustomView g) throws BbSecurityException
  {
    // The view object is handed over as given. Any Id assignment happens inside the custom-view
    // manager.
    _customViewMgr.createCustomView(g);
  }


  public GradableItem createGradableItem(String title, Id courseId, double points, String linkId, String scoreProviderHandle,
      String categoryTitle, String schemaTitle,
      boolean isLimitedAttendance)
  {
    // This overload names the category and schema by title and has no visibility, forum,
    // notification or due-date arguments. The next overload takes the schema by Id instead.
    return _itemMgr.createGradableItem(title, courseId, points, linkId, scoreProviderHandle, categoryTitle, schemaTitle,
        isLimitedAttendance);
  }


  public GradableItem createGradableItem(String title,
                                         Id courseId,
                                         double points,
                                         String linkId,
                                         String scoreProviderHandle,
                                         String categoryTitle,
                                         Id schemaId,
                                         boolean visibleToStudent,
                                         boolean isLimitedAttendance,
                                         Id forumId,
                                         boolean notify,
                                         Calendar dueDate)
  {
    // The twelve arguments are forwarded in their declared order. Reordering the parameters of
    // either signature would silently swap same-typed values such as visibleToStudent,
    // isLimitedAttendance and notify.
    return _itemMgr.createGradableItem(title, courseId, points, linkId, scoreProviderHandle, categoryTitle, schemaId,
        visibleToStudent, isLimitedAttendance, forumId, notify, dueDate);
  }


  public void createGradingPeriod(GradingPeriod g, boolean associate) throws BbSecurityException
  {
    // The associate flag is forwarded as given. associatePeriodToItems offers the same linking as
    // a separate later step.
    _gradingPeriodMgr.createGradingPeriod(g, associate);
  }


  public void createGradingSchema(GradingSchema s) throws BbSecurityException
  {
    // One-argument form. Use the overload below when the symbol-processing choice must be
    // explicit.
    _schemaMgr.createGradingSchema(s);
  }


  public void createGradingSchema(GradingSchema s, boolean processSymbols) throws BbSecurityException
  {
    // Passes processSymbols through to the schema manager.
    _schemaMgr.createGradingSchema(s, processSymbols);
  }


  public void createStudentInfoLayout(GradebookStudentInfoLayout l) throws BbSecurityException
  {
    // Layouts can also be created implicitly: getStudentInfoLayouts with persistIfNotExist set.
    _studentInfoMgr.createStudentInfoLayout(l);
  }


  public void deleteGradebookItem(Id itemId) throws PersistenceRuntimeException, BbSecurityException
  {
    // Void form with no emptiness check. deleteGradebookItem(Id, Boolean) adds onlyIfEmpty and
    // reports a result.
    _itemMgr.deleteGradebookItem(itemId);
  }


  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.GradebookManager#getGradeAttemptId(blackboard.platform.gradebook2.GradableItem,
   * blackboard.platform.gradebook2.GradeDetail)
   */
  public Id getGradeAttemptId(GradableItem item, GradeDetail detail)
  {
    // Routed to the securityCheck-built attempt manager, even though the signature declares no
    // BbSecurityException.
    return _secureAttemptMgr.getGradeAttemptId(item, detail);
  }


  public List<Id> getAttemptIds(Id itemId,
                                AttemptManager.AttemptSelectionOption type,
                                Calendar startDate,
                                Calendar endDate) throws BbSecurityException
  {
    // Goes to the attempt manager without securityCheck, although the signature declares
    // BbSecurityException. The selection option and both dates are passed through untouched.
    return _attemptMgr.getAttemptIds(itemId, type, startDate, endDate);
  }


  public List<Id> getStudentAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Id courseId)
      throws BbSecurityException
  {
    // Same manager as getAttemptIds. Here the selection is scoped by course instead of by a date
    // range.
    return _attemptMgr.getStudentAttemptIds(itemId, type, courseId);
  }


  public List<AttemptDetail> getAttempts(Id gradableItemId, Id courseMembershipId)
  {
    // Lookup is by item and course membership, not by user.
    return _attemptMgr.getAttempts(gradableItemId, courseMembershipId);
  }


  public AttemptDetail getAttempt(Id attemptId)
  {
    // Twin of getAttemptWithException on the same manager. Only the latter declares
    // KeyNotFoundException for a missing attempt.
    return _attemptMgr.getAttempt(attemptId);
  }


  public AttemptDetail getAttemptWithException(Id attemptId) throws KeyNotFoundException
  {
    // Use this form when a missing attempt should surface as a KeyNotFoundException.
    return _attemptMgr.getAttemptWithException(attemptId);
  }


  public Integer getAttemptCountWithGroupAttemptId(Id groupAttmeptId)
  {
    // The boxed Integer from the manager is returned as is, without unboxing.
    return _attemptMgr.getAttemptCountWithGroupAttemptId(groupAttmeptId);
  }


  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId, Id userId, Id courseId)
  {
    // Filters by status, item, user and course in a single call.
    return _attemptMgr.getAttemptsByStatusItemIdAndUserId(status, itemId, userId, courseId);
  }


  public ReconcileGradesView loadReconcileGradesView(Id gradableItemId) throws PersistenceRuntimeException,
      BbSecurityException, ConnectionNotAvailableException, PersistenceException, SQLException
  {
    // Uses the securityCheck-built attempt manager. The manager's SQL and persistence exceptions
    // all propagate through this signature.
    return _secureAttemptMgr.loadReconcileGradesView(gradableItemId);
  }


  public void reconcileGrade(Id attemptId,
                             GradableItem gradableItem,
                             String gradeTextInput,
                             ReconciliationMode custom,
                             CoreGradedRubricRequest reconciledCoreGradedRubricRequest,
                             FormattedText reconciledFeedback,
                             Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    // Uses the securityCheck-built manager. The boxed showStagedFeedbackToStudent, including a
    // null value, reaches the manager unchanged.
    _secureAttemptMgr.reconcileGrade(attemptId, gradableItem, gradeTextInput, custom, reconciledCoreGradedRubricRequest,
        reconciledFeedback, showStagedFeedbackToStudent);
  }


  public BookData getBookData(BookDataRequest req) throws GradebookException, BbSecurityException
  {
    // Builds nothing itself: the request object fully determines what the gradebook manager
    // returns.
    return _bookMgr.getBookData(req);
  }


  public Map<String, FormattedText> getComments(Id userId, Id itemId) throws BbSecurityException
  {
    // The returned map is keyed by String and holds FormattedText values, exactly as the grade
    // manager builds it.
    return _gradeMgr.getComments(userId, itemId);
  }


  public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId) throws BbSecurityException
  {
    // Two-argument form. The overload below adds the feedback flag.
    return _gradeMgr.getCourseGrade(courseId, studentId);
  }


  public GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId, boolean feedback) throws BbSecurityException
  {
    // Passes the feedback flag through to the grade manager.
    return _gradeMgr.getCourseGrade(courseId, studentId, feedback);
  }


  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId, Id gradableItemId, Calendar since)
      throws BbSecurityException
  {
    // Unpaged form. The overload below adds ordering and paging.
    return _gradeHistoryMgr.getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since);
  }


  public List<GradeHistoryEntry> getCourseGradeHistoryViewableByCurrentUser(Id courseId,
                                                                            Id gradableItemId,
                                                                            Calendar since,
                                                                            boolean ascending,
                                                                            int currentPage,
                                                                            int resultsPerPage) throws BbSecurityException
  {
    // ascending, currentPage and resultsPerPage are forwarded without validation. Pair this with
    // the count method below to compute the number of pages; for example, 45 entries at 20 per
    // page need 3 pages.
    return _gradeHistoryMgr.getCourseGradeHistoryViewableByCurrentUser(courseId, gradableItemId, since, ascending,
        currentPage, resultsPerPage);
  }


  public int getCourseGradeHistoryViewableByCurrentUserCountBySince(Id courseId, Id gradableItemId, Calendar since)
      throws BbSecurityException
  {
    // Takes the same filters as the paged history query, which makes it suitable for sizing that
    // query's pages.
    return _gradeHistoryMgr.getCourseGradeHistoryViewableByCurrentUserCountBySince(courseId, gradableItemId, since);
  }


  public CourseUserInformation getCourseUserInfo(Id courseUserId) throws KeyNotFoundException, BbSecurityException
  {
    // Takes a course-user Id, not a user Id.
    return _studentInfoMgr.getCourseUserInfo(courseUserId);
  }


  public CumulativeGradingFormula getCumulativeFormulaForItem(Id itemId) throws PersistenceRuntimeException,
      KeyNotFoundException, BbSecurityException
  {
    // Returns the stored formula for a calculated item. createCumulativeFormulaItem is the
    // matching write.
    return _itemMgr.getCumulativeFormulaForItem(itemId);
  }


  public GradebookCustomView getCustomView(Id customViewId) throws KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException
  {
    // The view id is not checked against a course here. validateCustomViewBelongsToCourse does
    // that check.
    return _customViewMgr.getCustomView(customViewId);
  }


  public List<GradebookCustomView> getCustomViews(Id courseId, long bookVersion) throws BbSecurityException
  {
    // bookVersion is forwarded so the manager can scope the list to that gradebook version.
    return _customViewMgr.getCustomViews(courseId, bookVersion);
  }


  public DefaultGradingSchema getDefaultGradingSchema() throws KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException
  {
    // The matching write is modifyDefaultGradingSchema.
    return _schemaMgr.getDefaultGradingSchema();
  }


  public List<GradebookCustomView> getFavoriteCustomViews(Id courseId) throws BbSecurityException
  {
    // The favorite flag is set through setFavoriteCustomView.
    return _customViewMgr.getFavoriteCustomViews(courseId);
  }


  public GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId) throws KeyNotFoundException, BbSecurityException
  {
    // Takes an item Id and a course-user Id. getOrCreateGradeId uses the same pair in the reverse
    // order.
    return _gradeMgr.getGrade(gradeableItemId, courseUserId);
  }


  public Id getOrCreateGradeId(Id courseUserId, Id itemId)
  {
    // Argument order is (courseUserId, itemId), the reverse of getGrade.
    return _gradeMgr.getOrCreateGradeId(courseUserId, itemId);
  }


  public GradeDetail getGradeDetailWithAttemptsAndHistory(Id itemId, Id userId) throws BbSecurityException
  {
    // Loads the heavy detail, as the name says. getSuperLightGradeDetailByAttempt and
    // getGradeDetailById return a detail with less loading.
    return _gradeMgr.getGradeDetailWithAttemptsAndHistory(itemId, userId);
  }


  @Deprecated
  public GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException
  {
    // Calls through this rather than straight to _gradeMgr, so a subclass that overrides
    // getGradeDetailWithAttemptsAndHistory also changes this method.
    return this.getGradeDetailWithAttemptsAndHistory(itemId, courseUserId);
  }


  public GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException
  {
    // Looks up by attempt Id. The grade manager resolves the grade that owns that attempt.
    return _gradeMgr.getGradeDetailForAttempt(attemptId);
  }


  public GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException
  {
    // Lighter sibling of getGradeDetailForAttempt, keyed the same way.
    return _gradeMgr.getSuperLightGradeDetailByAttempt(attemptId);
  }


  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback)
  {
    // Two-argument form. The overload below adds a version.
    return _gradeMgr.getGradesForItem(itemId, includeNotesAndFeedback);
  }


  public List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback, long version)
  {
    // The version is forwarded, so the grade manager can restrict the result to that version.
    return _gradeMgr.getGradesForItem(itemId, includeNotesAndFeedback, version);
  }


  public List<CourseUserInformation> getStudentList(Id courseId)
  {
    // Course-wide list. The next method limits the list to one grader.
    return _gradeMgr.getStudentList(courseId);
  }


  public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId)
  {
    // Takes the grader's course-membership Id, not a course Id.
    return _gradeMgr.getStudentListByLimitedGrader(graderCourseMembershipId);
  }


  public GradableItem getGradebookItem(Id gradeableItemId) throws KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException
  {
    // Checked item lookup. Besides returning the item, it is also used as a gate by
    // getGradebookItem(courseId, itemId).
    return _itemMgr.getGradebookItem(gradeableItemId);
  }


  public List<GradableItem> getGradebookItems(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    // Single-argument form. The overloads below add an instructor flag, a book version, a
    // calculated-item filter or a filter object.
    return _itemMgr.getGradebookItems(courseId);
  }


  @Override
  public List<GradableItem> getGradebookItems(Id courseId, boolean forInstructor, long bookVersionNumber)
      throws PersistenceRuntimeException, BbSecurityException
  {
    // forInstructor and bookVersionNumber are forwarded unchanged.
    return _itemMgr.getGradebookItems(courseId, forInstructor, bookVersionNumber);
  }

  
  public List<GradableItem> getGradebookItems(Id courseId, boolean forInstructor, long bookVersionNumber, boolean nonCalculatedItemsOnly)
      throws BbSecurityException
  {
    // nonCalculatedItemsOnly narrows the result. getNonCalculatedGradableItems is the course-only
    // form of the same narrowing.
    return _itemMgr.getGradebookItems(courseId, forInstructor, bookVersionNumber, nonCalculatedItemsOnly);
  }
  
  
  public List<GradableItem> getGradebookItems(Id courseId, GradableItemManager.GradebookItemsFilter filter) throws BbSecurityException
  {
    // Filtering follows the GradableItemManager.GradebookItemsFilter value passed in.
    return _itemMgr.getGradebookItems(courseId, filter);
  }


  public List<GradableItem> getGradebookItems(Id courseId, GradableItemManager.GradebookItemsFilter filter, boolean visibleOnly)
      throws BbSecurityException
  {
    // Adds visibleOnly on top of the filter.
    return _itemMgr.getGradebookItems(courseId, filter, visibleOnly);
  }


  public List<GradableItem> getNonCalculatedGradableItems(Id courseId) throws BbSecurityException
  {
    // Unlike most item lookups here, this signature declares no PersistenceRuntimeException.
    return _itemMgr.getNonCalculatedGradableItems(courseId);
  }


  public List<GradableItem> getGradebookItemsByCategory(Id categoryId)
  {
    // Keyed by category Id alone; no course is passed.
    return _itemMgr.getGradebookItemsByCategory(categoryId);
  }


  public GradableItem getGradebookItemWithoutSecurityCheck(Id courseId, Id gradeableItemId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {
    // Declares no BbSecurityException, unlike getGradebookItem. The item is resolved within the
    // given course.
    return _itemMgr.getGradebookItemWithoutSecurityCheck(courseId, gradeableItemId);
  }


  public GradableItem getGradebookItem(Id courseId, Id gradeableItemId) throws KeyNotFoundException,
      PersistenceRuntimeException, BbSecurityException
  {
    // The returned item is discarded. This call runs only for the exceptions it can raise, so a
    // key or security failure stops the method before the course-scoped lookup below.
    _itemMgr.getGradebookItem(gradeableItemId);
    // Reached only if the checked lookup above returned normally. The item is then read again,
    // this time scoped by courseId.
    return _itemMgr.getGradebookItemWithoutSecurityCheck(courseId, gradeableItemId);
  }


  public GradableItem getGradebookItemByAssessmentId(Id assessmentId) throws PersistenceRuntimeException, BbSecurityException
  {
    // Lookup by assessment Id. The result is returned without a null check here.
    return _itemMgr.getGradebookItemByAssessmentId(assessmentId);
  }


  public GradableItem getGradebookItemByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    // Single-item form. getGradebookItemsByContentId returns every match as a list.
    return _itemMgr.getGradebookItemByContentId(contentId);
  }

     public List<GradableItem> getGradebookItemsByContentId(Id contentId)
        throws PersistenceRuntimeException, BbSecurityException
      {
        // List form of the content-Id lookup, for content linked to more than one item.
        return _itemMgr.getGradebookItemsByContentId(contentId);
      }  


  public List<GradableItem> getGradebookItemsByGradingPeriod(Id gradingPeriodId, long bookVersionNumber)
      throws PersistenceRuntimeException, BbSecurityException
  {
    // Both the period and the book version are forwarded.
    return _itemMgr.getGradebookItemsByGradingPeriod(gradingPeriodId, bookVersionNumber);
  }


  public Double calculatePointsPossibleForCalculatedColumn(GradableItem item)
  {
    // Returns a boxed Double, so a null from the manager passes straight through.
    return _itemMgr.calculatePointsPossibleForCalculatedColumn(item);
  }


  public Integer getItemsCountOfCalculatedColumn(GradableItem item)
  {
    // Boxed Integer, returned as given.
    return _itemMgr.getItemsCountOfCalculatedColumn(item);
  }


  public GradebookSettings getGradebookSettings(Id courseId) throws BbSecurityException
  {
    // Course-level settings read. updateNumFrozenColumnsSetting is one of the writes.
    return _bookMgr.getGradebookSettings(courseId);
  }


  public GradebookType getGradebookType(Id typeId) throws KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException
  {
    // Looks up a single type by its own Id.
    return _bookMgr.getGradebookType(typeId);
  }


  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException
  {
    // Returns every type of the course as a list.
    return _bookMgr.getGradebookTypeForCourse(courseId);
  }


  public List<GradingPeriod> getGradingPeriods(Id courseId) throws BbSecurityException
  {
    // The list is returned in the manager's order. updateGradingPeriodPosition changes that
    // position.
    return _gradingPeriodMgr.getGradingPeriods(courseId);
  }


  public GradingSchema getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    // Checks no ownership. validateGradingSchemaBelongsToCourse does that separately.
    return _schemaMgr.getGradingSchema(id);
  }


  public List<GradingSchema> getGradingSchemaForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException
  {
    // Course-only form. The overload below adds a book version.
    return _schemaMgr.getGradingSchemaForCourse(courseId);
  }


  public List<GradingSchema> getGradingSchemaForCourse(Id courseId, long bookVersion) throws PersistenceRuntimeException,
      BbSecurityException
  {
    // bookVersion is forwarded to scope the result.
    return _schemaMgr.getGradingSchemaForCourse(courseId, bookVersion);
  }


  public GradingSchema getGradingSchemaIdForCourseAndType(Id courseId, BaseGradingSchema.Type type)
      throws PersistenceRuntimeException, BbSecurityException
  {
    // Despite the Id in its name, it returns a GradingSchema object.
    return _schemaMgr.getGradingSchemaIdForCourseAndType(courseId, type);
  }


  public List<String> getGradingSchemaNames(Id courseId, String name) throws PersistenceRuntimeException, BbSecurityException
  {
    // Both the course and the name string are forwarded. The returned titles come from the schema
    // manager.
    return _schemaMgr.getGradingSchemaNames(courseId, name);
  }


  public List<GradingSchema> getGradingSchemasWithSymbols(Id courseId, long bookVersionNumber) throws PersistenceRuntimeException,
      BbSecurityException
  {
    // Schemas loaded with their symbols, scoped to the given book version.
    return _schemaMgr.getGradingSchemasWithSymbols(courseId, bookVersionNumber);
  }


  public List<GroupView> getGroups(Id courseId, boolean includeMemberships) throws BbSecurityException
  {
    // includeMemberships is passed through to control whether memberships are loaded.
    return _bookMgr.getGroups(courseId, includeMemberships);
  }


  public Map<String, Object> getInfoForReport(Id courseId, boolean isOrg) throws BbSecurityException
  {
    // The result is an untyped map. Keys and value types are set by the gradebook manager, so
    // callers must cast.
    return _bookMgr.getInfoForReport(courseId, isOrg);
  }


  public int getNumCourseGradeHistoryViewableByCurrentUser(Id courseId) throws BbSecurityException
  {
    // Total count, with no item or date filter, unlike
    // getCourseGradeHistoryViewableByCurrentUserCountBySince.
    return _gradeHistoryMgr.getNumCourseGradeHistoryViewableByCurrentUser(courseId);
  }


  public List<GradebookStudentInfoLayout> getStudentInfoLayouts(Id courseId, boolean loadFromSettingsIfNotExist,
                                                                boolean persistIfNotExist) throws BbSecurityException
  {
    // The two flags are forwarded as given. With persistIfNotExist set, a read can also write
    // layouts.
    return _studentInfoMgr.getStudentInfoLayouts(courseId, loadFromSettingsIfNotExist, persistIfNotExist);   
  }


  public void handleClearAttemptGradeNotification(Id gradeItemId, Id attemptDetailId, Id courseUserId)
  {
    // Each handle*Notification method below forwards its arguments to the gradebook manager in the
    // same order and returns nothing.
    _bookMgr.handleClearAttemptGradeNotification(gradeItemId, attemptDetailId, courseUserId);
  }


  public void handleClearAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId)
  {
    // Takes an attempt Id. The method above takes the Id of a graded attempt detail.
    _bookMgr.handleClearAttemptNotification(gradeItemId, attemptId, courseUserId);
  }


  public void handleGradeAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId, boolean autoGrade)
  {
    // Id form. The overloads below take a SubmissionAttempt or an AttemptDetail instead.
    _bookMgr.handleGradeAttemptNotification(gradeItemId, attemptId, courseUserId, autoGrade);
  }


  public void handleGradeSubmissionAttemptNotification(Id gradeItemId, SubmissionAttempt attempt, Id courseUserId, boolean autoGrade)
  {
    // Submission-attempt variant; autoGrade is passed through.
    _bookMgr.handleGradeSubmissionAttemptNotification(gradeItemId, attempt, courseUserId, autoGrade);
  }


  public void handleGradeAttemptNotification(Id gradeItemId, AttemptDetail attempt, Id courseUserId, boolean autoGrade)
  {
    // Object variant of the Id-based overload above.
    _bookMgr.handleGradeAttemptNotification(gradeItemId, attempt, courseUserId, autoGrade);
  }


  public void handleGradeDetailNotification(Id gradeItemId, Id gradeDetailId, Id courseUserId)
  {
    // Id form. The next overload takes the GradeDetail object.
    _bookMgr.handleGradeDetailNotification(gradeItemId, gradeDetailId, courseUserId);
  }


  public void handleGradeDetailNotification(Id gradeItemId, GradeDetail gradeDetail, Id courseUserId)
  {
    // Object form of the grade-detail notification.
    _bookMgr.handleGradeDetailNotification(gradeItemId, gradeDetail, courseUserId);
  }


  public void handleGradeItemDeleteNotification(GradableItem gradeItem)
  {
    // Takes the whole item. The item Id alone is not enough here.
    _bookMgr.handleGradeItemDeleteNotification(gradeItem);
  }


  public void handlesNotification(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem)
  {
    // Both the new and the old item are forwarded, so the gradebook manager can compare them;
    // isNewItem marks creation.
    _bookMgr.handlesNotification(gradeItem, isNewItem, oldGradeItem);
  }


  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem)
  {
    // Pairs with deleteNeedsReconciliationNotification below.
    _bookMgr.createOrUpdateNeedsReconciliationNotification(gradableItem);
  }


  public void deleteNeedsReconciliationNotification(GradableItem gradableItem)
  {
    // Removes what createOrUpdateNeedsReconciliationNotification created, for the same item.
    _bookMgr.deleteNeedsReconciliationNotification(gradableItem);
  }


  public void hideItem(long coursePk1, String itemId) throws BbSecurityException
  {
    // Uses a raw long course key and a String item id, not Id objects.
    _itemMgr.hideItem(coursePk1, itemId);

  }


  public Map<String, Object> importGradebook(CsvGradebookData data,
                                             List<CsvGradableItem> resolvedItems,
                                             Id courseId,
                                             Set<SimpleGradeInfo> gradeChangeSet) throws BbSecurityException
  {
    // gradeChangeSet is handed to the gradebook manager as is. The untyped result map is returned
    // unchanged.
    return _bookMgr.importGradebook(data, resolvedItems, courseId, gradeChangeSet);
  }


  public boolean isLoggingControlAvailable(Course.ServiceLevel sl) throws BbSecurityException
  {
    // Takes only a service level; no course is involved.
    return _gradeHistoryMgr.isLoggingControlAvailable(sl);
  }


  public boolean isLoggingEnabledForCourse(Id courseId, Course.ServiceLevel sl) throws BbSecurityException
  {
    // Course-scoped check at the given service level. setGradebookCourseAvailability is the
    // matching write.
    return _gradeHistoryMgr.isLoggingEnabledForCourse(courseId, sl);
  }


  public boolean isLoggingEnabledForSystem(Course.ServiceLevel sl) throws BbSecurityException
  {
    // System-wide check, with no course.
    return _gradeHistoryMgr.isLoggingEnabledForSystem(sl);
  }


  public boolean isLoggingDeletionAllowed(Course.ServiceLevel sl) throws BbSecurityException
  {
    // Asks whether history deletion is allowed at this service level. clearHistory performs the
    // deletion.
    return _gradeHistoryMgr.isLoggingDeletionAllowed(sl);
  }


  public void modifyDefaultGradingSchema(DefaultGradingSchema schema) throws BbSecurityException
  {
    // Write counterpart of getDefaultGradingSchema.
    _schemaMgr.modifyDefaultGradingSchema(schema);
  }


  public void persist(GradebookType category) throws BbSecurityException
  {
    // Takes a GradebookType, which the parameter calls category. removeUserDefinedGradebookType is
    // the inverse.
    _bookMgr.persist(category);
  }


  public void persistGradebookItem(GradableItem g) throws BbSecurityException
  {
    // Simplest save. The overloads below add the previous item, a schema-change flag or a notify
    // flag.
    _itemMgr.persistGradebookItem(g);
  }


  public void persistGradebookItem(GradableItem g, GradableItem oldItem) throws BbSecurityException
  {
    // The previous state goes in second here. The three-argument overload takes it first.
    _itemMgr.persistGradebookItem(g, oldItem);
  }


  public void persistGradebookItem(GradableItem g, boolean primarySchemaChangedFromText) throws BbSecurityException
  {
    // The flag reports that the primary schema changed from a text schema.
    _itemMgr.persistGradebookItem(g, primarySchemaChangedFromText);

  }


  public void persistGradebookItem(GradableItem oldItem, GradableItem g, boolean notify) throws BbSecurityException
  {
    // Argument order is (oldItem, g), the reverse of the two-item overload above.
    _itemMgr.persistGradebookItem(oldItem, g, notify);

  }


  public void removeAttempt(Id attemptId) throws BbSecurityException
  {
    // Unchecked attempt manager, keyed by Id. An overload near the end takes the AttemptDetail.
    _attemptMgr.removeAttempt(attemptId);

  }


  public void removeCustomView(Id id) throws BbSecurityException
  {
    // Removes the view by its Id.
    _customViewMgr.removeCustomView(id);

  }


  public void removeGradingPeriod(Id id) throws BbSecurityException
  {
    // Removes the period by its Id.
    _gradingPeriodMgr.removeGradingPeriod(id);
  }


  public void removeGradingSchema(Id id) throws BbSecurityException
  {
    // Removes the schema by its Id.
    _schemaMgr.removeGradingSchema(id);
  }


  public void removeUserDefinedGradebookType(Id id, Id courseId) throws BbSecurityException, KeyNotFoundException
  {
    // Requires the course Id together with the type Id, and can throw KeyNotFoundException.
    _bookMgr.removeUserDefinedGradebookType(id, courseId);
  }


  public List<Metadata> setAllB2navItems()
  {
    // Despite the set prefix, it takes no input and returns the gradebook manager's Metadata list.
    return _bookMgr.setAllB2navItems();
  }
  
  
  public Map<String, Object> setColumnStudentVisibility(long lKey, boolean bVisibleTo) throws BbSecurityException
  {
    // Uses a raw long key. The untyped map is returned from the student-info manager unchanged.
    return _studentInfoMgr.setColumnStudentVisibility(lKey, bVisibleTo);
  }
 

  public long setComments(Id userId,
                          Id itemId,
                          FormattedText studentComments,
                          FormattedText instructorComments,
                          boolean studentCommentsChanged,
                          boolean instructorCommentsChanged) throws BbSecurityException
  {
    // The two changed flags tell the grade manager which of the comment texts to apply. The
    // returned long comes from the grade manager.
    return _gradeMgr.setComments(userId, itemId, studentComments, instructorComments, studentCommentsChanged,
        instructorCommentsChanged);
  }


  public void setGradebookCourseAvailability(Id courseId, Course.ServiceLevel sl, boolean enable) throws BbSecurityException
  {
    // The course and service level are forwarded with the enable flag.
    _gradeHistoryMgr.setGradebookCourseAvailability(courseId, sl, enable);
  }


  public void setFavoriteCustomView(Id customViewId, boolean favorite) throws BbSecurityException
  {
    // Sets or clears the favorite flag that getFavoriteCustomViews reads.
    _customViewMgr.setFavoriteCustomView(customViewId, favorite);
  }


  public void showAllStudentsExcluding(Id courseId, Collection<Id> excludedIds) throws BbSecurityException
  {
   
    // excludedIds is forwarded as given, with no copy made here.
    _studentInfoMgr.showAllStudentsExcluding(courseId, excludedIds);

  }


  public long updateAttemptGrade(AttemptDetail newAttempt,
                                 Id courseUserId,
                                 Id gradableItemId,
                                 CoreGradedRubricRequest coreGradedRubricRequest) throws BbSecurityException
  {
    // Four-argument form, on the unchecked attempt manager. Further overloads add change flags,
    // comments or an HTTP request.
    return _attemptMgr.updateAttemptGrade(newAttempt, courseUserId, gradableItemId, coreGradedRubricRequest);
  }


  public void updateDefaultView(Id courseId, Id defaultGradingPeriod, Id defaultCustomView) throws BbSecurityException
  {
    // Both defaults are set in one call, for the given course.
    _customViewMgr.updateDefaultView(courseId, defaultGradingPeriod, defaultCustomView);
  }


  public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt) throws BbSecurityException
  {
    // Three-argument form. The overload near the end adds clearCommentsIfReturnToNullGrade.
    _gradeMgr.updateExemption(courseUserId, gradableItemId, exempt);
  }


  public void updateGrade(double score, String textInput, Id courseUserId, Id itemId, boolean isAutoPost)
      throws BbSecurityException
  {
    // Score and text input are both forwarded; which one wins is decided by the grade manager. The
    // overload near the end adds clearCommentsIfRevertOverrides.
    _gradeMgr.updateGrade(score, textInput, courseUserId, itemId, isAutoPost);

  }


  public void clearAll(boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    // Clears every attempt of one user on one item. The overload near the end adds
    // clearCommentsIfRevertOverrides.
    _gradeMgr.clearAll(isDelete,courseUserId,itemId);

  }


  public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException
  {
    // Clears only the listed attempts. The overload near the end adds
    // clearCommentsIfRevertOverrides.
    _gradeMgr.clearSelected(attemptIds,isDelete,courseUserId,itemId);
  }


  public long updateAttemptGrade(AttemptDetail attempt,
                                 Id courseUserId,
                                 Id itemId,
                                 CoreGradedRubricRequest coreGradedRubricRequest,
                                 boolean exemptChanged,
                                 boolean notesChanged,
                                 boolean commentsChanged) throws BbSecurityException
  {
    // The three change flags are forwarded so the attempt manager can limit what it writes.
    return _attemptMgr.updateAttemptGrade(attempt, courseUserId, itemId, coreGradedRubricRequest, exemptChanged, notesChanged,
        commentsChanged);
  }


  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score, String textInput)
      throws BbSecurityException
  {
    // Id-and-score form. It builds on no AttemptDetail supplied by the caller.
    return _attemptMgr.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput);
  }


  public void updateAttempt(AttemptDetail attemptDetail) throws BbSecurityException, KeyNotFoundException
  {
    // Single-argument form. The overloads below add clearing and rubric arguments.
    _attemptMgr.updateAttempt(attemptDetail);

  }


  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades)
      throws BbSecurityException, KeyNotFoundException
  {
    // considerClearingGrades is forwarded as given.
    _attemptMgr.updateAttempt(attemptDetail,considerClearingGrades);
  }


  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades, CoreGradedRubricRequest coreGradedRubricRequest)
      throws BbSecurityException, KeyNotFoundException
  {
    // Adds a rubric grading request to the clearing form above.
    _attemptMgr.updateAttempt(attemptDetail,considerClearingGrades,coreGradedRubricRequest);
  }
  

  public void createDelegatedAttempts(GradableItem item)
  {
    // Goes to the securityCheck-built manager. deleteExtraneousDelegatedAttemptsAndUsers is its
    // cleanup counterpart.
    _secureAttemptMgr.createDelegatedAttempts(item);
    
  }


  public void persistAttemptInProgress(AttemptDetail attempt)
  {
    // Routed to the unchecked attempt manager, for an attempt that has not yet been submitted.
    _attemptMgr.persistAttemptInProgress(attempt);
    
  }


  public void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem item, Set<DelegatedGrader> graders)
  {
     // Passes the grader set that should remain. Which attempts and users count as extraneous is
     // decided by the secure manager.
     _secureAttemptMgr.deleteExtraneousDelegatedAttemptsAndUsers(item, graders);
     
  }


  public void updateGrade(GradeDetail detail, boolean overrideIfManualItem, Id courseId) throws BbSecurityException
  {
    // Object form of updateGrade. The flag and course Id are passed along with the detail.
    _gradeMgr.updateGrade(detail, overrideIfManualItem, courseId);
    
  }


  public void updateGradebookItemLayout(Id itemId,
                                        Id gradingPeriodId,
                                        int position,
                                        Id categoryId,
                                        boolean visibility,
                                        boolean isVisibleInAllGradingPeriod) throws BbSecurityException
  {
    // Position, category, visibility and period visibility are all applied in a single call.
    _bookMgr.updateGradebookItemLayout(itemId, gradingPeriodId, position, categoryId, visibility, isVisibleInAllGradingPeriod);
    
  }


  public void updateGradingPeriodPosition(Id gradingPeriodId, int position) throws BbSecurityException
  {
    // The new position is forwarded without range checks.
    _gradingPeriodMgr.updateGradingPeriodPosition(gradingPeriodId, position);
  }


  public void updateNumFrozenColumnsSetting(Id courseId, int iNumFrozenColumns) throws BbSecurityException
  {
    // The frozen-column count is forwarded without range checks.
    _bookMgr.updateNumFrozenColumnsSetting(courseId, iNumFrozenColumns);
    
  }


  public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
      throws BbSecurityException
  {
    // Returns a long from the grade manager. The Id-based overloads below return an Id.
    return _gradeMgr.updateOverride(gd, exemptChanged, notesChanged, commentsChanged);
  }


  public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, boolean isAutoPost)
      throws BbSecurityException
  {
    // Id-based override without comments. It returns an Id, unlike the GradeDetail form.
    return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, isAutoPost);
  }


  public Id updateOverride(Id courseUserId,
                           Id itemId,
                           double score,
                           String textInput,
                           FormattedText comments,
                           boolean isCommentsForStudent) throws BbSecurityException
  {
    // Single comments text, with a boolean that decides whether it is meant for the student.
    return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, comments, isCommentsForStudent);
  }


  public Id updateOverride(Id courseUserId,
                           Id itemId,
                           double score,
                           String textRepresentation,
                           FormattedText comments,
                           FormattedText forStudentComments) throws BbSecurityException
  {
    // Separate instructor and student comment texts. This is the counterpart of the boolean form
    // above.
    return _gradeMgr.updateOverride(courseUserId, itemId, score, textRepresentation, comments, forStudentComments);
  }


  public void updatePublicItemId(Id courseId, Id itemId) throws BbSecurityException
  {
    // Both the course and the item are forwarded.
    _itemMgr.updatePublicItemId(courseId, itemId);
  }


  public void updateStudentInfoLayoutPosition(Id gradebookStudentInfoLayoutId, int position, boolean visible)
      throws BbSecurityException
  {
    
    // position and visible are forwarded as given.
    _studentInfoMgr.updateStudentInfoLayoutPosition(gradebookStudentInfoLayoutId, position, visible);
  }


  public int updateUserVisibility(long studentId, boolean visible) throws BbSecurityException
  {
   
    // Uses a raw long student key. The int result is returned as the manager computes it.
    return _studentInfoMgr.updateUserVisibility(studentId, visible);
  }


  public void addAllAsAttendee(Id itemId, Id groupId)
  {
    // Group membership is keyed here by item Id.
    _gradeMgr.addAllAsAttendee(itemId, groupId);
  }


  public void addAllAsAttendee(String linkRefId, Id groupId)
  {
    // Same operation as the overload above, but the item is located by its link reference String.
    _gradeMgr.addAllAsAttendee(linkRefId,groupId);
  }


  public boolean refreshCalculatedGrades(Id courseId, Id courseMemberId)
  {
    // Refreshes a single member. The overload below refreshes the whole course.
    return _gradeMgr.refreshCalculatedGrades(courseId,courseMemberId);
  }


  public boolean refreshCalculatedGrades(Id courseId)
  {
    // Course-wide refresh. The boolean result comes from the grade manager.
    return _gradeMgr.refreshCalculatedGrades(courseId);
  }


  public void syncAttendanceWithGroups(Id itemId, Collection<Id> groupsSelected)
  {
    // Takes several groups at once. The overloads below take a single group.
    _gradeMgr.syncAttendanceWithGroups(itemId,groupsSelected);
  }


  public void syncAttendanceWithGroup(Id itemId, Id groupId)
  {
    // Single group, with the item given by Id.
    _gradeMgr.syncAttendanceWithGroup(itemId,groupId);
  }


  public void syncAttendanceWithGroup(String linkRefId, Id groupId)
  {
    // Single group, with the item given by its link reference String.
    _gradeMgr.syncAttendanceWithGroup(linkRefId,groupId);
  }


  public Collection<GradeDTO> getStudentChanges(Id courseId, Id studentId, long bookVersion)
  {
    // bookVersion is forwarded, so the grade manager can restrict the result to changes tied to
    // that version.
    return _gradeMgr.getStudentChanges(courseId,studentId,bookVersion);
  }


  public void transferOwnershipToGradeCenter(Id itemId)
  {
    // Item located by Id. The overload below uses the course and a link reference.
    _itemMgr.transferOwnershipToGradeCenter(itemId);
  }


  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid)
  {
    // Item located by course and link reference String.
    _itemMgr.transferOwnershipToGradeCenter(courseId, linkrefid);
  }


  public List<GradableItem> transferOwnershipIfUnlinked(Id gradeCourseId)
  {
    // Returns the list built by the item manager, unchanged.
    return _itemMgr.transferOwnershipIfUnlinked(gradeCourseId);
  }


  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id gradeCourseId)
  {
    // Display-oriented item list for one course.
    return _itemMgr.getGradableItemsForDisplay(gradeCourseId);
  }


  public boolean addGradersToAttemptOwner(Id attemptId,
                                          Id groupAttemptId,
                                          Id gradableItemId,
                                          List<Id> chosenGraderIds) throws KeyNotFoundException, BbSecurityException
  {
    // chosenGraderIds is passed through unchanged. The boolean result comes from the item manager.
    return _itemMgr.addGradersToAttemptOwner(attemptId, groupAttemptId, gradableItemId, chosenGraderIds);
  }


  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId)
  {
    // Returns the collection as built by the item manager. anyColumnsNeedReconciliation is its
    // yes/no form.
    return  _itemMgr.loadNeedsReconciliationColumns(courseId);
  }


  public boolean anyColumnsNeedReconciliation(Id courseId)
  {
    // Boolean shortcut for loadNeedsReconciliationColumns.
    return _itemMgr.anyColumnsNeedReconciliation(courseId);
  }


  public void associatePeriodToItems(GradingPeriod gp) throws BbSecurityException
  {
    // Links an existing period to items, separately from createGradingPeriod's associate flag.
    _gradingPeriodMgr.associatePeriodToItems(gp);
  }


  public GradingPeriod getGradingPeriod(Id gradingPeriodId) throws KeyNotFoundException,
      PersistenceRuntimeException,
      BbSecurityException
  {
    // Checks no course ownership. See validateGradingPeriodBelongsToCourse.
    return _gradingPeriodMgr.getGradingPeriod(gradingPeriodId);
  }


  @Deprecated
  public void updateOverrideComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged, boolean isAutoPost) throws BbSecurityException
  {
    // Deprecated. It still forwards all four arguments to the grade manager.
    _gradeMgr.updateOverrideComments(gd, notesChanged, commentsChanged, isAutoPost);
  }


  public boolean isEmptyItem(Id itemId)
  {
    // Boolean result, as the item manager reports it.
    return _itemMgr.isEmptyItem(itemId);
  }


  public void adjustAttemptGrade(Id attemptId, float delta, String eventKey, boolean notifyUser)
  {
    // delta is a float and is forwarded as given. eventKey and notifyUser travel with it.
    _attemptMgr.adjustAttemptGrade(attemptId, delta, eventKey, notifyUser);    
  }


  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status)
  {
    // A null status is allowed: canChangeAnonymousGradingSetting passes null through the attempt
    // manager obtained from GradebookManagerFactory.
    return _attemptMgr.getAttemptInfos(gradableItemId, status);
  }


  public void removeNonStudentAttempts(Id columnTestOrContentId) throws IllegalArgumentException
  {
    // The Id may be a column, test or content Id. The IllegalArgumentException thrown by the
    // attempt manager propagates.
    _attemptMgr.removeNonStudentAttempts(columnTestOrContentId);
  }


  public void setAttemptToNeedsGrading(Id attemptId, String eventKey, boolean notifyUser)
  {
    // Moves one attempt back to needs-grading, with the same event and notify arguments as
    // setAttemptGrade.
    _attemptMgr.setAttemptToNeedsGrading(attemptId, eventKey, notifyUser);
  }


  public void setAttemptGrade(Id attemptId, double grade, String eventKey, boolean notifyUser)
  {
    // Sets the grade as a double, unlike adjustAttemptGrade's float delta.
    _attemptMgr.setAttemptGrade(attemptId, grade, eventKey, notifyUser);
    
  }


  public void setAttemptIgnored(Id courseId, Id attemptId, boolean ignored)
  {
    // The course Id is required along with the attempt Id.
    _attemptMgr.setAttemptIgnored(courseId, attemptId, ignored);
    
  }


  public void setLimitedAttendance(Id item, boolean isLimited, boolean updateExcusionForLimitedAttendance)
  {
    // Both boolean flags are forwarded to the item manager.
    _itemMgr.setLimitedAttendance(item, isLimited, updateExcusionForLimitedAttendance);
    
  }


  /**
   * Decides whether the item's anonymous-grading setting may be toggled. It starts from a fresh
   * default result object, returns it untouched on the three early exits, and sets canToggle only
   * when it reaches the attempt check. For example, a saved item with 3 attempts and anonymous
   * grading off ends with hasAttempts true and canToggle false.
   */
  public CanToggleAnonymousGradingSettingData canChangeAnonymousGradingSetting(GradableItem gradableItem)
  {
    // Shared by the three early returns, so on those paths the caller gets the object's
    // constructor defaults.
    CanToggleAnonymousGradingSettingData canToggleData = new CanToggleAnonymousGradingSettingData();

    if (gradableItem == null)
    {
      return canToggleData; // safe fallback
    }

    // Gradable items that have no Score Provider are not candidates for anonymous grading
    if (gradableItem.getScoreProviderHandle() == null)
    {
      // Reached when the item has no score provider handle.
      return canToggleData;
    }

    // The Score Provider must support true anonymous grading
    if (!ScoreProviderHelper.getInstance().supportsTrueAnonymousGrading(gradableItem.getScoreProviderHandle()))
    {
      // The provider check runs only after the handle is known to be non-null, so a null handle
      // never reaches ScoreProviderHelper.
      return canToggleData;
    }

    // Wraps the attempt lookup and permission check, so any exception in either falls through to
    // the catch.
    try
    {
      boolean isEnabled = true; // by default toggling is allowed; attempts on the column may restrict it
      // An item without a valid persisted Id cannot have attempts, so the lookup is skipped and
      // canToggle stays true.
      if (PkId.isValid(gradableItem.getId()))
      {
        // ask the Attempt Manager rather than relying on in-memory grades
        List<AttemptInfo> attempts = GradebookManagerFactory.getAttemptManager().getAttemptInfos(gradableItem.getId(), null);
        // An empty or null list leaves isEnabled true and hasAttempts unset, so a column with no
        // attempts can always be toggled.
        if (CollectionUtils.notEmpty(attempts))
        {
          // Set before the branch below, so hasAttempts is true even when toggling is then
          // refused.
          canToggleData.setHasAttempts(true);
          if (!gradableItem.isAnonymousGrading())
          { // Columns with attempts that are not anonymously graded cannot be toggled
            // Example: a column with attempts and anonymous grading off cannot be switched to
            // anonymous.
            isEnabled = false;
          }
          else
          {
            // The branch is reached only when attempts exist and the column is already anonymous.
            isEnabled = GradebookSecurityUtil.userCanDeAnonymizeColumns(); // anonymous-graded column: depends on the current user's permission
          }
        }
      }
      // Written only on the try path. The early returns above leave canToggle at its default.
      canToggleData.setCanToggle(isEnabled);
    }
    catch (Exception e)
    {
      // Logged with the exception, then discarded: the caller receives no error signal beyond the
      // default result.
      LogServiceFactory.getInstance().logError("Failed to load submitted attempts for Assignment", e);
      // A new object is returned rather than canToggleData, so a hasAttempts flag already set
      // before the failure is dropped.
      return new CanToggleAnonymousGradingSettingData(); // Fail any errors safely
    }

    return canToggleData;
  }


  public void deanonymizeItemIfReleasable(Id itemId, boolean performInNewThread)
  {
    // Id form. performInNewThread is forwarded so the gradebook manager decides where the work
    // runs.
    _bookMgr.deanonymizeItemIfReleasable(itemId, performInNewThread);
  }


  public void deanonymizeItemIfReleasable(GradableItem item, boolean performInNewThread) throws BbSecurityException
  {
    // Object form. Unlike the Id form, it declares BbSecurityException.
    _bookMgr.deanonymizeItemIfReleasable(item, performInNewThread);
  }


  public void deanonymizeItemAttemptsUnconditionally(Id itemId) throws BbSecurityException
  {
    // Passes no releasability condition, unlike deanonymizeItemIfReleasable.
    _bookMgr.deanonymizeItemAttemptsUnconditionally(itemId);
    
  }


  public void deanonymizeAllReleasableItems()
  {
    // Takes no arguments. The gradebook manager picks which items qualify.
    _bookMgr.deanonymizeAllReleasableItems();
    
  }

  public void deleteStagedAttemptsByGradableItemId(Id itemId, boolean anonymous) throws PersistenceException
{ 
  // Unchecked attempt manager. The anonymous flag is forwarded, and PersistenceException
  // propagates.
  _attemptMgr.deleteStagedAttemptsByGradableItemId(itemId, anonymous);
}


  public long updateAttemptGrade(AttemptDetail attempt, Id courseUserId, Id gradableItemId) throws BbSecurityException
  {
    // Three-argument form, without a rubric request.
    return _attemptMgr.updateAttemptGrade(attempt, courseUserId, gradableItemId);
  }


  public long updateAttemptGrade(Id courseUserId,
                                 Id itemId,
                                 Id attemptId,
                                 double score,
                                 String textInput,
                                 FormattedText comments,
                                 boolean isCommentsForStudent) throws BbSecurityException
  {
    // Single comments text plus a flag saying whether it is for the student.
    return _attemptMgr.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput,
        comments, isCommentsForStudent);
  }


  public long updateAttemptGrade(Id courseUserId,
                                 Id itemId,
                                 Id attemptId,
                                 double score,
                                 String textInput,
                                 FormattedText comments,
                                 FormattedText forStudentComments) throws BbSecurityException
  {
    // Separate instructor and student comment texts.
    return _attemptMgr.updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput,
        comments, forStudentComments);
  }


  public long updateAttemptGrade(AttemptDetail attempt,
                                 Id courseUserId,
                                 Id itemId,
                                 HttpServletRequest request,
                                 boolean exemptChanged,
                                 boolean notesChanged,
                                 boolean commentsChanged) throws BbSecurityException
  {
    // Forwards the servlet request itself, together with the three change flags.
    return _attemptMgr.updateAttemptGrade(attempt, courseUserId, itemId, request, exemptChanged, notesChanged,
        commentsChanged);
  }


  public double translateTextToScore(GradableItem gradableItem, String input)
  {
    // Converts text input to a numeric score for this item. The conversion rules are the attempt
    // manager's.
    return _attemptMgr.translateTextToScore(gradableItem, input);
  }


  public Id getCourseUserIdFromAttemptId(Id attemptId)
  {
    // Maps an attempt back to its course user.
    return _attemptMgr.getCourseUserIdFromAttemptId(attemptId);
  }


  public boolean canGraderViewOtherGrading(GradableItem gradableItem, Id graderCmId)
  {
    // Checks one grader, given by course-membership Id, against one item.
    return _bookMgr.canGraderViewOtherGrading(gradableItem, graderCmId);
  }


  public boolean deleteStagedAttempt(Id attemptId)
  {
    // Boolean result from the attempt manager, for one staged attempt.
    return _attemptMgr.deleteStagedAttempt(attemptId);
  }


  public boolean canOverrideGrade(GradeDetail gradeDetail)
  {
    // Grade-detail form. isCanOverrideGrade below asks the same about a stageable attempt.
    return _gradeMgr.canOverrideGrade(gradeDetail);
  }


  public boolean isViewOnly(Id userId, StageableAttempt attempt, GradableItem item, Id scorableCourseUserId)
  {
    // Uses four inputs: user, attempt, item and the course user being scored.
    return _itemMgr.isViewOnly(userId, attempt, item, scorableCourseUserId);
  }


  public boolean isCanOverrideGrade(StageableAttempt attempt, GradableItem item)
  {
    // Asked per attempt and item, on the item manager rather than the grade manager.
    return _itemMgr.isCanOverrideGrade(attempt, item);
  }


  public boolean isCanOverrideGroupMembers(StageableAttempt attempt, GradableItem item)
  {
    // Group-member counterpart of isCanOverrideGrade.
    return _itemMgr.isCanOverrideGroupMembers(attempt, item);
  }


  public boolean userCanGradeItem(Id userId, Id gradableItemId)
  {
    // Pairs a user with an item.
    return _itemMgr.userCanGradeItem(userId, gradableItemId);
  }


  public void updateShowStagedFeedbackToStudent(Id attemptId, Boolean showStagedFeedbackToStudent)
      throws BbSecurityException
  {
    // Goes to the securityCheck-built manager. The boxed Boolean, null included, is passed as
    // given.
    _secureAttemptMgr.updateShowStagedFeedbackToStudent(attemptId, showStagedFeedbackToStudent);
  }


  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId)
  {
    // Goes to the securityCheck-built attempt manager.
    return _secureAttemptMgr.loadAnonymousRowByAttemptId(attemptId);
  }


  public List<GradingSchemaSymbol> getDefaultCustomGradingSchemaSymbols()
  {
    // Takes no course, unlike the other schema lookups.
    return _schemaMgr.getDefaultCustomGradingSchemaSymbols();
  }


  public AttemptDetail toAttemptDetail(Id courseUserId,
                                       Id itemId,
                                       Id attemptId,
                                       double score,
                                       String textInput,
                                       FormattedText comments,
                                       FormattedText forStudentComments) throws BbSecurityException
  {
    // Takes the same arguments as the forStudentComments form of updateAttemptGrade but returns
    // the AttemptDetail built from them.
    return _attemptMgr.toAttemptDetail(courseUserId, itemId, attemptId, score, textInput, comments,
        forStudentComments);
  }


  public GradableItem getExternalGradableItem(Id courseId)
  {
    // Course-level lookup. isExternalGradableItem tests a given item instead.
    return _itemMgr.getExternalGradableItem(courseId);
  }


  public boolean isPublicForced(Id courseId)
  {
    // Read counterpart of setPublicForced.
    return _itemMgr.isPublicForced(courseId);
  }


  public void setPublicForced(Id courseId, boolean forced) throws BbSecurityException
  {
    // Write counterpart of isPublicForced.
    _itemMgr.setPublicForced(courseId, forced);
  }

   @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> attemptStatuses) throws BbSecurityException, KeyNotFoundException {
    // Base form. The two overloads below add noNeedsGradingAttempts and retrieveFeedbackAndNotes.
    return _attemptMgr.getGradeIdToAttemptsLookup(gradableItemId, attemptStatuses);
}

  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> attemptStatuses, boolean noNeedsGradingAttempts) throws BbSecurityException, KeyNotFoundException {
      // Adds noNeedsGradingAttempts to the status list.
      return _attemptMgr.getGradeIdToAttemptsLookup(gradableItemId, attemptStatuses, noNeedsGradingAttempts);
  }

  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> attemptStatuses, boolean noNeedsGradingAttempts, boolean retrieveFeedbackAndNotes) throws BbSecurityException, KeyNotFoundException {
      // Adds retrieveFeedbackAndNotes on top of the form above.
      return _attemptMgr.getGradeIdToAttemptsLookup(gradableItemId, attemptStatuses, noNeedsGradingAttempts, retrieveFeedbackAndNotes);
  }


  public GradeDetail getGradeDetailById(Id gradeId)
  {
    // Lookup by grade Id alone.
    return _gradeMgr.getGradeDetailById(gradeId);
  }


  public boolean isExternalGradableItem(Id courseId, Id grabableItemId)
  {
    // Asks about a specific item within the course.
    return _itemMgr.isExternalGradableItem(courseId, grabableItemId);
  }


  public Boolean deleteGradebookItem(Id columnId, Boolean onlyIfEmpty) throws PersistenceException,
      BbSecurityException
  {
    // Boxed Boolean form. onlyIfEmpty is forwarded, and a null from the manager passes through.
    return _itemMgr.deleteGradebookItem(columnId, onlyIfEmpty);
  }


  public Map<String, Integer> deleteOrClearGradebookItems(Id courseId, List<String> deleteIds)
      throws PersistenceException,
      BbSecurityException
  {
    // deleteIds are Strings, not Id objects. The count map is returned from the item manager
    // unchanged.
    return _itemMgr.deleteOrClearGradebookItems(courseId, deleteIds);
  }


  public void clearAttemptsForColumnItem(Id itemId,
                                         AttemptManager.AttemptSelectionOption option,
                                         Calendar start,
                                         Calendar end) throws BbSecurityException
  {
    // Takes the same selection option and dates as getAttemptIds, but clears the attempts instead
    // of listing them.
    _itemMgr.clearAttemptsForColumnItem(itemId, option, start, end);
  }


  public List<Id> postAttemptGradeForGradableItem(Id gradeableItemId)
  {
    // Posts at item level. The method below posts for a single grade.
    return _attemptMgr.postAttemptGradeForGradableItem(gradeableItemId);
  }


  public List<Id> postAttemptGradeForGrade(Id gradeId)
  {
    // Grade-level counterpart of postAttemptGradeForGradableItem.
    return _attemptMgr.postAttemptGradeForGrade(gradeId);
  }


  public GradableItem persistGradebookItemAndNotify(GradableItem item,
                                                    GradableItem oldItem,
                                                    CoreRubricAssociationRequest coreRubricAssociationRequest,
                                                    boolean notify) throws BbSecurityException
  {
    // The one item save that returns the item and takes a rubric association request.
    return _itemMgr.persistGradebookItemAndNotify(item, oldItem, coreRubricAssociationRequest, notify);
  }


  public Map<Id, List<AttemptDetail>> getReadyTOPostAttempts(List<Id> studentCmIds, List<Id> gradableItemIds)
  {
    // Both lists are forwarded. The map is keyed by Id, as built by the attempt manager.
    return _attemptMgr.getReadyTOPostAttempts(studentCmIds, gradableItemIds);
  }


  public Map<Id, List<AttemptDetail>> getSubmittedAttempts(List<Id> studentCmIds, List<Id> gradableItemIds)
  {
    // Same shape as getReadyTOPostAttempts, for submitted attempts.
    return _attemptMgr.getSubmittedAttempts(studentCmIds, gradableItemIds);
  }

 
    @Override
    public void deleteAllNeedsGradingStagedAttempts(Id itemId, Id graderUserId) throws PersistenceException {
        // Scoped to one grader on one item.
        _attemptMgr.deleteAllNeedsGradingStagedAttempts(itemId, graderUserId);
    }
    
    public boolean isClearAttempt(AttemptDetail attempt)
    {
        // Decision rests with the attempt manager.
        return _attemptMgr.isClearAttempt( attempt);
    }
    
    public boolean isRevertLastOverride(String originalGradeTextInput)
    {
        // Takes the original text input String only.
        return _gradeMgr.isRevertLastOverride(originalGradeTextInput);
    }
    
     public long postPendingGradeDetailsForGivenColumn(Id gradeableItemId)
     {
         // The long result from the grade manager is returned unchanged.
         return _gradeMgr.postPendingGradeDetailsForGivenColumn(gradeableItemId);
     }
     
     public boolean postGradeDetailIfOverriddenAndPending(GradeDetail gradeDetail)
     {
        // Boolean result, for a single detail.
        return _gradeMgr.postGradeDetailIfOverriddenAndPending(gradeDetail);
     }


    @Override
    public void updateCourseContentId(GradableItem gradableItem, Id content) throws PersistenceException {
        // Rebinds the item to a content Id. PersistenceException propagates.
        _itemMgr.updateCourseContentId(gradableItem, content);
    }

    @Override
    public void updateScoreProviderHandle(Id gradeableItemId, ScoreProvider scoreProvider) throws PersistenceException {
        // Replaces the item's score provider.
        _itemMgr.updateScoreProviderHandle(gradeableItemId, scoreProvider);
    }

    @Override
    public boolean isGradableItemAssociatedWithInvisibleUltraContent(Id id){
        // Id form. The two overloads below take the item, optionally with a boxed isUltraCourse.
        return _itemMgr.isGradableItemAssociatedWithInvisibleUltraContent(id);
    }

    @Override
    public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem gradableItem){
        // Object form.
        return _itemMgr.isGradableItemAssociatedWithInvisibleUltraContent(gradableItem);
    }
     @Override
     public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem gradableItem, Boolean isUltraCourse){
        // isUltraCourse is a boxed Boolean, forwarded as given, including null.
        return _itemMgr.isGradableItemAssociatedWithInvisibleUltraContent(gradableItem, isUltraCourse);
     }

    public int getNumNonSubmitters(Id courseAssignmentColumnId) throws BbSecurityException
    {
     // Count form. getNonSubmitters returns the User list.
     return _itemMgr.getNumNonSubmitters(courseAssignmentColumnId);   
    }


    public List<User> getNonSubmitters(Id courseAssignmentColumnId) throws BbSecurityException
    {
        // List counterpart of getNumNonSubmitters.
        return _itemMgr.getNonSubmitters(courseAssignmentColumnId);
    }
    
    public void updateGrade(double score, String textInput, Id courseUserPk1, Id itemId, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // Same as the five-argument updateGrade, plus clearCommentsIfRevertOverrides.
        _gradeMgr.updateGrade(score, textInput, courseUserPk1, itemId, isAutoPost, clearCommentsIfRevertOverrides);
    }
        
    public void clearAll(boolean isDelete, Id courseUserId, Id itemId, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // clearAll with the comment-clearing flag.
        _gradeMgr.clearAll(isDelete, courseUserId, itemId, clearCommentsIfRevertOverrides);
    }
    
    public void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // clearSelected with the comment-clearing flag.
        _gradeMgr.clearSelected(attemptIds, isDelete, courseUserId, itemId, clearCommentsIfRevertOverrides);
    }
    
    public long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // GradeDetail override with the comment-clearing flag. It returns long like its base form.
        return _gradeMgr.updateOverride(gd, exemptChanged, notesChanged, commentsChanged, clearCommentsIfRevertOverrides);
    }
    
    public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, boolean isAutoPost, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // Id-based override with the comment-clearing flag.
        return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, isAutoPost, clearCommentsIfRevertOverrides);
    }
    
    public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, blackboard.base.FormattedText comments, boolean isCommentForStudent, boolean clearCommentsIfRevertOverrides)
      throws BbSecurityException      
    {
        // Single-comment override with the comment-clearing flag.
        return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, comments, isCommentForStudent, clearCommentsIfRevertOverrides);
    }
    
    public Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, blackboard.base.FormattedText comments,
            blackboard.base.FormattedText forStudentComments, boolean clearCommentsIfRevertOverrides) throws BbSecurityException
    {
        // Two-comment override with the comment-clearing flag.
        return _gradeMgr.updateOverride(courseUserId, itemId, score, textInput, comments, forStudentComments, clearCommentsIfRevertOverrides);
    }
    
    public void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt, boolean clearCommentsIfReturnToNullGrade) throws BbSecurityException
    {
        // Exemption update that can also clear comments when the grade returns to null.
        _gradeMgr.updateExemption(courseUserId, gradableItemId, exempt, clearCommentsIfReturnToNullGrade);
    }
    

	@Override
	public Set<Id> getIncrementalAttemptIdsForGraderAndGradableItem(Id selectedGraderKey,
			List<Id> studentcmIds, GradableItem gradableItem, DelegatedGrader.GraderType existingGraderType) {
		// Unchecked attempt manager. The existing grader type is passed through for the manager's
		// comparison.
		return _attemptMgr.getIncrementalAttemptIdsForGraderAndGradableItem(selectedGraderKey, studentcmIds, gradableItem, existingGraderType);
	}


	@Override
	public Set<Id> getRemovedAttemptIdsForGraderAndGradableItem(Id selectedGraderKey, List<Id> cmIds,
			GradableItem gradableItem) {
		// Removed-attempt counterpart of the method above.
		return _attemptMgr.getRemovedAttemptIdsForGraderAndGradableItem(selectedGraderKey, cmIds, gradableItem);
	}


	@Override
	public List<GroupAttempt> getIncrementalGroupAttemptListForGraderAndGradableItem(Id selectedGraderKey,
			List<Id> groupIds, GradableItem gradableItem, DelegatedGrader.GraderType existingUserGraderType) {
		// Group form of the incremental-attempt query.
		return _attemptMgr.getIncrementalGroupAttemptListForGraderAndGradableItem(selectedGraderKey, groupIds, gradableItem, existingUserGraderType);
	}


	@Override
	public Set<GroupAttempt> getRemovedGroupAttemptListForGraderAndGradableItem(Id selectedGraderKey, List<Id> groupIds,
			GradableItem gradableItem) {
		// Group form of the removed-attempt query, returning a Set.
		return _attemptMgr.getRemovedGroupAttemptListForGraderAndGradableItem(selectedGraderKey, groupIds, gradableItem);
	}

    @Override
    public boolean validateGradingSchemaBelongsToCourse(Id gradingSchemaId, Id courseId) throws BbSecurityException, PersistenceRuntimeException {
        // Ownership check for schemas. getGradingSchema does not do it.
        return _schemaMgr.validateGradingSchemaBelongsToCourse(gradingSchemaId, courseId);
    }

    @Override
    public boolean validateGradingPeriodBelongsToCourse(Id gradingPeriodId, Id courseId) throws BbSecurityException, PersistenceRuntimeException{
        // Ownership check for periods. getGradingPeriod does not do it.
        return _gradingPeriodMgr.validateGradingPeriodBelongsToCourse(gradingPeriodId, courseId);
    }

    @Override
    public boolean validateCustomViewBelongsToCourse(Id customViewId, Id courseId) throws BbSecurityException, PersistenceRuntimeException {
        // Ownership check for custom views. getCustomView does not do it.
        return _customViewMgr.validateCustomViewBelongsToCourse(customViewId, courseId);
    }

    @Override
    public void removeAttempt(AttemptDetail attemptDetail) throws BbSecurityException {
        // Object form of removeAttempt, on the same unchecked manager.
        _attemptMgr.removeAttempt(attemptDetail);
    }

    @Override
    public void checkUserInContextCanAccessCourse(Id courseId)
            throws BbSecurityException {
        // Reads the current thread's context, so the check applies to whichever user that context
        // holds.
        Context ctx = ContextManagerFactory.getInstance().getContext();

        // The check passes only when the enrollment manager reports the context user's enrollment
        // in this course as available.
        if (!CourseEnrollmentManagerFactory.getInstance().isCourseUserEnrollmentAvailable(courseId, ctx.getUserId())) {
            // Thrown without a message, so callers cannot tell a missing enrollment from an
            // unavailable one.
            throw new BbSecurityException();
        }
    }


}
