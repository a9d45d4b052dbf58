/*
 * Names the XML nodes of gradebook data as String constants, so code that builds gradebook XML and
 * code that reads it can share one spelling of each node name instead of repeating literals. There
 * are no methods and no state: every field of an interface is implicitly public, static and final,
 * and each field here is a constant String. The same strings appear twice, first as STR_XML_
 * fields grouped by the part of the gradebook they describe, then in a closing declaration whose
 * field names equal their values. Classes that implement this interface also receive the constants
 * of CommonXmlDef.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.persist.impl.CommonXmlDef;

/**
 * GradebookXmlDef is an interface which contains constants naming the XML nodes
 * used for gradebook data
 *
 */
public interface GradebookXmlDef extends CommonXmlDef {
  /**
   * Each value is a compile-time constant, so a class that refers to one holds the string itself
   * rather than a link to this field. After a value here changes, every class that uses it has to
   * be rebuilt, or it keeps matching the old name. Most names come in plural and singular pairs,
   * such as ATTEMPTS and ATTEMPT or SCALES and SCALE.
   */
  public static final String STR_XML_GRADEBOOK = "GRADEBOOK";
  public static final String STR_XML_ATTEMPT = "ATTEMPT";
  public static final String STR_XML_ATTEMPTS = "ATTEMPTS";
  public static final String STR_XML_CATEGORIES = "CATEGORIES";
  public static final String STR_XML_CATEGORY = "CATEGORY";
  public static final String STR_XML_OUTCOME = "OUTCOME";
  public static final String STR_XML_OUTCOMEDEFINITION = "OUTCOMEDEFINITION";
  public static final String STR_XML_OUTCOMEDEFINITIONS = "OUTCOMEDEFINITIONS";
  public static final String STR_XML_OUTCOMES = "OUTCOMES";
  public static final String STR_XML_SCALE = "SCALE";
  public static final String STR_XML_SCALES = "SCALES";
  public static final String STR_XML_SETTINGS = "SETTINGS";
  /**
   * The field name and the value differ here. The node is written as GRID_GRADE_COLOR_SCHEME, and
   * the color scheme group further down is headed by that value rather than by the field name.
   */
  public static final String STR_XML_COLOR_SCHEME = "GRID_GRADE_COLOR_SCHEME";
  public static final String STR_XML_SYMBOL = "SYMBOL";
  public static final String STR_XML_SYMBOLS = "SYMBOLS";

  //settings
  public static final String STR_XML_SHOWFIRSTLAST = "SHOWFIRSTLAST";
  public static final String STR_XML_SHOWLASTFIRST = "SHOWLASTFIRST";
  public static final String STR_XML_SHOWSTUDENTID = "SHOWSTUDENTID";
  public static final String STR_XML_SHOWUSERID = "SHOWUSERID";
  public static final String STR_XML_DISPLAYAVERAGES = "DISPLAYAVERAGES";
  public static final String STR_XML_DISPLAYCOMMENTS = "DISPLAYCOMMENTS";
  public static final String STR_XML_WEIGHTTYPE = "WEIGHTTYPE";

  //settings-scale
  public static final String STR_XML_ABSOLUTE_TRANSLATION = "ABSOLUTETRANSLATION";

  //category
  public static final String STR_XML_AGGREGATIONMODEL = "AGGREGATIONMODEL";
  /**
   * In the category group, most values are the field name without the STR_XML_ prefix and without
   * inner underscores, as in CALCULATIONTYPE for STR_XML_CALCULATION_TYPE. Not all follow that
   * rule: STR_XML_IS_NUMERIC_SCALE is just ISNUMERIC. When matching a document, go by the value,
   * not the field name.
   */
  public static final String STR_XML_ANALYSISURL = "ANALYSISURL";
  public static final String STR_XML_ASIDATAID = "ASIDATAID";
  public static final String STR_XML_CALCULATION_TYPE = "CALCULATIONTYPE";
  public static final String STR_XML_CATEGORYID = "CATEGORYID";
  public static final String STR_XML_CONTENTID = "CONTENTID";
  public static final String STR_XML_COURSEMEMBERSHIPID = "COURSEMEMBERSHIPID";
  public static final String STR_XML_DESCRIPTION = "DESCRIPTION";
  public static final String STR_XML_DUE = "DUE";
  public static final String STR_XML_EXTERNALREF = "EXTERNALREF";
  public static final String STR_XML_HANDLERURL = "HANDLERURL";
  public static final String STR_XML_IS_CALCULATED = "ISCALCULATED";
  public static final String STR_XML_IS_NUMERIC_SCALE = "ISNUMERIC";
  public static final String STR_XML_IS_PERCENTAGE_SCALE = "ISPERCENTAGE";
  public static final String STR_XML_IS_SCORABLE = "ISSCORABLE";
  public static final String STR_XML_IS_USER_CREATED = "ISUSERCREATED";
  public static final String STR_XML_IS_TABULAR_SCALE = "ISTABULARSCALE";
  public static final String STR_XML_IS_USER_DEFINED = "ISUSERDEFINED";
  public static final String STR_XML_IS_VISIBLE = "ISVISIBLE";
  public static final String STR_XML_HIDE_ATTEMPT = "HIDEATTEMPT";
  public static final String STR_XML_LOWER_BOUND = "LOWERBOUND";
  /**
   * These two values are in lower camel case, while nearly every other name here is upper case.
   * XML names are case-sensitive, so dateModified here and DATEMODIFIED in the activity count
   * group are two different node names.
   */
  public static final String STR_XML_OLDDATECREATED = "dateCreated";
  public static final String STR_XML_OLDDATEMODIFIED = "dateModified";
  public static final String STR_XML_POINTS_POSSIBLE = "POINTSPOSSIBLE";
  /**
   * Unlike POINTSPOSSIBLE just above, this value keeps its underscores, so the two are separate
   * node names that differ by more than a prefix.
   */
  public static final String STR_XML_TOOL_COMPUTED_POINTS_POSSIBLE = "TOOL_COMPUTED_POINTS_POSSIBLE";
  public static final String STR_XML_SCALEID = "SCALEID";
  public static final String STR_XML_TITLE = "TITLE";
  public static final String STR_XML_TYPE = "TYPE";
  public static final String STR_XML_TEXT = "TEXT";
  public static final String STR_XML_UPPER_BOUND = "UPPERBOUND";
  public static final String STR_XML_WEIGHT = "WEIGHT";

