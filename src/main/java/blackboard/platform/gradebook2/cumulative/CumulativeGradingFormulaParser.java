package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.math.WirisEditorServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CumulativeGradingFormulaParser {
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_START = "@X@BBCalColElem";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_END = "@X@";
  /**
   * Group 1 is exactly three letters, the formula type. Group 2 is the body, which may not contain
   * '<', '>', '@', 'X' or ')'. So a JSON body holding any of those characters, such as a nested
   * parenthesis or an uppercase X in an alias, is not matched at all and stays in the text.
   */
  public static final Pattern JSON_CALCULATED_COLUMN_REGEX_PATTERN = Pattern.compile("@X@BBCalColElem[(]([a-zA-Z]{3})[:]{1}([^<>@X)]+)[)]@X@");
  public static final Integer JSON_CALCULATED_COLUMN_REGEX_GROUP_FORMULA = 2;
  public static final Integer JSON_CALCULATED_COLUMN_REGEX_GROUP_FORMULA_TYPE = 1;
  public static final String JSON_CALCULATED_COLUMN_REPLACEMENT_IDENTIFIER_PREFIX = "jsoperand";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_TYPE_SUM = "sum";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_TYPE_AVG = "avg";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_TYPE_MIN = "min";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_TYPE_MAX = "max";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_TYPE_WGT = "wgt";
  public static final String JSON_CALCULATED_COLUMN_WRAPPER_TYPE_COL = "col";
  public static final String JSON_CALCULATED_COLUMN_PROP_RUNNING = "running";
  public static final String JSON_CALCULATED_COLUMN_PROP_ALL = "all";
  public static final String JSON_CALCULATED_COLUMN_PROP_SELECTED = "selected";
  public static final String JSON_CALCULATED_COLUMN_PROP_AVERAGE = "average";
  public static final String JSON_CALCULATED_COLUMN_PROP_WEIGHTS = "weights";
  public static final String JSON_CALCULATED_COLUMN_PROP_MAXMIN = "maxmin";
  public static final String JSON_CALCULATED_COLUMN_PROP_MAX = "max";
  public static final String JSON_CALCULATED_COLUMN_PROP_MIN = "min";
  public static final String JSON_CALCULATED_COLUMN_PROP_ELEMENTS = "elements";
  public static final String JSON_CALCULATED_COLUMN_PROP_TYPE = "type";
  public static final String JSON_CALCULATED_COLUMN_PROP_CATEGORY = "cat";
  public static final String JSON_CALCULATED_COLUMN_PROP_ITEM = "item";
  public static final String JSON_CALCULATED_COLUMN_PROP_ALIAS = "alias";
  public static final String JSON_CALCULATED_COLUMN_PROP_EXCLUDE_LIST = "exclude_list";
  public static final String JSON_CALCULATED_COLUMN_PROP_EXCLUDE_ALIAS = "exclude_alias";
  public static final String JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS = "period_alias";
  public static final String JSON_CALCULATED_COLUMN_PROP_MODE = "mode";
  public static final String JSON_CALCULATED_COLUMN_PROP_EQUAL = "equal";
  public static final String JSON_CALCULATED_COLUMN_PROP_PROPORTIONAL = "proportional";
  public static final String JSON_CALCULATED_COLUMN_PROP_DROP_HIGH = "drop_high";
  public static final String JSON_CALCULATED_COLUMN_PROP_DROP_LOW = "drop_low";
  public static final String JSON_CALCULATED_COLUMN_PROP_WEIGHTS_ELEMENT = "element";
  public static final String JSON_CALCULATED_COLUMN_PROP_WEIGHTS_WEIGHT = "weight";
  
  /**
   * Given a formula in string format and a map of aliases, parses the formula and returns the cumulative grading
   * object
   *   
   * @param formulaText A Formula in a string format. This can be a legacy JSON Formula or a new custom formula.
   *      formula string be of format
   *              <formula-type>(<json_formula>)@X@[possibly more BBCalColElement formulas..],
   *            here,
   *              1.	<formula-type> can be 
   *                   'sum' - corresponding to a sum type of Grading formula, i.e. SumAverageGrading
   *                   'avg' - corresponding to a average type of Grading formula, i.e. SumAverageGrading
   *                   'min' - corresponding to a min type of Grading formula, i.e. MaxMinGrading
   *                   'max' - corresponding to a max type of Grading formula, i.e. MaxMinGrading
   *                   'wgt' - corresponding to a weighted type of Grading formula, i.e. WeightedGrading
   *                   'col' - corresponding to a regular item Grading formula, i.e. ItemGrading
   *          2.  <json_formula> is a json formula of the following format
   *              {
   *               running: false,
   *               all: {avgerage: true, period_alias: 0ap_021181232}
   *              }
   *              or 
   *              {
   *               running: false,
   *               "selected" : {
   *                 average: false,
   *                 "elements": [
   *                   {"type": "item", "alias": "0" },
   *                   {"type": "item", "alias": "4" },
   *                   {"type": "item", "alias": "8" }
   *                 ]
   *               }
   *             }
   *             or 
   *             <formula-type>(<json_formula>) i.e in case of 'col' grading perhaps <formula-type>(<item_id>));
   *             The json formula representing the Cumulative element
   *              
   * @param aliases Map of aliases to the cumulative item ids. Srcbb ids are replaced by the aliases to make sure 
   *        legacy implementations can be handled appropriately after copy/restore as well as to accomodate newly 
   *        mathml formula based approach
   * 
   * @return A cumulative grading object, useful in generating cumulative score for this grading formula
   */
  public static CumulativeGrading parse(String formulaText, Map<String, Id> aliases) {
    if (StringUtil.isEmpty(formulaText)) {
      return new NullCumulativeGrading("Formula text cannot be empty.");
    }
    // Trimming is needed before the legacy check, which inspects the leading characters.
    formulaText = formulaText.trim();
    //Checks for legacy json only formulas
    if (CumulativeGradingFormulaUtil.isLegacyJsonOnlyFormula(formulaText)) {
      // A legacy formula is plain JSON with no wrapper. Its aliases may be missing, and that is
      // tolerated.
      JSONObject formula = JSONObject.fromObject(formulaText);
      return parse(formula, aliases, true);
    } else {
      return parseCustomFormula(formulaText, aliases, false);
    }
  }
  
  public static CumulativeGrading parse(JSONObject formula, Map<String, Id> aliases, boolean isLegacyJsonFormula) {
    try {
      // "running" is required. getBoolean throws when it is absent, which ends in the catch below.
      boolean running = formula.getBoolean(JSON_CALCULATED_COLUMN_PROP_RUNNING);
      String maxmin = null;
      if (formula.has(JSON_CALCULATED_COLUMN_PROP_MAXMIN)) {
        maxmin = formula.getString(JSON_CALCULATED_COLUMN_PROP_MAXMIN);
      }
      
      //first, check if there is a weights grading for this formula. This should take precedence over selected, all specifications
      if (formula.has(JSON_CALCULATED_COLUMN_PROP_WEIGHTS)) {
        return buildWeightFormula(formula.getJSONArray(JSON_CALCULATED_COLUMN_PROP_WEIGHTS), aliases, running);
      } else if (formula.has(JSON_CALCULATED_COLUMN_PROP_ALL)) {
        if (null != maxmin) {
          // Any maxmin value other than "max" is treated as min, including an unrecognised string.
          return buildMaxMinAllFormula(formula.getJSONObject(JSON_CALCULATED_COLUMN_PROP_ALL), aliases, JSON_CALCULATED_COLUMN_PROP_MAX.equals(maxmin), running);
        }
        return buildAllFormula(formula.getJSONObject(JSON_CALCULATED_COLUMN_PROP_ALL), aliases, running);
      } else if (formula.has(JSON_CALCULATED_COLUMN_PROP_SELECTED)) {
        if (null != maxmin) {
          return buildMaxMinSelectedFormula(formula.getJSONObject(JSON_CALCULATED_COLUMN_PROP_SELECTED), aliases, JSON_CALCULATED_COLUMN_PROP_MAX.equals(maxmin), running, isLegacyJsonFormula);
        }
        return buildSelectedFormula(formula.getJSONObject(JSON_CALCULATED_COLUMN_PROP_SELECTED), aliases, running, isLegacyJsonFormula);
      } else {
        LogServiceFactory.getInstance().logError("Could not create a formula from this JSON: " + formula.toString());
      }
    }
    catch (Exception e) {
      // Legacy formulas degrade to a NullCumulativeGrading with only a log entry. Non-legacy
      // callers get the exception so that they can report why the formula was rejected.
      if (isLegacyJsonFormula) {
        LogServiceFactory.getInstance().logError("Could not parse formula " + formula, e);
      } else {
        throw e;
      }
    }
    
    return new NullCumulativeGrading();
  }
  
  /**
   * Given a formula in mathml format, tries to substitute any JSON-formulas with a 
   * variable as per a simple regex algorithm and tries to evaluate the complete mathml with random
   * values for each of the variables found in the matchl.
   */
  public static CumulativeGrading parseCustomFormulaWithMathMlEvaluation(String formulaText, Map<String, Id> aliases) {
    return parseCustomFormula(formulaText, aliases, true);
  }
  
  /**
   * Given a formula in mathml format, tries to parse/create a cumulative grading object.
   * The mathMl is expect to be in the following format/structure, a dummy variable (e.g. <mn>jsoperand1</mn>) replaces
   * and json for weighted formulas (i.e. in cumulative formulas table) such as,
   *          <math xmlns="http://www.w3.org/1998/Math/MathML">
   *         <mrow>  
   *            <mo>-</mo>
   *            <mi>cos(</mi>
   *            <mi>jsoperad1+jsoperand2+jsoperand3</mi>
   *            <mo>)+</mo>
   *          </mrow>
   *          </math>
   *          
   *          Here, jsoperand1, string content of the operands is actually a json formula mapped to function we have written
   *  
   *  The function attempts to do the following
   *  1. Substitute the json formulas found in the table with randomly generated float variable
   *  2. Evaluate the complete formula
   *  3. Catch and exception and return a NULL object otherwise
   *  
   *  @param formulaText It is actually a mathMl compliant string formula, or a simple json formula. This is same as formula textncolumn of cumulative_formula dB table
   *  @return CumulativeGrading object or any exception occurs, a NULL object
   */
  private static CumulativeGrading parseCustomFormula(String formulaText, Map<String, Id> aliases,
      boolean doEvaluateMathML) {
    try {
      formulaText = formulaText.trim();
      
      if (StringUtil.isEmpty(formulaText)) {
        return new NullCumulativeGrading("Formula text cannot be empty!");
      }

      // This syntax check runs before any substitution, so the wrapped JSON must already sit
      // inside well-formed MathML.
      if (!WirisEditorServiceFactory.getInstance().doesHaveProperXmlSyntaxForMathTag(formulaText)) {
        return new NullCumulativeGrading("Formula text does not have a proper xml syntax to be mathMl!");
      }   
      
      Map<String, CumulativeGrading> jsonFormulaMapping = new HashMap<String, CumulativeGrading>();
      String customFormula = substituteJsonFormulasWithMathMlVariableMapping(formulaText, aliases, jsonFormulaMapping);
      
      CustomCumulativeGrading customGrading = new CustomCumulativeGrading(customFormula, jsonFormulaMapping);

      
      if (doEvaluateMathML) {
        Properties variables = new Properties ();
        Random r = new Random ();
        
        for (Map.Entry<String, CumulativeGrading> entry: jsonFormulaMapping.entrySet()) {
          // Each operand gets a random value in [0, 100). This only tests that the expression
          // evaluates; the result is discarded.
          float ranFloat = r.nextFloat() * 100.0f;
          variables.put(entry.getKey(), Float.toString(ranFloat));
        }
        
        //If any exception occurs, parsing would fail, and return a null object,
        WirisEditorServiceFactory.getInstance().evaluate(customFormula, variables);
      }
      
      return customGrading;
    } catch (Exception e) {
      // Both substitution and evaluation errors end here, so callers of parseCustomFormula never
      // see an exception.
      LogServiceFactory.getInstance().logError("Could not parse custom formula :" + formulaText, e);
      return new NullCumulativeGrading(e.getMessage());
    }
  }
  
  public static String substituteJsonFormulasWithMathMlVariableMapping(String formulaText, Map<String, Id> aliases, Map<String, CumulativeGrading> jsonFormulaMapping) {
    if (StringUtil.isEmpty(formulaText)) {
      return formulaText;  
    }
    
    formulaText = formulaText.trim();
    
    //Replace all the JSON formulas with a variable 
      //Create a map of variable name to the corresponding JSON Formula converted into a CumulativeGrading object
    StringBuffer sb = new StringBuffer(formulaText.length());
    //replace the formula with a mapped to value ...something like jsoperand0 and populate the map
    Matcher m = JSON_CALCULATED_COLUMN_REGEX_PATTERN.matcher(formulaText);
    int counter = 0;
    String jsonCalculatedColumnFormula = null,  jsonCalculatedColumnFormulaType = null;
    JSONObject jsonFormulaForItemOrLegacyCalulated = null;
    CumulativeGrading cumulativeGrading = null;
    String mappedVariable = null;
    // Each match becomes its own variable, so the same wrapped formula appearing twice yields two
    // entries. With no match the text comes back unchanged and the map stays empty.
    while (m.find()) {
      jsonCalculatedColumnFormula = m.group(JSON_CALCULATED_COLUMN_REGEX_GROUP_FORMULA);
      // The type group is read after the body is parsed, so a body that is not valid JSON fails
      // here whatever its type.
      jsonFormulaForItemOrLegacyCalulated = JSONObject.fromObject(jsonCalculatedColumnFormula);
      jsonCalculatedColumnFormulaType = m.group(JSON_CALCULATED_COLUMN_REGEX_GROUP_FORMULA_TYPE);
      //The W4 formula as well as regular ItemFormula json is mapped to Formula type col
      if (JSON_CALCULATED_COLUMN_WRAPPER_TYPE_COL.equals(jsonCalculatedColumnFormulaType)) {
        //If formula type is col, such as in W4 formulas for further item mappings....treat it as ItemGrading
        cumulativeGrading = buildItemGrading(jsonFormulaForItemOrLegacyCalulated, aliases);
      } else {
        //Parse it as before
        cumulativeGrading = parse(jsonFormulaForItemOrLegacyCalulated, aliases, false);
      }
      
      // Names run jsoperand0, jsoperand1, … in order of appearance. The same names key the mapping
      // handed to CustomCumulativeGrading and replace the wrapped text in the formula.
      mappedVariable = JSON_CALCULATED_COLUMN_REPLACEMENT_IDENTIFIER_PREFIX + counter++;
      jsonFormulaMapping.put(mappedVariable, cumulativeGrading);
      // appendReplacement treats '$' and '\' in the replacement as group references. The generated
      // names contain neither, so they are inserted literally.
      m.appendReplacement(sb, mappedVariable);
    }
    m.appendTail(sb);
    
    return sb.toString();

  }
  
  private static CumulativeGrading buildSelectedFormula(JSONObject selected, Map<String, Id> aliases, boolean running, boolean isLegacyJsonFormula) {
    List<CumulativeGrading> gradings = getElements(selected, aliases, running, isLegacyJsonFormula);
    
    return new SumAverageGrading(gradings, selected.getBoolean(JSON_CALCULATED_COLUMN_PROP_AVERAGE), running);
  }
  
  private static CumulativeGrading buildMaxMinSelectedFormula(JSONObject selected, Map<String, Id> aliases, boolean max, boolean running, boolean isLegacyJsonFormula) {
    List<CumulativeGrading> gradings = getElements(selected, aliases, running, isLegacyJsonFormula);
    return new MaxMinGrading(gradings, max, running);
  }
  
  private static List<CumulativeGrading> getElements(JSONObject selected, Map<String, Id> aliases, boolean running, boolean isLegacyJsonFormula) {
    // "average" is optional here and defaults to false. buildSelectedFormula still reads it with
    // getBoolean, so a selected block without it throws there.
    boolean average = false;
    if (selected.has(JSON_CALCULATED_COLUMN_PROP_AVERAGE)) {
      average = selected.getBoolean(JSON_CALCULATED_COLUMN_PROP_AVERAGE);
    }
    
    // A missing element list yields an empty, immutable list rather than an error.
    if (!selected.has(JSON_CALCULATED_COLUMN_PROP_ELEMENTS)) {
      return Collections.emptyList();
    }
    
    JSONArray elements = selected.getJSONArray(JSON_CALCULATED_COLUMN_PROP_ELEMENTS);
    List<CumulativeGrading> gradings = new ArrayList<CumulativeGrading>();
    
    for (JSONObject element : (Iterable<JSONObject>)elements) {
      String type = element.getString(JSON_CALCULATED_COLUMN_PROP_TYPE);
      
      if (JSON_CALCULATED_COLUMN_PROP_CATEGORY.equals(type)) {
        String aliasKey = element.getString(JSON_CALCULATED_COLUMN_PROP_ALIAS);
        Id aliasValue = aliases.get(aliasKey);
        
        // Legacy formulas silently skip aliases that no longer resolve. Custom formulas treat an
        // unresolved alias as an error.
        if (!isLegacyJsonFormula && null == aliasValue) {
          throw new IllegalArgumentException("Alias value for cat alias '"+aliasKey+"' not found in the aliases map.");
        }
        
        if (null != aliasValue) {
          // buildCategoryGrading resolves the same alias again and throws if it is null. The check
          // above guarantees it is not.
          gradings.add(buildCategoryGrading(element, running, aliases, average));
        }
      } else if (JSON_CALCULATED_COLUMN_PROP_ITEM.equals(type)) {
        String aliasKey = element.getString(JSON_CALCULATED_COLUMN_PROP_ALIAS);
        Id aliasValue = aliases.get(aliasKey);
        if (!isLegacyJsonFormula && null == aliasValue) {
          throw new IllegalArgumentException("Alias value for item alias '"+aliasKey+"' not found in the aliases map.");
        }
        
        if (null != aliasValue) {
          gradings.add(buildItemGrading(element, aliases));        
        }
      } else {
        throw new IllegalArgumentException("Invalid 'type' value in the Element JSON: " + type);
      }
    }
    return gradings;
  }
  
  protected static CumulativeGrading buildItemGrading(JSONObject element, Map<String, Id> aliases) {
    String aliasKey = element.getString(JSON_CALCULATED_COLUMN_PROP_ALIAS);
    Id itemId = aliases.get(aliasKey);
    
    if (null == itemId) {
      throw new IllegalArgumentException("Alias value for item alias '"+ aliasKey +"' not found in the aliases map.");
    }
    
    Set<Id> excludeSubList = getExcludeList(element, aliases);
    boolean exclude = excludeSubList.contains(itemId);
    return new ItemGrading(itemId, exclude);
  }
  
  private static CumulativeGrading buildCategoryGrading(JSONObject element, boolean running, Map<String, Id> aliases, boolean average) {
    CategoryGrading.Settings setting = CategoryGrading.Settings.DEFAULT;
    int lowDrop = 0;
    int highDrop = 0;
    Id periodId = null;
    boolean isProportional = true;
    
    String catAliasKey = element.getString(JSON_CALCULATED_COLUMN_PROP_ALIAS);
    Id catId = aliases.get(catAliasKey);
    
    if (null == catId) {
      throw new IllegalArgumentException("Alias value for the category Id '" + catAliasKey + "' not found in the aliases map.");
    }
    
    if (element.has(JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS)) {
      String pAliasKey = element.getString(JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS);
      periodId = aliases.get(pAliasKey);
      
      if (null == periodId) {
        throw new IllegalArgumentException("Alias value for period Id '" + pAliasKey + "' not found in the aliases map.");
      }
    }
    
    // maxmin and mode/drop settings are mutually exclusive. When maxmin is present, mode, drop_low
    // and drop_high are ignored and the defaults stay: proportional, no drops.
    if (element.has(JSON_CALCULATED_COLUMN_PROP_MAXMIN)) {
      String propMaxminStr = element.getString(JSON_CALCULATED_COLUMN_PROP_MAXMIN);
      if (JSON_CALCULATED_COLUMN_PROP_MIN.equals(propMaxminStr)) {
        setting = CategoryGrading.Settings.LOWEST;
      } else if (JSON_CALCULATED_COLUMN_PROP_MAX.equals(propMaxminStr)) {
        setting = CategoryGrading.Settings.HIGHEST;
      } else {
        throw new IllegalArgumentException("Invalid 'maxmin' prop value '"+ propMaxminStr +"' in the Category Grading JSON: " + propMaxminStr);
      }
    } else {
      if (element.has(JSON_CALCULATED_COLUMN_PROP_MODE)) {
        String propModeStr = element.getString(JSON_CALCULATED_COLUMN_PROP_MODE);
        if (JSON_CALCULATED_COLUMN_PROP_PROPORTIONAL.equals(propModeStr)) {
          isProportional = true;
        } else if (JSON_CALCULATED_COLUMN_PROP_EQUAL.equals(propModeStr)) {
          isProportional = false;
        } else {
          throw new IllegalArgumentException("Invalid 'mode' prop value in the Category Grading JSON: " + propModeStr);
        }
      }
      
      if (element.has(JSON_CALCULATED_COLUMN_PROP_DROP_LOW)) {
        // getInt accepts numeric strings. A non-numeric value throws, so the formula is rejected.
        lowDrop = element.getInt(JSON_CALCULATED_COLUMN_PROP_DROP_LOW);
      }
      
      if (element.has(JSON_CALCULATED_COLUMN_PROP_DROP_HIGH)) {
        highDrop = element.getInt(JSON_CALCULATED_COLUMN_PROP_DROP_HIGH);
      }
    }
    
    Set<Id> excludeSubList = getExcludeList(element, aliases);
    // An element is marked excluded when its own id is in its exclude list. The full set is still
    // passed on so that sub-items can be filtered.
    boolean exclude = excludeSubList.contains(catId);
    if (!average) {
      // Without averaging, the constructor that takes no proportional flag is used, so the "mode"
      // setting has no effect in that case.
      return new CategoryGrading(catId, periodId, running, setting, lowDrop, highDrop, exclude, excludeSubList);
    }
    return new CategoryGrading(catId, periodId, running, isProportional, setting, lowDrop, highDrop, exclude, excludeSubList);
  }
  
  private static Set<Id> getExcludeList(JSONObject element, Map<String, Id> aliases) {
    Set<Id> excludeSubList = new HashSet<Id>();
    if (element.has(JSON_CALCULATED_COLUMN_PROP_EXCLUDE_LIST)) {
      JSONArray excludeList = element.getJSONArray(JSON_CALCULATED_COLUMN_PROP_EXCLUDE_LIST);
      // Exclude aliases that do not resolve are dropped silently, unlike element aliases.
      for(JSONObject excludeItem : (Iterable<JSONObject>)excludeList) {
        String excludeAlias = excludeItem.getString(JSON_CALCULATED_COLUMN_PROP_EXCLUDE_ALIAS);
        Id excludeId = aliases.get(excludeAlias);
        if(excludeId != null){
          excludeSubList.add(excludeId);
        }
      }
    }
    return excludeSubList;
  }
  
  private static CumulativeGrading buildAllFormula(JSONObject all, Map<String, Id> aliases, boolean running) {
    Id gradingPeriodId = null;
    if (all.has(JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS)) {
      Object pAliasObj = all.get(JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS);
      // The period alias is looked up as a raw Object, so a JSON number stays an Integer. It will
      // not match a String key of the aliases map and then throws below.
      gradingPeriodId = aliases.get(pAliasObj);
      
      if (null == gradingPeriodId) {
        throw new IllegalArgumentException("Alias value for grading period Id '" + pAliasObj + "' not found in the aliases map.");
      }
    }
    boolean average  =  all.getBoolean(JSON_CALCULATED_COLUMN_PROP_AVERAGE);
    return new SumAverageAllGrading(average, running, gradingPeriodId);
  }
  
  private static CumulativeGrading buildMaxMinAllFormula(JSONObject all, Map<String, Id> aliases, boolean max, boolean running) {
    Id gradingPeriodId = null;
    if (all.has(JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS)) {
      Object pAliasObj = all.get(JSON_CALCULATED_COLUMN_PROP_PERIOD_ALIAS);
      gradingPeriodId = aliases.get(pAliasObj);
      
      if (null == gradingPeriodId) {
        throw new IllegalArgumentException("Alias value for grading period Id '" + pAliasObj + "' not found in the aliases map.");
      }
    }
    
    return new MaxMinAllGrading(max, gradingPeriodId, running);
  }
  
  private static CumulativeGrading buildWeightFormula(JSONArray weights, Map<String, Id> aliases, boolean running) {
    List<WeightedCumulativeElement> gradings = new ArrayList<WeightedCumulativeElement>();
    
    for (JSONObject weightElement : (Iterable<JSONObject>)weights) {
      // Weights are stored as percentages. For example, 25 becomes 0.25.
      double weight = weightElement.getDouble(JSON_CALCULATED_COLUMN_PROP_WEIGHTS_WEIGHT) / 100d;
      JSONObject element = weightElement.getJSONObject(JSON_CALCULATED_COLUMN_PROP_WEIGHTS_ELEMENT);
      String type = element.getString(JSON_CALCULATED_COLUMN_PROP_TYPE);
      
      CumulativeGrading grading = null;
      if (JSON_CALCULATED_COLUMN_PROP_CATEGORY.equals(type)) {
        // Elements whose alias no longer resolves are omitted instead of failing. The remaining
        // weights are not rescaled, so they may no longer sum to 1.
        if (null != aliases.get(element.getString(JSON_CALCULATED_COLUMN_PROP_ALIAS))) {
          // Category elements inside a weighted formula are always built in averaging mode, so
          // "mode" applies here.
          grading = buildCategoryGrading(element, running, aliases, true);
        }
      } else if (JSON_CALCULATED_COLUMN_PROP_ITEM.equals(type)) {
        if (null != aliases.get(element.getString(JSON_CALCULATED_COLUMN_PROP_ALIAS))) {
          grading = buildItemGrading(element, aliases);
        }
      } else {
        throw new IllegalArgumentException("Invalid 'type' value in the Element JSON: " + type);
      }
      if (null != grading) {
        gradings.add(new WeightedCumulativeElement(grading, weight));
      }
    }
    
    return new WeightedGrading(gradings, running);
  }
  
  /**
   * Null object returned when a formula cannot be parsed. Its item set and result are null, so
   * callers must check for it before evaluating.
   */
  public static class NullCumulativeGrading implements CumulativeGrading {
    private String _errorMessage = null;
    
    public NullCumulativeGrading(){
      
    }
    
    public NullCumulativeGrading(String errorMessage) {
      _errorMessage = errorMessage;
    }
    
    public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
        return null;
    }
    
    public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) {
        return null;
    }
    
    public String toLocaleString(BookData bookData) {
        return "";
    }
    
    public String getErrorMessage() {
      // Never returns null. The no-argument constructor gives an empty message.
      return (null == _errorMessage ? "" : _errorMessage);
    }
  }
}
