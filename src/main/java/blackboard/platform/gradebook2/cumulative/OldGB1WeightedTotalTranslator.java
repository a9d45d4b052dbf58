package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import static blackboard.platform.gradebook2.cumulative.CumulativeGradingFormulaParser.*;

/**
 * Builds the formula of a calculated column that came from the old grade book, which kept no
 * formula: a total of all columns, or a weighted total by the weights of the columns or of the
 * categories. The aliases are the external ids of the items and categories.
 */
public class OldGB1WeightedTotalTranslator
{
  /**
   * The translator holds no state, so one shared instance serves every caller.
   */
  private static final OldGB1WeightedTotalTranslator INSTANCE = new OldGB1WeightedTotalTranslator();

  public static OldGB1WeightedTotalTranslator get()
  {
    return INSTANCE;
  }

  public CumulativeGradingFormula getTotal(Id itemId)
  {
    JSONObject all = new JSONObject();
    // With average false, the formula is the plain sum of all columns rather than their mean.
    all.put(JSON_CALCULATED_COLUMN_PROP_AVERAGE, false);
    JSONObject json = new JSONObject();
    json.put(JSON_CALCULATED_COLUMN_PROP_RUNNING, false);
    json.put(JSON_CALCULATED_COLUMN_PROP_ALL, all);
    // A total refers to no single item or category, so its alias map is empty.
    return toFormula(itemId, json, new HashMap<String, Id>());
  }

  /**
   * Weights every category with a non-zero weight.
   */
  public CumulativeGradingFormula getCategoryWeighted(Id itemId, List<GradebookType> categories)
  {
    JSONArray weights = new JSONArray();
    Map<String, Id> aliases = new HashMap<String, Id>();
    for (GradebookType category : categories)
    {
      // Zero or negative weights are left out. If no category qualifies, the formula gets an empty
      // weights array rather than failing.
      if (category.getWeight() > 0)
      {
        weights.add(weight(JSON_CALCULATED_COLUMN_PROP_CATEGORY, category.getId(), category.getWeight(), aliases));
      }
    }
    return toWeighted(itemId, weights, aliases);
  }

  /**
   * Weights every column with a non-zero weight, leaving out the calculated column itself.
   */
  public CumulativeGradingFormula getItemWeighted(Id itemId, List<GradableItem> items)
  {
    JSONArray weights = new JSONArray();
    Map<String, Id> aliases = new HashMap<String, Id>();
    for (GradableItem item : items)
    {
      // Skipping the calculated column itself keeps its own total from feeding into it.
      if (item.getWeight() > 0 && !item.getId().equals(itemId))
      {
        weights.add(weight(JSON_CALCULATED_COLUMN_PROP_ITEM, item.getId(), item.getWeight(), aliases));
      }
    }
    return toWeighted(itemId, weights, aliases);
  }

  private JSONObject weight(String type, Id id, float weight, Map<String, Id> aliases)
  {
    String alias = id.toExternalString();
    // The alias is the id's external string. A repeated id overwrites the same map entry but still
    // adds a second weights element.
    aliases.put(alias, id);
    JSONObject element = new JSONObject();
    element.put(JSON_CALCULATED_COLUMN_PROP_TYPE, type);
    element.put(JSON_CALCULATED_COLUMN_PROP_ALIAS, alias);
    JSONObject weightElement = new JSONObject();
    // Weights are stored as given and not scaled to sum to 100. For example, 30 and 70 stay 30 and
    // 70.
    weightElement.put(JSON_CALCULATED_COLUMN_PROP_WEIGHTS_WEIGHT, weight);
    weightElement.put(JSON_CALCULATED_COLUMN_PROP_WEIGHTS_ELEMENT, element);
    return weightElement;
  }

  private CumulativeGradingFormula toWeighted(Id itemId, JSONArray weights, Map<String, Id> aliases)
  {
    JSONObject json = new JSONObject();
    json.put(JSON_CALCULATED_COLUMN_PROP_RUNNING, false);
    json.put(JSON_CALCULATED_COLUMN_PROP_WEIGHTS, weights);
    return toFormula(itemId, json, aliases);
  }

  private CumulativeGradingFormula toFormula(Id itemId, JSONObject json, Map<String, Id> aliases)
  {
    CumulativeGradingFormula formula = new CumulativeGradingFormula();
    formula.setItemId(itemId);
    formula.setAliases(aliases);
    formula.setJsonFormula(json);
    return formula;
  }
}
