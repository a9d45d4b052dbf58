/*
 * Holds one course's gradebook data in memory: settings, gradable items, types, periods, schemas,
 * formulae, views and layouts, plus per-user grades, attempts, group attempts and activity counts.
 * getInstance fills an instance from the DAOs for a given course, loading the per-user parts only
 * on request. The public constructor instead gives an empty instance to be filled through the add
 * methods. Several add methods file each value into a map of lists keyed by an id; activity counts
 * and column definitions also go into a flat list in the same call, so both views stay in step.
 * clearMemory drops every reference at once.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GridColorScheme;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.impl.ActivityCountColumnDefDAO;
import blackboard.platform.gradebook2.impl.ActivityCountDAO;
import blackboard.platform.gradebook2.impl.CourseUserInformationDAO;
import blackboard.platform.gradebook2.impl.CumulativeGradingFormulaDAO;
import blackboard.platform.gradebook2.impl.FullAttempt;
import blackboard.platform.gradebook2.impl.FullAttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.gradebook2.impl.GradebookCustomViewDAO;
import blackboard.platform.gradebook2.impl.GradebookSettingsDAO;
import blackboard.platform.gradebook2.impl.GradebookStudentInfoLayoutDAO;
import blackboard.platform.gradebook2.impl.GradebookTypeDAO;
import blackboard.platform.gradebook2.impl.GradingPeriodDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.platform.gradebook2.performancecode.PerformanceCodeDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Gradebook 
{
    
  /**
   * Creates a Gradebook object; when init is true all collections
   * are allocated empty, otherwise they are left unset.
   */
  private Gradebook(boolean init)
  {

    // The public constructor passes true and gets mutable empty collections. getInstance passes
    // false because it assigns these fields itself from DAO results or from fixed empty
    // collections. _courseUserMap is not in this block; its field initializer creates it on both
    // paths.
    if (init)
    {
      _gradableItems = new ArrayList<GradableItem>();
      _types = new ArrayList<GradebookType>();
      _gradingPeriods = new ArrayList<GradingPeriod>();
      _gradingSchemas = new ArrayList<GradingSchema>();
      _performanceCodes = new LinkedList<PerformanceCode>();
      // Grade details are grouped by gradable item id, while attempts are grouped by grade detail
      // id; see addGradeDetail and addAttempt.
      _gradeDetails = new HashMap<Id, List<GradeDetail>>();
      _attemptDetails = new HashMap<Id, List<FullAttempt>>();
      _gradeHistoryEntries = new ArrayList<GradeHistoryEntry>();
      _hiddenCourseUsers = new ArrayList<Id>();
      _studentInfoLayouts = new ArrayList<GradebookStudentInfoLayout>();
      _formulae = new ArrayList<CumulativeGradingFormula>();
      _views = new ArrayList<GradebookCustomView>();
      _groupAttemptByGradableItemId = new HashMap<Id, List<GroupAttempt>>();
      _activityCountColumnDefsByGradableItemId = new HashMap<Id, List<ActivityCountColumnDef>>();
      _activityCountsByAttemptId = new HashMap<Id, List<ActivityCount>>();
      _activityCountsByGroupAttemptId = new HashMap<Id, List<ActivityCount>>();
      _activityCountColumnDefs = new ArrayList<ActivityCountColumnDef>();
      _activityCounts = new ArrayList<ActivityCount>();
      _stagedGradingAttempts = new ArrayList<AttemptStagedGrading>();
      _stagedGradingGroupAttempts = new ArrayList<GroupAttemptStagedGrading>();
      _xmlGradableItemIdToDelegatedGradersLookup = new HashMap<Id, List<DelegatedGrader>>();
    }

  }
  
  /**
   * Releases every reference, including the course id and the course user map, so the loaded data
   * can be collected while this object is still held. Afterwards the getters return null, and each
   * add method that passes its argument checks fails with a NullPointerException, so the instance
   * should not be reused.
   */
  public void clearMemory(){
    // null all fields
    _attemptDetails = null;
    _courseId = null;
    _courseUserMap = null;
    _formulae = null;
    _gradableItems = null;
    _gradebookSettings = null;
    _performanceCodes = null;
    _colorScheme = null;
    _gradeDetails = null;
    _gradeHistoryEntries = null;
    _gradingPeriods = null;
    _gradingSchemas = null;
    _hiddenCourseUsers = null;
    _studentInfoLayouts = null;
    _types = null;
    _views = null;
    _groupAttemptByGradableItemId = null;
    _activityCountColumnDefsByGradableItemId = null;
    _activityCountsByAttemptId = null;
    _activityCountsByGroupAttemptId = null;
    _activityCountColumnDefs = null;
    _activityCounts = null;
    _stagedGradingAttempts = null;
    _stagedGradingGroupAttempts = null;
    _xmlGradableItemIdToDelegatedGradersLookup = null;
  }
  
  /**
   * Builds an empty gradebook whose collections accept the add methods. The course id stays
   * Id.UNSET_ID until setCourseId is called.
   */
  public Gradebook()
  {
    this(true);
  }
  
  /**
   * Returns a Gradebook object that contains all gradebook data associated with the course.
   * 
   * @param courseId id of the course that the gradebook info should be retrieved for
   * @param includeUserData if true some information about users is also retrieved
   * @return a gradebook object for the course
   */
  public final static Gradebook getInstance(Id courseId, boolean includeUserData)
  {
    // Grade history is requested here, but getInstance loads it only when includeUserData is also
    // true.
    return getInstance(courseId, includeUserData, true);
  }
  

  /**
   * Returns a Gradebook object that contains all gradebook data associated with the course.
   * 
   * @param courseId id of the course that the gradebook info should be retrieved for
   * @param includeUserData if true some information about users is also retrieved
   * @param includeGradeHistory if true grade history is also retrieved
   * @return a gradebook object for the course
   */
  public final static Gradebook getInstance(Id courseId, boolean includeUserData, boolean includeGradeHistory)
  {
    // Rejects both a null id and an Id that is not set, since every DAO call below is keyed by
    // this course.
    if (courseId == null || !courseId.isSet())
    {
      throw new IllegalArgumentException("courseId");
    }
    
    // Passing false skips allocation, because the fields are assigned from DAO results or empty
    // collections below.
    Gradebook gb = new Gradebook(false);
    gb._courseId = courseId;

    gb._gradebookSettings = GradebookSettingsDAO.get().getSettingsForCourse(courseId);    
    gb._performanceCodes = ( new PerformanceCodeDAO()).getCodesByCourseId(courseId);
    gb._colorScheme = GradebookManagerFactory.getGridColorSchemeManager().getGridColorSchemeByCourseId(courseId);
    gb._gradableItems = GradableItemDAO.get().getGradableItemByCourse(gb._courseId); 
    gb._types = GradebookTypeDAO.get().getGradebookTypeByCourse(gb._courseId); 
    gb._gradingPeriods = GradingPeriodDAO.get().getGradingPeriodByCourse(gb._courseId); 
    gb._gradingSchemas = GradingSchemaDAO.get().getGradingSchemaByCourse(gb._courseId); 
    gb._studentInfoLayouts = GradebookStudentInfoLayoutDAO.get().getGradebookStudentInfoLayoutByCourse(gb._courseId);
    gb._formulae = CumulativeGradingFormulaDAO.get().loadNoCacheByCourseId(gb._courseId);
    gb._views = GradebookCustomViewDAO.get().getCustomViews(gb._courseId, 0L);
    List<ActivityCountColumnDef> colDefs = ActivityCountColumnDefDAO.get().loadByCourseId(gb._courseId);
    // The map and list must exist before the loop, because addActivityCountColumnDef writes into
    // both and the private constructor left them unset.
    gb._activityCountColumnDefsByGradableItemId = new HashMap<Id, List<ActivityCountColumnDef>>();
    gb._activityCountColumnDefs = new ArrayList<ActivityCountColumnDef>();
    for (ActivityCountColumnDef colDef: colDefs)
    {
      gb.addActivityCountColumnDef(colDef);
    }
    
    // With user data, the per-user collections are loaded and indexed. Without it, they become
    // immutable empty collections, so an add method that writes to one of them throws
    // UnsupportedOperationException on such an instance.
    if (includeUserData)
    {      
      List<GradeDetail> gradeList = GradeDetailDAO.get().getGradeDetailForArchivingByCourse(gb._courseId);
      // Each map is created just before its loop, because the add method appends into it. Grades
      // are filed under their gradable item id: one item with three student grades gives one key
      // holding a list of three.
      gb._gradeDetails = new HashMap<Id, List<GradeDetail>>();
      for (GradeDetail grade : gradeList)
      {
        gb.addGradeDetail(grade.getGradableItemId(), grade);
      }
      
      List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().loadByCourse(gb._courseId);
      gb._groupAttemptByGradableItemId = new HashMap<Id,List<GroupAttempt>>();
      for (GroupAttempt groupAttempt : groupAttempts)
      {
        // Group attempts are filed under their gradable item id, in the order the DAO returns
        // them.
        gb.addGroupAttempt(groupAttempt.getGradableItemId(), groupAttempt);
      }
      
      List<FullAttempt> attemptList = FullAttemptDAO.get().getFullAttemptByCourse(gb._courseId);
      gb._attemptDetails  = new HashMap<Id, List<FullAttempt>>();
      for (FullAttempt a : attemptList)
      {
        // Attempts are keyed by getGradeId, which is the grade detail id addAttempt expects, not
        // by gradable item. Several attempts on one grade share a single list.
        gb.addAttempt(a.getGradeId(), a);
      }
      
      if (includeGradeHistory)
      {
        // History is kept as one flat list returned by the DAO and is not indexed.
        gb._gradeHistoryEntries = GradeHistoryDAO.get().getGradeHistoryEntryByCourse(gb._courseId);
      }
      
      gb._hiddenCourseUsers = CourseUserInformationDAO.get().getHiddenCourseUserIdByCourse(gb._courseId);
      
      List<ActivityCount> activityCounts = ActivityCountDAO.get().loadByCourseId(gb._courseId);
      gb._activityCountsByAttemptId = new HashMap<Id, List<ActivityCount>>();
      gb._activityCountsByGroupAttemptId = new HashMap<Id, List<ActivityCount>>();
      // Each count goes into either the by-attempt map or the by-group-attempt map and also into
      // this flat list, so all three must be allocated before the loop.
      gb._activityCounts = new ArrayList<ActivityCount>();
      for (ActivityCount ac : activityCounts)
      {
        gb.addActivityCount(ac);
      }
      
      // Nothing is loaded for staged grading or delegated graders here. These start empty and
      // mutable, so callers fill them through their add methods.
      gb._stagedGradingAttempts = new ArrayList<AttemptStagedGrading>();
      gb._stagedGradingGroupAttempts = new ArrayList<GroupAttemptStagedGrading>();
      gb._xmlGradableItemIdToDelegatedGradersLookup = new HashMap<Id, List<DelegatedGrader>>();
    }
    else
    {
      gb._gradeDetails = Collections.emptyMap();
      gb._attemptDetails = Collections.emptyMap();
      gb._gradeHistoryEntries = Collections.emptyList();
      gb._hiddenCourseUsers = Collections.emptyList();
      gb._activityCountsByAttemptId = Collections.emptyMap();
      gb._activityCountsByGroupAttemptId = Collections.emptyMap();
      gb._activityCounts = Collections.emptyList();
      gb._stagedGradingAttempts = Collections.emptyList();
      gb._stagedGradingGroupAttempts = Collections.emptyList();
      gb._xmlGradableItemIdToDelegatedGradersLookup = Collections.emptyMap();
    }
    
    return gb;
  }
  
  public Id getCourseId()
  {
    return _courseId;
  }
  
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
  
  public GradebookSettings getGradebookSettings()
  {
    return _gradebookSettings;
  }
  
  public void setPerformanceCodes(List<PerformanceCode> codes)
  {
    _performanceCodes = codes;
  }
  
  public List<PerformanceCode> getPerformanceCodes()
  {
    return _performanceCodes;
  }
  
  public void addPerformanceCode(PerformanceCode code )
  {
    _performanceCodes.add(code);
  }
  
  public void setGradebookSettings(GradebookSettings gradebookSettings)
  {
    _gradebookSettings = gradebookSettings;
  }
  
   public GridColorScheme getColorScheme()
  {
    return _colorScheme;
  }
  
  public void setColorScheme(GridColorScheme colorScheme)
  {
    _colorScheme = colorScheme;
  }
  
  /**
   * Like the other getters, returns the field itself rather than a copy. Changes the caller makes
   * show up in this gradebook.
   */
  public List<GradebookType> getTypes()
  {
    return _types;
  }
  
  public List<GradableItem> getGradableItems()
  {
    return _gradableItems;
  }
  
  public Map<Id, List<FullAttempt>> getAttemptDetails()
  {
    return _attemptDetails;
  }
  
  public Map<Id, List<GradeDetail>> getGradeDetails()
  {
    return _gradeDetails;
  }
  
  public List<GradingPeriod> getGradingPeriods()
  {
    return _gradingPeriods;
  }
  
  public List<GradingSchema> getGradingSchemas()
  {
    return _gradingSchemas;
  }
  /**
   * The DataList is stored directly as the history list. Later addGradeHistoryEntry calls append
   * to that same list object.
   */
  public void setGradeHistoryEntries(DataList<GradeHistoryEntry> gradeHistoryEntries)
  {
    _gradeHistoryEntries = gradeHistoryEntries;
  }
  public List<GradeHistoryEntry> getGradeHistoryEntries()
  {
    return _gradeHistoryEntries;
  }
  
  public List<Id> getHiddenCourseUsers()
  {
    return _hiddenCourseUsers;
  }
  
  public List<GradebookStudentInfoLayout> getStudentInfoLayouts()
  {
    return _studentInfoLayouts;
  }
  
  public List<CumulativeGradingFormula> getFormulae()
  {
    return _formulae;
  }
  
  public List<GradebookCustomView> getViews()
  {
    return _views;
  }
    
  public List<AttemptStagedGrading> getStagedGradingAttempts()
  {
    return _stagedGradingAttempts;
  }
  
  public List<GroupAttemptStagedGrading> getStagedGradingGroupAttempts()
  {
    return _stagedGradingGroupAttempts;
  }

  public Map<Id, List<ActivityCount>> getActivityCountsByAttemptId()
  {
    return _activityCountsByAttemptId;
  }

  public Map<Id, List<ActivityCount>> getActivityCountsByGroupAttemptId()
  {
    return _activityCountsByGroupAttemptId;
  }
  
 public Map<Id, List<ActivityCountColumnDef>> getActivityCountColumnDefsByGradableItemId()
  {
    return _activityCountColumnDefsByGradableItemId;
  }
  
  public List<ActivityCount> getActivityCounts()
  {
    return _activityCounts;
  }
  
  public List<ActivityCountColumnDef> getActivityCountColumnDefs()
  {
    return _activityCountColumnDefs;
  }

  /**
   * Returns the course user id registered for the specified grade detail id,
   * or null if none was added.
   * 
   * @param gradeDetailId id of the grade detail that the user needs to be retrieved for
   * @return the course user id
   */
  public Id getCourseUserId(Id gradeDetailId)
  {
    // Returns null when no mapping was added. getInstance never calls addCourseUser, so a loaded
    // gradebook answers null until a caller adds entries.
    return _courseUserMap.get(gradeDetailId);
  }  

  /**
   * Rejects a null or unset id and a null attempt. The list for an id is created on first use and
   * then appended to, so call order is kept within each id. For example, adding attempts a1 then
   * a2 under grade G gives the entry G -> [a1, a2].
   */
  public void addAttempt(Id gradeDetailId, FullAttempt attempt)
  {
    if (gradeDetailId == null || !gradeDetailId.isSet() || attempt == null)
    {
      throw new IllegalArgumentException();
    }
    List<FullAttempt> list;
    if (_attemptDetails.containsKey(gradeDetailId))
    {
      list = _attemptDetails.get(gradeDetailId);
    }
    else
    {
      _attemptDetails.put(gradeDetailId, list = new ArrayList<FullAttempt>());
    }
    list.add(attempt);
  }

  /**
   * The attempt id takes precedence: a count with both ids set is filed only under its attempt id.
   * For example, a count with attempt id A and group attempt id G lands in the by-attempt list for
   * A and in the flat list, never under G. A count with neither id is rejected before anything is
   * stored.
   */
  public void addActivityCount(ActivityCount ac)
  {
    if (ac == null || (ac.getAttemptId() == null && ac.getGroupAttemptId() == null))
    {
      throw new IllegalArgumentException();
    }
    // The key and the target map are chosen by the same test, so a count is never filed under an
    // attempt id in the group-attempt map.
    Id id = (ac.getAttemptId() != null ? ac.getAttemptId() : ac.getGroupAttemptId());
    Map<Id, List<ActivityCount>> map = (ac.getAttemptId() != null ? _activityCountsByAttemptId : _activityCountsByGroupAttemptId);
    List<ActivityCount> list = map.get(id);
    if (list == null)
    {
      map.put(id, list = new ArrayList<ActivityCount>());
    }
    list.add(ac);
    _activityCounts.add(ac);
  }
  
   /**
    * Uses the same pattern as addAttempt, but keyed by gradable item id. It rejects a null or
    * unset item id and a null grade.
    */
   public void addGradeDetail(Id gradableItemId, GradeDetail grade)
  {
    if (gradableItemId == null || !gradableItemId.isSet() || grade == null)
    {
      throw new IllegalArgumentException();
    }
    List<GradeDetail> list;
    if (_gradeDetails.containsKey(gradableItemId))
    {
      list = _gradeDetails.get(gradableItemId);
    }
    else
    {
      _gradeDetails.put(gradableItemId, list = new ArrayList<GradeDetail>());
    }
    list.add(grade);
  }
  
  /**
   * Unlike the other keyed add methods, this one checks neither argument. A null item id becomes a
   * HashMap key, and a null attempt is appended as given.
   */
  public void addGroupAttempt(Id itemId, GroupAttempt ga)
  {
    List<GroupAttempt> groupAttemptsForItem = _groupAttemptByGradableItemId.get(itemId);
    if( null == groupAttemptsForItem ) 
    {
      groupAttemptsForItem = new ArrayList<GroupAttempt>();
      _groupAttemptByGradableItemId.put(itemId, groupAttemptsForItem);
    }
    groupAttemptsForItem.add(ga);
  }
    
  /**
   * The map holds one user per grade detail id. A second call with the same id replaces the
   * earlier user id instead of adding a new entry.
   */
  public void addCourseUser(Id gradeDetailId, Id userId)
  {
    if (gradeDetailId == null || !gradeDetailId.isSet() || userId == null || !userId.isSet())
    {
      throw new IllegalArgumentException();
    }
    _courseUserMap.put(gradeDetailId, userId);
  }
  
   /**
    * Like the other single-list add methods below, this rejects only null and appends. Duplicates
    * are not detected.
    */
   public void addType(GradebookType value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _types.add(value);
  }
   
   public void addGradableItem(GradableItem value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _gradableItems.add(value);
  }
    
   
   public void addHiddenCourseUser(Id value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _hiddenCourseUsers.add(value);
  } 
   
   public void addFormula(CumulativeGradingFormula value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _formulae.add(value);
  } 
   
   public void addView(GradebookCustomView value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _views.add(value);
  }
   
    public void addStagedGradingAttempt(AttemptStagedGrading value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _stagedGradingAttempts.add(value);
  }
    
    public void addStagedGradingGroupAttempts(GroupAttemptStagedGrading value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _stagedGradingGroupAttempts.add(value);
  }
  
  /**
   * The key is the gradable item's XML id and is not checked for null or unset. Graders added
   * under the same key build up in one list, in call order.
   */
  public void addDelegatedGrader(Id gradableItemXmlId, DelegatedGrader value)
  {
    if(value == null)
    {
       throw new IllegalArgumentException();
    }
    List<DelegatedGrader> delegatedGraders = _xmlGradableItemIdToDelegatedGradersLookup.get(gradableItemXmlId);
    if (delegatedGraders == null) 
    {
      delegatedGraders = new ArrayList<DelegatedGrader>();
      _xmlGradableItemIdToDelegatedGradersLookup.put(gradableItemXmlId, delegatedGraders);
    }
    delegatedGraders.add(value);
  }
  
  /**
   * Returns null, not an empty list, when no grader was added under this id.
   */
  public List<DelegatedGrader> getDelegatedGraders(Id xmlGradableItemId)
  {
    return _xmlGradableItemIdToDelegatedGradersLookup.get(xmlGradableItemId);
  }
  
  public void addGradingSchema(GradingSchema value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _gradingSchemas.add(value);
  }
  
  public void addGradingPeriod(GradingPeriod value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _gradingPeriods.add(value);
  }
  
  public void addGradeHistoryEntry(GradeHistoryEntry value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _gradeHistoryEntries.add(value);
  }
  
  public void addStudentInfoLayout(GradebookStudentInfoLayout value)
  {
     if(value == null){
       throw new IllegalArgumentException();
     }
     _studentInfoLayouts.add(value);
  }
  
  /**
   * Requires a gradable item id but, unlike addGradeDetail, does not test isSet. Each definition
   * is added to its item's list and to the flat list in the same call, so the map and the list
   * always hold the same definitions.
   */
  public void addActivityCountColumnDef(ActivityCountColumnDef value)
  {
    if (value == null || value.getGradableItemId() == null)
    {
      throw new IllegalArgumentException();
    }
    List<ActivityCountColumnDef> list = _activityCountColumnDefsByGradableItemId.get(value.getGradableItemId());
    if (list == null)
    {
      _activityCountColumnDefsByGradableItemId.put(value.getGradableItemId(), list = new ArrayList<ActivityCountColumnDef>());
    }
    list.add(value);
    _activityCountColumnDefs.add(value);
  }
  
  public Map<Id, List<GroupAttempt>> getGroupAttemptByGradableItemId()
  {
    return _groupAttemptByGradableItemId;
  }

  /**
   * Stays Id.UNSET_ID on the public constructor path until setCourseId is called. getInstance
   * replaces it with the validated course id.
   */
  private Id _courseId = Id.UNSET_ID;
  private GradebookSettings _gradebookSettings = null;
  private GridColorScheme _colorScheme;
  private List<GradableItem> _gradableItems;
  private List<GradebookType> _types;
  private List<GradingPeriod> _gradingPeriods;
  private List<GradingSchema> _gradingSchemas;
  private List<Id> _hiddenCourseUsers;
  private List<GradebookStudentInfoLayout> _studentInfoLayouts;
  private List<CumulativeGradingFormula> _formulae;
  private List<GradebookCustomView> _views;
  private Map<Id,List<ActivityCountColumnDef>> _activityCountColumnDefsByGradableItemId;
  private List<ActivityCountColumnDef> _activityCountColumnDefs;
  private Map<Id,List<GradeDetail>> _gradeDetails;
  /**
   * Keyed by grade detail id, whereas _gradeDetails is keyed by gradable item id.
   */
  private Map<Id,List<FullAttempt>> _attemptDetails;
  private Map<Id,List<GroupAttempt>> _groupAttemptByGradableItemId;
  private Map<Id,List<ActivityCount>> _activityCountsByAttemptId;
  private Map<Id,List<ActivityCount>> _activityCountsByGroupAttemptId;
  private List<ActivityCount> _activityCounts;
  private List<GradeHistoryEntry> _gradeHistoryEntries;
  private List<AttemptStagedGrading> _stagedGradingAttempts;
  private List<GroupAttemptStagedGrading> _stagedGradingGroupAttempts;
  /**
   * Keyed by the gradable item XML id exactly as passed to addDelegatedGrader.
   */
  private Map<Id, List<DelegatedGrader>> _xmlGradableItemIdToDelegatedGradersLookup;
  private List<PerformanceCode> _performanceCodes;
  /**
   * Created by this initializer on every construction path, so addCourseUser works on both empty
   * and loaded gradebooks until clearMemory runs.
   */
  private Map<Id,Id> _courseUserMap = new HashMap<Id,Id>();
}
