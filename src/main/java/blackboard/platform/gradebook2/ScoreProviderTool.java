package blackboard.platform.gradebook2;

import blackboard.base.NameValue;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.rest.attempt.ToolAttemptDetailProvider;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Defines the API that a Score Provider must implement in order to provide a service to the Gradebook system.
 */
public interface ScoreProviderTool {
  /** plugin ID */
  public static final String EXTENSION_POINT_MODULE = "blackboard.platform"; //$NON-NLS-1$
  /** extension point */
  public static final String EXTENSION_POINT = EXTENSION_POINT_MODULE + ".scoreProviderTool"; //$NON-NLS-1$


  /**
   * Read and write view of a gradebook item passed to tools; the handle ties it back to a
   * ScoreProvider.
   */
  public interface GradableItemInfo {

    public Id getCourseId();

    public String getTitle();
    
    public String getLinkId();

    public Id getCourseContentId();
    
    public Content getCourseContent();
    
    public boolean isHideAttempt();
    
    /**
     * return a NULL scoreProviderHandle means this is not a Tool Grading Tool item. Otherwise this will be equal to the ScoreProvider#getHandle() and thus, map to an actual ScoreProviderTool.
     */
    public String getScoreProviderHandle();

    public Id getAssessmentId();

    public void setDueDate(Calendar calendar);

    /**
     * @param aggregationModel
     */
    public void setAggregationModel(String aggregationModel);

    public void setPoints(double d);

    public void setScorable(boolean b);

    public void setHideAttempt(boolean b);

    public void setVisibleToStudents(boolean b);

    public boolean isVisibleToStudents();

    public boolean isShowStatsToStudent();

    public void setShowStatsToStudent(boolean showStats);
    
    public boolean isAnonymousGrading();
  }

  /**
   * A String key every ScoreProviderTool must define. This String must exactly match the ScoreProvider#getHandle() that correlates with this ScoreProviderTool.
   */
  public String getHandle();

  /**
   * @return a handle corresponding to the type of content tool that this grading tool is capable of handling
   */
  public String getContentHandlerHandle();

  /**
   * NameValue pairs correlating an activity type name with a known Blackboard Gradebook type.
   */
  public Collection<NameValue> getActivityTypes();

  /**
   * Same activity types as getActivityTypes, but as a set of names.
   */
  public Set<String> getActivityTypesSet();

  /**
   * Whether this tool supports resetting all attempts.
   */
  public boolean supportsResetAll();

  /**
   * Whether this tool supports presenting a listing of all activity.
   */
  public boolean supportsViewAllActivity();

  /**
   * Whether this tool supports performing anonymous grading through the content item.
   */
  public boolean supportsAnonymousGrading();

  /**
   * Whether this tool supports making AnonymousGrading immutable.
   */
  public boolean supportsTrueAnonymousGrading();
  
  /**
   * Whether this tool supports performing delegated grading through the content item.
   */
  public boolean supportsDelegatedGrading();
  
  
  /**
   * Consulted by the helper only when a tool is registered; items without one may always change
   * points.
   */
  public boolean supportsGradeCenterPointsChange();

  /**
   * Provide a URL of a page where a user will be able to edit the questions (and automatically the answers) used in grading a user activity.
   */
  public String getGradeQuestionsUrl(String itemId, String courseId);

  /**
   * Provide a URL that will allow a grading user to view a student's answers specific to this ScoreProviderTool.
   */
  public String getViewAttemptsUrl(String itemId, String courseId);

  /**
   * Notifies the Score Provider that a student's attempt needs grading.
   * 
   * INTERNAL BLACKBOARD USE ONLY
   * @param gradebookItem
   * @param attempt
   * @param student
   */
  public void handleNeedsGrading(OutcomeDefinition gradebookItem, AttemptDetail attempt, CourseMembership student);

  /**
   * @return returns a localized description of the content type this handler identifies
   */
  public String getLocalizedTypeName();

  /**
   * Returns a descriptor of the external tool, the type. e.g. Quiz, Blog, ...
   * 
   * @param gradableItem
   */
  public String getTypeName(GradableItemInfo gradableItem);

  /**
   * Whether columns of this tool have an item edit URL.
   * 
   * @param hasItemEditUrl
   */
  public boolean isHasItemEditUrl(boolean hasItemEditUrl);

  /**
   * @param item
   * @param returnURL
   * @throws BbSecurityException
   */
  public String getItemEditUrl(GradableItemInfo item, String returnURL) throws BbSecurityException;

  /**
   * TRUE The linkId provided represents a real and valid resource FALSE The linkId provided represents a tool resource that is either not avaiable or is invalid NULL This ScoreProviderTool
   * cannot determine validity or provides no test
   * 
   * @param parentCourseId
   * @param linkId
   */
  public Boolean isValidContent(Id parentCourseId, String linkId);

  /**
   * Names of actions to hide for this item; the helper returns an empty list when there is no
   * tool.
   */
  public List<String> getUnsupportedActionNames(GradableItemInfo gradableItem);

  /**
   * Returns true if the ScoreProviderTool supports viewing attempts even when the attempt Id is null
   * 
   * @param gradableItem
   */
  public boolean supportsViewAttemptWithNullId(GradableItem gradableItem);

  /**
   * Returns true if the tools supports directly calling view multiple attempts.
   */
  public boolean supportsViewMultipleAttemptsDirectly();
  
  /**
   * Does the current gradableItem support changing grade column visibility?
   * 
   * @param gradableItem
   * @return boolean
   */
  public boolean getCanShowGrade(ScoreProviderTool.GradableItemInfo gradableItem, Id attemptId, Id studentCourseMembershipId); 

  /**
   * Provide a list of options for how gradebook columns should be displayed, if not using the defaults.
   */
  public GradebookColumnDisplaySettings getGradebookColumnDisplaySettings();

  /**
   * Whether grade change notifications may be created for this score provider.
   */
  public boolean canCreateGradeChangeNotifications();

  /**
   * Prohibit current user, normally an instructor, from grading at this time for the given gradable item.
   * 
   * @return boolean
   */
  public boolean isCurrentUserBlockedFromGrading(GradableItem gradableItem);

  /**
   * Whether this tool supports clearing attempts for the given gradable item.
   * 
   * @return boolean
   */
  public boolean supportsClearingAttempts(GradableItem gradableItem);

  /**
   * May return null if custom attempt information is not supported
   */
  public ToolAttemptDetailProvider getToolAttemptDetailProvider();

  /**
   * Returns the ids of the parent ResourceLinks related to the given attempt.
   * @param attempt
   */
  public Set<Id> getParentIdsOfResourceLinksForAttempt(AttemptDetail attempt);
  
  /**
   * The helper returns false for items without a tool, so tools must opt in to availability.
   */
  public boolean isColumnEffectivelyAvailableForUser(GradableItem gradableItem, Id userId);
  
  /**
   * Whether the item is upcoming, assuming its content is marked Grade Status: Not Graded.
   * @param gradableItem
   */
  public default boolean isItemActuallyUpcomingAssumingGradeIs(GradableItem gradableItem) {
    // Tools that do not override keep the item upcoming; the helper applies the same default when
    // no tool is registered.
    return true;
  }
}