  //category - delegated grader & anonymous grading
  public static final String STR_XML_IS_DELEGATED_GRADING = "IS_DELEGATED_GRADING";
  public static final String STR_XML_IS_ANONYMOUS_GRADING = "IS_ANONYMOUS_GRADING";
  /**
   * The release criteria and release date values are shortened to ANON_GRADING_REL_, while the
   * field names spell the words out. Code matching by text has to use the short form.
   */
  public static final String STR_XML_ANONYMOUS_GRADING_RELEASE_CRITERIA = "ANON_GRADING_REL_CRITERIA";
  public static final String STR_XML_ANONYMOUS_GRADING_RELEASE_DATE = "ANON_GRADING_REL_DATE";

  //attempt
  public static final String STR_XML_DATEADDED = "DATEADDED";
  public static final String STR_XML_DATEATTEMPTED = "DATEATTEMPTED";
  public static final String STR_XML_FIRSTGRADED = "DATEFIRSTGRADEDED";
  public static final String STR_XML_LASTGRADED = "DATELASTGRADED";
  /**
   * GRADE is also the value of STR_XML_GH_GRADE in the grade history group. Either field gives the
   * same node name, so a reader cannot tell from the name alone which field a writer used.
   */
  public static final String STR_XML_GRADE = "GRADE";
  /**
   * INSTRUCTORCOMMENTS has no underscore. It is a different node from INSTRUCTOR_COMMENTS, which
   * is the value of both STR_XML_INS_COMMENTS and STR_XML_INS_COMMENTS_LOG.
   */
  public static final String STR_XML_INSTRUCTORCOMMENTS = "INSTRUCTORCOMMENTS";
  public static final String STR_XML_COMMENT_IS_PUBLIC = "COMMENTISPUBLIC";
  public static final String STR_XML_INSTRUCTORNOTES = "INSTRUCTORNOTES";
  public static final String STR_XML_RESULTOBJECTID = "RESULTOBJECTID";
  public static final String STR_XML_SCORE = "SCORE";
  public static final String STR_XML_STATUS = "STATUS";
  public static final String STR_XML_STUDENTCOMMENTS = "STUDENTCOMMENTS";
  public static final String STR_XML_EXCLUDED = "EXCLUDED";
  public static final String STR_XML_READY_TO_POST = "READY_TO_POST";

  //blracklogic
  public static final String STR_XML_ALIASES = "ALIASES";
  public static final String STR_XML_ALIAS = "ALIAS";
  public static final String STR_XML_NAME = "NAME";

  //GRADABLE_ITEM
  public static final String STR_XML_FLAGS = "FLAGS";
  public static final String STR_XML_MAXSCORE = "MAXSCORE";

  //CUSTOMVIEW
  public static final String STR_XML_COLUMNORDER = "COLUMNORDER";
  public static final String STR_XML_GRADES = "GRADES";
  /**
   * USERID here, USER_ID in the manual override group, DG_USERID for delegated graders and
   * STAGED_GRADING_GRADER_USER_ID are four different strings. STR_XML_USERID and STR_XML_USER_ID
   * differ by one underscore, so check the value before choosing one.
   */
  public static final String STR_XML_USERID = "USERID";

  /**
   * The value spells out SECONDARY where the field uses 2ND. It is a separate node from SCALEID,
   * the value of STR_XML_SCALEID.
   */
  public static final String STR_XML_2ND_SCALEID = "SECONDARY_SCALEID";
  public static final String STR_XML_DISPLAY_TITLE = "DISPLAY_TITLE";
  public static final String STR_XML_FEEDBACK_TO_USER = "FEEDBACK_TO_USER";
  /**
   * INSTRUCTOR_COMMENTS is also the value of STR_XML_INS_COMMENTS_LOG in the grade history group,
   * so both fields name one node.
   */
  public static final String STR_XML_INS_COMMENTS = "INSTRUCTOR_COMMENTS";
  public static final String STR_XML_GRADING_PERIODID = "GRADING_PERIODID";
  /**
   * MULTIPLEATTEMPTS has no underscore, while SINGLE_ATTEMPT further down has one. A pattern built
   * from one spelling style will miss the other.
   */
  public static final String STR_XML_MULTIPLEATTEMPTS = "MULTIPLEATTEMPTS";

  public static final String STR_XML_GRADING_DECIMAL_PLACES = "GRADING_DECIMAL_PLACES";

