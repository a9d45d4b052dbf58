/*
 * Collects string key constants for gradebook entities and their fields, on top of the keys
 * inherited from BbObjectDef. Most entities get a family of keys: one for the object, one for its
 * Id and one for the plural, such as course, courseId and courses. Each value is a compile-time
 * constant, so the string is inlined into every class that uses it; changing a value means
 * recompiling those classes.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * Gradebook definition
 * 
 */
public interface GradebookDef extends BbObjectDef
{
  /**
   * The ASI object family has two distinct reference keys, asiObjectId and asiObjectPlirid,
   * besides the singular and plural keys; they are separate strings and are not interchangeable.
   */
  public static final String ASI_OBJECT = "asiObject";

  public static final String ASI_OBJECT_ID = "asiObjectId";

  public static final String ASI_OBJECT_PLIRID = "asiObjectPlirid";

  public static final String ASI_OBJECTS = "asiObjects";

  /**
   * Keys are case-sensitive camelCase strings, so "attemptId" and "AttemptId" would count as
   * different keys.
   */
  public static final String ATTEMPT = "attempt";

  public static final String ATTEMPT_ID = "attemptId";

  public static final String ATTEMPTS = "attempts";

  /**
   * The plural here is "categories", not the singular plus an "s". Code that builds plural keys by
   * appending a suffix would not produce it.
   */
  public static final String CATEGORY = "category";

  public static final String CATEGORY_ID = "categoryId";

  public static final String CATEGORIES = "categories";

  /**
   * Only an Id key is given for content; there is no singular or plural content key alongside it.
   */
  public static final String CONTENT_ID = "contentId";

  public static final String COURSE = "course";

  /**
   * A course has two separate identifying keys, courseId and courseKey.
   */
  public static final String COURSE_ID = "courseId";

  public static final String COURSE_KEY = "courseKey";

  public static final String COURSES = "courses";

  /**
   * Membership keys repeat the singular, Id and plural pattern, with the course prefix kept in
   * each value.
   */
  public static final String COURSE_MEMBERSHIP = "courseMembership";

  public static final String COURSE_MEMBERSHIP_ID = "courseMembershipId";

  public static final String COURSE_MEMBERSHIPS = "courseMemberships";

  public static final String OUTCOME = "outcome";

  public static final String OUTCOME_ID = "outcomeId";

  public static final String OUTCOMES = "outcomes";

  /**
   * The plural key is declared before the Id key here. Order has no effect on interface constants,
   * so entries can be regrouped freely.
   */
  public static final String OUTCOME_DEFINITION = "outcomeDefinition";

  public static final String OUTCOME_DEFINITIONS = "outcomeDefinitions";

  public static final String OUTCOME_DEFINITION_ID = "outcomeDefinitionId";

  /**
   * Result objects mirror the ASI family, with both an Id key and a Plirid key.
   */
  public static final String RESULT_OBJECT = "resultObject";

  public static final String RESULT_OBJECT_ID = "resultObjectId";

  public static final String RESULT_OBJECT_PLIRID = "resultObjectPlirid";

  public static final String RESULT_OBJECTS = "resultObjects";

  /**
   * Scale keys include a second reference, secondaryScaleId, that is distinct from scaleId.
   */
  public static final String SCALE = "scale";

  public static final String SCALE_ID = "scaleId";

  public static final String SECONDARY_SCALE_ID = "secondaryScaleId";

  public static final String SCALES = "scales";

  /**
   * Only a handle key exists for the score provider, with no Id or plural form.
   */
  public static final String SCORE_PROVIDER_HANDLE = "scoreProviderHandle";

  public static final String USER = "user";

  public static final String USER_ID = "userId";

  /**
   * A user is identified by userId, while userName is a separate key for the name.
   */
  public static final String USER_NAME = "userName";

  public static final String USERS = "users";

  /**
   * aggregationModel and gradebookStatus name per-object settings rather than related entities, so
   * they have no Id or plural partners.
   */
  public static final String AGGREGATION_MODEL = "aggregationModel";

  public static final String GRADEBOOK_STATUS = "gradebookStatus";

