package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.platform.gradebook2.cumulative.BookDataForCumulativeGrading;
import blackboard.platform.gradebook2.cumulative.CyclicDependencyException;
import blackboard.platform.gradebook2.cumulative.ItemGrading;
import blackboard.platform.gradebook2.cumulative.OldGB1WeightedTotalTranslator;
import blackboard.platform.gradebook2.cumulative.Result;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.CachedItemStat;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory gradebook snapshot for one book: items, users, grades, formulas and settings, plus
 * lazily built lookup maps over them. The lookup maps are caches built on first use; only
 * setGradeWithAttemptScore clears any of them, so the item, category and user maps keep their
 * first contents if the lists they came from are replaced or changed later.
 */
public class BookData implements BookDataForCumulativeGrading
{
  /**
   * Course-user id that no real course user is expected to carry, generated from
   * Integer.MAX_VALUE. computeCalculatedColumnsMaxPointsPossible gives every full-score grade this
   * id so formulas can be evaluated as if for one student.
   */
  private static final Id FAKED_STUDENT_FOR_MAX_POINTS;

  /**
   * Do not change this member to true.
   */
  private final boolean _itemsOrdered = false;

  private final Id _bookId;

  private long _version;

  private boolean _containsAllGrades = true;

  private boolean _calculateReadyToPostGrade = false;

  private Map<Id, AttemptStatus> _attemptStatus = null;

  private Map<Id, Boolean> _needsReconcile = null;

  private Map<Id, Id> _attemptNeedsReconcile = null;

  private Map<Id, List<GroupMembershipView>> _groupMemberships = null;

  /**
   * the data
   */
  private Map<Id, List<GradeWithAttemptScore>> _gradesByItemId;

  private Map<Id, CourseUserInformation> _courseUserInformationMap;

  private Map<Id, List<Id>> _itemIdsByCategoryIdMap;

  private Map<Id, GradableItem> _itemsByIdMap;

  private Map<Id, CachedItemStat> _itemStatsMap;

  private Map<Id, Map<Id, GradeWithAttemptScore>> _scoreByStudentAndItemMap;

  // Map of StudentId, Map of ItemId to Integer of the number of ungraded items for that item on all items displayed
  private Map<Id, Map<Id, Integer>> _ungradedItemCountByStudentAndItemMap;

  private List<GradableItem> _gradableItems;

  private List<CourseUserInformation> _courseUserInformation;

  private List<Id> _hiddenStudentIds;

  private List<GradeWithAttemptScore> _gradeWithAttemptScore;

  /**
   * grading schemas to be used, if necessary!
   */
  private List<GradingSchema> _gradingSchemas;

  private List<GradebookType> _gradebookTypeLst;

  private List<CumulativeGradingFormula> _formulas;

  private List<GradebookStudentInfoLayout> _studentInfoLayout;

  private List<GradingPeriod> _gradingPeriods;

  private List<GradebookCustomView> _customViews;

  private List<Id> _customViewIds;

  private GradebookSettings _gradebookSettings;

  private Collection<CachedItemStat> _itemStats;

  private Set<Id> _corruptedCumulativeItems;

  private Collection<GradeWithAttemptScore> _computedGrades;

  private boolean _userTSandHashInitialized = false;

  private Date _lastUserModificationDate;

  private long _allUsersHash;

  private GridColorScheme _gridColorScheme;