  public static final String STR_XML_GROUP_ATTEMPTS = "GROUPATTEMPTS";
  public static final String STR_XML_GROUP_ATTEMPT = "GROUPATTEMPT";
  /**
   * The field speaks of a group assignment, but the value is GROUPCONTENTID, formed like CONTENTID
   * in the category group.
   */
  public static final String STR_XML_GROUP_ASSIGNMENT_ID = "GROUPCONTENTID";

  /**
   * GROUPID here and GROUP_ID, the value of STR_XML_GROUPID in the custom view group, differ only
   * by the underscore. The field names cross over: STR_XML_GA_GROUP_ID has no underscore in its
   * value, while STR_XML_GROUPID has one.
   */
  public static final String STR_XML_GA_GROUP_ID = "GROUPID";
  public static final String STR_XML_GA_GROUP_NAME = "GROUPNAME";

  //MANUAL GRADE OVERRIDES
  public static final String STR_XML_ASSESSMENT_ATTEMPT_ID = "ASSESSMENTATTEMPTID";
  public static final String STR_XML_USER_ID = "USER_ID";
  public static final String STR_XML_OVERRIDE_GRADE = "OVERRIDE_GRADE";
  public static final String STR_XML_OVERRIDE_SCORE = "OVERRIDE_SCORE";
  public static final String STR_XML_OVERRIDE_DATE = "OVERRIDE_DATE";
  public static final String STR_XML_PENDING_GRADE = "PENDING_GRADE";
  public static final String STR_XML_PENDING_SCORE = "PENDING_SCORE";

  /**
   * PERF_CODE_ID uses the short PERF form, while the performance code group at the end spells out
   * PERFORMANCE_CODES and PERFORMANCE_CODE.
   */
  public static final String STR_XML_PERF_CODE_ID = "PERF_CODE_ID";

  //GRADE HISTORY LOGS
  public static final String STR_XML_GRADE_HISTORY = "GRADE_HISTORY_ENTRIES";
  /**
   * This value is the same as STR_XML_INS_COMMENTS rather than a name kept for the history log, so
   * history entries and other data share the INSTRUCTOR_COMMENTS node name.
   */
  public static final String STR_XML_INS_COMMENTS_LOG = "INSTRUCTOR_COMMENTS";
  public static final String STR_XML_GH_ENTRY = "GRADE_HISTORY_ENTRY";
  public static final String STR_XML_GH_USERNAME = "USERNAME";
  public static final String STR_XML_GH_FIRSTNAME = "FIRSTNAME";
  public static final String STR_XML_GH_LASTNAME = "LASTNAME";
  /**
   * GRADABLE_ITEM_ID is also the value of STR_XML_GRADABLEITEMID in the formula group. Delegated
   * graders use the distinct DG_GRADABLE_ITEM_ID.
   */
  public static final String STR_XML_GH_ITEM_ID = "GRADABLE_ITEM_ID";
  public static final String STR_XML_GH_GRADE = "GRADE";
  /**
   * The value is DELETE, one letter shorter than DELETED, the value of STR_XML_DELETED further
   * down, so the two are separate node names.
   */
  public static final String STR_XML_GH_IS_DELETE = "DELETE";
  public static final String STR_XML_MODIFIER_ID = "MODIFIER_ID";
  /**
   * The field name mentions IP, but the value is MODIFIER_ADDRESS, and code matching by text has
   * to use that.
   */
  public static final String STR_XML_MODIFIER_IP = "MODIFIER_ADDRESS";
  public static final String STR_XML_GH_MODIFIER_USERNAME = "MODIFIER_USERNAME";
  public static final String STR_XML_GH_MODIFIER_ROLE = "MODIFIER_ROLE";
  public static final String STR_XML_GH_MODIFIER_FIRSTNAME = "MODIFIER_FIRSTNAME";
  public static final String STR_XML_GH_MODIFIER_LASTNAME = "MODIFIER_LASTNAME";
  public static final String STR_XML_GH_DATE_LOGGED = "DATE_LOGGED";

  //GRADE HISTORY LOGS ADDITIONAL FIELDS (DELEGATED GRADING + ANONYMOUS GRADING)
  public static final String STR_XML_GH_IS_GRADED_ANONYMOUSLY = "GRADED_ANONYMOUSLY";
  public static final String STR_XML_GH_ANONYMIZING_ID = "ANONYMIZING_ID";
  public static final String STR_XML_GH_NUMERIC_GRADE = "NUMERIC_GRADE";
  /**
   * ATTEMPT_ID is also the value of STR_XML_ATTEMPT_ID in the activity count group. It differs
   * from GROUP_ATTEMPT_ID, from ASSESSMENTATTEMPTID and from STAGED_GRADING_RELATED_ATTEMPT_ID.
   */
  public static final String STR_XML_GH_ATTEMPT_ID = "ATTEMPT_ID";

  //GRADING_PERIODS
  public static final String STR_XML_GRADING_PERIODS = "GRADING_PERIODS";
  /**
   * GRADING_PERIOD is a separate name from GRADING_PERIODID, the value of
   * STR_XML_GRADING_PERIODID, and from DEFAULT_GRADING_PERIOD_ID. These differ only in suffix and
   * underscores.
   */
  public static final String STR_XML_GRADING_PERIOD = "GRADING_PERIOD";
  public static final String STR_XML_GP_START_DATE = "START_DATE";
  public static final String STR_XML_GP_END_DATE = "END_DATE";
  public static final String STR_XML_POSITION = "POSITION";

  //HIDDEN_USERS
  public static final String STR_XML_HIDDEN_USERS = "HIDDEN_COURSE_USERS";

