/*
 * Stores, loads, deletes and clears gradebook columns (gradable items) for a course, and answers
 * questions about delegated and anonymous grading on them. Most public methods first call
 * GradebookSecurityUtil with the _securityCheck flag given to the constructor, then hand off to
 * DAO singletons or GradebookManager. persistGradebookItem is the central save path: it fills in
 * the course, position and schema, persists, notifies, syncs the course's external grade column,
 * repositions, and converts stored grades when the old schema was TEXT. Two lookups cache their
 * results as attributes on the current Context, so they are computed once per request and course.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradableItemForDisplay;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookException;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.StageableAttempt;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreRubricAssociationRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.ExceptionUtil;
import blackboard.util.GradeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements GradableItemManager; behaviour changes only through the constructor's security flag,
 * so callers choose checked or unchecked access by how they construct it.
 */
public class GradableItemManagerImpl implements GradableItemManager
{
  private GradableItemDAO _gradableItemDAO = GradableItemDAO.get();
  private GradebookStudentInfoLayoutDAO _gradebookStudentInfoLayoutDAO = new GradebookStudentInfoLayoutDAO();

  private GradebookSettingsDAO _gradebookSettingsDAO = new GradebookSettingsDAO();

  private CumulativeGradingFormulaDAO _cumulativeGradingFormulaDAO = CumulativeGradingFormulaDAO.get();
  private GradeDetailDAO _gradeDetailDAO = GradeDetailDAO.get();
  private AttemptDAO _attemptDAO = AttemptDAO.get();
  private LogService _logger = LogServiceFactory.getInstance();

  /**
   * Passed to every GradebookSecurityUtil check in this class; the checks receive it as their
   * argument, so it decides whether those checks are enforced.
   */
  protected boolean _securityCheck;

  private AttemptStagedGradingDAO _attemptStagedGradingDAO = AttemptStagedGradingDAO.get();

  /**
   * Prefix for the Context attribute that holds getGradableItemsForDisplay results; the course id
   * is appended so each course gets its own cached list.
   */
  private static final String CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY = "CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY";

  public GradableItemManagerImpl(boolean securityCheck) {
    _securityCheck = securityCheck;
  }

  /**
   * The parameter order is reversed when delegating: the three-argument overload takes the old
   * item first and the new item second.
   */
  public void persistGradebookItem(GradableItem g, GradableItem oldItem) throws BbSecurityException {
    persistGradebookItem(oldItem, g, true);
  }

  public void persistGradebookItem(GradableItem g, boolean primarySchemaChangedFromText) throws BbSecurityException
  {
    persistGradebookItem(null, g, true);
  }

  /**
   * No old item is passed, so for an existing item the main overload loads the stored copy itself
   * before overwriting it.
   */
  public void persistGradebookItem(GradableItem g) throws BbSecurityException {
    persistGradebookItem(null, g, true);
  }

  /**
   * Steps run in a fixed order: defaults are filled in, the stored copy is read as oldItem before
   * the write, cached stats are cleared, the item is persisted, and only then are notification,
   * external-grade sync, repositioning and grade conversion done, because those later steps need
   * the saved id and compare against the pre-save state.
   */
  public void persistGradebookItem(GradableItem oldItem, GradableItem newItem, boolean notify)
      throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    // A missing course id is taken from the current request's course context; with neither set the
    // save is refused with IllegalArgumentException.
    if(!Id.isValid(newItem.getCourseId()))
    {
      if(!ContextManagerFactory.getInstance().getContext().hasCourseContext())
      {
        throw new IllegalArgumentException("Course is not set on Gradable Item, nor is the operation is executed in a course context");
      }

      newItem.setCourseId(ContextManagerFactory.getInstance().getContext().getCourseId());
    }

    int position = newItem.getPosition();

    // An item counts as new when its primary key id is not valid, which is how an unsaved item
    // looks.
    boolean isNewItem = !Id.isValidPkId(newItem.getId());

    // New items, and existing items whose position is -1 or below or Integer.MAX_VALUE, are
    // appended after the course's last column. Example: if the highest position in the course is
    // 7, the item gets position 8.
    if(isNewItem || ((position <= -1) || (position == Integer.MAX_VALUE )))
    {  // New Item
      //Also set the position
      newItem.setPosition(_gradableItemDAO.getMaxPosition(newItem.getCourseId()) +1);
    }

    // Turning an existing item non-scorable removes its aliases from every grade calculation
    // formula, so calculated columns stop referencing it.
    if (!isNewItem && !newItem.isScorable()) {
      //if this is an existing item and the user just indicated the item is no longer scorable
      //we should remove any aliases associated with this item in any Grade Calculations.
      CumulativeGradingFormulaDAO.get().deleteAliasesForItem(newItem.getId());
    }

    // An item with no grading schema gets the course's Score schema, which every course is given
    // when it is created.
    if(!Id.isValid(newItem.getGradingSchemaId()))
    {
      // When a new item is created, we use the 'Score' grading schema.
      newItem.setGradingSchemaId(GradingSchemaDAO.get().loadByCourseIdAndTitle(newItem.getCourseId(), BaseGradingSchema.Type.SCORE.getTitle(), true).get(0).getId());
    }

    //store the original item whether a new item is being saved or modified.
    //if notify is true, we will call notifyGradableItemChanged when calling the persist method and send the old item as well.
    if (!isNewItem && oldItem == null) {
      // The stored copy is needed to detect a schema change and a switch off anonymous grading; if
      // it cannot be loaded the error is only logged and both post-save checks are skipped.
      try {
        oldItem = _gradableItemDAO.loadById(newItem.getId());
      } catch (KeyNotFoundException | PersistenceRuntimeException e) {
        LogServiceFactory.getInstance().logError("Failed to load old item", e);
      }
    }
    // aggregation stats are cached for potential reuse when rendering the course grade display
    CachedItemStatDAO.get().deleteByCourseId(newItem.getCourseId());

    // Called before persist so the DAO can compare the incoming item against what is stored when
    // it bumps the grade version.
    _gradableItemDAO.updateGradeVersionOnAggregationModelChange(newItem);
    _gradableItemDAO.persist(newItem);

    // notifyGradableItemChanged treats a null oldItem as a newly created column.
    if(notify) {
      notifyGradableItemChanged(newItem, oldItem);
    }