  /**
   * Id.generateId throws a checked PersistenceException, which a static initializer cannot
   * declare, so it is rethrown unchecked; a failure here makes the class fail to load.
   */
  static
  {
    try {
      FAKED_STUDENT_FOR_MAX_POINTS = Id.generateId(CourseUserInformation.DATA_TYPE,
          Integer.MAX_VALUE);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public BookData(Id bookId)
  {
    _bookId = bookId;
  }

  public void setCourseUserInformation(CourseUserInformation courseUserInformation)
  {
    _courseUserInformation = new ArrayList<CourseUserInformation>();
    _courseUserInformation.add(courseUserInformation);
  }

  public void setCourseUserInformation(Id courseMemberId)
  {
    setCourseUserInformation(new CourseUserInformation(courseMemberId));
  }

  public void setCourseUserInformation(List<CourseUserInformation> courseUserInformation)
  {
    _courseUserInformation = courseUserInformation;
  }

  public void setGradableItems(List<GradableItem> gradableItems)
  {
    _gradableItems = gradableItems;
  }

  /**
   * Clearing both grade caches makes the next lookup rebuild them from the new list. _itemStats
   * and _itemStatsMap are not cleared, so stats already computed stay as they were.
   */
  public void setGradeWithAttemptScore(List<GradeWithAttemptScore> gradeWithAttemptScore)
  {
    _gradesByItemId = null;
    _scoreByStudentAndItemMap = null;
    _gradeWithAttemptScore = gradeWithAttemptScore;
  }

  public void setVersion(long version)
  {
    _version = version;
  }

  public Id getBookId()
  {
    return _bookId;
  }

  public List<CourseUserInformation> getCourseUserInformation()
  {
    return _courseUserInformation;
  }

  /**
   * Builds the id-to-user map on first call from the current _courseUserInformation and reuses it
   * afterwards. Throws NullPointerException if no users were set; on duplicate ids the later user
   * wins.
   */
  public CourseUserInformation getCourseUserInformation(Id studentId)
  {
    if (_courseUserInformationMap == null) {
      Map<Id, CourseUserInformation> courseUserInformationMap = new HashMap<Id, CourseUserInformation>();
      for (CourseUserInformation user : _courseUserInformation) {
        courseUserInformationMap.put(user.getId(), user);
      }
      _courseUserInformationMap = courseUserInformationMap;
    }
    return _courseUserInformationMap.get(studentId);
  }

  @Override
  public List<GradableItem> getGradableItems()
  {
    return _gradableItems;
  }

  public List<GradeWithAttemptScore> getGradeWithAttemptScore()
  {
    return _gradeWithAttemptScore;
  }

  public long getVersion()
  {
    return _version;
  }


  public List<GradingSchema> getGradingSchemas()
  {
    return _gradingSchemas;
  }

  public void setGradingSchemas(List<GradingSchema> gradingSchemas)
  {
    _gradingSchemas = gradingSchemas;
  }

  public Map<Id, Map<Id, Integer>> getUngradedItemCountByStudentAndItemMap()
  {
    return _ungradedItemCountByStudentAndItemMap;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[bookID(CourseId):").append(_bookId.getExternalString()).append("]");
    sb.append("[version:").append(_version).append("]");
    sb.append("[gradableItems:").append(_gradableItems).append("]");
    sb.append("[courseUserInfo:").append(_courseUserInformation).append("]");
    sb.append("[gradeWithAttemptScore:").append(_gradeWithAttemptScore).append("]");
    return sb.toString();
  }

  public List<GradebookType> getGradebookTypes()
  {
    return _gradebookTypeLst;
  }

  public GradebookType getGradebookType(Id id)
  {
    if (_gradebookTypeLst == null)
      return null;
    for (GradebookType cat : _gradebookTypeLst) {
      if (cat.getId().equals(id))
        return cat;
    }
    return null;
  }

  public void setGradebookTypes(List<GradebookType> gradebookTypeLst)
  {
    _gradebookTypeLst = gradebookTypeLst;
  }

  public Map<Id, AttemptStatus> getAttemptStatus()
  {
    return _attemptStatus;
  }

  public void setAttemptStatus(Map<Id, AttemptStatus> attemptStatus)
  {
    this._attemptStatus = attemptStatus;
  }

  public void setContainsAllGrades(boolean containsAllGrade)
  {
    _containsAllGrades = containsAllGrade;
  }

  public boolean isContainsAllGrades()
  {
    return _containsAllGrades;
  }

  /**
   * Pick the grading schema and gradable item out of the schemas and items and put them in
   * attemptScores. This will save the render the ability to do things like get name, color or
   * create the grade without having to load something from the cache for each attempt.
   */
  public void addParentReferences()
  {
    Map<Id, GradingSchema> schemaMap = getSchemaMap();
    Map<Id, GradableItem> itemMap = getItemMap(schemaMap);

    if (_gradeWithAttemptScore != null) {
      for (GradeWithAttemptScore score : _gradeWithAttemptScore) {
        score.setGradableItem(itemMap.get(score.getGradableItemId()));
      }
    }
  }


  private Map<Id, GradingSchema> getSchemaMap()
  {
    Map<Id, GradingSchema> map = new HashMap<Id, GradingSchema>();
    if (_gradingSchemas != null) {
      for (GradingSchema schema : _gradingSchemas) {
        map.put(schema.getId(), schema);
      }
    }
    return map;
  }

  /**
   * Side effect: sets each item's grading schema, which is null when its schema id is not among
   * _gradingSchemas.
   */
  private Map<Id, GradableItem> getItemMap(Map<Id, GradingSchema> schemaMap)
  {
    Map<Id, GradableItem> map = new HashMap<Id, GradableItem>();
    for (GradableItem item : _gradableItems) {
      map.put(item.getId(), item);
      item.setGradingSchema(schemaMap.get(item.getGradingSchemaId()));
    }
    return map;
  }

  public List<Id> getHiddenStudentIds()
  {
    return _hiddenStudentIds;
  }

  public void setHiddenStudentIds(List<Id> hiddenStudentIds)
  {
    _hiddenStudentIds = hiddenStudentIds;
  }

  public List<GradingPeriod> getGradingPeriods()
  {
    return _gradingPeriods;
  }

  public GradingPeriod getGradingPeriod(Id id)
  {
    if (_gradingPeriods == null)
      return null;
    for (GradingPeriod gp : _gradingPeriods) {
      if (gp.getId().equals(id))
        return gp;
    }
    return null;
  }

  public void setGradingPeriods(List<GradingPeriod> gradingPeriods)
  {
    _gradingPeriods = gradingPeriods;
  }

  public List<GradebookStudentInfoLayout> getStudentInfoLayout()
  {
    return _studentInfoLayout;
  }

  public void setStudentInfoLayout(List<GradebookStudentInfoLayout> studentInfoLayout)
  {
    _studentInfoLayout = studentInfoLayout;
  }

  public GradebookSettings getGradebookSettings()
  {
    return _gradebookSettings;
  }

  public void setGradebookSettings(GradebookSettings gradebookSettings)
  {
    _gradebookSettings = gradebookSettings;
  }

  /**
   * Called by the cumulative grader for each student and calculated item. The result is stored as
   * a manual score with a null id, so it reads like a grade that has not been saved. A null result
   * or a null score leaves the score empty, and the computed entry replaces any earlier one for
   * the same student and item in the lookup map.
   */
  @Override
  public void addCalculatedResult(Id studentId, Id itemId, Result result)
  {
    GradeWithAttemptScore computedScore = new GradeWithAttemptScore();
    computedScore.setId(null);
    computedScore.setBookPk1(_bookId);
    computedScore.setGradableItemId(itemId);
    computedScore.setCourseUserId(studentId);

    if (result != null) {
      if (!result.isNullScore()) {
        computedScore.setManualGrade(Double.toString(result.getScore()));
        computedScore.setManualScore(result.getScore());
      }
      computedScore.setPointsPossible(result.getPointsPossible());
      computedScore.setCorrupt(result.isCorrupt());
    }

    // Builds the lookup map before the append below, so the new grade is not put into the map
    // twice when the map is first built from _gradeWithAttemptScore.
    Map<Id, GradeWithAttemptScore> studentScores = getScoreByStudentAndItemMap().get(studentId);
    if (studentScores == null) {
      studentScores = new HashMap<Id, GradeWithAttemptScore>();
      getScoreByStudentAndItemMap().put(studentId, studentScores);
    }

    studentScores.put(itemId, computedScore);
    // Appends to the caller's list, so that list must be modifiable. _gradesByItemId, if already
    // built, does not receive the new grade.
    _gradeWithAttemptScore.add(computedScore);

    // Only set during runCumulativeGrading, so results from
    // computeCalculatedColumnsMaxPointsPossible are not collected here.
    if (null != _computedGrades) {
      _computedGrades.add(computedScore);
    }
  }

  @Override
  public GradeWithAttemptScore get(Id studentId, Id itemId)
  {
    // Converts the id to the course-user data type so it matches the keys taken from grade
    // course-user ids.
    studentId = CourseUserInformation.fixDataType(studentId);
    Map<Id, GradeWithAttemptScore> studentScores = getScoreByStudentAndItemMap().get(studentId);
    if (studentScores == null)
      return null;
    return studentScores.get(itemId);
  }

  @Override
  public Integer getUngradedItemCount(Id studentId, Id itemId)
  {
    studentId = CourseUserInformation.fixDataType(studentId);
    if (_ungradedItemCountByStudentAndItemMap != null) {
      return _ungradedItemCountByStudentAndItemMap.get(studentId) != null ? _ungradedItemCountByStudentAndItemMap
          .get(studentId).get(itemId) : null;
    }

    return null;
  }

  @Override
  public Map<Id, GradeWithAttemptScore> getByStudent(Id studentId)
  {
    studentId = CourseUserInformation.fixDataType(studentId);
    return getScoreByStudentAndItemMap().get(studentId);
  }

  @Override
  public List<Id> getCategoryGradeItems(Id categoryId)
  {
    List<Id> ids = getItemIdsByCategoryIdMap().get(categoryId);
    if (ids == null) {
      return Collections.emptyList();
    }
    return ids;
  }

  @Override
  public CumulativeGradingFormula getFormula(Id itemId)
  {
    // Linear search; throws NullPointerException if no formulas were set. If several formulas
    // share an item id, the first one wins.
    for (CumulativeGradingFormula formula : _formulas) {
      if (formula.getItemId().equals(itemId)) {
        return formula;
      }
    }

    return null;
  }

  @Override
  public GradableItem getItem(Id id)
  {
    return getItemByIdMap().get(id);
  }

  /**
   * Evaluates every formula for every user, storing results through addCalculatedResult, and
   * records each user's count of ungraded source items for each formula. A formula with a cyclic
   * dependency is marked corrupted and skipped, and the other formulas still run; users already
   * evaluated for it keep their results.
   */
  @Override
  public void runCumulativeGrading()
  {
    _computedGrades = new ArrayList<GradeWithAttemptScore>();
    List<CourseUserInformation> allUsers = _courseUserInformation;
    // When the book holds only some grades (see trimUnchangedGrades), only users who have at least
    // one grade are evaluated.
    if (_containsAllGrades == false) {
      allUsers = buildUserListFromGradesInBookData();
    }
    if (_ungradedItemCountByStudentAndItemMap == null) {
      _ungradedItemCountByStudentAndItemMap = new HashMap<Id, Map<Id, Integer>>();
    }

    for (CumulativeGradingFormula formula : _formulas) {
      try {
        ItemGrading grading = new ItemGrading(formula.getItemId());

        // The set is computed once per formula and reused for every user.
        Set<Id> calculatedItemIdSet = grading.getCumulativeItemIdSet(this, new HashSet<Id>());

        for (CourseUserInformation user : allUsers) {
          grading.evaluate(user.getId(), this, new HashSet<Id>());

          Map<Id, Integer> itemIdUngradedCountMap = _ungradedItemCountByStudentAndItemMap.get(user
              .getId());
          if (itemIdUngradedCountMap == null) {
            itemIdUngradedCountMap = new HashMap<Id, Integer>();
            _ungradedItemCountByStudentAndItemMap.put(user.getId(), itemIdUngradedCountMap);
          }
          itemIdUngradedCountMap.put(grading.getItemId(),
              getUngradedItemCount(user.getId(), calculatedItemIdSet));
        }
      } catch (CyclicDependencyException e) {
        if (_corruptedCumulativeItems == null) {
          _corruptedCumulativeItems = new HashSet<Id>();
        }

        _corruptedCumulativeItems.add(formula.getItemId());
      }
    }
  }

  /*
   * Return number of ungraded items on a given list item ids
   */
  private Integer getUngradedItemCount(Id studentId, Set<Id> itemIds)
  {
    if (studentId == null || itemIds == null) {
      return null;
    }
    studentId = CourseUserInformation.fixDataType(studentId);
    Map<Id, GradeWithAttemptScore> studentScores = getScoreByStudentAndItemMap().get(studentId);
    if (studentScores == null) {
      return null;
    }
    Integer count = 0;
    for (Id itemId : itemIds) {
      if (studentScores.get(itemId) == null || studentScores.get(itemId).isNullGrade()) {
        count++;
      }
    }
    return count;
  }

  /*
   * Return number of items the given calculated item is computed from, or null on a cyclic
   * dependency
   */
  public Integer getItemCountOfCalculatedItem(Id itemId)
  {
    Set<Id> calculatedItemIdSet = null;
    try {
      ItemGrading grading = new ItemGrading(itemId);

      calculatedItemIdSet = grading.getCumulativeItemIdSet(this, new HashSet<Id>());
    } catch (CyclicDependencyException e) {
      if (_corruptedCumulativeItems == null) {
        _corruptedCumulativeItems = new HashSet<Id>();
      }

      _corruptedCumulativeItems.add(itemId);
    }

    return calculatedItemIdSet != null ? calculatedItemIdSet.size() : null;
  }

  /*
   * Right now this list is designed to cover all users that we are display, if we decided to
   * display a user with no grade we would need to some how load them into the book. One way to do
   * this is to check CourseUserInformation to see if they exist.
   */
  public List<CourseUserInformation> buildUserListFromGradesInBookData()
  {
    List<CourseUserInformation> allUsers = new ArrayList<CourseUserInformation>();
    Set<Long> alreadyIn = new HashSet<Long>();
    for (GradeWithAttemptScore grade : _gradeWithAttemptScore) {
      Long studentId = ((PkId) grade.getCourseUserId()).getKey();
      if (alreadyIn.add(studentId)) {
        allUsers.add(new CourseUserInformation(grade.getCourseUserId()));
      }
    }
    return allUsers;
  }

  @Override
  public Collection<GradeWithAttemptScore> getComputedGrades()
  {
    return _computedGrades;
  }

  // Recomputes the points possible of each calculated item by evaluating its formula for a
  // fake student who got full points on every scorable item.
  public void computeCalculatedColumnsMaxPointsPossible()
  {
    List<GradeWithAttemptScore> maxGrades = new ArrayList<GradeWithAttemptScore>();

    for (GradableItem item : getGradableItems()) {
      if (item.isScorable() && !item.isCalculated()) {
        GradeWithAttemptScore grade = new GradeWithAttemptScore();
        grade.setCourseUserId(BookData.FAKED_STUDENT_FOR_MAX_POINTS);
        grade.setPointsPossible(item.getPoints());
        // we hard code the score so that it will look like every attempt
        // got full score no matter if what the real score is
        grade.setManualScore(item.getPoints());
        grade.setManualGrade(String.valueOf(item.getPoints()));
        grade.setGradableItemId(item.getId());
        grade.setGradableItem(item);
        maxGrades.add(grade);
      }
    }

    BookData bookData = new BookData(_bookId);
    bookData.setGradeWithAttemptScore(maxGrades);
    bookData.setCumulativeGradingFormulas(_formulas);
    bookData.setGradableItems(_gradableItems);

    // must now compute each calculated item
    for (CumulativeGradingFormula formula : _formulas) {
      try {
        ItemGrading grading = new ItemGrading(formula.getItemId());
        Result result = grading.evaluate(BookData.FAKED_STUDENT_FOR_MAX_POINTS, bookData,
            new HashSet<Id>());
        // A null result leaves the item's points unchanged; a corrupt result sets them to 0.0.
        // Other exceptions are logged and the loop continues with the next formula.
        if (null == result)
          continue;
        GradableItem calculatedItem = getItemByIdMap().get(formula.getItemId());
        calculatedItem
            .setPoints(null != result && !result.isCorrupt() ? Rounder.round5(result
                .getPointsPossible()) : 0.0);
      } catch (CyclicDependencyException e) {
        if (_corruptedCumulativeItems == null) {
          _corruptedCumulativeItems = new HashSet<Id>();
        }
        _corruptedCumulativeItems.add(formula.getItemId());
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError(
            "could not compute max points for " + formula.getItemId(), e);
      }
    }
  }

  /**
   * Keyed by course-user id as stored, then by item id. If a student has two grades for the same
   * item, the later one in the list wins.
   */
  private Map<Id, Map<Id, GradeWithAttemptScore>> getScoreByStudentAndItemMap()
  {
    if (_scoreByStudentAndItemMap != null) {
      return _scoreByStudentAndItemMap;
    }
    Map<Id, Map<Id, GradeWithAttemptScore>> map = new HashMap<Id, Map<Id, GradeWithAttemptScore>>();
    for (GradeWithAttemptScore score : _gradeWithAttemptScore) {
      Map<Id, GradeWithAttemptScore> studentMap = map.get(score.getCourseUserId());
      if (studentMap == null) {
        studentMap = new HashMap<Id, GradeWithAttemptScore>();
        map.put(score.getCourseUserId(), studentMap);
      }
      studentMap.put(score.getGradableItemId(), score);
    }
    _scoreByStudentAndItemMap = map;
    return _scoreByStudentAndItemMap;
  }

  private Map<Id, List<Id>> getItemIdsByCategoryIdMap()
  {
    if (_itemIdsByCategoryIdMap != null) {
      return _itemIdsByCategoryIdMap;
    }
    Map<Id, List<Id>> map = new HashMap<Id, List<Id>>();
    for (GradableItem item : _gradableItems) {
      List<Id> itemIds = map.get(item.getCategoryId());
      if (itemIds == null) {
        itemIds = new ArrayList<Id>();
        map.put(item.getCategoryId(), itemIds);
      }
      itemIds.add(item.getId());
    }
    _itemIdsByCategoryIdMap = map;
    return map;
  }

  private Map<Id, GradableItem> getItemByIdMap()
  {
    if (_itemsByIdMap != null) {
      return _itemsByIdMap;
    }
    Map<Id, GradableItem> map = new HashMap<Id, GradableItem>();
    for (GradableItem item : _gradableItems) {
      map.put(item.getId(), item);
    }
    _itemsByIdMap = map;
    return _itemsByIdMap;
  }

  public List<CumulativeGradingFormula> getCumulativeGradingFormulas()
  {
    return _formulas;
  }

  public void setCumulativeGradingFormulas(List<CumulativeGradingFormula> formulas)
  {
    _formulas = formulas;
  }

  public List<GradebookCustomView> getCustomViews()
  {
    return _customViews;
  }

  public void setCustomViews(List<GradebookCustomView> customViews)
  {
    _customViews = customViews;
  }

  public List<Id> getCustomViewIds()
  {
    return _customViewIds;
  }

  public void setCustomViewIds(List<Id> customViewIds)
  {
    _customViewIds = customViewIds;
  }

  public void setGridColorScheme(GridColorScheme colorScheme)
  {
    _gridColorScheme = colorScheme;
  }

  public GridColorScheme getGridColorScheme()
  {
    return _gridColorScheme;
  }

  /**
   * Sorts the caller's list in place. Cached maps keep their per-student contents, since sorting
   * only changes list order.
   */
  public void orderGradesByStudentId()
  {
    Collections.sort(_gradeWithAttemptScore, new Comparator<GradeWithAttemptScore>() {
      @Override
      public int compare(GradeWithAttemptScore o1, GradeWithAttemptScore o2)
      {
        return o1.getCourseUserId().compareTo(o2.getCourseUserId());
      }
    });
  }

  /**
   * Creates a formula for each calculated item that has none yet and adds it to the book's
   * formulas. This does not save the formulas to the database.
   */
  public void createGB1Formula()
  {
    for (GradableItem item : _gradableItems) {
      if (item.getCalculatedInd() == GradableItem.CalculationType.NON_CALCULATED)
        continue;

      CumulativeGradingFormula formula = getFormula(item.getId());
      if (formula != null)
        continue;

      if (item.getCalculatedInd() == GradableItem.CalculationType.TOTAL) {
        CumulativeGradingFormula total = OldGB1WeightedTotalTranslator.get().getTotal(item.getId());
        _formulas.add(total);
      } else {
        if (_gradebookSettings.getWeightType() == GradebookSettings.WeightType.CATEGORY) {
          CumulativeGradingFormula weighted = OldGB1WeightedTotalTranslator.get()
              .getCategoryWeighted(item.getId(), getGradebookTypes());
          _formulas.add(weighted);
        } else {
          CumulativeGradingFormula weighted = OldGB1WeightedTotalTranslator.get()
              .getItemWeighted(item.getId(), getGradableItems());
          _formulas.add(weighted);
        }
      }
    }
  }

  public Set<Id> getCorruptedCumulativeItems()
  {
    if (_corruptedCumulativeItems == null) {
      return Collections.emptySet();
    }
    return _corruptedCumulativeItems;
  }

  public Map<Id, List<GroupMembershipView>> getGroupMemberships()
  {
    return _groupMemberships;
  }

  public void setGroupMemberships(Map<Id, List<GroupMembershipView>> groupMemberships)
  {
    _groupMemberships = groupMemberships;
  }

  /**
   * Changes each item's stored position, so calling this twice adds the offset twice. Items in a
   * known grading period get that period's position × 2000; all others get 100000. For example,
   * period 3 with item position 5 becomes 6005, and an item with no period at position 5 becomes
   * 100005. This keeps period groups in period order, as long as item positions stay below 2000
   * and period positions below 50. Items with no period sort last.
   */
  public void orderItemByPosition()
  {
    for (GradableItem item : _gradableItems) {
      int offset = 100000;
      if (item.getGradingPeriodId() != null) {
        GradingPeriod gp = getGradingPeriod(item.getGradingPeriodId());
        if (gp != null)
          offset = gp.getPosition() * 2000;
      }
      item.setPosition(offset + item.getPosition());
    }

    Collections.sort(_gradableItems, new Comparator<GradableItem>() {
      @Override
      public int compare(GradableItem o1, GradableItem o2)
      {
        // Subtraction compares correctly while positions stay far from the int limits, which the
        // offsets above keep them.
        return o1.getPosition() - o2.getPosition();
      }
    });
  }

  public Map<Id, List<GradeWithAttemptScore>> getGradesByItemId()
  {
    if (_gradesByItemId != null) {
      return _gradesByItemId;
    }
    Map<Id, List<GradeWithAttemptScore>> gradesByItemId = new HashMap<Id, List<GradeWithAttemptScore>>();
    for (GradeWithAttemptScore grade : _gradeWithAttemptScore) {
      List<GradeWithAttemptScore> grades = gradesByItemId.get(grade.getGradableItemId());
      if (grades == null) {
        grades = new ArrayList<GradeWithAttemptScore>();
        gradesByItemId.put(grade.getGradableItemId(), grades);
      }
      grades.add(grade);
    }
    _gradesByItemId = gradesByItemId;
    return _gradesByItemId;
  }

  public void setItemStats(Collection<CachedItemStat> itemStats)
  {
    _itemStats = itemStats;
  }

  public CachedItemStat getItemStats(Id itemId)
  {
    if (_itemStatsMap == null) {
      _itemStatsMap = CachedItemStat.toItemStatsByItemId(getItemStats());
    }

    return _itemStatsMap.get(itemId);
  }

  public Date getLastCourseUserUpdateDate()
  {
    if (_courseUserInformation == null) {
      return new Date(0);
    }

    if (!_userTSandHashInitialized) {
      initUserHashAndLastActivityDate();

    }

    return _lastUserModificationDate;
  }

  public long getAllUsersHash()
  {
    if (_courseUserInformation == null) {
      return 0;
    }
    if (!_userTSandHashInitialized) {
      initUserHashAndLastActivityDate();
    }
    return _allUsersHash;
  }

  /**
   * The "hash" is a sum: each user adds 100000 plus its key, so users 1 and 2 give 200003. Any
   * order of the same users gives the same value. Every user must have a non-null last modify
   * time.
   */
  private void initUserHashAndLastActivityDate()
  {
    Date currentMaxDate = new Date(0);
    long hash = 0;
    for (CourseUserInformation userInfo : _courseUserInformation) {
      hash += 100000 + ((PkId) userInfo.getId()).getKey();
      if (currentMaxDate.getTime() < userInfo.getLastModifyTime().getTime()) {
        currentMaxDate = userInfo.getLastModifyTime();
      }
    }
    _allUsersHash = hash;
    _lastUserModificationDate = currentMaxDate;
    _userTSandHashInitialized = true;
  }

  /**
   * add parent references and compute
   */
  public Collection<CachedItemStat> getItemStats()
  {
    if (_itemStats != null) {
      return _itemStats;
    }

    addParentReferences();

    Collection<CachedItemStat> itemStats = new ArrayList<CachedItemStat>();
    Calendar now = Calendar.getInstance();
    for (Map.Entry<Id, List<GradeWithAttemptScore>> entry : getGradesByItemId().entrySet()) {
      if (entry.getValue().isEmpty()) {
        continue;
      }
      CachedItemStat stat = computeStats(getBookId(), entry.getKey(), now, entry.getValue());
      if (stat != null) {
        itemStats.add(stat);
      }
    }
    _itemStats = itemStats;
    return itemStats;
  }

  /**
   * Ad parent references before call this method
   */
  private CachedItemStat computeStats(Id courseId, Id itemId, Calendar dateCreated,
      List<GradeWithAttemptScore> grades)
  {
    double sum = 0.0;
    int count = 0;

    List<Double> scores = new ArrayList<Double>();

    // create stats
    for (GradeWithAttemptScore grade : grades) {
      Double scoreValue = grade.getScoreValue();

      // Requires addParentReferences to have set the item on each grade, or this throws
      // NullPointerException.
      if (grade.getGradableItem().isAnonymousGrading()) {
        AttemptStagedGrading stagedGrading = AttemptStagedGradingDAO.get()
            .loadAnonymousRowByAttemptId(grade.getAttemptId());
        if (stagedGrading != null) {
          scoreValue = stagedGrading.getScore();
        }
      }

      // We skip exemepted grades
      if (grade.isExempted()) {
        continue;
      }

      // if not scored we can't run stats - if possible being skipped for cumulative can also then
      // value could be null
      if (scoreValue == null) {
        continue;
      }

      // skip grades with no points possible
      if (grade.getPointsPossible() == 0)
        continue;

      CourseUserInformation userInfo = getCourseUserInformation(grade.getCourseUserId());
      if (userInfo == null || !userInfo.isAvailable()) {
        continue;
      }

      GradableItem item = getItem(itemId);
      if (item.isCalculated()) { // We normalized points to 100%
        Double normalizedScore = Rounder.round(scoreValue * 100 / grade.getPointsPossible());
        scores.add(normalizedScore);
        sum += normalizedScore;
      } else {
        sum += scoreValue;
        scores.add(scoreValue);
      }
      count++;
    }

    if (count == 0) {
      return null;
    }

    CachedItemStat itemStat = new CachedItemStat();
    itemStat.setCourseId(courseId);
    itemStat.setGradableItemId(itemId);
    itemStat.setDateCreated(dateCreated);

    if (count == 1) {
      itemStat.setMean(sum);
      itemStat.setMedian(sum);
      return itemStat;
    }

    itemStat.setMean(sum / count);
    Collections.sort(scores);
    // For an even count the median is the rounded average of the two middle values: for 70, 80,
    // 90, 100 the median is (80+90)/2 = 85. For an odd count it is the middle value.
    int midPoint = count / 2;
    if (midPoint * 2 == count) {
      itemStat.setMedian(Rounder.round((scores.get(midPoint - 1) + scores.get(midPoint)) / 2));
    } else {
      itemStat.setMedian(scores.get(midPoint));
    }
    return itemStat;
  }

  /**
   * Trims out all grades with a non-zero version that is not newer than bookVersion, keeping
   * grades of version 0 and grades changed after bookVersion. Afterwards the book no longer
   * contains all grades.
   * 
   * This should only be used in a read-only sense.
   */
  public void trimUnchangedGrades(long bookVersion)
  {
    if (bookVersion == 0 || _gradeWithAttemptScore == null) {
      return;
    }

    Iterator<GradeWithAttemptScore> iter = _gradeWithAttemptScore.iterator();
    while (iter.hasNext()) {
      GradeWithAttemptScore grade = iter.next();
      if (grade.getVersion() != 0 && grade.getVersion() <= bookVersion) {
        iter.remove();
      }
    }
    _containsAllGrades = false;
  }

  /**
   * In a child course, keeps only grades of students enrolled in the child and replaces each
   * grade's course-user id with the child membership id. Grades are changed in place. Persistence
   * failures are rethrown unchecked.
   */
  public void filterStudentsForChildCourse(Id courseId)
  {
    // if courseId is not set this is not a child course
    if (!Id.isValid(courseId))
      return;

    try {
      // is this a child course?
      try {
        if (null == CourseCourseDbLoader.Default.getInstance().loadParent(courseId)) {
          return;
        }
      } catch (KeyNotFoundException e) {
        // return for non child courses
        return;
      }

      // select-out only those students that are enrolled in this child
      CourseMembershipDbLoaderEx cml = CourseMembershipDbLoaderEx.Default.getInstance();
      Map<CourseMembership, CourseMembership> crsMemIdMappings = cml
          .loadParentToChildStudentMembershipMap(courseId);

      List<GradeWithAttemptScore> toRemove = new ArrayList<GradeWithAttemptScore>();
      boolean found = false;
      for (GradeWithAttemptScore grade : _gradeWithAttemptScore) {
        Id parentCourseMemId = grade.getCourseUserId();

        // switch the grade's id to the course membership data type so it can be compared with
        // the ids in crsMemIdMappings
        parentCourseMemId = Id.generateId(CourseMembership.DATA_TYPE,
            parentCourseMemId.getExternalString());

        // Linear scan of every mapping for each grade, so the cost grows with grades × mappings.
        for (Map.Entry<CourseMembership, CourseMembership> entry : crsMemIdMappings.entrySet()) {
          if (parentCourseMemId.equals(entry.getKey().getId())) {
            // this is for a student in the child
            // change course id to child course mem id
            grade.setCourseUserId(entry.getValue().getId());
            found = true;
            break;
          }
        }

        // Reset for the next grade; a grade with no match is queued for removal.
        if (found) {
          found = false;
        } else {
          toRemove.add(grade);
        }
      }

      // Removal happens after the loop so the list is not changed while it is being iterated.
      // List.remove uses equals, so a grade equal to a removed one may be removed in its place.
      for (GradeWithAttemptScore grade : toRemove) {
        _gradeWithAttemptScore.remove(grade);
      }
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Map<Id, Boolean> getNeedsReconcile()
  {
    return _needsReconcile;
  }

  public void setNeedsReconcile(Map<Id, Boolean> needsReconcile)
  {
    this._needsReconcile = needsReconcile;
  }

  public Map<Id, Id> getAttemptNeedsReconcile()
  {
    return _attemptNeedsReconcile;
  }

  public void setAttemptNeedsReconcile(Map<Id, Id> attemptNeedsReconcile)
  {
    this._attemptNeedsReconcile = attemptNeedsReconcile;
  }

  @Override
  public boolean isCalculateReadyToPostGrade()
  {
    return _calculateReadyToPostGrade;
  }

  public void setCalculateReadyToPostGrade(boolean calculateReadyToPostGrade)
  {
    _calculateReadyToPostGrade = calculateReadyToPostGrade;
  }

}
