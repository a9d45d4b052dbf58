package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.math.WirisEditorServiceFactory;

import com.wiris.editor.services.ServicesException;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An option Impl for given calculated column that contains a (custom) mathml formula to evaluate.
 * 
 */
public class CustomCumulativeGrading implements CumulativeGrading
{
	/**
	 * Number base used to enumerate the permutations of variable values when evaluating the max "points possible" of the formula.
	 */
	private static int BASE_FOR_POINTS_POSSIBLE_EVALUATION = 3; 
	/**
	 * With base 3 each digit of the permutation index picks one state per variable: "2" means the
	 * variable's real points possible and "0" or "1" mean those literal values.
	 */
	private static String POINTS_POSSIBLE_EVAL_BASE_LARGEST_NUMBER = Integer.toString(BASE_FOR_POINTS_POSSIBLE_EVALUATION-1);
	private static String POINTS_POSSIBLE_EVAL_BASE_SMALLEST_NUMBER = Integer.toString(0);
	
	/**
	 * The formula text (MathML) to evaluate the calculated column.
	 */
	private final String _formulaText;
	
	/**
	 * Returns the mathml formula.
	 */
	public String getFormulaText() {
		return _formulaText;
	}
	
	/**
	 * A map containing (key) alias variable name and (value) object for the mapping to one or more item(s). Note that each entry within the map should represent one specific
	 * item value to retrieve. For example, might include one entry where the key is "value1" and the value is an object representing "gradebook item XZY".
	 */
	private final Map<String,CumulativeGrading> _jsonFormulaMapping;
	
	/**
	 * Returns the mapping from alias name to item object.
	 */
	public Map<String, CumulativeGrading> getJsonFormulaMapping() {
		return _jsonFormulaMapping;
	}
	
	/**
	 * Constructor that sets the formulaText and entry map.
	 * @param formulaText - a mathml formulat.
	 * @param jsonFormulaMapping  - a mapping of the variables (alias) within the formula to "cumulative item" objects.
	 */
	public CustomCumulativeGrading(String formulaText, Map<String,CumulativeGrading> jsonFormulaMapping){
    	_formulaText = formulaText;
		_jsonFormulaMapping = jsonFormulaMapping;
	}
	
	@Override
    public String toLocaleString(BookData bookData) {
        return "";
    }
    