  // STUDENT_INFO_LAYOUT
  public static final String STR_XML_GB_STUDENT_INFO_LAYOUTS = "STUDENT_INFO_LAYOUTS";
  /**
   * STUDENT_INFO_LAYOUTS and STUDENT_INFO_LAYOUT form a plural and singular pair. The GB_ part of
   * the field names does not appear in the values.
   */
  public static final String STR_XML_GB_STUDENT_INFO_LAYOUT = "STUDENT_INFO_LAYOUT";
  public static final String STR_XML_ATTRIBUTE_NAME = "ATTRIBUTE_NAME";

  // COURSE_OPTIONS
  public static final String STR_XML_NUMFROZEN_COLUMNS = "NUM_FROZEN_COLUMNS";
  /**
   * DEFAULT_GRADING_PERIOD_ID and DEFAULT_CUSTOM_VIEW_ID are separate from GRADING_PERIODID and
   * from the custom view names CUSTOM_VIEW and CUSTOM_VIEWS.
   */
  public static final String STR_XML_DEFAULT_GRADINGPERIODID = "DEFAULT_GRADING_PERIOD_ID";
  public static final String STR_XML_DEFAULT_CUSTOMVIEWID = "DEFAULT_CUSTOM_VIEW_ID";

  public static final String STR_XML_PUBLIC_ITEMID = "PUBLIC_ITEM__ID";
  public static final String STR_XML_PUBLIC_FORCED = "PUBLIC_FORCED";

  //GRID_GRADE_COLOR_SCHEME
  public static final String STR_XML_COLOR_SCHEME_ENABLED_IND = "ENABLED_IND";
  /**
   * The color scheme group is headed by the value GRID_GRADE_COLOR_SCHEME through
   * STR_XML_COLOR_SCHEME. These values carry no prefix of their own, so IN_PROGRESS and
   * NEEDS_GRADING are bare names.
   */
  public static final String STR_XML_COLOR_SCHEME_IN_PROGRESS = "IN_PROGRESS";
  public static final String STR_XML_COLOR_SCEHME_NEEDS_GRADING = "NEEDS_GRADING";
  /**
   * EXEMPT is also the value of STR_XML_EXEMPT further down, so both fields name one node.
   */
  public static final String STR_XML_COLOR_SCEHME_EXEMPT = "EXEMPT";

  //GRADE_RANGE_COLOR
  public static final String STR_XML_COLOR_SCHEME_COLOR = "color";
  /**
   * GRADE_RANGE_COLOR is upper case, but color, lower, upper, foreground and background are lower
   * case. XML names are case-sensitive, so these must be written exactly as given.
   */
  public static final String STR_XML_COLOR_SCHEME_GRADE_RANGE_COLOR = "GRADE_RANGE_COLOR";
  /**
   * lower and upper are separate names from LOWERBOUND and UPPERBOUND in the category group.
   */
  public static final String STR_XML_GRADE_RANGE_COLOR_LOWER_BOUND = "lower";
  public static final String STR_XML_GRADE_RANGE_COLOR_UPPER_BOUND = "upper";
  public static final String STR_XML_GRADE_RANGE_COLOR_FOREGROUND = "foreground";
  public static final String STR_XML_GRADE_RANGE_COLOR_BACKGROUND = "background";

  public static final String STR_XML_VERSION = "VERSION";
  public static final String STR_XML_DELETED = "DELETED";
  /**
   * VISIBLE_BOOK and VISIBLE_ALL_TERMS are separate names from ISVISIBLE in the category group.
   */
  public static final String STR_XML_VISIBLEBOOK = "VISIBLE_BOOK";
  public static final String STR_XML_VISIBLEALLTERMS = "VISIBLE_ALL_TERMS";
  public static final String STR_XML_SHOWSTATSTOSTUDENT = "SHOW_STATS_TO_STUDENT";

  public static final String STR_XML_SCOREPROVIDERHANDLE = "SCORE_PROVIDER_HANDLE";
  public static final String STR_XML_SINGLE_ATTEMPT = "SINGLE_ATTEMPT";
  public static final String STR_XML_LIMITED_ATTENDANCE = "LIMITED_ATTENDANCE";

  public static final String STR_XML_LATEST = "LATEST";
  public static final String STR_XML_EXEMPT = "EXEMPT";

  /**
   * GROUP_ATTEMPT_ID has underscores, so it is a separate name from GROUPATTEMPT and GROUPATTEMPTS
   * in the group attempt group.
   */
  public static final String STR_XML_GROUP_ATTEMPT_ID = "GROUP_ATTEMPT_ID";

  public static final String STR_XML_STUDENTSUBMISSION = "STUDENTSUBMISSION";

  //Formulas
  public static final String STR_XML_FORMULAE = "FORMULAE";
  /**
   * FORMULAE and FORMULA form the plural and singular pair for formula nodes. JSON_TEXT and
   * GRADABLE_ITEM_ID go with them.
   */
  public static final String STR_XML_FORMULA = "FORMULA";
  public static final String STR_XML_JSONTEXT = "JSON_TEXT";
  public static final String STR_XML_GRADABLEITEMID = "GRADABLE_ITEM_ID";