    // A null value means no external-grade change was requested, and the course setting is left as
    // it is; true or false is compared with the column currently marked external.
    Boolean externalGradeToUpdateTo = newItem.getIsExternalGrade(false);
    if(null != externalGradeToUpdateTo)
    {
      boolean isThisCurrentExternalGradeItem =
        isExternalGradableItem(newItem.getCourseId(), newItem.getId());
      if(externalGradeToUpdateTo && !isThisCurrentExternalGradeItem)
      {
        // Makes this item the course's external grade column; updatePublicItemId holds a single
        // item id per course, so the previous external column loses that role.
        updatePublicItemId(newItem.getCourseId(), newItem.getId());
      }
      else if(!externalGradeToUpdateTo && isThisCurrentExternalGradeItem)
      {
        updatePublicItemId(newItem.getCourseId(), null);
      }
    }

    // The explicit new position is applied after persist because reposition builds the outcome
    // definition id from the item's saved id.
    Integer newPosition = newItem.getNewPosition();
    if(newPosition != null)
    {
      reposition(newItem, newPosition);
    }

    //check if we have a change from text grading schema.
    if(oldItem != null)
    {
      // Grades are only converted when the schema changed and the old schema was TEXT. This is best
      // effort: per-grade failures are logged, not thrown.
      if(!newItem.getGradingSchemaId().equals(oldItem.getGradingSchemaId()))
      {
        //Upgrade the grades (best effort)
        GradingSchema gs = oldItem.loadGradingSchema();
        // The old schema is loaded from oldItem, so the scale type checked is the one the stored
        // grades were entered under.
        BaseGradingSchema.Type scaleType = gs.getScaleType();
        if(BaseGradingSchema.Type.TEXT.equals(scaleType))
        {
          upgradeAllGradesFromTextToNewGradingSchema(newItem);
        }
      }

      // When anonymous grading is switched off, attempts on this column are deanonymized through
      // an unchecked GradebookManager instance.
      if(oldItem.isAnonymousGrading() && !newItem.isAnonymousGrading()) {
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemAttemptsUnconditionally(newItem.getId());
      }
    }
  }

  /**
   * Recomputes numeric scores from the stored text grades after the column's schema changed away
   * from TEXT. Each manual grade, each attempt grade and, for anonymous or delegated columns, each
   * staged grade is passed through the new schema's getScore with the column's points, and only
   * non-null results are written.
   */
  private void upgradeAllGradesFromTextToNewGradingSchema(GradableItem g)
  {
    double maxPossible = g.getPoints();
    GradingSchema gs = g.loadGradingSchema();
    // The symbol table is set up once here, before any getScore call in the loops below.
    gs.initSymbols();

    Id gId = g.getId();
    // Attempts are fetched once for the whole column, grouped by their grade detail id, rather
    // than queried per grade.
    Map<Id, List<AttemptDetail>> attemptsByGrade = _attemptDAO.getAttemptsByGradeForItem(gId);
    List<GradeDetail> gradeDetails = _gradeDetailDAO.getGradeDetails(gId);

    Double d;

    for(GradeDetail gd : gradeDetails)
    {
      String grade = gd.getManualGrade();
      // Null, empty and "-" manual grades are not converted, but their attempts below still are.
      if(grade != null && !"".equals(grade) && !"-".equals(grade))
      {
        try
        {
          // A null score from the schema leaves the stored manual score unchanged.
          d = gs.getScore(gd.getManualGrade(), maxPossible);

          if(d != null)
          {
            gd.setManualScore(d);
            _gradeDetailDAO.persist(gd);
          }
        }
        catch(Throwable t)
        {
          StringBuilder sb = new StringBuilder();
          sb.append("Error translating grade when primary schema changed from TEXT: item='");
          sb.append(g.getId().getExternalString()).append(" (").append(g.getTitle()).append(")', ");
          sb.append("schema='");
          sb.append(gs.getId().getExternalString()).append(" (").append(gs.getTitle()).append(")', ");
          sb.append("grade='");
          sb.append(gd.getId().getExternalString()).append("' (").append(gd.getManualGrade()).append(")'");
          _logger.logError(sb.toString(), t);
          // Each failure is logged with the item, schema and grade ids and then passed to
          // checkForThreadDeath; the loop goes on to the next grade.
          ExceptionUtil.checkForThreadDeath(t);
        }
      }

      List<AttemptDetail> attempts = attemptsByGrade.get(gd.getId());
      if(attempts != null && attempts.size() > 0)
      {
        for(AttemptDetail ad : attempts)
        {
          try
          {
            d = gs.getScore(ad.getGrade(), maxPossible);

            // The attempt is written only when the score actually changes. Example: a grade
            // already stored with score 8.0 that maps to 8.0 causes no update.
            if(d != null && ad.getScore() != d.doubleValue())
            {
              ad.setScore(d);
              _attemptDAO.updateScoreForColumnSchemaChange(ad);
            }

            // Staged grades exist per attempt only for anonymous or delegated columns, so other
            // columns skip this lookup.
            if (g.isAnonymousGrading() || g.isDelegatedGrading()) {
              List<AttemptStagedGrading> stagedGrades = _attemptStagedGradingDAO.loadByAttemptId(ad.getId());
              for (AttemptStagedGrading staged : stagedGrades) {
                d = gs.getScore(staged.getGrade(), maxPossible);

                if (d != null && staged.getScore() != d.doubleValue()) {
                  staged.setScore(d);
                  _attemptStagedGradingDAO.updateScoreForColumnSchemaChange(staged);
                }

              }
            }
          }
          catch(Throwable t)
          {
            StringBuilder sb = new StringBuilder();
            sb.append("Error translating grade when primary schema changed from TEXT: item='");
            sb.append(g.getId().getExternalString()).append(" (").append(g.getTitle()).append(")', ");
            sb.append("schema='");
            sb.append(gs.getId().getExternalString()).append(" (").append(gs.getTitle()).append(")', ");
            sb.append("attempt='");
            sb.append(ad.getId().getExternalString()).append("' (").append(ad.getGrade()).append(")'");
            _logger.logError(sb.toString(), t);
            ExceptionUtil.checkForThreadDeath(t);
          }

        }
      }
    }
  }


  /**
   * Returns a map from each requested id string to its outcome: 1 when the column was deleted, -1
   * when its attempts were cleared, and 0 when nothing was done (another course, key not found, or
   * an error that was logged).
   */
  public Map<String, Integer> deleteOrClearGradebookItems(Id courseId, List<String> gradableItemIds) throws PersistenceException, BbSecurityException {
    GradebookManager _gbMgr = GradebookManagerFactory.getInstance();
    // Read once before the loop, because deleting the external column would otherwise change the
    // setting while later items are checked.
    final Id publicItemId = _gbMgr.getGradebookSettings(courseId).getPublicItemId();	//find this out beforehand, will need to check for it

    Map<String, Integer> results = new HashMap<String, Integer>();
    for (String itemIdString : gradableItemIds) {
      // Every id starts at 0, so ids that fail or are skipped still appear in the result.
      results.put(itemIdString, 0);

      try {
        Id itemId = Id.generateId(GradableItem.DATA_TYPE, itemIdString);
        GradableItem item = getGradebookItem(itemId);

        //Sanity check: they should all be for the same course.  If not, don't do it.
        if (!courseId.equals(item.getCourseId())) {
          // A column from another course is left untouched and keeps result 0.
          continue;
        }

        boolean isDeleted = false;

        //CASE: calc or manual
        if (item.isManual() || item.isCalculated()) {
          //calc or manual, exempt public item

          if (!item.getId().equals(publicItemId)) {
            //delete
            deleteGradebookItem(item.getId());
            // Only manual or calculated columns other than the course's external grade column are
            // deleted. Example: a manual column that is the external grade column is cleared
            // instead and reports -1.
            isDeleted = true;
            results.put(itemIdString, 1);
          }
        }

        //CASE: not deleted
        if (!isDeleted) {
          //clear it
          clearAttemptsForColumnItem(itemId, AttemptManager.AttemptSelectionOption.ALLATTEMPTS, null, null);
          // Columns that were not deleted, such as content-linked ones or the external grade
          // column, have all their attempts removed but stay in the gradebook.
          results.put(itemIdString, -1);
        }
      }
      catch (BbSecurityException bse) {
        // Security failures abort the whole batch; other exceptions only skip the current id.
        throw bse;
      }
      catch (KeyNotFoundException e) {
        //item not found.
      }
      catch (Exception e) {
        LogServiceFactory.getInstance().logWarning("Got an error while deleting column: " + itemIdString, e);
        continue;
      }
    }

    return results;
  }


  /**
   * The option and optional date range are passed to GradebookManager.getAttemptIds to choose
   * which attempts to remove.
   */
  public void clearAttemptsForColumnItem(Id itemId, AttemptManager.AttemptSelectionOption option, Calendar startDate, Calendar endDate) throws BbSecurityException {

    GradebookManager _gbMgr = GradebookManagerFactory.getInstance();

    List<Id> attemptIds = _gbMgr.getAttemptIds(itemId, option, startDate, endDate);

    for (Iterator<Id> it = attemptIds.iterator(); it.hasNext();) {
      Id g = it.next();
      // The grade detail is read before the attempt is removed so the owning course user is still
      // known for the notification.
      GradeDetail gradeDetail = _gbMgr.getGradeDetailForAttempt(g);

      // Remove the attempt
      _gbMgr.removeAttempt(g);

      // Send Notification if available
      if (gradeDetail != null) {
        // Without a grade detail no notification is sent, but the attempt has still been removed.
        _gbMgr.handleClearAttemptNotification(itemId, g, gradeDetail.getCourseUserId());
      }
    }
  }


  /**
   * File cleanup runs first and is best effort: failures on single attempts or group attempts are
   * logged and the row deletion below still runs.
   */
  public void deleteGradebookItem(Id id) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try {
      // remove the attempt files and records.
      List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByOutcomeDefinitionId(id);
      AssignmentAttemptManager attemptMgr = AssignmentAttemptManagerFactory.getInstance();
      // Each attempt's files are removed using the course id from its outcome definition.
      for (Outcome outcome : outcomes) {
        for (Attempt attempt : outcome.getAttempts()) {
          try {
            attemptMgr.removeAttemptFiles(attempt.getId(), outcome.getOutcomeDefinition().getCourseId());
          } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
          }
        }
      }
      for (GroupAttempt groupAttempt : GroupAttemptDAO.get().loadByOutcomeDefinition(id)) {
        try {
          GroupSubmissionManagerFactory.getInstance().clearGroupAttemptFiles(groupAttempt);
        } catch (Exception e) {
          LogServiceFactory.getInstance().logError("Some group attempt file(s) cannot be removed", e);
        }
      }

      // If this is the external grading item, we will need to remove it from gradebook_settings.
      GradableItem item = getGradebookItem(id);
      // Deleting the external grade column also clears the course's public item id so the settings
      // no longer point at a removed column.
      if (item.getIsExternalGrade()) {
        updatePublicItemId(item.getCourseId(), null);
      }
    } catch (KeyNotFoundException e) {
      // Ignore it
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Encounter exception when try to find the attempt files to be removed.", e);
    }

    // Modifier and IP come from the current context when one exists; otherwise null is passed to
    // deleteById.
    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if(ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    _gradableItemDAO.deleteById(id, modifierId, ip);
  }

  /**
   * True only when the grade DAO counts zero grade records for the column.
   */
  public boolean isEmptyItem(Id gradableItemId) throws PersistenceRuntimeException
  {
    return (GradeDAO.get().getCountOfGradeRecords(gradableItemId) == 0);
  }

  /**
   * Loads by id alone; throws KeyNotFoundException when the DAO finds no column.
   */
  public GradableItem getGradebookItem(Id gradeableItemId)
    throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.loadById(gradeableItemId);
  }

  /**
   * Restricts the lookup to the given course as well as the id.
   */
  public GradableItem getGradebookItem(Id courseId, Id gradeableItemId) throws PersistenceRuntimeException, BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);


    return _gradableItemDAO.getGradableItemByIdAndCourse(courseId, gradeableItemId);
  }

  /**
   * Same lookup as the course-scoped overload, without the gradebook access check.
   */
  public GradableItem getGradebookItemWithoutSecurityCheck(Id courseId, Id gradeableItemId) throws KeyNotFoundException, PersistenceRuntimeException {
    return _gradableItemDAO.getGradableItemByIdAndCourse(courseId, gradeableItemId);
  }

  public GradableItem getGradebookItemByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.loadByContentId(contentId);
  }

  public List<GradableItem> getGradebookItemsByContentId(Id contentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.getGradableItemsByContentId(contentId);
  }

  public GradableItem getGradebookItemByAssessmentId(Id assessmentId) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.getGradableItemByAssessmentId(assessmentId);
  }

  public List<GradableItem> getGradebookItemsByCategory(Id categoryId) {
    return _gradableItemDAO.loadCategoryItems(categoryId);
  }


  //--------------

  public List<GradableItem> getGradebookItems(Id courseId) throws BbSecurityException
  {
    // An empty GradebookItemsFilter, used by these overloads as the all-items default.
    return getGradebookItems(
        courseId,
        new GradebookItemsFilter() // All items, All schemes
    );
  }

  public List<GradableItem> getNonCalculatedGradableItems(Id courseId)
      throws BbSecurityException
  {
    return getGradebookItems(
        courseId,
        new GradebookItemsFilter() // All items, All schemes
          .setNonCalculatedItemsOnly(true)
    );
  }

  public List<GradableItem> getGradebookItems(Id courseId, boolean forInstructor, long bookVersionNumber)
      throws BbSecurityException
  {
    return getGradebookItems(
        courseId,
        new GradebookItemsFilter() // All items, All schemes
            .setForInstructor(forInstructor)
            .setBookVersionNumber(bookVersionNumber)
    );
  }

  public List<GradableItem> getGradebookItems(
      Id courseId,
      boolean forInstructor,
      long bookVersionNumber,
      boolean nonCalculatedItemsOnly)
      throws BbSecurityException
  {
    return getGradebookItems(
        courseId,
        new GradebookItemsFilter() // All items, All schemes
            .setForInstructor(forInstructor)
            .setBookVersionNumber(bookVersionNumber)
            .setNonCalculatedItemsOnly(nonCalculatedItemsOnly)
    );
  }

  /**
   * Instructor requests require full gradebook access and get every column. Other requests load
   * the course's columns and then remove any whose group content the current user cannot reach
   * and, when visibleOnly is set, any tied to unavailable Ultra content.
   */
  public List<GradableItem> getGradebookItems(Id courseId, GradebookItemsFilter filter, boolean visibleOnly) throws BbSecurityException
  {
    if(filter.forInstructor)
    {
      GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

      // The second argument is false here, while the student path below passes !forStudentOverall.
      return _gradableItemDAO.loadCourseGradebook(
          courseId,
          false,
          filter.bookVersionNumber,
          -1,
          filter.nonCalculatedItemsOnly,
          filter.contentId
      );
    }
    else
    {
      // Looked up once so the per-item visibility test below does not query the course for every
      // column.
      boolean isUltraCourse = isUltraCourse(courseId);
      GroupAssignmentManager groupAssignmentManager = GroupAssignmentManagerFactory.getInstance();
      List<GradableItem> gradableColumns = _gradableItemDAO.loadCourseGradebook(
          courseId,
          !filter.forStudentOverall,
          filter.bookVersionNumber,
          -1,
          filter.nonCalculatedItemsOnly,
          filter.contentId
      );
      for (Iterator<GradableItem> itr = gradableColumns.iterator(); itr.hasNext();)
      {
        GradableItem item = itr.next();
        // group content of assignment/assessment columns is only accessible to members of the group
        boolean isAccessible = (item.getCourseContentId() == null
            || !("resource/x-bb-assessment-ultraassignment".equals(item.getScoreProviderHandle())
                || ScoreProvider.ASSIGNMENT.equals(item.getScoreProviderHandle())
                || "resource/x-bb-assessment".equals(item.getScoreProviderHandle()))
            || (!item.getCourseContent().getIsGroupContent())
            || groupAssignmentManager.userHasAccessToGroupContent(item.getCourseContentId(),
                ContextManagerFactory.getInstance().getContext().getCourseMembership().getId()));
        // Removing through the iterator filters the list in place while it is being walked.
        if (!isAccessible || (visibleOnly && isGradableItemAssociatedWithInvisibleUltraContent(item, isUltraCourse)))
        {
          itr.remove();
        }
      }
      return gradableColumns;
    }

  }

  public List<GradableItem> getGradebookItems(Id courseId, GradebookItemsFilter filter) throws BbSecurityException
  {
    return getGradebookItems(courseId, filter, true);
  }

  /**
   * A missing course counts as not Ultra; other persistence failures become
   * PersistenceRuntimeException.
   */
  private boolean isUltraCourse(Id courseId)
  {
    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      return null != course && course.getUltraStatus().isUltra();
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(Id itemId)
  {
    try
    {
      // A column that cannot be found counts as not associated with invisible content.
      return isGradableItemAssociatedWithInvisibleUltraContent(GradableItemDAO.get().loadById(itemId));
    }
    catch (KeyNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Same as {@link #isGradableItemAssociatedWithInvisibleUltraContent(GradableItem, Boolean)} but loads whether course is ultra or not
   *
   * @param item
   * @return
   */
  @Override
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem item)
  {
    return isGradableItemAssociatedWithInvisibleUltraContent(item, null);
  }

  /**
   * Returns true if the specified column is associated with an ultra course and associated content in said ultra course is unavailable
   * @param item
   * @param isUltraCourse pass in null unless you know for sure whether the course is ultra
   * @return
   */
  @Override
  public boolean isGradableItemAssociatedWithInvisibleUltraContent(GradableItem item, Boolean isUltraCourse)
  {
    // Null means unknown, so the course is loaded; callers that already know pass the value to
    // avoid that query.
    if(null == isUltraCourse) // save from having to query if data is loaded
    {
      isUltraCourse = isUltraCourse(item.getCourseId());
    }

    if(isUltraCourse)
    {
      Content content = item.getCourseContent();
      // Walks from the column's content up through its parents; any unavailable level returns
      // true. Example: an available item inside an unavailable folder counts as invisible.
      while(null != content)
      {
        if(!content.getIsAvailable())
        {
          return true;
        }
        content = content.getParent();
      }
    }

    return false;
  }

  public List<GradableItem> getGradebookItemsByGradingPeriod(Id gradingPeriodId, long bookVersionNumber) throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    return _gradableItemDAO.getGrdableItemByGradingPeriod(gradingPeriodId, bookVersionNumber);
  }

  /**
   * In Ultra courses the public-forced flag follows whether an item id is set: setting an id
   * forces it on, passing null turns it off.
   */
  public void updatePublicItemId(Id courseId, Id publicItemId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    _gradebookSettingsDAO.updatePublicItemId(courseId, publicItemId);
    if (isUltraCourse(courseId)) {
      _gradebookSettingsDAO.setPublicForced(courseId, null != publicItemId);
    }
  }

  public void setPublicForced(Id courseId, boolean isPublicForced) throws BbSecurityException {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    _gradebookSettingsDAO.setPublicForced(courseId, isPublicForced);
  }

  public CumulativeGradingFormula getCumulativeFormulaForItem(Id itemId)
    throws PersistenceRuntimeException, KeyNotFoundException, BbSecurityException
  {
    GradebookSecurityUtil.checkCanViewUsersGrades(_securityCheck);

    return _cumulativeGradingFormulaDAO.loadByItemId(itemId);
  }

  /**
   * The column is saved first so it has an id to attach the formula to; an existing formula for
   * that id is updated in place, otherwise a new one is created.
   */
  public void createCumulativeFormulaItem(GradableItem item, String formula, Map<String, Id> aliasMap)
      throws PersistenceRuntimeException, BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    persistGradebookItem(item);

    try {
      CumulativeGradingFormula existingFormula = _cumulativeGradingFormulaDAO.loadByItemId(item.getId());
      // A null formula is treated the same as a missing one by throwing into the catch below,
      // which creates a fresh formula.
      if (existingFormula == null) {
        throw new KeyNotFoundException("" + item.getId());
      }
      existingFormula.setJsonFormula(formula);
      existingFormula.setAliases(aliasMap);
      _cumulativeGradingFormulaDAO.persist(existingFormula);
    }
    catch (KeyNotFoundException ke) {
      CumulativeGradingFormula cFormula = new CumulativeGradingFormula();
      cFormula.setItemId(item.getId());
      cFormula.setJsonFormula(formula);
      cFormula.setAliases(aliasMap);
      _cumulativeGradingFormulaDAO.persist(cFormula);
    }
  }


  @Override
  public GradableItem createGradableItem (
      final String title,
      final Id courseId,
      final double points,
      final String linkId,
      final String scoreProviderHandle,
      final String categoryTitle,
      final String schemaTitle,
      boolean isLimitedAttendance)
  {
    //TODO decide if error thrown or Id.UNSET_ID returned?
    Id schemaId = Id.UNSET_ID;
    // The first schema with this title in the course is used; if none matches, UNSET_ID is passed
    // on.
    List<GradingSchema> schemas = GradingSchemaDAO.get().loadByCourseIdAndTitle(courseId, schemaTitle, true);
    if (schemas != null && schemas.size() > 0) {
      schemaId = schemas.get(0).getId();
    }

    //Pass in the gradingSchemaId to the create Gradable Item Method.
    return createGradableItem(title, courseId, points, linkId, scoreProviderHandle, categoryTitle, schemaId, true, isLimitedAttendance, Id.UNSET_ID, false, null);
  }


  /**
   * This is great for creating a new item for a content item or having an external app create an item.
   * This covers the basic use cases for adding a gradable item
   */
  @Override
  public GradableItem createGradableItem(
      final String title,
      final Id courseId,
      final double points,
      final String linkId,
      final String scoreProviderHandle,
      final String categoryTitle,
      final Id schemaId,
      final boolean visibleToStudent,
      final boolean isLimitedAttendance,
      final Id courseContentId,
      final boolean notify,
      final Calendar dueDate
  )
  {
    // Builds and saves the column directly through the DAO, so the defaulting, cache clearing and
    // external-grade steps in persistGradebookItem do not run here.
    GradableItem gradableItem = new GradableItem();
    gradableItem.setLinkId(linkId);
    gradableItem.setCourseContentId(courseContentId);
    gradableItem.setCourseId(courseId);
    gradableItem.setVisibleToStudents(visibleToStudent);
    gradableItem.setDueDate(dueDate);
    gradableItem.setScoreProviderHandle(scoreProviderHandle);
    gradableItem.setTitle(title);
    gradableItem.setPoints(points);
    gradableItem.setLimitedAttendance(isLimitedAttendance);
    // The new column goes after the course's current last column.
    gradableItem.setPosition(_gradableItemDAO.getMaxPosition(courseId) + 1);
    gradableItem.setGradingSchemaId(schemaId);

    GradebookType category = null;

    //Find Category based on given title.
    List<GradebookType> types = GradebookTypeDAO.get().getGradebookTypeByCourseAndTitle(courseId, categoryTitle);
    if (types != null && types.size() > 0) {
      category = types.get(0);
    }

    // A category title with no match in the course creates and saves a new category with that
    // title, so the column always gets a category id.
    if (null == category)
    {
      category = new GradebookType();
      category.setTitle(categoryTitle);
      category.setCourseId(courseId);
      GradebookTypeDAO.get().persist(category);
    }

    gradableItem.setCategoryId(category.getId());
    gradableItem.setDateAdded(Calendar.getInstance());

    _gradableItemDAO.persist(gradableItem);

    // Passes null as the old item, so the notification treats the column as new.
    if(notify)
      notifyGradableItemChanged(gradableItem, null);

    return gradableItem;
  }


  @Override
  public void setLimitedAttendance(Id gradableItemId, boolean limitedAttendance, boolean syncExclusion) {
    boolean valueChanged = GradableItemDAO.get().setLimitedAttendance(gradableItemId, limitedAttendance);
    if (valueChanged && syncExclusion) {
      if (limitedAttendance) {
        GradeAttendanceDAO.get().excludeNullGrades(gradableItemId);
      }
      else {
        GradeAttendanceDAO.get().clearAllExclusion(gradableItemId);
      }
    }
  }

  /**
   * Transfers ownership of a GradeableItem from a content item to the Grade Center context.
   * This will clear out the External reference info.
   * @param gradableItemId
   */
  @Override
  public void transferOwnershipToGradeCenter(Id gradableItemId)
  {
    GradableItemDAO.get().clearExternalReferences(gradableItemId);
  }

  /**
   * Transfers ownership of a GradeableItem from a content item to the Grade Center context.
   * This will clear out the External reference info.
   * @param courseId
   * @param linkrefid
   */
  @Override
  public void transferOwnershipToGradeCenter(Id courseId, String linkrefid)
  {
    GradableItemDAO.get().clearExternalReferences(courseId, linkrefid);
  }

  /**
   * Returns only the columns whose score provider reports their content as invalid; those are
   * detached from their content, and a column whose transfer fails is logged but still returned.
   */
  @Override
  public List<GradableItem> transferOwnershipIfUnlinked(Id courseId)
  {
    List<GradableItem> items = GradableItemDAO.get().getGradableItemsWithScoreProvider(courseId);
    Iterator<GradableItem> it = items.iterator();

    while(it.hasNext())
    {
      GradableItem item = it.next();
      ScoreProvider scoreProvider = item.getScoreProvider();
      Boolean isValid = null == scoreProvider ? null : scoreProvider.isValidContent(item);
      // A null score provider gives a null isValid, so the column is not transferred and is
      // dropped from the result.
      if(Boolean.FALSE.equals(isValid))
      {
        try
        {
          transferOwnershipToGradeCenter(item.getId());
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Could not transfer ownership for " + item.getId().toExternalString(), e);
        }
      }
      else
      {
        // don't log stuff that wasn't touched.
        it.remove();
      }
    }

    return items;
  }

  /**
   * The result is cached on the request context per course; on a later call in the same request
   * the cached list is returned as is.
   */
  public List<GradableItemForDisplay> getGradableItemsForDisplay(Id courseId) {

    // query this once per request only
    Context ctx = ContextManagerFactory.getInstance().getContext();
    String contextKey = CACHED_GRADABLE_ITEMS_FOR_DISPLAY_KEY + courseId.toExternalString();
    List<GradableItemForDisplay> odList = (List<GradableItemForDisplay>) ctx.getAttribute(contextKey);
    if (odList != null) {
      return odList;
    }

    //get bookdata
    BookData bookData = null;
    try {
      //ask for book data for columns only
      BookDataRequest bdr = new BookDataRequest(courseId);
      bdr.setForColumnsOnly(true);

      // Only column data is requested; if loading fails the error is logged and an empty list is
      // built and cached.
      bookData = GradebookManagerFactory.getInstance().getBookData(bdr);
    }
    catch (GradebookException e) {
      LogServiceFactory.getInstance().logError("Failed to load gradebook", e);
    }
    catch (BbSecurityException e) {
      LogServiceFactory.getInstance().logError("Failed to load gradebook", e);
    }

    GradeFormat gf = GradeFormat.getInstance();
    odList = new ArrayList<GradableItemForDisplay>();

    if (bookData != null) {
      List<GradableItem> columns = bookData.getGradableItems();
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("gradebook");
      // Shared across all columns so getExtendedTitle can reuse category titles it has already
      // looked up.
      HashMap<Id,String> typeTitles = new HashMap<Id, String>();

      //Iterate through all returned columns, and put the info into a GradableItemForDisplay
      for (GradableItem column : columns) {
        GradableItemForDisplay view = new GradableItemForDisplay();
        view.setId(column.getId().toExternalString());
        view.setTitle(column.getExtendedTitle(gf, bundle, typeTitles));
        view.setCalculated(column.isCalculated());
        view.setPointsPossible(column.getPoints());
        view.setDueDate(column.getDueDate());
        view.setScoreProviderHandle(column.getScoreProviderHandle());

        odList.add(view);
      }

      // Sorts the display list by the value of getTitle, which is the extended title set above.
      GenericFieldComparator<GradableItemForDisplay> compName =
        new GenericFieldComparator<GradableItemForDisplay>(true, "getTitle", GradableItemForDisplay.class);
      Collections.sort(odList, compName);
    }

    // The list is cached even when empty, so a failed load is not retried within the same request.
    ctx.setAttribute(contextKey, odList);

    return odList;
  }

  /**
   * hide item from student
   */
  public void hideItem(long coursePk1, String itemId) throws BbSecurityException
  {
    // The item id can name either a student information field or a gradebook column;
    // columnIdToAttributeName returns non-null only for the former, which decides which layout is
    // updated.
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);

    try
    {
      // note both coursePk1 and courseId are Gradebook IDs, which are Course IDs.
      if (null != GradebookStudentInfoLayout.columnIdToAttributeName(itemId))
      {
        // itemId refers to a Student Info field
        _gradebookStudentInfoLayoutDAO.updateVisible(Id.generateId(Course.DATA_TYPE, coursePk1 + ""), false, itemId);
      }
      else
      {
        // itemId refers to gradebook column
        _gradableItemDAO.updateVisibleInBook(Id.generateId(GradableItem.DATA_TYPE, itemId), false);
      }
    }
    catch (PersistenceException e)
    {
      // Checked persistence failures are rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId) {
    return loadNeedsReconciliationColumns(courseId, false);
  }

  /**
   * Finds delegated-grading columns in the course that still have attempts awaiting
   * reconciliation; with stopAfterOne set it returns as soon as one such column is found.
   */
  private Collection<NeedsReconciliationColumn> loadNeedsReconciliationColumns(Id courseId, final boolean stopAfterOne) {
    final Map<Id, Boolean> potentials = new HashMap<Id, Boolean>();
    // Only delegated columns are read; the anonymous flag is kept with each id because the
    // outstanding counts depend on it.
    JdbcQueryHelper query = JdbcQueryHelper.get("select pk1, anonymous_grading_ind from gradebook_main where crsmain_pk1=? and delegated_grading_ind='Y'");
    JdbcQueryHelper.PerRow perRow = new JdbcQueryHelper.PerRow() {
      @Override
      public void row(JdbcQueryHelper theQuery) {
        Id id = theQuery.getId(1, GradableItem.DATA_TYPE);
        Boolean isAnon = theQuery.getYesNo(2, false);
        // Ids are collected into a HashMap, so the order in which columns are checked, and
        // returned, is not defined.
        potentials.put(id, isAnon);
      }
    };
    query.setId(1, courseId);
    query.forEach(perRow);

    Collection<NeedsReconciliationColumn> columns = new ArrayList<NeedsReconciliationColumn>();
    for (Map.Entry<Id, Boolean> entry : potentials.entrySet()) {
      Id id = entry.getKey();
      try {
        GradableItem item = getGradebookItem(id);
        long numToReconcile;
        // Group-content columns count outstanding group attempts; all others count individual
        // attempts.
        if (item.getCourseContent() != null && item.getCourseContent().getIsGroupContent()) {
          numToReconcile = GroupAttemptDAO.get().countOutstandingGroupAttemptsNeedingReconciliation(id, entry.getValue());
        }
        else {
          numToReconcile = AttemptDAO.get().countOutstandingAttemptsNeedingReconciliation(id, entry.getValue());
        }
        if (numToReconcile > 0) {
          columns.add(new NeedsReconciliationColumn(id, item.getTitle(), item.getDueDate(), numToReconcile));
          // anyColumnsNeedReconciliation only needs to know whether one exists, so the scan stops
          // at the first column with work.
          if (stopAfterOne) {
            break;
          }
        }
      }
      catch (KeyNotFoundException e) {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
      catch (PersistenceRuntimeException e) {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
      catch (BbSecurityException e) {
        LogServiceFactory.getInstance().logError("Failed to load gradebook column " + id.toExternalString(), e);
      }
    }
    return columns;
  }

  /**
   * Check if the columns in a particular course have any anonymous and delegated grades that still need reconcilation.
   * This is not necessarily expensive but it will load anon and delegated columns.
   *
   * @param courseId
   * @return true if there are anon and delegated columns with work that still needs reconciling
   */
  @Override
  public boolean anyColumnsNeedReconciliation(Id courseId) {
    // Passes stopAfterOne so the scan ends at the first column needing reconciliation.
    Collection<NeedsReconciliationColumn> columns = loadNeedsReconciliationColumns(courseId, true);
    return columns.size() > 0;
  }

  /**
   * Assigns the chosen graders to one attempt's owner, or to one group attempt's group. Existing
   * delegated graders are updated; chosen users who are not yet graders get a new grader entry.
   * The caller's chosenGraderIds list is modified, and the column is saved through an unchecked
   * GradebookManager.
   */
  @Override
  public boolean addGradersToAttemptOwner(Id attemptId, Id groupAttemptId, Id gradableItemId, List<Id> chosenGraderIds) throws KeyNotFoundException, BbSecurityException {
    GradebookSecurityUtil.checkCanConfigureDelegatedGrading(_securityCheck);

    GradebookManager gbm = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    // Loading the column also applies the full-gradebook access check.
    GradableItem gradableItem = getGradebookItem(gradableItemId);

    boolean success;
    // The individual attempt takes priority; the group attempt is used only when the attempt id is
    // invalid, and false is returned when neither is valid.
    if (Id.isValid(attemptId)) {
      GradeDetail grade = gbm.getGradeDetailForAttempt(attemptId);
      Id courseUserId = grade.getCourseUserId();
      // The grade's course user id is given the course membership data type before it is added to
      // graders.
      courseUserId.setDataType(CourseMembership.DATA_TYPE);
      Set<DelegatedGrader> graders = gradableItem.getDelegatedGraders();
      if (graders != null) {
        for (DelegatedGrader grader : graders) {
          // Matched graders are removed from the chosen list so the loop below creates new graders
          // only for users who had no entry.
          int index = chosenGraderIds.indexOf(grader.getUserId());
          if (index > -1) {
            DelegatedGrader.GraderType type = grader.getType();
            // A grader with type NONE becomes RANDOM with a count of 1 so the added student is in
            // scope.
            if (DelegatedGrader.GraderType.NONE.equals(type)) {
              grader.setType(DelegatedGrader.GraderType.RANDOM);
              grader.setRandomCount(1);
            }
            else if (DelegatedGrader.GraderType.ALL.equals(type)) {
              // A grader set to ALL already sees every student; choosing one makes the method
              // return false without saving anything.
              return false;
            }
            grader.addCourseUser(courseUserId, true, true);
            chosenGraderIds.remove(index);
          }
        }
      }
      if (chosenGraderIds.size() > 0) {
        for (Id id : chosenGraderIds) {
          DelegatedGrader grader = new DelegatedGrader();
          grader.setUserId(id);
          grader.setCanViewOthers(false);
          grader.setType(DelegatedGrader.GraderType.RANDOM);
          grader.setRandomCount(1);
          grader.addCourseUser(courseUserId, true, true);
          gradableItem.addDelegatedGrader(grader, true);
        }
      }
      gbm.persistGradebookItem(gradableItem);
      success = true;
    }
    else if (Id.isValid(groupAttemptId)) {
      GroupAttempt groupAttempt = GroupAttemptManagerFactory.getInstance().getGroupAttempt(groupAttemptId);
      Id groupId = groupAttempt.getGroupId();
      Set<DelegatedGrader> graders = gradableItem.getDelegatedGraders();
      if (graders != null) {
        for (DelegatedGrader grader : graders) {
          int index = chosenGraderIds.indexOf(grader.getUserId());
          if (index > -1) {
            // A grader with type NONE becomes GROUPS so the added group is in scope.
            if (DelegatedGrader.GraderType.NONE.equals(grader.getType())) {
              grader.setType(DelegatedGrader.GraderType.GROUPS);
              grader.setRandomCount(1);
            }
            else if (!DelegatedGrader.GraderType.GROUPS.equals(grader.getType())) {
              // A grader of any other non-GROUPS type is skipped and stays in the chosen list, so
              // the loop below handles that user.
              continue;
            }
            grader.addGroup(groupId, true);
            chosenGraderIds.remove(index);
          }
        }
      }
      if (chosenGraderIds.size() > 0) {
        for (Id id : chosenGraderIds) {
          DelegatedGrader grader = new DelegatedGrader();
          grader.setUserId(id);
          grader.setCanViewOthers(false);
          grader.setType(DelegatedGrader.GraderType.GROUPS);
          grader.setRandomCount(1);
          grader.addGroup(groupId, true);
          gradableItem.addDelegatedGrader(grader, true);
        }
      }
      gbm.persistGradebookItem(gradableItem);
      success = true;
    }
    else {
      success = false;
    }
    return success;
  }

  /**
   * Returns true if the grade/attempt is view-only for this grader
   *
   * @param graderUserId
   * @param attempt
   * @param gradableItem
   * @param studentCourseUserId
   * @return true if view-only
   */
  @Override
  public boolean isViewOnly(Id graderUserId, StageableAttempt attempt, GradableItem gradableItem, Id studentCourseUserId) {
    // Non-delegated columns are never view-only.
    boolean viewOnly = false;

    if (gradableItem.isDelegatedGrading()) {
      // In reconciliation mode only users allowed to reconcile may edit; otherwise the grader must
      // be configured for this student, and for this group on group attempts.
      if (attempt.getReconciliationMode() != null) {
        viewOnly = !GradebookSecurityUtil.userCanReconcileGrades();
      }
      else {
        Id groupId = attempt instanceof GroupAttempt ? ((GroupAttempt)attempt).getGroupId() : null;
        viewOnly = !DelegatedGraderDAO.get().isGraderConfiguredForUser(graderUserId, studentCourseUserId, gradableItem.getId(), groupId);
      }
    }

    return viewOnly;
  }

  @Override
  public boolean isCanOverrideGrade(StageableAttempt attempt, GradableItem item) {
    // Overriding is open on non-delegated columns; on delegated ones it needs reconciliation mode
    // and permission to reconcile.
    return !item.isDelegatedGrading() || (attempt.getReconciliationMode() != null && GradebookSecurityUtil.userCanReconcileGrades());
  }

  @Override
  public boolean isCanOverrideGroupMembers(StageableAttempt attempt, GradableItem item) {
    // On delegated columns group members cannot be overridden while the attempt is in
    // reconciliation mode.
    return !item.isDelegatedGrading() || attempt.getReconciliationMode() == null;
  }

  @Override
  public boolean userCanGradeItem(Id graderUserId, Id gradableItemId) {
    JdbcQueryHelper query = new JdbcQueryHelper("select 1 from gradebook_main where pk1 = ? and delegated_grading_ind = 'Y'");
    query.setId(1, gradableItemId);
    // A query result of 0 lets the user grade; otherwise the delegated-grader DAO decides whether
    // this user is assigned to the column.
    return query.getFirstInt(0) == 0 ? true : DelegatedGraderDAO.get().userCanGradeDelegatedItem(graderUserId, gradableItemId);
  }

  @Override
  public GradableItem getExternalGradableItem(Id courseId) {
    GradableItemDAO gradableItemDAO = GradableItemDAO.get();
    try{
      // A course with no external grade column yields KeyNotFoundException, which is turned into a
      // null result.
      GradableItem column = gradableItemDAO.loadExternalGradeItem(courseId);
      return column;
    }
    catch(KeyNotFoundException e) {
    }
    return null;
  }

  @Override
  public boolean isExternalGradableItem(Id courseId, Id grabableItemId) {
    GradableItem externalItem = getExternalGradableItem(courseId);
    // False when the course has no external grade column.
    return externalItem != null && externalItem.getId().equals(grabableItemId);
  }

  @Override
  public boolean isPublicForced(Id courseId) {
    return _gradebookSettingsDAO.isPublicForced(courseId);
  }

  /**
   * @param columnId
   * @return true if column has non-null/zero grade detail on one or more students,
   *          false otherwise - no grade 
   * @throws PersistenceException
   */
  private boolean hasGradingActivity(Id columnId) throws PersistenceException
  {
    // A null count is treated as zero, so such a column counts as having no grading activity.
    Integer count = GradeDetailDAO.get().getGradeDetailsCount(columnId);
    if (count == null || count == 0) {
      return false;
    }
    return true;
  }

  /**
   * Returns whether the column was deleted: with onlyIfEmpty set, a column with any grade details
   * is kept and false is returned.
   */
  @Override
  public Boolean deleteGradebookItem(Id columnId, Boolean onlyIfEmpty) throws PersistenceException,
      BbSecurityException
  {
    boolean canDelete = true;
    if(onlyIfEmpty)
    {
      canDelete = !hasGradingActivity(columnId);
    }
    
    if (canDelete) 
    {
      deleteGradebookItem(columnId);
    }
    return canDelete;
  }

  @Override
  public GradableItem persistGradebookItemAndNotify(GradableItem item, GradableItem oldItem, CoreRubricAssociationRequest rubricAssociationRequest, boolean notify) throws BbSecurityException
  {
    persistGradebookItem(oldItem, item, notify);
    // The rubric association is saved after the column so it can use the column's id, which a new
    // column only has after persist.
    if(null != rubricAssociationRequest)
    {
      RubricExtractionHelper.Factory.getInstance().persistRubricAssociations(rubricAssociationRequest, item.getId());
    }
    return item;
    
  }

  /**
   * Reposition the item.
   */
  private void reposition(GradableItem item, int newPosition)
  {
    // The outcome definition id is built from the column's external id string, since both name the
    // same record.
    try
    {
      Id odId = Id.generateId(OutcomeDefinition.DATA_TYPE, item.getId().getExternalString());
      OutcomeDefinitionDbPersister persister = OutcomeDefinitionDbPersister.Default.getInstance();
      persister.reposition(odId, newPosition);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Max points for every column in the course are computed together and cached on the request
   * context; a column missing from that map gets 0.0.
   */
  @Override
  public Double calculatePointsPossibleForCalculatedColumn(GradableItem item)
  {
    Id courseId = item.getCourseId();

    // use a context attribute to cache the calculated max points
    // so it is only done once per request
    Context context = ContextManagerFactory.getInstance().getContext();
    // The key includes the course id so different courses in one request do not share cached
    // values.
    String key = "GradableItemManagerImpl.cached.bookdata" + courseId.toExternalString();
    Map<Id, Double> maxPoints = (Map<Id, Double>) context.getAttribute(key);
    if (maxPoints == null) {
      BookData bookData = new BookData(courseId);
      bookData.setGradableItems(_gradableItemDAO.loadCourseGradebook(courseId, false, 0, 0));
      bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
      // The calculated columns' point totals are worked out from the loaded formulas before the
      // map is built, so the map holds computed values for calculated columns.
      bookData.computeCalculatedColumnsMaxPointsPossible();
      maxPoints = new HashMap<Id, Double>();
      List<GradableItem> items = bookData.getGradableItems();
      for (GradableItem gItem : items) {
        maxPoints.put(gItem.getId(), gItem.getPoints());
      }
      context.setAttribute(key, maxPoints);
    }
    Double result = maxPoints.get(item.getId());

    if (result != null)
      return result;
    else
      return new Double(0.0);
  }

  @Override
  public Integer getItemsCountOfCalculatedColumn(GradableItem item)
  {
    Id courseId = item.getCourseId();
    // Unlike the points lookup, this builds fresh book data on every call with no request cache.
    BookData bookData = new BookData(courseId);
    bookData.setGradableItems(_gradableItemDAO.loadCourseGradebook(courseId, false, 0, 0));
    bookData.setCumulativeGradingFormulas(CumulativeGradingFormulaDAO.get().loadByCourseId(courseId));
    return bookData.getItemCountOfCalculatedItem(item.getId());
  }
  
  @Override
  public void updateCourseContentId(GradableItem item, Id contentId) throws PersistenceException
  {
    _gradableItemDAO.updateCourseContentId(item, contentId);
  }

  @Override
  public void updateScoreProviderHandle(Id gradableItemId, ScoreProvider scoreProvider) throws PersistenceException
  {
    _gradableItemDAO.updateScoreProviderHandle(gradableItemId, scoreProvider);
  }

  /**
   * A null old item is reported as a newly created column; any failure is only logged so the save
   * that triggered it still succeeds.
   */
  protected void notifyGradableItemChanged(GradableItem newGradableItem, GradableItem oldGradableItem){
    try
    {
      GradebookManagerFactory.getInstance().handlesNotification(newGradableItem, null == oldGradableItem, oldGradableItem);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to send notifications for saving the Grade Center column with title: " + newGradableItem.getTitle());
    }
  }

  /**
   * Both non-submitter queries require full gradebook access before asking the DAO.
   */
  @Override
  public int getNumNonSubmitters(Id columnId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _gradableItemDAO.getNumNonSubmitters(columnId);
  }

  @Override
  public List<User> getNonSubmitters(Id columnId) throws BbSecurityException
  {
    GradebookSecurityUtil.checkFullGradebookAccess(_securityCheck);
    return _gradableItemDAO.getNonSubmitters(columnId);
  }
}