	/**
	 * Collects the item ids referenced by every alias of the formula.
	 */
	@Override
    public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
    	Set<Id> idSet = new HashSet<Id>();
    	for (Map.Entry<String,CumulativeGrading> entry : _jsonFormulaMapping.entrySet()) {
            Set<Id> set = entry.getValue().getCumulativeItemIdSet(bookData, previousItemIds);
            if (set != null) {
                idSet.addAll(set);
            }
        }
        return idSet;
    }

	/**
	 * Evaluates the value of some calculated item within the given bookData for the student. If all of the prerequisite gradable items have grades (that is, score or exempt)
	 * then actually evaluates to a double score and/or exempted flag. If not all gradable items represented in the formula have grades for the student, evaluates to null score.
	 * @param studentId - the student of interest.
	 * @param bookData - the object to evaluate on
	 * @param previousItemIds - used to determine if there are cyclical dependencies between calculated columns.
	 * @return Result(score,pointsPossible)
	 * @throws CyclicDependencyException 
	 */
	@Override
    public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, final Set<Id> previousItemIds) throws CyclicDependencyException {
        // Both sets of properties use the same alias keys, so one formula can be evaluated once
        // against scores and once against points possible.
        Properties variablesForScore = new Properties();   // props that will store each of gradableitem's score; x=123, y=55 etc. This is to be passed to wirisEvaluate
        Properties variablesForPointsPossible = new Properties(); // property used to compute the pointsPossible value for the entire formula. 
        
        // Now iterate thru the formulaEntries, which contains variable name(key) & gradable item (value).
        // the basic of this loop is to fetch each gradable item from JSONObject value-part and get its score/pointPossible, to populate the two props, variables/variablePossible. 
        for (Map.Entry<String,CumulativeGrading> entry : _jsonFormulaMapping.entrySet()) { 
        	// evaluate each gradable item (to get its Score and pointsPossible)
			Result result = entry.getValue().evaluate(studentId, bookData, previousItemIds);
					
			// A single ungraded or missing input makes the whole formula ungraded; the 100.0
			// points possible returned with it is fixed and does not come from the inputs.
			if ( null == result || result.isNullScore() ) return new Result(null, 100.0d);
			
            double resultScore = result.getScore();
            double resultPointsPossible = result.getPointsPossible();
            // An exempt input counts as 0 score and 0 points possible instead of dropping out, so
            // the formula still sees every alias.
            if ( result.isExempt() ) {
            	resultScore = 0.0;
            	resultPointsPossible = 0.0;
            } 
            variablesForScore.put(entry.getKey(), String.valueOf(resultScore));
            variablesForPointsPossible.put(entry.getKey(), String.valueOf(resultPointsPossible));
        } 
         
        // WIRIS Evaluate is here, on the fly. Evaluates formula text with variables; a failed evaluation yields a corrupt result.
        double retScore = 0;
        try {
			retScore = WirisEditorServiceFactory.getInstance().evaluate(_formulaText, variablesForScore); // this is the scores
		} catch (ServicesException | ExceptionInInitializerError e) {
			LogServiceFactory.getInstance().logError("Error while evaluating student '" + studentId + "' for custom calculated column with formula: "+_formulaText, e);
			// Any evaluation failure, including a failed initialisation of the evaluator, marks
			// the result corrupt rather than propagating an exception.
			return(Result.CORRUPT); // nothing more to do here
		}

		// Points possible come from one evaluation at the real points possible, not from the
		// permutation search in evaluateMaxPointsPossible.
		Double retPointsPossible = evaluatePointsPossible(_formulaText, variablesForPointsPossible);
		if (null == retPointsPossible) {
			LogServiceFactory.getInstance().logError("Error while evaluating pointPossible for custom calculated column with formula: "+_formulaText);
			return(Result.CORRUPT); // nothing more to do here
		}
        return new Result(retScore, retPointsPossible);
    }
	
	/**
	 * Evaluates a calculated column formula to be based on a formula value computed using the provided points possible.  If 
	 * an error occurs, null is returned. Uses a max evaluation approach that computes all possible permutations of the formula
	 * to get the max possible value of the formula. That is, this tries to get the highest possible value based on the different 
	 * possible values of the provided variables.
	 * @param formulaText - the internal mathml formula for the calculated column.
	 * @param variablesForPointsPossible - the points possible for the internal columns contained in the formula.
	 * @return the max possible value for the formula.
	 */
	protected static Double evaluateMaxPointsPossible(String formulaText, Properties variablesForPointsPossible) {
		// Runs 3^n evaluations for n variables, for example 3^10 = 59049, and the int cast
		// overflows once n reaches 20. Returns null only when every evaluation fails.
		Double retPointsPossible = null; 
		
		StringBuilder permutationIndexMaxInBaseThreeSb = new StringBuilder();
		for(int i=0; i<variablesForPointsPossible.size(); i++) {
			permutationIndexMaxInBaseThreeSb.append(POINTS_POSSIBLE_EVAL_BASE_LARGEST_NUMBER);
		}
		int numPermutations = (int)Math.pow(BASE_FOR_POINTS_POSSIBLE_EVALUATION, permutationIndexMaxInBaseThreeSb.toString().length());
		for(int i=0; i<numPermutations; i++) {
			Properties variablesForPointsPossiblePermutated = new Properties();
			// note that Integer.toString(...) returns the string representation of i as if it were in the base3 numbering system.
			String permutationIndexInBaseThree = Integer.toString(i, BASE_FOR_POINTS_POSSIBLE_EVALUATION);
			// Left-pads with "0" so that the index has exactly one digit per variable; for example
			// i=5 with 3 variables gives "012".
			for(int j=permutationIndexInBaseThree.length(); j<variablesForPointsPossible.size(); j++) {
				permutationIndexInBaseThree = POINTS_POSSIBLE_EVAL_BASE_SMALLEST_NUMBER + permutationIndexInBaseThree;
			}
			int iterationCounter = 0;
			// Digits are matched to variables in the iteration order of the Properties object,
			// which is not defined but holds steady within one loop, and that is all the search
			// needs.
			for (Map.Entry<Object,Object> entry : variablesForPointsPossible.entrySet()){
				String variableSub = permutationIndexInBaseThree.substring(iterationCounter, iterationCounter+1);
				variablesForPointsPossiblePermutated.put(entry.getKey(), POINTS_POSSIBLE_EVAL_BASE_LARGEST_NUMBER.equals(variableSub) ? entry.getValue().toString() : variableSub);
				iterationCounter++;
			}
			try {
				double retPointsPossibleLocalEval = WirisEditorServiceFactory.getInstance().evaluate(formulaText, variablesForPointsPossiblePermutated);
				// Failed permutations are skipped, so the maximum covers only those that
				// evaluated.
				if( (null == retPointsPossible) || (retPointsPossibleLocalEval > retPointsPossible)) retPointsPossible = retPointsPossibleLocalEval;
			} catch (ServicesException | ExceptionInInitializerError e) {
				// continue on nothing to do...
			}
		}
		return retPointsPossible;
	}

	/**
	 * Evaluates a calculated column formula to be based on a formula value computed using the provided points possible. If an error occurs, null is returned.
	 * @param formulaText - the internal mathml formula for the calculated column.
	 * @param variablesForPointsPossible - the points possible for the internal columns contained in the formula.
	 * @return - the used points possible value for the formula.
	 */
	protected static Double evaluatePointsPossible(final String formulaText, final Properties variablesForPointsPossible){
		try {
			return WirisEditorServiceFactory.getInstance().evaluate(formulaText, variablesForPointsPossible);
		} catch (ServicesException | ExceptionInInitializerError e) {
			return null;
		}
	}
}
