/*
 * Names the attribute keys and data-source fields of attempt records as shared string constants;
 * Attempt reads and writes several of its attributes through them, so changing a value changes the
 * key it uses.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * Field name constants used in mapping objects and updating records in the data source.
 */
public interface AttemptDef extends BbObjectDef
{
  public static final String ASI_RESULT_ID = "AsiResultId";
  public static final String ATTEMPT_DATE = "AttemptDate";
  public static final String FIRST_GRADED_DATE = "firstGradedDate";
  public static final String LAST_GRADED_DATE = "lastGradedDate";
  public static final String CTIME = "ctime";
  public static final String COMMENTS = "Comments";
  public static final String EXEMPT = "Exempt";
  public static final String GRADE = "Grade";
  /**
   * The Attempt constructor sets this key to false.
   */
  public static final String GRADED_ANONYMOUSLY = "graded_anonymously_ind";
  public static final String HANDLER_URL = "HandlerUrl";
  public static final String I_COMMENTS = "iComments";
  public static final String I_NOTES = "iNotes";
  public static final String IS_VISIBLE = "IsVisible";
  public static final String LINKREFID = "LinkRefId";
  /**
   * This has the same value as LINKREFID, so both constants reach one attribute; Attempt uses this
   * one.
   */
  public static final String LINK_REF_ID = "LinkRefId";
  public static final String MTIME = "mtime";
  public static final String OUTCOME_ID = "OutcomeId";
  public static final String RECONCILIATION_MODE = "reconciliation_mode";
  public static final String S_COMMENTS = "sComments";
  /**
   * Attempt stores the student submission text under this key.
   */
  public static final String S_SUMISSION = "sSubmission";
  public static final String SCORE = "Score";
  public static final String STATUS = "Status";
  public static final String READY_TO_POST = "ready_to_post_ind";
}
