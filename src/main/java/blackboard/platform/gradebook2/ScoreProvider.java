/*
 * Maps a row of the score_provider table to an object that describes one kind of gradable tool,
 * keyed by a handle string such as the constants declared here. Its checks on a GradableItem
 * branch on that handle: assessment, assignment and discussion-board rules are written out here,
 * and other handles fall through to the ScoreProviderTool that ScoreProviderHelper finds for the
 * same handle. Several methods call _handle.equals, so the handle must be set before they are used
 * or they throw NullPointerException.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.discussionboard.DiscussionBoardGradeCenterUtil;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.util.Calendar;

@Table("score_provider")
public class ScoreProvider extends AbstractIdentifiable {
  public static final DataType DATA_TYPE = new DataType(ScoreProvider.class);

  /**
   * These are the values _handle is compared against. Some are read from ContentHandlerInfo when
   * the class loads, and others are literal strings. ULTRA_ASSIGNMENT and SURVEY begin with the
   * ASSESSMENT text but are different strings, so equals checks against ASSESSMENT do not match
   * them.
   */
  public static final String ASSIGNMENT = ContentHandlerInfo.Assignment.getHandle();
  public static final String ASSESSMENT = "resource/x-bb-assessment";
  public static final String ULTRA_ASSIGNMENT = "resource/x-bb-assessment-ultraassignment";
  public static final String ATTENDANCE = ContentHandlerInfo.Attendance.getHandle();
  public static final String SURVEY = "resource/x-bb-assessment-survey";
  public static final String SCORM = ContentHandlerInfo.Scorm.getHandle();
  public static final String DISCUSSION_BOARD = ContentHandlerInfo.DiscussionBoard.getHandle();
  public static final String WIKI = ContentHandlerInfo.Wiki.getHandle();
  public static final String BLOG = ContentHandlerInfo.Blog.getHandle();
  public static final String LTI11_LINK = "resource/x-bb-blti-link";

  @Column(value = "name", multiByte = true)
  private String _name;
  @Column("handle")
  private String _handle;
  @Column("grade_action")
  private String _gradeAction;
  @Column("review_action")
  private String _reviewAction;
  @Column("allow_multiple")
  private boolean _allowMultiple;
  @Column("allow_attempt_grading")
  private boolean _allowAttemptGrading;
  @Column("attempt_based_ind")
  private boolean _attemptBasedInd;
  @Column("date_modified")
  private Calendar _modifiedDate;
  /**
   * This column refers to the owning PlugIn row. The constructor sets it to UNSET_ID until a real
   * plugin id is assigned.
   */
  @Column("plugins_pk1")
  @RefersTo(PlugIn.class)
  private Id _pluginId;

  /**
   * Create a new instance of {@link ScoreProvider}. 
   */
  public ScoreProvider() {
    // Attempt grading is on by default and the modified date starts at construction time.
    // _allowMultiple and _attemptBasedInd keep Java's default of false.
    _allowAttemptGrading = true;
    _modifiedDate = Calendar.getInstance();
    _pluginId = Id.UNSET_ID;
  }

  public boolean isAttemptBased() {
    return _attemptBasedInd;
  }

  public void setAttemptBased(boolean attemptBasedInd) {
    _attemptBasedInd = attemptBasedInd;
  }

  public boolean isAllowMultiple() {
    return _allowMultiple;
  }

  public void setAllowMultiple(boolean allowMultiple) {
    _allowMultiple = allowMultiple;
  }

  public void setAllowAttemptGrading(boolean allowAttemptGrading) {
    _allowAttemptGrading = allowAttemptGrading;
  }

  public boolean isAllowAttemptGrading() {
    return _allowAttemptGrading;
  }

  @Length(max = 512, bundle = "data_validation", message = "maxlength")
  public String getGradeAction() {
    return _gradeAction;
  }

  public void setGradeAction(String gradeAction) {
    _gradeAction = gradeAction;
  }

  @NotNull(bundle = "data_validation", message = "required")
  public String getHandle() {
    return _handle;
  }

  public void setHandle(String handle) {
    this._handle = handle;
  }

  public String getLocalizedTypeName() {
    // Each call to getScoreProviderTool builds a new ScoreProviderHelper and looks up the handle,
    // so this test and the return each do their own lookup.
    if (null != getScoreProviderTool()) {
      return getScoreProviderTool().getLocalizedTypeName();
    } else {
      //Fall back to the stored name when no tool is registered for the handle
      return getName();
    }
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  @Length(max = 512, bundle = "data_validation", message = "maxlength")
  public String getReviewAction() {
    return _reviewAction;
  }

  public void setReviewAction(String reviewAction) {
    _reviewAction = reviewAction;
  }

  public Id getPluginId() {
    return _pluginId;
  }

  public void setPluginId(Id pluginId) {
    _pluginId = pluginId;
  }

  public Calendar getModifiedDate() {
    return _modifiedDate;
  }

  public void setModifiedDate(Calendar modifiedDate) {
    _modifiedDate = modifiedDate;
  }

  /**
   * Only the ASSESSMENT handle puts a condition on opening attempts: the item needs a non-null
   * assessment id that is not UNSET_ID. Every other handle returns true without looking at the
   * item.
   */
  public boolean canOpenAttempts(GradableItem item) {
    if (_handle.equals(ASSESSMENT)) {
      return item.getAssessmentId() != null && item.getAssessmentId() != Id.UNSET_ID;
    } else {
      return true;
    }
  }

  public boolean canCurrentUserGrade(GradableItem gradableItem) {
    // Full gradebook access grants grading for any handle. Without it, only a discussion-board
    // provider can still allow grading, by asking DiscussionBoardGradeCenterUtil whether the
    // current context user is a grader for the item's course and link. Every other handle returns
    // false.
    if (GradebookSecurityUtil.userHasFullGradebookAccess()) {
      return true;
    } else if (_handle.equals(DISCUSSION_BOARD)) {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      return DiscussionBoardGradeCenterUtil.isGrader(gradableItem.getCourseId(), gradableItem.getLinkId(), ctx.getUserId());
    }
    return false;
  }

  /**
   * Returns null when no registered tool reports this handle.
   */
  public ScoreProviderTool getScoreProviderTool() {
    return ScoreProviderHelper.getInstance().getTool(_handle);
  }
  
  /**
   * Checks to see if the Score Provider represents a valid content associated with this item.
   * Items with valid course content are valid; otherwise the registered ScoreProviderTool decides.
   * 
   * @param gradableItem the item to check
   * @return TRUE or FALSE, or null when no tool is registered for the handle
   */
  public Boolean isValidContent(GradableItem gradableItem) {
    // Assessment and assignment items are judged only by their own id, even if a tool is
    // registered for them. For any other handle, a valid course content id is enough. For example,
    // a wiki item with no content id but a link id is passed on to the wiki tool, which may return
    // TRUE, FALSE or null.
    if(ASSESSMENT.equals(_handle)) {
      return Id.isValid(gradableItem.getAssessmentId());
    } else if(ASSIGNMENT.equals(_handle)) {
      return Id.isValid(gradableItem.getCourseContentId());
    } else if(Id.isValid(gradableItem.getCourseContentId())) {
      return true;
    }
    
    final ScoreProviderTool scoreProviderTool = getScoreProviderTool();
    if(null == scoreProviderTool) {
      return null;
    }
    return scoreProviderTool.isValidContent(gradableItem.getCourseId(), gradableItem.getLinkId());
  }
}