  //Custom views
  public static final String STR_XML_CUSTOM_VIEWS = "CUSTOM_VIEWS";
  /**
   * CUSTOM_VIEW is a prefix of CUSTOM_VIEWS, so only an exact comparison tells the two apart.
   */
  public static final String STR_XML_CUSTOM_VIEW = "CUSTOM_VIEW";
  public static final String STR_XML_VIEW_TYPE = "VIEW_TYPE";
  public static final String STR_XML_FAVORITE = "FAVORITE";
  public static final String STR_XML_CONTAINS_USERIDS = "CONTAINS_USERIDS";
  /**
   * GROUP_ID here differs from GROUPID, the value of STR_XML_GA_GROUP_ID. It also differs from
   * DELEGATED_GRADER_GROUP_GROUP_ID in the delegated grader group.
   */
  public static final String STR_XML_GROUPID = "GROUP_ID";

  //activity count col defs

  public static final String STR_XML_ACTIVITY_COUNT_COL_DEFS = "ACTIVITY_COUNT_COL_DEFS";
  /**
   * ACTIVITY_COUNT_COL_DEFS and ACTIVITY_COUNT_COL_DEF form a pair. ACTIVITY_COUNT_COL_DEF is a
   * prefix of ACTIVITY_COUNT_COL_DEFS, so only an exact comparison separates them.
   */
  public static final String STR_XML_ACTIVITY_COUNT_COL_DEF = "ACTIVITY_COUNT_COL_DEF";
  public static final String STR_XML_TRIGGER_COUNT = "TRIGGER_COUNT";
  public static final String STR_XML_ACTIVITY_TYPE = "ACTIVITY_TYPE";
  public static final String STR_XML_LOGICAL_AND = "LOGICAL_AND";
  //end activity count col defs


  public static final String STR_XML_ACTIVITY_COUNTS="ACTIVITY_COUNTS";
  /**
   * ACTIVITY_COUNTS and ACTIVITY_COUNT share the ACTIVITY_COUNT start with the column definition
   * names above. A test such as startsWith on the value would match all four.
   */
  public static final String STR_XML_ACTIVITY_COUNT="ACTIVITY_COUNT";
  public static final String STR_XML_COL_DEF_ID="COL_DEF_ID";
  /**
   * ATTEMPT_ID has the same value as STR_XML_GH_ATTEMPT_ID in the grade history group.
   */
  public static final String STR_XML_ATTEMPT_ID="ATTEMPT_ID";
  public static final String STR_XML_COUNT="COUNT";
  /**
   * DATEMODIFIED is upper case and differs from dateModified, the value of
   * STR_XML_OLDDATEMODIFIED. Because XML names are case-sensitive, the two never match each other.
   */
  public static final String STR_XML_DATEMODIFIED = "DATEMODIFIED";


  /*
   * DELEGATED GRADERS
   */

  public static final String STR_XML_DELEGATED_GRADERS = "DELEGATED_GRADERS";
  /**
   * DELEGATED_GRADER is a prefix of DELEGATED_GRADERS and of the DELEGATED_GRADER_ user, group and
   * indicator names below, so only an exact comparison singles it out.
   */
  public static final String STR_XML_DELEGATED_GRADER = "DELEGATED_GRADER";
  public static final String STR_XML_DG_USERID = "DG_USERID";
  public static final String STR_XML_DG_GRADABLE_ITEM_ID = "DG_GRADABLE_ITEM_ID";
  public static final String STR_XML_DG_TYPE = "DG_TYPE";
  public static final String STR_XML_DG_RANDOM_COUNT = "DG_RANDOM_COUNT";
  public static final String STR_XML_DG_CAN_VIEW_OTHERS_IND = "DG_CAN_VIEW_OTHERS_IND";

  /**
   * DELEGATED_GRADER_USERS and DELEGATED_GRADER_USER, and DELEGATED_GRADER_GROUPS and
   * DELEGATED_GRADER_GROUP, each form a plural and singular pair.
   */
  public static final String STR_XML_DELEGATED_GRADER_USERS = "DELEGATED_GRADER_USERS";
  public static final String STR_XML_DELEGATED_GRADER_USER = "DELEGATED_GRADER_USER";
  public static final String STR_XML_DELEGATED_GRADER_GROUPS = "DELEGATED_GRADER_GROUPS";
  public static final String STR_XML_DELEGATED_GRADER_GROUP = "DELEGATED_GRADER_GROUP";

  public static final String STR_XML_DELEGATED_GRADER_USER_CM_ID = "DELEGATED_GRADER_USER_CM_ID";
  public static final String STR_XML_DELEGATED_GRADER_FIXED_USER_IND = "DELEGATED_GRADER_FIXED_USER_IND";

  public static final String STR_XML_DELEGATED_GRADER_GROUP_GROUP_ID = "DELEGATED_GRADER_GROUP_GROUP_ID";

  /*
   * STAGED GRADING
   */

  public static final String STR_XML_STAGED_GRADING_ATTEMPTS = "STAGED_GRADING_ATTEMPTS";
  /**
   * Each staged grading container value starts with STAGED_GRADING_. STAGED_GRADING_ATTEMPT is a
   * prefix of STAGED_GRADING_ATTEMPTS, so only an exact comparison separates the pair.
   */
  public static final String STR_XML_STAGED_GRADING_ATTEMPT = "STAGED_GRADING_ATTEMPT";

  /**
   * The group pair is built like the pair above, with GROUP_ inserted before ATTEMPT.
   */
  public static final String STR_XML_STAGED_GRADING_GROUP_ATTEMPTS = "STAGED_GRADING_GROUP_ATTEMPTS";
  public static final String STR_XML_STAGED_GRADING_GROUP_ATTEMPT = "STAGED_GRADING_GROUP_ATTEMPT";



