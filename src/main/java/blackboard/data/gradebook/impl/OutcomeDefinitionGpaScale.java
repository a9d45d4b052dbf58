package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

/**
 * The object representing a scale used to grade outcome definitions
 */
public class OutcomeDefinitionGpaScale extends OutcomeDefinitionGenericScale
{
	private static final long serialVersionUID = 8193774205466131450L;

	////////////////////////////////////////////////////////////////////////////
	//  Constants (private)
	////////////////////////////////////////////////////////////////////////////
		    
	/** The upper and lower score bound for the scaled score for a GPA */
    private static final float GPA_SCALED_UPPER_BOUND = 4.0f;
    /**
     * Same values as SCALED_UPPER_BOUND and SCALED_LOWER_BOUND in the base class.
     */
    private static final float GPA_SCALED_LOWER_BOUND = 0.0f;
	
	////////////////////////////////////////////////////////////////////////////
	//  Private attributes
	////////////////////////////////////////////////////////////////////////////
	
	private FourPointGpaTranslator _gpaTranslator;
	

	////////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////////
	
    /**
     * Creates a new GPA scale with the given raw score bounds
     * @param outcomeDefinition 
     * @param rawUpperBound
     * @param rawLowerBound
     */
    public OutcomeDefinitionGpaScale(OutcomeDefinition outcomeDefinition, float rawUpperBound, float rawLowerBound){
    	// Scaling goes through this translator, which is also the inherited _translator that
    	// getViewString displays with.
    	_translator = _gpaTranslator = new FourPointGpaTranslator(outcomeDefinition);
    	// Arguments are taken upper first, then lower.
    	setRawScoreUpperBound(rawUpperBound);
    	setRawScoreLowerBound(rawLowerBound);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    //  Inherited methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * @see blackboard.data.BbObject#getDataType()
     */
    public DataType getDataType() {
		return SCALE_TYPE;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//  Public methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @param iScore the raw score being mapped to a GPA (0-4)
	 * @return a scaled score (0-4)
	 */
	public float getScaledScore (float iScore) {
		// Maps a raw score onto 0 to 4 through the four-point translator.
		return _gpaTranslator.getScaledScore(iScore);
	}
	
	
	/**
	 * Validates whether a scaled score is valid (0-4)
	 * @param score
	 * @return true if the score lies within 0-4
	 */
	public boolean validateScaledScore(float score) {
		// Inclusive range. 3.7 and 4.0 pass, 4.5 and -0.1 fail.
		return (score >= GPA_SCALED_LOWER_BOUND ) && (score <= GPA_SCALED_UPPER_BOUND);	
	}
	
	
	private static final DataType SCALE_TYPE = new DataType(OutcomeDefinitionGpaScale.class);
}
