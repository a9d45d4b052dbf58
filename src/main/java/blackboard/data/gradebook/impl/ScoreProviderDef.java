package blackboard.data.gradebook.impl;

import blackboard.data.BbObjectDef;

/**
 * DataTypeDef for the ScoreProvider data type.
 *
 * @see blackboard.data.gradebook.impl.ScoreProvider
 */
public interface ScoreProviderDef extends BbObjectDef
{
  // constants for the attribute keys
  /**
   * The score provider handle, the unique key that identifies this score provider
   */
  public static final String HANDLE = "handle";

  /**
   * The score provider name
   */
  public static final String NAME = "name";

  /**
   * The name of the bean responsible for the review action, which is a bean/action handler that will display a URL redirect to the third party score provider
   */
  public static final String REVIEW_ACTION = "reviewAction";

  /**
   * The name of the bean responsible for the grade action, which will return the results or status of a third party score by updating the outcome
   */
  public static final String GRADE_ACTION = "gradeAction";

  /**
   * If true, this provider can be used with multiple attempts.
   */
  public static final String ALLOW_MULTIPLE = "allowMultiple";

  /**
   * If true, this provider is attempt based.
   */
  public static final String ATTEMPT_BASED_IND = "attemptBasedInd";

  /**
   * This attribute contains the date that the row was last modified.
   */
  public static final String MODIFIED_DATE = "modifiedDate";

  /**
   * These ACTION keys must match the attribute names ScoreProviderAction sets. ACTION_NAME has the
   * same value as NAME.
   */
  public static final String ACTION_NAME = "name";

  public static final String ACTION_DESC = "description";

  public static final String ACTION_URL = "actionUrl";

  /**
   * Attribute holding the Id of the ScoreProvider that owns the action.
   */
  public static final String SCORE_PROVIDER_ID = "scoreProviderId";

}