  /**
   * Each value from here through the reconciliation mode field starts with STAGED_GRADING_.
   * Several mirror a plain name above: STAGED_GRADING_SCORE matches SCORE, and
   * STAGED_GRADING_GRADE matches GRADE.
   */
  public static final String STR_XML_STAGED_GRADING_GRADER_USER_ID = "STAGED_GRADING_GRADER_USER_ID";
  public static final String STR_XML_STAGED_GRADING_RELATED_ATTEMPT_ID = "STAGED_GRADING_RELATED_ATTEMPT_ID";
  public static final String STR_XML_STAGED_GRADING_SCORE = "STAGED_GRADING_SCORE";
  public static final String STR_XML_STAGED_GRADING_GRADE = "STAGED_GRADING_GRADE";
  /**
   * The field says feedback comment, but the value is STAGED_GRADING_INSTRUCTOR_COMMENT. Code
   * matching by text must use the value.
   */
  public static final String STR_XML_STAGED_GRADING_FEEDBACK_COMMENT = "STAGED_GRADING_INSTRUCTOR_COMMENT";
  public static final String STR_XML_STAGED_GRADING_FEEDBACK_FORMAT_TYPE = "STAGED_GRADING_FEEDBACK_FORMAT_TYPE";
  public static final String STR_XML_STAGED_GRADING_INSTRUCTOR_NOTE = "STAGED_GRADING_INSTRUCTOR_NOTE";
  public static final String STR_XML_STAGED_GRADING_NOTE_FORMAT_TYPE = "STAGED_GRADING_NOTE_FORMAT_TYPE";
  public static final String STR_XML_STAGED_GRADING_STATUS = "STAGED_GRADING_STATUS";
  public static final String STR_XML_STAGED_GRADING_FIRST_GRADED_DATE = "STAGED_GRADING_FIRST_GRADED_DATE";
  public static final String STR_XML_STAGED_GRADING_LAST_GRADED_DATE = "STAGED_GRADING_LAST_GRADED_DATE";
  public static final String STR_XML_STAGED_GRADING_DATE_ADDED = "STAGED_GRADING_DATE_ADDED";
  public static final String STR_XML_STAGED_GRADING_PENDING_ANON_IND = "STAGED_GRADING_PENDING_ANON_IND";
  public static final String STR_XML_STAGED_GRADING_GRADED_ANON_IND = "STAGED_GRADING_GRADED_ANON_IND";
  public static final String STR_XML_STAGED_GRADING_OVERRIDE_IND = "STAGED_GRADING_OVERRIDE_IND";
  public static final String STR_XML_STAGED_GRADING_RECONCILLATION_MODE = "STAGED_GRADING_RECONCILLATION_MODE";

  /**
   * SHOW_STAGED_FEEDBACK is a prefix of SHOW_STAGED_FEEDBACK_IND, so only an exact comparison
   * tells them apart.
   */
  public static final String STR_XML_SHOW_STAGED_FEEDBACK = "SHOW_STAGED_FEEDBACK";
  public static final String STR_XML_SHOW_STAGED_FEEDBACK_IND = "SHOW_STAGED_FEEDBACK_IND";

  public static final String STR_XML_RECONCILIATION_MODE= "STR_XML_RECONCILIATION_MODE";

  /**
   * The values put an underscore between PERFORMANCE and CODES that the field names lack.
   */
  public static final String STR_XML_PERFORMANCECODES = "PERFORMANCE_CODES";
  public static final String STR_XML_PERFORMANCECODE = "PERFORMANCE_CODE";
  /**
   * CODE is a short, bare value. Nothing in the string itself ties it to performance codes.
   */
  public static final String STR_XML_PERFORMANCECODE_CODE = "CODE";

