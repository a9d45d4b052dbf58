package blackboard.platform.gradebook2.impl;

import blackboard.base.Metadata;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.DbTypeProperties;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.CsvGradableItem;
import blackboard.platform.gradebook2.CsvGrade;
import blackboard.platform.gradebook2.CsvGradebookData;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerCore;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.GroupMembershipView;
import blackboard.platform.gradebook2.GroupView;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Gradebook service behind GradebookManagerCore. Every DAO and manager it creates gets the same
 * _securityCheck flag, so an instance built with false skips the GradebookSecurityUtil checks
 * throughout.
 */
public final class GradebookManagerImpl implements GradebookManagerCore {
  /**
   * Default constructor
   *
   * @param securityCheck security check
   */
  public GradebookManagerImpl(boolean securityCheck) {
    _securityCheck = securityCheck;
  }

  /**
   * Get the gradebook data for the course
   *
   * @param req the request of the book data
   *
   * @return the gradebook data
   * @throws GradebookException GradebookException
   */
  public BookData getBookData(BookDataRequest req) throws GradebookException,
      BbSecurityException {
    try {
      // The membership is read from the request context only when the caller has not supplied one.
      // A request reused across calls therefore keeps the membership it got the first time.
      if (null == req.getCourseMembership()) //Should only be loaded once
      {
        req.setCourseMembership(ContextManagerFactory.getInstance().getContext().getCourseMembership());
      }

      // The branch order matters. The student-and-column request type wins over an item id, and an
      // item id wins over a student id. Only a request with none of them falls through to the
      // whole-course load.
      if (req.getRequestType() != null && req.getRequestType() == BookDataRequest.Type.STUDENT_MEMBERSHIP_LIST_AND_COLUMN_LIST) {
        return getBookDataForStudentsAndColumns(req);
      } else if (null != req.getItemId()) {
        return getBookDataForItem(req);
      } else if (null != req.getStudentId()) {
        return getBookDataForStudent(req);
      }
      return getBookDataForCourse(req);
    }
    catch (RuntimeException e) {
      LogServiceFactory.getInstance().logError("Could not load book data for course for req " + req, e);
      throw e;
    }
  }

  /**
   * Get the gradebook data, with filtered columns and student membership ids
   * @param req The bookdata request
   * @return the book data limited to the requested columns and students
   * @throws BbSecurityException
   */
  private BookData getBookDataForStudentsAndColumns(BookDataRequest req) throws BbSecurityException {
    // Change the transaction isolation to non blocking because the next statement
    // will lock the gradable items table
    DbTypeProperties dbTypeProperties = BbDatabase.getDefaultInstance().getType().getProperties();

    // Both capabilities must be present before the non-blocking statement is attempted. If that
    // statement fails, the load still goes ahead under the current isolation level.
    if (dbTypeProperties.supportsNonBlockingTransactionIsolation() && dbTypeProperties.allowNextSeqInReadOnlyTransaction()) {
      try {
        JdbcQueryHelper setReadOnly = new JdbcQueryHelper(dbTypeProperties.getNonBlockingTransactionSetStatement());
        setReadOnly.execute();
      } catch (Exception e) {
        // If this happens, don't freak - the notice is just for our information.
        LogServiceFactory.getInstance().logInfo("Transaction isolation level could not be set. That is expected in" +
            " the rare case where the transaction boundaries are wider than the call to this method (known case: " +
            "unit testing).", e);
      }
    }

    // The isolation change above runs before this access check, so it is applied even when the
    // check then throws.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    Id courseId = req.getCourseId();
    List<Id> columnIds = req.getColumnIds();
    long bookVersion = req.getBookVersionNumber();

    BookData bookData = new BookData(courseId);

    // The requested membership ids are narrowed to the students this membership may see. Only the
    // ids that survive go into the grade queries below.
    List<CourseUserInformation> validStudentMembershipIds = getStudentList(courseId, req.getCourseMembership(), req.getStudentMembershipIds());
    List<Id> studentMembershipIds = new ArrayList<Id>();
    for (CourseUserInformation info : validStudentMembershipIds) {
      studentMembershipIds.add(info.getId());
    }

    GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
    List<GradebookStudentInfoLayout> studentInfoLayout = studentInfoMgr.getStudentInfoLayouts(courseId, true, false);

    bookData.setStudentInfoLayout(studentInfoLayout);
    bookData.setCourseUserInformation(validStudentMembershipIds);
    bookData.setGradebookTypes(getGradebookTypeForCourse(courseId));
    bookData.setGradebookSettings(getGradebookSettings(courseId));

    GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
    // A version of -1 is passed here, whereas the course load passes the caller's book version.
    bookData.setGradingSchemas(schemaMgr.getGradingSchemasWithSymbols(courseId, -1));

    bookData.setCalculateReadyToPostGrade(!req.isForPosted());

    // A calculated column depends on other columns, so its value cannot be read on its own. If any
    // requested column is calculated, the whole course is loaded and computed, and the result is
    // cut down to the requested columns afterwards.
    boolean needsRecalculation = _gradableItemDAO.hasCalculatedColumn(req.getColumnIds());

    if (needsRecalculation) {
      // The result is marked partial because it is trimmed to a subset of columns and students
      // below.
      bookData.setContainsAllGrades(false);
      bookData.setGradableItems(_gradableItemDAO.loadCourseGradebook(courseId, false, 0, 0));

      List<GradeWithAttemptScore> scores = _gradeDAO.getAllGradesForStudents(
          studentMembershipIds, bookVersion, req.isForPosted(), req.isIncludeInstructorFeedback());
      bookData.setGradeWithAttemptScore(scores);
      bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));

      GradingPeriodManagerImpl gradingPeriodMgr = new GradingPeriodManagerImpl(_securityCheck);
      bookData.setGradingPeriods(gradingPeriodMgr.getGradingPeriods(courseId));

      bookData.runCumulativeGrading();
      bookData.computeCalculatedColumnsMaxPointsPossible();

      List<GradeWithAttemptScore> resultGrades = new ArrayList<GradeWithAttemptScore>();
      List<GradableItem> resultColumns = new ArrayList<GradableItem>();

      for (GradableItem item : bookData.getGradableItems()) {
        // The course order of the loaded items is kept, not the order of the requested ids.
        // Anonymous columns are left out even when they were asked for.
        if (columnIds.contains(item.getId()) && !item.isAnonymousGrading()) {
          resultColumns.add(item);

          for (Id studentId : studentMembershipIds) {
            // A student with no grade row for a column adds nothing, so the grade list can be
            // shorter than students × columns.
            GradeWithAttemptScore score = bookData.get(studentId, item.getId());
            if (score != null) {
              resultGrades.add(score);
            }
          }
        }
      }

