package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A score provider represents an external provider that can be used with Scored and Scale outcome definitions.
 *
 */
public class ScoreProvider extends BbObject
{
  private static final long serialVersionUID = -8812810833748276810L;

  /** The DataType for ScoreProvider */
  public static final DataType DATA_TYPE = new DataType(ScoreProvider.class);

  /**
   * Default constructor for ScoreProvider
   */
  public ScoreProvider()
  {
    // Text attributes start null; the getters read them through getSafeString.
    _bbAttributes.setString("handle", null);
    _bbAttributes.setString("name", null);
    _bbAttributes.setString("reviewAction", null);
    _bbAttributes.setString("gradeAction", null);
    // A new provider is attempt based but does not allow multiple attempts until these values are
    // loaded or changed. There are no setters for them here.
    _bbAttributes.setBoolean("allowMultiple", Boolean.FALSE);
    _bbAttributes.setBoolean("attemptBasedInd", Boolean.TRUE);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Gets the score provider handle, the unique key that identifies this score provider.
   *
   * @return the score provider handle
   */
  public String getHandle()
  {
    // The handle is the unique key for the provider.
    return _bbAttributes.getSafeString("handle");
  }

  /**
   * Sets the score provider handle, the unique key that identifies this score provider.
   *
   * @param handle
   *          the score provider handle
   */
  public void setHandle(String handle)
  {
    _bbAttributes.setString("handle", handle);
  }

  /**
   * Gets the review action, which is a bean/action handler that displays a URL redirect to the third party score provider.
   *
   * @return the review action
   */
  public String getReviewAction()
  {
    return _bbAttributes.getSafeString("reviewAction");
  }

  /**
   * Sets the review action, which is a bean/action handler that displays a URL redirect to the third party score provider.
   *
   * @param reviewAction
   *          the new review action
   */
  public void setReviewAction(String reviewAction)
  {
    _bbAttributes.setString("reviewAction", reviewAction);
  }

  /**
   * Gets the grade action, which will return the results or status of a third party score by updating the outcome.
   *
   * @return the grade action
   */
  public String getGradeAction()
  {
    return _bbAttributes.getSafeString("gradeAction");
  }

  /**
   * Sets the grade action, which will return the results or status of a third party score by updating the outcome.
   *
   * @param gradeAction
   *          the new grade action
   */
  public void setGradeAction(String gradeAction)
  {
    _bbAttributes.setString("gradeAction", gradeAction);
  }

  /**
   * Gets the score provider name.
   *
   * @return the score provider name
   */
  public String getName()
  {
    return _bbAttributes.getSafeString("name");
  }

  /**
   * Sets the score provider name.
   *
   * @param name
   *          the new score provider name
   */
  public void setName(String name)
  {
    _bbAttributes.setString("name", name);
  }

  /**
   * If true, this score provider can be used with multiple attempts
   *
   * @return If true, this score provider can be used with multiple attempts
   */
  public boolean isMultipleAttempts()
  {
    return _bbAttributes.getBoolean("allowMultiple");
  }

  /**
   * If true, this score provider is attempt based
   *
   * @return If true, this score provider is attempt based
   */
  public boolean isAttemptBased()
  {
    return _bbAttributes.getBoolean("attemptBasedInd");
  }

}