  /**
   * The element names GradebookXmlLoader reads, each named by its own value.
   */
  public static final String ABSOLUTETRANSLATION = "ABSOLUTETRANSLATION", ACTIVITY_COUNT = "ACTIVITY_COUNT",
      ACTIVITY_COUNTS = "ACTIVITY_COUNTS", ACTIVITY_COUNT_COL_DEF = "ACTIVITY_COUNT_COL_DEF",
      ACTIVITY_COUNT_COL_DEFS = "ACTIVITY_COUNT_COL_DEFS", ACTIVITY_TYPE = "ACTIVITY_TYPE",
      AGGREGATIONMODEL = "AGGREGATIONMODEL", ALIAS = "ALIAS", ALIASES = "ALIASES",
      ANALYSISURL = "ANALYSISURL", ANONYMIZING_ID = "ANONYMIZING_ID",
      ANON_GRADING_REL_CRITERIA = "ANON_GRADING_REL_CRITERIA",
      ANON_GRADING_REL_DATE = "ANON_GRADING_REL_DATE", ASIDATAID = "ASIDATAID",
      ASSESSMENTATTEMPTID = "ASSESSMENTATTEMPTID", ATTEMPT = "ATTEMPT", ATTEMPTS = "ATTEMPTS",
      ATTRIBUTE_NAME = "ATTRIBUTE_NAME", CALCULATIONTYPE = "CALCULATIONTYPE", CATEGORIES = "CATEGORIES",
      CATEGORY = "CATEGORY", CATEGORYID = "CATEGORYID", CODE = "CODE", COL_DEF_ID = "COL_DEF_ID",
      COMMENTISPUBLIC = "COMMENTISPUBLIC", CONTAINS_USERIDS = "CONTAINS_USERIDS",
      CONTENTID = "CONTENTID", COUNT = "COUNT", COURSEMEMBERSHIPID = "COURSEMEMBERSHIPID",
      CREATED = "CREATED", CUSTOM_VIEW = "CUSTOM_VIEW", CUSTOM_VIEWS = "CUSTOM_VIEWS",
      DATEADDED = "DATEADDED", DATEATTEMPTED = "DATEATTEMPTED", DATEFIRSTGRADEDED = "DATEFIRSTGRADEDED",
      DATELASTGRADED = "DATELASTGRADED", DATEMODIFIED = "DATEMODIFIED", DATES = "DATES",
      DEFAULT_CUSTOM_VIEW_ID = "DEFAULT_CUSTOM_VIEW_ID",
      DEFAULT_GRADING_PERIOD_ID = "DEFAULT_GRADING_PERIOD_ID", DELEGATED_GRADER = "DELEGATED_GRADER",
      DELEGATED_GRADERS = "DELEGATED_GRADERS",
      DELEGATED_GRADER_FIXED_USER_IND = "DELEGATED_GRADER_FIXED_USER_IND",
      DELEGATED_GRADER_GROUP = "DELEGATED_GRADER_GROUP",
      DELEGATED_GRADER_GROUPS = "DELEGATED_GRADER_GROUPS",
      DELEGATED_GRADER_GROUP_GROUP_ID = "DELEGATED_GRADER_GROUP_GROUP_ID",
      DELEGATED_GRADER_USER = "DELEGATED_GRADER_USER", DELEGATED_GRADER_USERS = "DELEGATED_GRADER_USERS",
      DELEGATED_GRADER_USER_CM_ID = "DELEGATED_GRADER_USER_CM_ID", DELETED = "DELETED",
      DESCRIPTION = "DESCRIPTION", DG_CAN_VIEW_OTHERS_IND = "DG_CAN_VIEW_OTHERS_IND",
      DG_GRADABLE_ITEM_ID = "DG_GRADABLE_ITEM_ID", DG_RANDOM_COUNT = "DG_RANDOM_COUNT",
      DG_TYPE = "DG_TYPE", DG_USERID = "DG_USERID", DISPLAYAVERAGES = "DISPLAYAVERAGES",
      DISPLAY_TITLE = "DISPLAY_TITLE", DUE = "DUE", ENABLED_IND = "ENABLED_IND", END_DATE = "END_DATE",
      EXCLUDED = "EXCLUDED", EXEMPT = "EXEMPT", EXTERNALREF = "EXTERNALREF", FAVORITE = "FAVORITE",
      FEEDBACK_TO_USER = "FEEDBACK_TO_USER", FORMULA = "FORMULA", FORMULAE = "FORMULAE",
      GRADABLE_ITEM_ID = "GRADABLE_ITEM_ID", GRADE = "GRADE", GRADEBOOK = "GRADEBOOK",
      GRADE_HISTORY_ENTRIES = "GRADE_HISTORY_ENTRIES", GRADE_HISTORY_ENTRY = "GRADE_HISTORY_ENTRY",
      GRADE_RANGE_COLOR = "GRADE_RANGE_COLOR", GRADING_DECIMAL_PLACES = "GRADING_DECIMAL_PLACES",
      GRADING_PERIOD = "GRADING_PERIOD", GRADING_PERIODID = "GRADING_PERIODID",
      GRADING_PERIODS = "GRADING_PERIODS", GRID_GRADE_COLOR_SCHEME = "GRID_GRADE_COLOR_SCHEME",
      GROUPATTEMPT = "GROUPATTEMPT", GROUPATTEMPTS = "GROUPATTEMPTS", GROUPCONTENTID = "GROUPCONTENTID",
      GROUPID = "GROUPID", GROUPNAME = "GROUPNAME", GROUP_ATTEMPT_ID = "GROUP_ATTEMPT_ID",
      GROUP_ID = "GROUP_ID", HANDLERURL = "HANDLERURL", HIDDEN_COURSE_USERS = "HIDDEN_COURSE_USERS",
      HIDEATTEMPT = "HIDEATTEMPT", INSTRUCTORCOMMENTS = "INSTRUCTORCOMMENTS",
      INSTRUCTORNOTES = "INSTRUCTORNOTES", INSTRUCTOR_COMMENTS = "INSTRUCTOR_COMMENTS",
      IN_PROGRESS = "IN_PROGRESS", ISCALCULATED = "ISCALCULATED", ISNUMERIC = "ISNUMERIC",
      ISPERCENTAGE = "ISPERCENTAGE", ISSCORABLE = "ISSCORABLE", ISTABULARSCALE = "ISTABULARSCALE",
      ISUSERCREATED = "ISUSERCREATED", ISUSERDEFINED = "ISUSERDEFINED", ISVISIBLE = "ISVISIBLE",
      IS_ANONYMOUS_GRADING = "IS_ANONYMOUS_GRADING", IS_DELEGATED_GRADING = "IS_DELEGATED_GRADING",
      JSON_TEXT = "JSON_TEXT", LATEST = "LATEST", LIMITED_ATTENDANCE = "LIMITED_ATTENDANCE",
      LOGICAL_AND = "LOGICAL_AND", LOWERBOUND = "LOWERBOUND", MULTIPLEATTEMPTS = "MULTIPLEATTEMPTS",
      NAME = "NAME", NEEDS_GRADING = "NEEDS_GRADING", NUM_FROZEN_COLUMNS = "NUM_FROZEN_COLUMNS",
      OUTCOME = "OUTCOME", OUTCOMEDEFINITION = "OUTCOMEDEFINITION",
      OUTCOMEDEFINITIONS = "OUTCOMEDEFINITIONS", OUTCOMES = "OUTCOMES", OVERRIDE_DATE = "OVERRIDE_DATE",
      OVERRIDE_GRADE = "OVERRIDE_GRADE", OVERRIDE_SCORE = "OVERRIDE_SCORE",
      PENDING_GRADE = "PENDING_GRADE", PENDING_SCORE = "PENDING_SCORE",
      PERFORMANCE_CODE = "PERFORMANCE_CODE", PERFORMANCE_CODES = "PERFORMANCE_CODES",
      PERF_CODE_ID = "PERF_CODE_ID", POINTSPOSSIBLE = "POINTSPOSSIBLE", POSITION = "POSITION",
      PUBLIC_FORCED = "PUBLIC_FORCED", PUBLIC_ITEM__ID = "PUBLIC_ITEM__ID",
      READY_TO_POST = "READY_TO_POST", RESULTOBJECTID = "RESULTOBJECTID", SCALE = "SCALE",
      SCALEID = "SCALEID", SCALES = "SCALES", SCORE = "SCORE",
      SCORE_PROVIDER_HANDLE = "SCORE_PROVIDER_HANDLE", SECONDARY_SCALEID = "SECONDARY_SCALEID",
      SETTINGS = "SETTINGS", SHOWFIRSTLAST = "SHOWFIRSTLAST", SHOWLASTFIRST = "SHOWLASTFIRST",
      SHOWSTUDENTID = "SHOWSTUDENTID", SHOWUSERID = "SHOWUSERID",
      SHOW_STAGED_FEEDBACK = "SHOW_STAGED_FEEDBACK",
      SHOW_STAGED_FEEDBACK_IND = "SHOW_STAGED_FEEDBACK_IND",
      SHOW_STATS_TO_STUDENT = "SHOW_STATS_TO_STUDENT", SINGLE_ATTEMPT = "SINGLE_ATTEMPT",
      STAGED_GRADING_ATTEMPT = "STAGED_GRADING_ATTEMPT",
      STAGED_GRADING_ATTEMPTS = "STAGED_GRADING_ATTEMPTS",
      STAGED_GRADING_DATE_ADDED = "STAGED_GRADING_DATE_ADDED",
      STAGED_GRADING_FEEDBACK_FORMAT_TYPE = "STAGED_GRADING_FEEDBACK_FORMAT_TYPE",
      STAGED_GRADING_FIRST_GRADED_DATE = "STAGED_GRADING_FIRST_GRADED_DATE",
      STAGED_GRADING_GRADE = "STAGED_GRADING_GRADE",
      STAGED_GRADING_GRADED_ANON_IND = "STAGED_GRADING_GRADED_ANON_IND",
      STAGED_GRADING_GRADER_USER_ID = "STAGED_GRADING_GRADER_USER_ID",
      STAGED_GRADING_GROUP_ATTEMPT = "STAGED_GRADING_GROUP_ATTEMPT",
      STAGED_GRADING_GROUP_ATTEMPTS = "STAGED_GRADING_GROUP_ATTEMPTS",
      STAGED_GRADING_INSTRUCTOR_COMMENT = "STAGED_GRADING_INSTRUCTOR_COMMENT",
      STAGED_GRADING_INSTRUCTOR_NOTE = "STAGED_GRADING_INSTRUCTOR_NOTE",
      STAGED_GRADING_LAST_GRADED_DATE = "STAGED_GRADING_LAST_GRADED_DATE",
      STAGED_GRADING_NOTE_FORMAT_TYPE = "STAGED_GRADING_NOTE_FORMAT_TYPE",
      STAGED_GRADING_OVERRIDE_IND = "STAGED_GRADING_OVERRIDE_IND",
      STAGED_GRADING_PENDING_ANON_IND = "STAGED_GRADING_PENDING_ANON_IND",
      STAGED_GRADING_RECONCILLATION_MODE = "STAGED_GRADING_RECONCILLATION_MODE",
      STAGED_GRADING_RELATED_ATTEMPT_ID = "STAGED_GRADING_RELATED_ATTEMPT_ID",
      STAGED_GRADING_SCORE = "STAGED_GRADING_SCORE", STAGED_GRADING_STATUS = "STAGED_GRADING_STATUS",
      START_DATE = "START_DATE", STATUS = "STATUS", STUDENTCOMMENTS = "STUDENTCOMMENTS",
      STUDENTSUBMISSION = "STUDENTSUBMISSION", STUDENT_INFO_LAYOUT = "STUDENT_INFO_LAYOUT",
      STUDENT_INFO_LAYOUTS = "STUDENT_INFO_LAYOUTS", SYMBOL = "SYMBOL", SYMBOLS = "SYMBOLS",
      TITLE = "TITLE", TOOL_COMPUTED_POINTS_POSSIBLE = "TOOL_COMPUTED_POINTS_POSSIBLE",
      TRIGGER_COUNT = "TRIGGER_COUNT", TYPE = "TYPE", UPDATED = "UPDATED", UPPERBOUND = "UPPERBOUND",
      VERSION = "VERSION", VIEW_TYPE = "VIEW_TYPE", VISIBLE_ALL_TERMS = "VISIBLE_ALL_TERMS",
      VISIBLE_BOOK = "VISIBLE_BOOK", WEIGHT = "WEIGHT", WEIGHTTYPE = "WEIGHTTYPE";
}