  /**
   * Four attempt reference keys follow, one each for the highest, lowest, last and first attempt.
   * Each is its own string, so selecting one never matches another.
   */
  public static final String HIGHEST_ATTEMPT_ID = "highestAttemptId";

  public static final String LOWEST_ATTEMPT_ID = "lowestAttemptId";

  public static final String LAST_ATTEMPT_ID = "lastAttemptId";

  public static final String FIRST_ATTEMPT_ID = "firstAttemptId";

  /** average score */
  public static final String AVERAGE_SCORE = "averageScore";

  /** manualGrade */
  public static final String MANUAL_GRADE = "manualGrade";

  /** manual_score */
  public static final String MANUAL_SCORE = "manualScore";

  /** date__attr */
  public static final String DATE = "date";

  /** date added */
  public static final String DATE_ADDED = "dateAdded";

  /** date attempted */
  public static final String DATE_ATTEMPTED = "dateAttempted";

  /** date created */
  public static final String DATE_CREATED = "dateCreated";

  /** date modified */
  public static final String DATE_MODIFIED = "dateModified";

  /** description */
  public static final String DESCRIPTION = "description";

  /** grade */
  public static final String GRADE = "grade";

  /** position */
  public static final String POSITION = "position";

  /** possible */
  public static final String POSSIBLE = "possible";

  /** score */
  public static final String SCORE = "score";

  /** status */
  public static final String STATUS = "status";

  /** title */
  public static final String TITLE = "title";

  /** display title */
  public static final String DISPLAY_TITLE = "display_title";

  /** weight */
  public static final String WEIGHT = "weight";

  /** calculation_type */
  public static final String CALCULATION_TYPE = "calculationType";

  /** isCalculated */
  public static final String IS_CALCULATED = "isCalculated";

  /** isScorable */
  public static final String IS_SCORABLE = "isScorable";

  /** isUserDefined */
  public static final String IS_USER_DEFINED = "isUserDefined";

  /** is_visible */
  public static final String IS_VISIBLE = "isVisible";

  /** isHideAttempt */
  public static final String HIDE_ATTEMPT = "isHideAttempt";

  /** ignore unscored attempts */
  public static final String IGNORE_UNSCORED_ATTEMPTS = "ignoreUnscoredAttempts";

  /** deleted_ind */
  public static final String DELETED_IND = "deleted_ind";

  /** show statistics to students */
  public static final String SHOW_STATS_TO_STUDENTS = "showStatsToStudents";

  /** multiple_attempts */
  public static final String MULTIPLE_ATTEMPTS = "multiple_attempts";

  /** comments__attr */
  public static final String S_COMMENTS = "sComments";

  /** submission for a file grading */
  public static final String S_SUBMISSION = "sSubmission";

  /** iComments */
  public static final String I_COMMENTS = "iComments";
  
  /** show score and comment to student ind*/
  public static final String COMMENT_IS_PUBLIC = "commentIsPublic";

  /** iNotes */
  public static final String I_NOTES = "iNotes";

  /** linkRefId */
  public static final String LINKREFID = "LinkRefId";

  /** link_id */
  public static final String LINK_ID = "linkId";

  /** handler_url */
  public static final String HANDLER_URL = "handlerUrl";

  /** analysis_url */
  public static final String ANALYSIS_URL = "analysisUrl";

  /** qti_id */
  public static final String QTI_ID = "qtiId";

  /** tool_computed_points */
  public static final String TOOL_COMPUTED_POINTS = "tool_computed_points";

  /** Number of decimal places to support in calculations */
  public static final String GRADING_DECIMAL_PLACES = "grading_decimal_places";

  /** isDelegated */
  public static final String IS_DELEGATED = "delegated_grading_ind";
  
  /** isAnonymous */
  public static final String IS_ANONYMOUS = "anonymous_grading_ind";
  
  /** Release date for anonymous grading */
  public static final String ANON_GRADING_RELEASE_DATE = "anon_grading_release_date";
  
  /** Release criteria for anonymous grading */
  public static final String ANON_GRADING_RELEASE_CRITERIA = "anon_grading_rel_crit";
  
}
