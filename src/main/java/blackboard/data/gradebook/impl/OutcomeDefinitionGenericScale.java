package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * The object representing a scale used to grade outcome definitions
 */
public abstract class OutcomeDefinitionGenericScale extends BbObject implements IOutcomeDefinitionScale
{
	private static final long serialVersionUID = 2749985001574441607L;
	
	////////////////////////////////////////////////////////////////////////////
	//  Constants (public)
	////////////////////////////////////////////////////////////////////////////
	
	/** Values for scaled score bounds */
	public static final float SCALED_UPPER_BOUND = 4.0f;
	/**
	 * Shared 0 to 4 range for scaled scores. The GPA scale keeps its own private copies of the
	 * same values.
	 */
	public static final float SCALED_LOWER_BOUND = 0.0f;
	
	////////////////////////////////////////////////////////////////////////////
	//  Protected attributes
	////////////////////////////////////////////////////////////////////////////
	
	protected String _title;
	protected float _rawScoreUpper;
	protected float _rawScoreLower;
	/**
	 * Null from the no-arg constructor. getViewString dereferences it, so a subclass must set it
	 * before that method is used.
	 */
	protected ScoreTranslator _translator;
	
    
	////////////////////////////////////////////////////////////////////////////
	//  Constructors
	////////////////////////////////////////////////////////////////////////////
	
    /**
     * Creates a new scale with no title, zero raw score bounds and no translator
     */
    public OutcomeDefinitionGenericScale(){
    	// Default bounds 0 and 0 make 0 the only valid raw score until the setters run.
    	_title = null;
    	_rawScoreUpper = 0.0f;    
    	_rawScoreLower = 0.0f;
    	_translator = null;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    //  Inherited methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * @see blackboard.data.BbObject#getDataType()
     */
    public abstract DataType getDataType();
    
    
    
    ////////////////////////////////////////////////////////////////////////////
    //  Getters/Setters
    ////////////////////////////////////////////////////////////////////////////
    
	/**
	 * @return the title
	 */
	public String getTitle() {
		return _title;
	}


	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this._title = title;
	}


	/**
	 * @return the rawScoreUpper
	 */
	public float getRawScoreUpperBound() {
		return _rawScoreUpper;
	}


	/**
	 * @param upperBound the rawScoreUpper to set
	 */
	public void setRawScoreUpperBound(float upperBound) {
		this._rawScoreUpper = upperBound;
	}


	/**
	 * @return the rawScoreLower
	 */
	public float getRawScoreLowerBound() {
		return _rawScoreLower;
	}


	/**
	 * @param lowerBound the rawScoreLower to set
	 */
	public void setRawScoreLowerBound(float lowerBound) {
		this._rawScoreLower = lowerBound;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//  Public methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @param score the raw score
	 * @return the score mapped onto this scale
	 */
	public abstract float getScaledScore (float score);
	

	/**
	 * @param score the score to display
	 * @return the display text for the score
	 */
	public String getViewString(float score) {
		
		//if the score passed in in NOT a value on the grading scale, then we must convert
		if(!validateScaledScore(score)){
			// Order matters. A score outside the scaled range is taken as raw and converted first,
			// and only the result is passed to the translator.
			score = getScaledScore(score);
		}
		
		return _translator.raw2display(score);
		
	}


	/**
	 * Validates whether a raw score is valid
	 * @param score
	 * @return true if the score lies within the raw score bounds
	 */
	public boolean validateRawScore(float score) {
		// Both bounds are inclusive. With bounds 0 and 50, the scores 0 and 50 pass and 50.1
		// fails. If lower exceeds upper, nothing passes.
		return (score >= getRawScoreLowerBound() ) && (score <= getRawScoreUpperBound());
	}
	
	/**
	 * Validates whether a scaled score is valid
	 * @param score
	 * @return always true
	 */
	public boolean validateScaledScore(float score) {
		// Accepting everything means getViewString never rescales unless a subclass overrides
		// this.
		return true;
	}
	
	/**
	 * @param scoreView
	 * @return true if the text is a number within the raw score bounds
	 */
	public boolean validateScoreView (String scoreView) {		
		boolean result = false;
		// Parsing uses Float.parseFloat, not the locale, so "1,5" fails. Text that does not parse
		// gives false. A null string throws NullPointerException, which this catch does not take.
		try { result = validateRawScore(Float.parseFloat(scoreView));}
		catch (NumberFormatException e) { }
		return result;
	}
}
