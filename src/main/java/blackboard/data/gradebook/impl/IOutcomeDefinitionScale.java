package blackboard.data.gradebook.impl;

import blackboard.data.IBbObject;
import blackboard.persist.DataType;

/**
 * The scale represents a 1:1 conversion between rawScore and 
 * $scoreView(ScaledScore).  The scale is associated directly with an outcome.  
 * The purpose of the scale is to provide a type of interpolation between the 
 * scaled score of the outcome (represented as a percentage) and the view of 
 * the score (represented as a string).
 * 
 * @see OutcomeDefinitionScale
 */
@Deprecated
public interface IOutcomeDefinitionScale extends IBbObject
{
  /**
   * This data type is built from IOutcomeDefinition.class, not from the scale class.
   */
  public static final DataType DATA_TYPE = new DataType(IOutcomeDefinition.class);

	/**
	 * The DataType that is needed 
	 */
	@Override
	public DataType getDataType();
	
	/**
	 * Name of the scale
	 * 
	 * @return title
	 */
	public String getTitle();
	public void setTitle(String title);

	/**
	 * Converts a raw score to a scaled score.
	 */
	public float getScaledScore(float rawScore);

	/**
	 * Returns the display string for a raw score.
	 */
	public String getViewString(float rawScore);

	/**
	 * Reports whether a raw score is acceptable for this scale.
	 */
	public boolean validateRawScore(float rawScore);

	/**
	 * Reports whether a display string can be accepted as a score view for this scale.
	 */
	public boolean validateScoreView(String scoreView);
	
	/**
	 * The upper bound of the raw score range of this scale.
	 * 
	 * @return rawScoreUpperBound
	 */
	public float getRawScoreUpperBound();
	
	/**
	 * The lower bound of the raw score range of this scale.
	 * 
	 * @return rawScoreLowerBound
	 */
	public float getRawScoreLowerBound();
	
	/**
	 * The bounds set the raw score range of the scale; the lower bound is expected not to exceed
	 * the upper.
	 */
	public void setRawScoreUpperBound(float rawScoreUpperBound);
	public void setRawScoreLowerBound(float rawScoreLowerBound);
	
}