      // The full book is replaced by the filtered lists before the parent links are built, so the
      // links only cover the returned columns.
      bookData.setGradableItems(resultColumns);
      bookData.setGradeWithAttemptScore(resultGrades);
      bookData.addParentReferences();
    } else {
      List<GradableItem> qualifiedColumns = new ArrayList<GradableItem>();
      List<Id> qualifiedColumnIds = new ArrayList<Id>();

      List<GradeWithAttemptScore> availableGrades = null;
      List<GradableItem> columns = _gradableItemDAO.loadByIds(columnIds);

      for (GradableItem item : columns) {
        // loadByIds can return null entries. Columns that are missing, anonymous, or from another
        // course are dropped silently rather than rejected.
        if (item != null && !item.isAnonymousGrading() && item.getCourseId().equals(courseId)) {
          qualifiedColumnIds.add(item.getId());
          qualifiedColumns.add(item);
        }
      }

      availableGrades = _gradeDAO.getGradesWithoutAnonymous(studentMembershipIds, qualifiedColumnIds,
          req.getBookVersionNumber(), req.isForPosted(), req.isIncludeInstructorFeedback());

      bookData.setGradableItems(qualifiedColumns);
      bookData.setGradeWithAttemptScore(availableGrades);
      bookData.addParentReferences();
    }

    return bookData;
  }

  /**
   * Get the book data for course
   *
   * @param req the request of book data for course
   *
   * @return BookData
   * @throws PersistenceRuntimeException
   *          PersistenceRuntimeException
   * @throws BbSecurityException
   */
  private BookData getBookDataForCourse(BookDataRequest req) throws PersistenceRuntimeException,
      BbSecurityException {
    // This becomes true only when the non-blocking statement actually succeeded. It is later
    // passed to the student-info layout load.
    boolean isReadOnlyTxn = false;

    DbTypeProperties dbTypeProperties = BbDatabase.getDefaultInstance().getType().getProperties();
    if (dbTypeProperties.supportsNonBlockingTransactionIsolation() && dbTypeProperties.allowNextSeqInReadOnlyTransaction()) {
      try {
        JdbcQueryHelper setReadOnly = new JdbcQueryHelper(dbTypeProperties.getNonBlockingTransactionSetStatement());
        setReadOnly.execute();
        isReadOnlyTxn = true;
      } catch (Exception e) {
        // If this happens, don't freak - the notice is just for our information.
        LogServiceFactory.getInstance().logInfo("Transaction isolation level could not be set. That is expected in" +
            " the rare case where the transaction boundaries are wider than the call to this method (known case: " +
            "unit testing).", e);
      }
    }

    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    final boolean forColumnsOnly = req.isForColumnsOnly();
    boolean needsRecalculation = false;
    boolean fullRecalculation = false;
    boolean includeReadyToPost = !req.isForPosted();
    Id courseId = req.getCourseId();
    BookData bookData = new BookData(courseId);
    bookData.setCalculateReadyToPostGrade(includeReadyToPost);
    long bookVersion = req.getBookVersionNumber();
    boolean withGrade = req.isIncludeGrades();
    // The current book version is recorded before anything else is read. A client that sends it
    // back as the next bookVersion gets only what changed after this point.
    bookData.setVersion(BookVersionDAO.get().getBookVersion());

    //Only load these data members if student data necessary
    if (!forColumnsOnly) {
      bookData.setCourseUserInformation(_courseEnrollmentManager.getStudentByCourseAndGrader(courseId, req.getCourseMembership()));
    }

    if (withGrade) {
      // A bookVersion of 0 means the client holds nothing yet, so everything is loaded and
      // recalculated.
      if (bookVersion == 0) {
        //Full set of data
        fullRecalculation = true;
      } else {
        //Check updated gradable items
        long lastItemUpdate = GradableItemDAO.get().getMaxItemVersion(courseId).getValue();
        // Column changes can affect any calculated value. For example, with bookVersion 120 and a
        // newest item version of 125, the request is upgraded to a full load.
        if (lastItemUpdate > bookVersion) {
          //Full set because gradable item changes
          fullRecalculation = true;
        }
      }
    }

    bookData.setContainsAllGrades(fullRecalculation);

    //Load grades if requested or version update
    if (withGrade) {
      // On a delta load only grades changed after bookVersion come back, and an empty result means
      // nothing needs recalculating.
      List<GradeWithAttemptScore> grades = _gradeDAO.getAllGradesForGradeBook(courseId, fullRecalculation ? 0 : bookVersion, includeReadyToPost);

      bookData.setGradeWithAttemptScore(grades);

      if (!grades.isEmpty() || fullRecalculation) {
        needsRecalculation = true;
        // A delta load brings only the changed grades. Each affected student's full grade set is
        // reloaded so that their totals can be recomputed correctly.
        if (bookVersion > 0 && !fullRecalculation)  // only load missing grades on a delta load...
        {
          bookData.setGradeWithAttemptScore(loadMissingStudentGrades(grades));
        }
      }
    }

    List<CumulativeGradingFormula> formulas = Collections.emptyList();

    // Formulas are needed whenever totals are recalculated, and also for a columns-only request,
    // because createGB1Formula and the max-points computation run in that case too.
    if (needsRecalculation || forColumnsOnly) {
      formulas = CumulativeGradingFormulaDAO.get().loadByCourseId(courseId);
    }

    // When recalculating, every item is loaded (version 0), since calculated columns need all of
    // their inputs. Otherwise only items changed after bookVersion are loaded.
    bookData.setGradableItems(GradableItemDAO.get().loadCourseGradebook(courseId, false, needsRecalculation ? 0 : bookVersion, -1));
    bookData.setGradebookSettings(getGradebookSettings(courseId));
    bookData.setCumulativeGradingFormulas(formulas);
    bookData.setGradebookTypes(getGradebookTypeForCourse(courseId));

    if (!forColumnsOnly) {
      GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
      bookData.setGradingSchemas(schemaMgr.getGradingSchemasWithSymbols(courseId, bookVersion));
      bookData.setHiddenStudentIds(_memberDAO.getHiddenUserIds(courseId));
      // The attempt-status load uses the same full-or-delta version as the grades above.
      _gradeDAO.setBookDataAttemptStatus(bookData, courseId, fullRecalculation ? 0 : bookVersion);

      GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
      bookData.setStudentInfoLayout(studentInfoMgr.getStudentInfoLayouts(courseId, true, false, isReadOnlyTxn));

      GradingPeriodManagerImpl gradingPeriodMgr = new GradingPeriodManagerImpl(_securityCheck);
      bookData.setGradingPeriods(gradingPeriodMgr.getGradingPeriods(courseId));

      List<GradebookCustomView> customViews = _customViewDAO.getCustomViews(courseId, bookVersion);
      bookData.setCustomViews(customViews);
      bookData.setCustomViewIds(_customViewDAO.getIdsForCourse(courseId));

      Map<Id, List<GroupMembershipView>> groupMembershipMap = new HashMap<Id, List<GroupMembershipView>>();
      getGroupMemberships(groupMembershipMap, customViews);
      // The custom view the caller is currently showing may not be among the views returned for
      // this version. Its groups are added as well so that the view can still be filtered.
      if (null != req.getCustomViewId()) {
        addCustomViewGroups(groupMembershipMap, customViews, req.getCustomViewId());
      }
      bookData.setGroupMemberships(groupMembershipMap);
    }

    if (needsRecalculation || forColumnsOnly) {
      // A columns-only request still builds formulas and computes max points. It skips only the
      // per-student cumulative grading.
      bookData.createGB1Formula();

      if (!forColumnsOnly) {
        bookData.runCumulativeGrading();
      }
      // Computed here so that all GradableItems have max points computed,
      //  including formula columns.
      bookData.computeCalculatedColumnsMaxPointsPossible();

      // On a delta load the book that was computed over every item is shrunk back to what the
      // client needs: the changed items, plus every calculated column, plus any cumulative items
      // flagged as corrupted.
      if (bookVersion > 0 && !fullRecalculation) {
        //Add cumulative columns
        List<GradableItem> deltaItems = GradableItemDAO.get().loadCourseGradebook(courseId, false, bookVersion, -1);

        for (GradableItem item : bookData.getGradableItems()) {
          if (!item.isCalculated()) {
            continue;
          }

          // Removing and then adding replaces any stale delta copy of the calculated column with
          // the freshly computed one, so it appears exactly once and at the end.
          deltaItems.remove(item);
          deltaItems.add(item);
        }

        for (Id corruptedItemId : bookData.getCorruptedCumulativeItems()) {
          GradableItem item = bookData.getItem(corruptedItemId);
          // Corrupted items are added only if they are not already present, which avoids
          // duplicates in the returned column list.
          if (!deltaItems.contains(item)) {
            deltaItems.add(item);
          }
        }

        bookData.setGradableItems(deltaItems);
        // Once the columns are narrowed, grades that have not changed since bookVersion are
        // dropped from the response.
        bookData.trimUnchangedGrades(bookVersion);
      }
    }

    // This tells the caller whether the response replaced everything, so it can discard its cached
    // grades instead of merging them.
    req.setHasRequiredFullCalculation(fullRecalculation);

    if (!forColumnsOnly) {
      bookData.setGridColorScheme(GradebookManagerFactory.getGridColorSchemeManager().getGridColorSchemeByCourseId(courseId, bookVersion));
    }

    return bookData;
  }

  @Override
  public List<Metadata> setAllB2navItems() {

    // Only gradebook menu items that are visible, available and accessible to the current user are
    // returned. Each one is returned as a label/URL pair.
    try {
      List<Metadata> b2ExtensionList = new ArrayList<Metadata>();
      final List<NavigationItem> navItems = NavigationItemDbLoader.Default.getInstance().loadByFamilyAndComponentType(
          "cp_gradebook", NavigationItem.ComponentType.MENU_ITEM);

      if (navItems != null) {
        for (final NavigationItem ni : navItems) {

          if (ni.getIsVisible()) {
            final NavigationItemControl nic = NavigationItemControl.createInstance(ni);
            if (nic.isAvailable() && nic.userHasAccess()) {

              final Metadata dataBean = new Metadata();
              dataBean.setName(nic.getLabel());
              dataBean.setValue(nic.getUrl());
              b2ExtensionList.add(dataBean);
            }
          }
        }
      }
      return b2ExtensionList;
    }
    catch (PersistenceException persistenceException) {
      // The checked persistence failure is rethrown unchecked because the interface method
      // declares no exceptions.
      throw new RuntimeException(persistenceException);
    }
  }

  /**
   * Add Custom View Groups
   *
   * @param groupMembershipMap groupMembershipMap
   * @param customViews        customViews
   * @param customViewId       customViewId
   */
  private void addCustomViewGroups(Map<Id, List<GroupMembershipView>> groupMembershipMap, List<GradebookCustomView> customViews, Id customViewId) {
    // If the view is already among the loaded views, its groups were added by getGroupMemberships,
    // so nothing more is done.
    for (GradebookCustomView view : customViews) {
      if (view.getId().equals(customViewId)) {
        return;
      }
    }

    try {
      List<GradebookCustomView> tempList = new ArrayList<GradebookCustomView>();
      tempList.add(_customViewDAO.loadById(customViewId));
      getGroupMemberships(groupMembershipMap, tempList);
    }
    catch (KeyNotFoundException e) {
      //It just draws blank then
    }
  }

  // scan the loaded grades by student and find any missing grades  -- used for delta book loads
  private List<GradeWithAttemptScore> loadMissingStudentGrades(List<GradeWithAttemptScore> grades) {
    // A student's full grade set is reloaded only once, no matter how many changed grades they
    // have. For example, changed grades for students A, A and B cause two reloads. The original
    // delta rows are replaced, not kept.
    Set<Id> loadedStudentIds = new HashSet<Id>();
    List<GradeWithAttemptScore> allGrades = new ArrayList<GradeWithAttemptScore>();
    for (GradeWithAttemptScore grade : grades) {
      if (loadedStudentIds.add(grade.getCourseUserId())) {
        // new student found -- load all grades for this student
        List<GradeWithAttemptScore> studentGrades = _gradeDAO.getStudentGrades(grade.getCourseUserId(),
            false,
            false);
        allGrades.addAll(studentGrades);
      }
    }
    return allGrades;
  }

  private Map<Id, List<GroupMembershipView>> getGroupMemberships(Map<Id, List<GroupMembershipView>> groupMembershipMap, List<GradebookCustomView> customViews) {
    for (GradebookCustomView view : customViews) {
      Map<String, Id> aliases = view.getAliases();
      for (Map.Entry<String, Id> entry : aliases.entrySet()) {
        // Only aliases whose key starts with "gr" are treated as group references. Each group's
        // memberships are fetched at most once across all views.
        if (entry.getKey().startsWith("gr")) {
          Id groupId = entry.getValue();
          if (null == groupMembershipMap.get(groupId)) {
            groupMembershipMap.put(groupId, _groupMembershipDAO.getMembershipByGroupId(groupId));
          }
        }
      }
    }
    return groupMembershipMap;
  }

  /**
   * This method loads the fewest number of attributes that are needed for calculations to be re-done.
   *
   * @param courseId the course id.
   *
   * @return BookData the book data with minimal info needed for recalculation.
   * @throws GradebookException          GradebookException
   * @throws PersistenceRuntimeException PersistenceRuntimeException
   */
  BookData getBookDataForCalculation(Id courseId) throws GradebookException, PersistenceRuntimeException {
    BookData bookData = new BookData(courseId);

    // Only the minimum needed to recalculate is loaded here: calculation-oriented items, settings
    // and formulas. No students and no grades are included.
    bookData.setGradableItems(GradableItemDAO.get().loadCourseGradebookForCalculation(courseId));
    bookData.setGradebookSettings(_gradebookSettingsDAO.getSettingsForCourse(courseId));
    bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
    // Category types are needed only when weighting is by category.
    if (bookData.getGradebookSettings().getWeightType() == GradebookSettings.WeightType.CATEGORY) {
      bookData.setGradebookTypes(_gradeTypeDAO.getGradebookTypeForCourse(courseId));
    }

    bookData.createGB1Formula();

    return bookData;
  }

  /**
   * This method can be used to get all gradable items in the course, with saved values for the student.  Calculation
   * is done for calculated columns.
   *
   * @param req request data
   *
   * @return BookData the book data for the student with calculated, accessible columns filled in
   * @throws GradebookException          GradebookException
   * @throws BbSecurityException         BbSecurityException
   * @throws PersistenceRuntimeException PersistenceRuntimeException
   */
  BookData getBookDataForStudent(BookDataRequest req) throws GradebookException, BbSecurityException, PersistenceRuntimeException {
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);

    Id courseId = req.getCourseId();
    Id studentId = req.getStudentId();
    boolean forGradesOnly = req.isForGradesOnly();

    // Statistics are recomputed only when the request asks for them and the course includes
    // statistics. A non-empty cache avoids the recomputation below.
    boolean needsStat = req.isIncludeItemStat() ? CachedItemStatDAO.get().includesStatistics(req.getCourseId()) : false;

    BookData bookData = new BookData(courseId);
    boolean includeReadyToPost = !req.isForPosted();

    if (needsStat) {
      Collection<CachedItemStat> stats = CachedItemStatDAO.get().getItemStats(courseId);
      if (!stats.isEmpty()) {
        bookData.setItemStats(stats);
        needsStat = false;
      }
    }
    bookData.setCalculateReadyToPostGrade(includeReadyToPost);
    bookData.setGradableItems(forGradesOnly
                              ? GradableItemDAO.get().loadCourseGradebookForCalculation(courseId)
                              : GradableItemDAO.get().loadCourseGradebook(courseId, false, 0, -1));
    // Comments are included only on a full (not grades-only) load.
    List<GradeWithAttemptScore> studentGrades = _gradeDAO.getStudentGrades(
        studentId,
        !forGradesOnly,
        includeReadyToPost);
    // Statistics need every student's grades, so on this path the whole course is loaded rather
    // than just this student.
    if (needsStat) {
      bookData.setCourseUserInformation(_courseEnrollmentManager.getStudentByCourseAndGrader(courseId, req.getCourseMembership()));
      bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, 0));

      List<GradeWithAttemptScore> grades = _gradeDAO.getAllGradesForGradeBook(courseId, 0, false);
      bookData.setGradeWithAttemptScore(grades);
      // copy the student's comments onto the loaded grades
      if (!forGradesOnly) {
        // The course-wide grade load has no comments. This student's comment fields are copied
        // onto the matching course-wide rows. A grade that has no course-wide match keeps no
        // comments.
        for (GradeWithAttemptScore withComments : studentGrades) {
          GradeWithAttemptScore gradeWithout = bookData.get(withComments.getCourseUserId(), withComments.getGradableItemId());
          if (gradeWithout != null) {
            gradeWithout.setStudentFeedbackComment(withComments.getStudentFeedbackComment());
            gradeWithout.setAttemptFeedback(withComments.getAttemptFeedback());
            gradeWithout.setAttemptFeedbackPublic(withComments.getAttemptFeedbackPublic());
            gradeWithout.setInstructorComments(withComments.getInstructorComments());
          }
        }
      }
    } else {
      List<CourseUserInformation> studentList = new ArrayList<CourseUserInformation>();
      studentList.add(new CourseUserInformation(studentId));
      bookData.setCourseUserInformation(studentList);
      bookData.setGradeWithAttemptScore(studentGrades);
      bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, studentId));
    }

    bookData.setGradebookSettings(_gradebookSettingsDAO.getSettingsForCourse(courseId));
    bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
    // Types are loaded for a full load, or for a grades-only load when weighting is by category.
    if (!forGradesOnly ||
        bookData.getGradebookSettings().getWeightType() == GradebookSettings.WeightType.CATEGORY) {
      bookData.setGradebookTypes(_gradeTypeDAO.getGradebookTypeForCourse(courseId));
    }

    bookData.createGB1Formula();

    // Cumulative grading must run before statistics are computed and cached, because the
    // statistics are taken from the calculated book.
    bookData.runCumulativeGrading();

    if (needsStat) {
      computeAndCacheStats(bookData);
    }
    // A grades-only request stops here, without schemas, grading periods or parent references.
    if (forGradesOnly) {
      return bookData;
    }

    GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
    bookData.setGradingSchemas(schemaMgr.getGradingSchemasWithSymbols(courseId, 0));
    bookData.setGradingPeriods(_gradingPeriodDAO.getGradingPeriodsByCourse(courseId));
    bookData.setAttemptStatus(_gradeDAO.getAttemptStatus(courseId, studentId));
    bookData.addParentReferences();

    return bookData;
  }

  private void computeAndCacheStats(BookData bookData) {
    Collection<CachedItemStat> itemStats = bookData.getItemStats();

    // Replaces all cached statistics of the course
    CachedItemStatDAO statDAO = CachedItemStatDAO.get();
    // The course's cached statistics are deleted first and then rewritten from this book. A
    // failure partway through leaves the cache only partly filled.
    statDAO.deleteByCourseId(bookData.getBookId());
    for (CachedItemStat itemStat : itemStats) {
      statDAO.persist(itemStat);
    }
  }

  /**
   * Get a list of grade information for an item
   *
   * @param req data request
   *
   * @return BookData the book data object populated with grade info for the item
   * @throws GradebookException GradebookException
   */
  private BookData getBookDataForItem(BookDataRequest req) throws GradebookException, BbSecurityException {

    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    BbDatabase db = BbDatabase.getDefaultInstance();

    Id courseId = req.getCourseId();
    Id itemId = req.getItemId();
    long bookVersionNumber = req.getBookVersionNumber();
    boolean showComments = req.isShowComments();

    try {
      GradableItem gradebookItem = _gradableItemDAO.loadById(itemId);

      // A calculated column cannot be shown from its stored rows alone. The full course book is
      // computed and its columns are narrowed to this one item, but every grade is kept.
      if(gradebookItem.isCalculated()) {
        // calculated column: need to recalc totals and stuff
        BookData bd = getBookDataForCourse(req);
        bd.setGradableItems(Collections.singletonList(gradebookItem));
        return bd;
      }

      BookData bookData = new BookData(courseId);

      // Load version data first, so we can compare this to check for modifications.
      bookData.setVersion(BookVersionDAO.get().getBookVersion());

      // The read-only transaction is not set on SQL Server.
      boolean isSqlServer = db.isSqlServer();

      // On SQL Server this read-only statement is not issued.
      if (!isSqlServer) {
        JdbcQueryHelper setReadOnly = new JdbcQueryHelper("SET TRANSACTION READ ONLY");
        setReadOnly.execute();
      }

      // Load all course students we can grade for this user.
      List<CourseUserInformation> studentLst = _courseEnrollmentManager.getStudentByCourseAndGrader(courseId, req.getCourseMembership());

      GradingSchemaManagerImpl schemaMgr = new GradingSchemaManagerImpl(_securityCheck);
      List<GradingSchema> gradingSchemaList = schemaMgr.getGradingSchemasWithSymbols(courseId, bookVersionNumber);

      List<Id> hiddenStudentIds = _memberDAO.getHiddenUserIds(courseId);

      List<GradeWithAttemptScore> gradebookLst = _gradeDAO.getGradeBookGradesForItem(itemId, showComments, bookVersionNumber);

      List<GradebookType> gradebookTypeLst = getGradebookTypeForCourse(courseId);

      Map<Id, AttemptStatus> attemptStatus = _gradeDAO.getAttemptStatus(courseId, bookVersionNumber);

      GCStudentInfoManagerImpl studentInfoMgr = new GCStudentInfoManagerImpl(_securityCheck);
      List<GradebookStudentInfoLayout> studentInfoLayout = studentInfoMgr.getStudentInfoLayouts(courseId, true, false);

      GradebookSettings gradebookSettings = getGradebookSettings(courseId);

      bookData.setCourseUserInformation(studentLst);
      List<GradableItem> gradebookItemLst = new ArrayList<GradableItem>();
      // The book for a single item holds exactly this one column.
      gradebookItemLst.add(0, gradebookItem);

      bookData.setStudentInfoLayout(studentInfoLayout);
      bookData.setGradableItems(gradebookItemLst);
      bookData.setGradeWithAttemptScore(gradebookLst);

      bookData.setHiddenStudentIds(hiddenStudentIds);
      bookData.setGradingSchemas(gradingSchemaList);
      bookData.setGradebookTypes(gradebookTypeLst);
      bookData.setAttemptStatus(attemptStatus);
      bookData.setGradebookSettings(gradebookSettings);
      bookData.addParentReferences();

      return bookData;
    } catch (Exception e) {
      throw new GradebookException(e);
    }
  }

  /**
   * Get student list for limited grader
   *
   * @param courseId                courseId
   * @param courseMembership        courseMembership
   * @param courseMembershipIds     courseMembershipIds
   *
   * @return List<CourseUserInformation>
   */
  private List<CourseUserInformation> getStudentList(Id courseId, CourseMembership courseMembership, List<Id> courseMembershipIds) {
    // Limited graders are restricted to the students assigned to them. Everyone else gets the
    // course list filtered by the given ids.
    if (!LimitedGraderUtil.isLimitedGrader(courseMembership)) {
      return _memberDAO.getStudentList(courseId, courseMembershipIds);

    } else {
      return _memberDAO.getStudentListByLimitedGrader(courseMembership.getId(), courseMembershipIds);
    }
  }

  /**
   * Get GradebookType by courseId
   *
   * @param courseId course id
   *
   * @return GradebookType
   * @throws PersistenceRuntimeException persistenece exception
   * @throws BbSecurityException         security exception
   */
  public List<GradebookType> getGradebookTypeForCourse(Id courseId) throws PersistenceRuntimeException, BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradeTypeDAO.getGradebookTypeForCourse(courseId);
  }

  /**
   * Get the GradebookType object
   *
   * @param id the gradebook type id
   *
   * @return GradebookType
   * @throws KeyNotFoundException        KeyNotFoundException
   * @throws PersistenceRuntimeException PersistenceRuntimeException
   * @throws BbSecurityException         BbSecurityException
   */
  public GradebookType getGradebookType(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException {
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);

    return _gradeTypeDAO.loadById(id);
  }

  /**
   * Remove a user defined category from the course
   *
   * @param id       the category id
   * @param courseId the course id of the category
   *
   * @throws BbSecurityException BbSecurityException
   * @throws KeyNotFoundException KeyNotFoundException
   */
  public void removeUserDefinedGradebookType(Id id, Id courseId) throws BbSecurityException, KeyNotFoundException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    _gradeTypeDAO.deleteUserDefinedCategory(id, courseId);
  }

  /**
   * This method is called when a GradableItem is created or updated.  It clears the course's Nautilus cache and
   * registers the saved item with the grade event manager.
   *
   * @param gradeItem    reference to the grade column saved
   * @param isNewItem    if it is a new grade column
   * @param oldGradeItem the grade column
   */
  public void handlesNotification(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem) {
    // Notification only happens for an item that has a set id. A failure to clear the cache is
    // logged and does not stop the grade event from being registered.
    if (gradeItem != null && gradeItem.getId() != null && gradeItem.getId().getIsSet()) {
      // Clears Nautilus cache on any gradebook item update
      try {
        NautilusCache.getInstance().clearCacheByCourseId(gradeItem.getCourseId());
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("Error occured while clearing the Nautilus Cache by Course Id ", e);
      }
      GradeEventManager.Factory.getInstance().registerGradeableItemSaved(gradeItem, isNewItem, oldGradeItem);
    }
  }

  /**
   * Creates or updates the needs-reconciliation notification for the given item.
   *
   * @param gradableItem the grade column
   */
  public void createOrUpdateNeedsReconciliationNotification(final GradableItem gradableItem) {
      GradeEventManager.Factory.getInstance().createOrUpdateNeedsReconciliationNotification(gradableItem);
  }

  /**
   * Deletes the needs-reconciliation notification for the given item.
   *
   * @param gradableItem the grade column
   */
  public void deleteNeedsReconciliationNotification(final GradableItem gradableItem) {
      GradeEventManager.Factory.getInstance().deleteNeedsReconciliationNotification(gradableItem);
  }

  /**
   * Update the grade column layout
   *
   * @param itemId                     the item id
   * @param gradingPeriodId            the grading period id
   * @param position                   the item position
   * @param categoryId                 the category id
   * @param visibleInBook              isVisibleInBook value
   * @param visibleInAllGradingPeriods isVisibleInAllGradingPeriods value
   *
   * @throws BbSecurityException BbSecurityException
   */
  public void updateGradebookItemLayout(Id itemId,
                                        Id gradingPeriodId,
                                        int position,
                                        Id categoryId,
                                        boolean visibleInBook,
                                        boolean visibleInAllGradingPeriods) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    _gradableItemDAO.updateLayout(itemId, gradingPeriodId, position, categoryId, visibleInBook, visibleInAllGradingPeriods);
  }

  /**
   * This method will process the CSV content and update the gradebook according to the CSV file.
   *
   * @param gradebookData  the gradesbook data
   * @param gradableItems  the list of grade columns
   * @param courseId       the course id
   * @param gradeChangeSet a set to gather the modified grades
   *
   * @throws BbSecurityException BbSecurityException
   */
  public Map<String, Object> importGradebook(CsvGradebookData gradebookData, List<CsvGradableItem> gradableItems,
                                             Id courseId, Set<SimpleGradeInfo> gradeChangeSet)
      throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // Track all item title modifications and new grade item additions for the report screen
    StringBuilder newItem = null;
    StringBuilder titleMod = null;
    int gradeupdate = 0;
    StringBuilder errorItem = null;

    GradableItemManagerImpl itemMgr = new GradableItemManagerImpl(_securityCheck);
    GradeManager gradeMgr = new GradeManagerImpl(_securityCheck);
    AttemptManager attemptMgr = new AttemptManagerImpl(_securityCheck);

    for (CsvGradableItem gradableItem : gradableItems) {
      // A row is processed only when it has an id, and either that id is unset (meaning a new
      // column) or an existing item is attached. Any other row is skipped without appearing in the
      // report.
      if (gradableItem.getId() != null && (gradableItem.getId().equals(Id.UNSET_ID) || gradableItem.getItem() != null)) {
        GradableItem t = gradableItem.getItem();
        try {
          if (gradableItem.getId().equals(Id.UNSET_ID)) {
            // New grade column - create new grade column
            t = new GradableItem();
            t.setTitle(gradableItem.getTitle());

            t.setCourseId(courseId);
            t.setDateAdded(Calendar.getInstance());
            t.setDueDate(null);
            t.setPoints(0.0);
            t.setScorable(true);
            t.setVisibleToStudents(true);

            t.setCalculatedInd(GradableItem.CalculationType.NON_CALCULATED);
            t.setCategoryId(null);
            // New grade column - assign text grading schema
            t.setGradingSchema(gradebookData.getTextGradingSchema());
            t.setGradingSchemaId(gradebookData.getTextGradingSchema().getId());
            t.setHideAttempt(false);
            // The id is unset so that persisting creates a new row.
            t.setId(Id.UNSET_ID);

            // persist the new item and add it to the list of grade items to import grades into
            itemMgr.persistGradebookItem(t);

            if (newItem != null) {
              newItem.append(',').append(gradableItem.getTitle());
            } else {
              newItem = new StringBuilder(gradableItem.getTitle());
            }
          }

          // A title change is saved with a second persist. A new column whose title is also marked
          // modified is persisted twice.
          if (gradableItem.isTitleModified()) {
            t.setDisplayTitle(gradableItem.getTitle());
            itemMgr.persistGradebookItem(t);
            if (titleMod != null) {
              titleMod.append(',').append(gradableItem.getTitle());
            } else {
              titleMod = new StringBuilder(gradableItem.getTitle());
            }
          }

          // The total counts each grade row that was applied, across all columns.
          gradeupdate += importItemGrades(gradeChangeSet, gradeMgr, attemptMgr, gradableItem, t);
        } catch (Exception e) {
          if (errorItem != null) {
            errorItem.append(',').append(gradableItem.getTitle());
          } else {
            errorItem = new StringBuilder(gradableItem.getTitle());
          }
          LogServiceFactory.getInstance().logError("Error occured while processing upload ", e);
        }
      }
    }

    HashMap<String, Object> map = new HashMap<String, Object>();
    // A category with nothing to report gets an empty string, never null. For example, new columns
    // "Q1" and "Q2" are reported as "Q1,Q2".
    map.put("newItem", newItem == null ? "" : newItem.toString());
    map.put("titleMod", titleMod == null ? "" : titleMod.toString());
    map.put("gradeupdate", gradeupdate);
    map.put("errorItem", errorItem == null ? "" : errorItem.toString());
    return map;
  }

  private int importItemGrades(Set<SimpleGradeInfo> gradeChangeSet, GradeManager gradeMgr,
                               AttemptManager attemptMgr, CsvGradableItem csvItem, GradableItem item)
      throws BbSecurityException {
    int gradeUpdated = 0;
    for (CsvGrade grade : csvItem.getGrades()) {
      // A cell with neither a numeric score nor text is left alone.
      if (grade.getAttemptScore() == null && grade.getTextInput() == null) {
        continue;
      }

      double score = 0.0;
      GradingSchema gradingSchema = item.getGradingSchema();

      // pick up any numeric input for the grade when handling override scenarios
      // use default of 0.0 when creating new attempts
      if (grade.getAttemptScore() != null) {
        score = grade.getAttemptScore();
      } else if (gradingSchema != null && BaseGradingSchema.Type.TEXT.equals(gradingSchema.getScaleType())) {
        try {
          score = Double.parseDouble(grade.getTextInput());
        } catch (NumberFormatException e) {
          score = Double.NaN;
        }
      }

      Id gradeDetailId = null;

      // handle import of a null grade that already has attempts
      if (grade.isNullWithAttempts() && !CsvGradableItem.NullHandlingRule.OVERRIDE.equals(csvItem.getNullHandlingRule())) {
        // An empty cell for a student who already has attempts is handled by the column's
        // null-handling rule. NEEDS_GRADING clears but keeps the attempts, DELETE removes them,
        // and any other rule skips the cell without counting it.
        switch (csvItem.getNullHandlingRule()) {
          case NEEDS_GRADING:
            gradeMgr.clearAll(false, grade.getCourseUserId(), item.getId());
            break;
          case DELETE:
            gradeMgr.clearAll(true, grade.getCourseUserId(), item.getId());
            break;
          default:
            // any other rule leaves the grade untouched
            continue;
        }

      } else if (grade.isDoOverride()) {    // handle generic override scenario
        // updateOverride is chosen by which comments are present. A single comment goes through
        // the same overload, with a flag telling whether it is student feedback.
        if (grade.getInstructorComments() != null && grade.getStudentFeedbackComment() != null) {
          gradeDetailId = gradeMgr.updateOverride(grade.getCourseUserId(), item.getId(), score, grade.getTextInput(),
                                                  grade.getInstructorComments(), grade.getStudentFeedbackComment());
        } else if (grade.getInstructorComments() != null) {
          gradeDetailId = gradeMgr.updateOverride(grade.getCourseUserId(), item.getId(), score, grade.getTextInput(),
                                                  grade.getInstructorComments(), false);
        } else if (grade.getStudentFeedbackComment() != null) {
          gradeDetailId = gradeMgr.updateOverride(grade.getCourseUserId(), item.getId(), score, grade.getTextInput(),
                                                  grade.getStudentFeedbackComment(), true);
        } else {
          gradeDetailId = gradeMgr.updateOverride(grade.getCourseUserId(), item.getId(), score, grade.getTextInput(),
                                                  true);
        }
      } else {  // total score of the item - apply attempt changes
        AttemptDetail attemptDetail = attemptMgr.toAttemptDetail(grade.getCourseUserId(), item.getId(), grade.getAttemptId(),
                                                                       score, grade.getTextInput(), grade.getInstructorComments(),
                                                                       grade.getStudentFeedbackComment());
        // An attempt change from the import is always stored as completed. The comment flags are
        // set only for non-empty comments.
        attemptDetail.setStatus(AttemptStatus.COMPLETED);
        attemptMgr.updateAttemptGrade(attemptDetail, grade.getCourseUserId(), item.getId(), (CoreGradedRubricRequest) null, false,
            !StringUtil.isEmptyEx(grade.getInstructorComments()), !StringUtil.isEmptyEx(grade.getStudentFeedbackComment()));
      }

      // Cleared grades, overrides and attempt updates all count toward the total.
      gradeUpdated++;

      // Only the override path sets gradeDetailId, so cleared grades and attempt updates never
      // enter the change set.
      if (gradeDetailId != null && grade.getCourseUserId() != null && item.getId() != null) {
        SimpleGradeInfo gradeInfo = new SimpleGradeInfo(item.getId(), gradeDetailId, grade.getCourseUserId());
        if (gradeChangeSet != null) {
          gradeChangeSet.add(gradeInfo);
        }
      }

    }

    return gradeUpdated;
  }

  /**
   * Persist or update the gradebook type
   *
   * @param category the category
   *
   * @throws BbSecurityException BbSecurityException
   */
  public void persist(GradebookType category) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    GradebookTypeDAO.get().persist(category);
  }

  /**
   * Get the GradebookSettings for course
   *
   * @param courseId the course Id
   *
   * @return GradebookSettings
   * @throws BbSecurityException BbSecurityException
   */
  public GradebookSettings getGradebookSettings(Id courseId) throws BbSecurityException {
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);

    return _gradebookSettingsDAO.getSettingsForCourse(courseId);
  }

  public void updateNumFrozenColumnsSetting(Id courseId, int numFrozenColumns) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookSettingsDAO.updateNumFrozenColumnsSetting(courseId, numFrozenColumns);
  }

  public List<GroupView> getGroups(Id courseId, boolean includeMemberships) {
    // XXX: add security check
    if (includeMemberships) {
      return _groupDAO.getGroupsByCourseWithMembers(courseId);
    }
    return _groupDAO.getGroupsByCourse(courseId);
  }

  /**
   * Get a list of course user that has teaching role and see if there is an Instructor list
   *
   * @param courseId the course id
   * @param isOrg    whether it is org
   *
   * @return Map<String, Object>
   * @throws BbSecurityException BbSecurityException
   */
  public Map<String, Object> getInfoForReport(Id courseId, boolean isOrg) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    Map<String, Object> map = new HashMap<String, Object>();
    map.put("insName", _memberDAO.getInsName());

    List<CourseUserInformation> lst = _memberDAO.getTeachingRoleList(courseId);
    HashMap<String, List<CourseUserInformation>> teachingCourseRoles = new HashMap<String, List<CourseUserInformation>>();

    for (CourseUserInformation user : lst) {
      String roleName;
      if (isOrg) {
        roleName = user.getOrgRoleName();
      } else {
        roleName = user.getCourseRoleName();
      }

      // Users whose role name is empty are left out of the grouping. For example, two teaching
      // assistants and one instructor give two keys, with two entries and one entry respectively.
      if (StringUtil.notEmpty(roleName)) {
        if (!teachingCourseRoles.containsKey(roleName)) {
          List<CourseUserInformation> users = new ArrayList<CourseUserInformation>();
          users.add(user);
          teachingCourseRoles.put(roleName, users);
        } else {
          teachingCourseRoles.get(roleName).add(user);
        }
      }
    }

    map.put("usersByTeachingRoleName", teachingCourseRoles);

    List<Group> groupList = GroupDAO.get().loadByCourseId(courseId, false);
    // The "groupList" key is present only when the course has groups.
    if (groupList != null && !groupList.isEmpty()) {
      map.put("groupList", groupList);
    }

    return map;
  }

  /**
   * get attempt and publish grade received notification
   *
   * @param gradeItemId  id of the grade column
   * @param attemptId    id of AttemptDetail
   * @param courseUserId id of the course user
   * @param autoGrade    whether the grade was set automatically
   */
  public void handleGradeAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId,
                                             boolean autoGrade) {
    AttemptDetail attempt = null;

    if (attemptId != null && attemptId.getIsSet()) {
      // If the attempt fails to load, this is logged and the call continues with a null attempt.
      // That routes it to the grade-detail notification when a grade exists.
      try {
        attempt = AttemptDAO.get().loadById(attemptId);
      } catch (PersistenceException pe) {
        LogServiceFactory.getInstance()
            .log("Error finding attempt with id:  " + attemptId.toExternalString() +
                     ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
      }
    }

    handleGradeAttemptNotification(gradeItemId, attempt, courseUserId, autoGrade);
  }

  @Override public void handleGradeSubmissionAttemptNotification(Id gradeItemId,
                                                                 SubmissionAttempt attempt,
                                                                 Id courseUserId,
                                                                 boolean autoGrade) {
    // A real group attempt raises one group event. Any other submission attempt is treated as an
    // AttemptDetail.
    if (!attempt.isTheActualGroupAttempt()) {
      handleGradeAttemptNotification(gradeItemId, (AttemptDetail) attempt, courseUserId, autoGrade);
    } else {
      GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged((GroupAttempt) attempt);
    }
  }

  public void handleGradeAttemptNotification(Id gradeItemId, AttemptDetail attempt, Id courseUserId, boolean autoGrade) {
    try {
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradeItemId, courseUserId);

      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);

      if (gradableItem != null && attempt != null) {
        CourseMembership courseUser = null;
        if (courseUserId != null && courseUserId.getIsSet()) {
          courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
        }
        GradeEventManager.Factory.getInstance().registerGradeAttemptChanged(gradableItem, attempt, courseUser, grade, autoGrade);
      } else if (attempt == null && grade != null) {
        // Delegate to the grade detail method
        handleGradeDetailNotification(gradableItem, grade, courseUserId);
      }
    }
    catch (PersistenceException pe) {
      LogServiceFactory.getInstance()
          .log("Error handling Grade Attempt notification for grade column id:  " +
                   (null == gradeItemId ? "null" : gradeItemId.toExternalString()) +
                   ", and course user: " + (null == courseUserId ? "null" : courseUserId.toExternalString()) +
                   ", and attempt id: " + (null == attempt ? "null" : attempt.getId().toExternalString()) +
                   ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
    }
  }

  /**
   * Handles a notification of when a Student's attempts are cleared.
   *
   * @param gradeItemId the grade column id
   * @param attemptId   the attempt that was cleared
   * @param courseUserId     the user id
   *
   */
  public void handleClearAttemptNotification(Id gradeItemId, Id attemptId, Id courseUserId) {
    try {
      GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradeItemId, courseUserId);
      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);

      if (gradableItem != null && Id.isValid(attemptId)) {
        CourseMembership courseUser = null;
        boolean hasAttemptsRemaining = false;
        if (courseUserId != null && courseUserId.getIsSet()) {
          courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
        }
        try {
          List<AttemptDetail> attemptsRemaining = _attemptDAO.getAttemptsOrderedByDate(grade.getId());
          hasAttemptsRemaining = attemptsRemaining != null && attemptsRemaining.size() > 0;
        } catch (PersistenceRuntimeException pre) { //wasn't found, so we know there are no attempts remaining
          hasAttemptsRemaining = false;
        }
        GradeEventManager.Factory.getInstance().registerAttemptCleared(gradableItem, attemptId, courseUser,
            hasAttemptsRemaining);
      }
    }
    catch (PersistenceException pe) {
      LogServiceFactory.getInstance()
          .log("Error handling Grade Attempt notification for grade column id:  " +
                   gradeItemId.toExternalString() +
                   ", and course user: " + courseUserId.toExternalString() +
                   ", and attempt id: " + attemptId.toExternalString() +
                   ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
    }
  }

  /**
   * get detailed grade and  publish grade received notification
   *
   * @param gradeItemId   id of the grade column
   * @param gradeDetailId id of GradeDetail object
   * @param courseUserId  id of the course user
   */
  public void handleGradeDetailNotification(Id gradeItemId, Id gradeDetailId, Id courseUserId) {
    try {
      GradeDetail gradeDetail = _gradeDetailDAO.loadById(gradeDetailId);
      handleGradeDetailNotification(gradeItemId, gradeDetail, courseUserId);
    }
    catch (PersistenceException pe) {
      LogServiceFactory.getInstance()
          .log("Error handling Grade Detailed notification for grade column id:  " +
                   gradeItemId.toExternalString() +
                   ", and course user: " + courseUserId.toExternalString() +
                   ", and grade detail id: " + gradeDetailId.toExternalString() +
                   ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
    }
  }

  /**
   * publish grade received notification for a loaded grade detail
   *
   * @param gradeItemId  id of the grade column
   * @param gradeDetail  the grade detail
   * @param courseUserId id of the course user
   */
  public void handleGradeDetailNotification(Id gradeItemId, GradeDetail gradeDetail, Id courseUserId) {
    try {
      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);
      handleGradeDetailNotification(gradableItem, gradeDetail, courseUserId);
    }
    catch (PersistenceException pe) {
      LogServiceFactory.getInstance()
          .log("Error handling Grade Detailed notification for grade column id:  " +
                   gradeItemId.toExternalString() +
                   ", and course user: " + courseUserId.toExternalString() +
                   ", and grade detail id: " + gradeDetail.getId().toExternalString() +
                   ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
    }
  }

  private void handleGradeDetailNotification(GradableItem gradableItem, GradeDetail gradeDetail, Id courseUserId) throws KeyNotFoundException,
                                                                                                                         PersistenceException {
    // Grade-detail events are raised only for columns that are visible to students.
    if (gradableItem != null && gradableItem.isVisibleToStudents()) {
      CourseMembership courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
      GradeEventManager.Factory.getInstance().registerGradeDetailChanged(gradableItem, gradeDetail, courseUser);
    }
  }

  /**
   * publish grade columns removed notification
   *
   * @param gradeItem the grade column
   */
  public void handleGradeItemDeleteNotification(GradableItem gradeItem) {
    GradeEventManager.Factory.getInstance().registerGradeColumnRemoved(gradeItem);
  }

  /*
   * This method handles grade attempt clearing to notify that student attempt grade has
   * cleared by registering an attempt-grade-cleared event.
   */
  public void handleClearAttemptGradeNotification(Id gradeItemId, Id attemptDetailId, Id courseUserId) {
    try {
      GradableItem gradableItem = _gradableItemDAO.loadById(gradeItemId);
      if (gradableItem != null && Id.isValid(attemptDetailId) && Id.isValid(courseUserId)) {
        CourseMembership courseUser = CourseMembershipDbLoader.Default.getInstance().loadById(courseUserId);
        GradeDetail grade = _gradeDetailDAO.getGradeDetail(gradeItemId, courseUserId);
        GradeEventManager.Factory.getInstance().registerGradeAttemptCleared(gradableItem, attemptDetailId, grade.getId(), courseUser);
      }
    }
    catch (PersistenceException pe) {
      LogServiceFactory.getInstance()
          .log("Error handling Clear Attempt Grade notification for grade column id:  " +
                   gradeItemId.toExternalString() +
                   ", and course user: " + courseUserId.toExternalString() +
                   ", and attempt id: " + attemptDetailId.toExternalString() +
                   ". Exception: " + pe.getMessage(), LogService.Verbosity.ERROR);
    }
  }

  /**
   * This method handles performing a de-anonymizing (revealing) of the anonymous attempts and grades
   * for the given gradable item (column).
   * <p/>
   * The item is loaded and, if it is ready for anonymous release, de-anonymized either in the current thread or
   * in a long running task thread.
   *
   * @param itemId             the gradeable item id whose grades (attempts) are to be revealed.
   * @param performInNewThread should we perform this in a new thread?
   */
  public void deanonymizeItemIfReleasable(Id itemId, final boolean performInNewThread) {
    try {
      GradableItem item = _gradableItemDAO.loadById(itemId);

      deanonymizeItemIfReleasable(item, performInNewThread);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("deanonymizeItem.  itemId = " + itemId.toExternalString(), e);
      throw new GradebookException(e);
    }
  }

  public void deanonymizeItemIfReleasable(GradableItem item, boolean performInNewThread) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    // A null item is ignored. Note that this happens after the access check.
    if (item == null) {
      return;
    }

    final GradableItem gradableItem = item;
    final Id itemId = item.getId();

    // Release happens only for an anonymous item that the DAO reports as ready. Otherwise the call
    // does nothing.
    if (item.isAnonymousGrading() && _gradableItemDAO.readyForAnonymousRelease(itemId)) {
      if (performInNewThread) {
        LongRunningTaskThreadPoolService threadPool = LongRunningTaskThreadPoolServiceFactory.getInstance();
        // The background task does not repeat the security check.
        threadPool.executeTask(new DeanonymizeItemIfReleasableThread(item), false);
      } else {
        deanonymizeItemIfReleasable(gradableItem);
      }
    }
  }

  /**
   * This is where the actual de-anonymizing of an item occurs.  Once it is deemed that the item can be de-anonymised,
   * this method updates the item, and then calls out to deanonymizeAttempts.
   *
   * @param gradableItem the item to de-anonymize
   */
  private void deanonymizeItemIfReleasable(final GradableItem gradableItem) throws BbSecurityException {
    // The anonymous flag is cleared and the item is saved before the attempts are revealed. The
    // save goes through a manager without security checks because it also runs on the background
    // thread.
    gradableItem.setAnonymousGrading(Boolean.FALSE);
    gradableItem.setAnonymousGradingReleaseDate(null);

    final GradebookManager gradebookManager = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    gradebookManager.persistGradebookItem(gradableItem);

    deanonymizeAttempts(gradableItem.getId());
    deanonymizeGroupAttempts(gradableItem.getId());
  }

  /**
   * This method is called to "unconditionally" reveal all anonymous attempts to students.
   * <p/>
   * It does not update the gradable item in any way, that is expected to be performed by the already existing calling
   * code.   Rather, this method simply handles de-anonymizing of the item's attempts.
   *
   * @param itemId the gradable item to de-anonymize
   */
  public void deanonymizeItemAttemptsUnconditionally(Id itemId) throws BbSecurityException {
    GradebookSecurityUtil.checkDeAnonymizeAccess(_securityCheck);
    //
    // the unconditional deanonymize assumes that the calling domain also updates the gradable item and it is the
    // gradable item that dictates if the attempts are to be blanked out.
    //
    deanonymizeAttempts(itemId);
    deanonymizeGroupAttempts(itemId);
  }

  /**
   * This method finds all of the staged anonymous attempts for this gradable item, de-anonymizes each one,
   * publishes a grade attempt notification for it and then deletes the staged attempt.
   *
   * @param itemId the item whose attempts are to be revealed.
   */
  private void deanonymizeAttempts(Id itemId) {
    final List<AttemptStagedGrading> anonAttempts;

    anonAttempts = _attemptStagedGradingDAO.loadByGradableItemId(itemId, true);
    if (null == anonAttempts) {
      // A null list means there is nothing staged.
      return;
    }

    GradeDetail grade;
    for (AttemptStagedGrading asg : anonAttempts) {
      try {
        AttemptDetail attempt = _attemptDAO.deanonymizeAttempt(asg);

        grade = _gradeDetailDAO.loadById(attempt.getGradeId());

        // Each revealed attempt is announced as a non-automatic grade change.
        handleGradeAttemptNotification(itemId, attempt, grade.getCourseUserId(), false);

      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("deanonymizeAttempts.  itemId = " + itemId.toExternalString(), e);
        // The first failure stops the loop, and the remaining staged attempts stay staged. A
        // staged row is deleted only after its attempt has been revealed.
        throw new GradebookException(e);
      }

      GradebookManagerFactory.getAttemptManager().deleteStagedAttempt(asg.getId());
    }
  }

  /**
   * This method finds all of the staged anonymous group attempts for this gradable item, de-anonymizes each one
   * and then deletes the staged attempt.
   *
   * @param itemId the item whose group attempts are to be revealed.
   */
  private void deanonymizeGroupAttempts(Id itemId) {
    final List<GroupAttemptStagedGrading> anonGroupAttempts;

    anonGroupAttempts = _groupAttemptStagedGradingDAO.loadByGradableItemId(itemId, true);
    if (null == anonGroupAttempts) {
      return;
    }

    for (GroupAttemptStagedGrading gasg : anonGroupAttempts) {
      try {
        _groupAttemptDAO.deanonymizeGroupAttempt(gasg);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("deanonymizeGroupAttempts.  itemId = " + itemId.toExternalString(), e);
        throw new GradebookException(e);
      }

      // As with individual attempts, the staged group row is removed only after it has been
      // revealed.
      GradebookManagerFactory.getAttemptManager().deleteStagedAttempt(gasg.getId());
    }
  }

  /**
   * This method is used to query for all anonymous items to determine if they are indeed "releasable".   Its purpose
   * is to scan for, and correct any items that *should have* been de-anon'ed, but were not done when they should
   * have been.
   */
  public void deanonymizeAllReleasableItems() {
    final List<Id> anonItems;

    anonItems = GradableItemDAO.get().getAnonymousReleasable();
    for (Id itemId : anonItems) {
      try {
        // Each item is released on the calling thread. One item's failure is logged and does not
        // stop the others.
        deanonymizeItemIfReleasable(itemId, false);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("deanonymizeAllReleasableItems ", e);
      }
    }
  }

  /**
   * Returns true if the grader can view others grading.
   *
   * @param gradableItem the grade item
   * @param graderUserId the grader's id.
   *
   * @return boolean
   */
  public boolean canGraderViewOtherGrading(GradableItem gradableItem, Id graderUserId) {
    // Columns that are not delegated never restrict viewing. A listed grader gets their own
    // setting, and anyone else falls back to the reconcile permission.
    if (null != gradableItem && gradableItem.isDelegatedGrading()) {
      Set<DelegatedGrader> dgSet = gradableItem.getDelegatedGraders();
      for (DelegatedGrader dg : dgSet) {
        if (dg.getUserId().equals(graderUserId)) {
          return dg.isCanViewOthers();
        }
      }
      // not a specified delegated grader, so either an admin or course builder...
      return GradebookSecurityUtil.userCanReconcileGrades();
    }
    return true;
  }

  /*------------------------------------------------------------------------------------------------------------------
                                        PRIVATE CLASSES and INTERFACES
  ------------------------------------------------------------------------------------------------------------------*/

  private class DeanonymizeItemIfReleasableThread implements Callable<Object> {

    private final GradableItem _gradableItem;

    public DeanonymizeItemIfReleasableThread(GradableItem gradableItem) {
      _gradableItem = gradableItem;
    }

    public Object call() throws Exception {
      // This runs on a pool thread, so it starts from a fresh database connection rather than one
      // inherited from another task.
      ConnectionManager.getDefaultInstance().resetConnection();

      deanonymizeItemIfReleasable(_gradableItem);
      return null;
    }
  }

  /*------------------------------------------------------------------------------------------------------------------
                                         PRIVATE VARIABLES and CONSTANTS
  ------------------------------------------------------------------------------------------------------------------*/

  private final CourseUserInformationDAO _memberDAO = CourseUserInformationDAO.get();
  private final GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  private final GradebookTypeDAO _gradeTypeDAO = new GradebookTypeDAO();
  private final GradingPeriodDAO _gradingPeriodDAO = new GradingPeriodDAO();
  private final GradebookSettingsDAO _gradebookSettingsDAO = new GradebookSettingsDAO();
  private final GradebookCustomViewDAO _customViewDAO = new GradebookCustomViewDAO();
  private final GroupViewDAO _groupDAO = GroupViewDAO.get();
  private final GroupMembershipViewDAO _groupMembershipDAO = GroupMembershipViewDAO.get();
  private final GradeDAO _gradeDAO = GradeDAO.get();
  private final GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
  private final AttemptDAO _attemptDAO = AttemptDAO.get();
  private final GroupAttemptDAO _groupAttemptDAO = GroupAttemptDAO.get();
  private final AttemptStagedGradingDAO _attemptStagedGradingDAO = AttemptStagedGradingDAO.get();
  private final GroupAttemptStagedGradingDAO _groupAttemptStagedGradingDAO = GroupAttemptStagedGradingDAO.get();
  private final CourseEnrollmentManager _courseEnrollmentManager = CourseEnrollmentManagerFactory.getInstance();

  protected final boolean _securityCheck;
}
