package blackboard.platform.gradebook2.cumulative;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.rest.util.IdTORest;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

/**
 * Provides supporting functions for working with CumulativeGradingFormula.
 *
 */
public class CumulativeGradingFormulaUtil
{
    /**
     * Alias keys are classified by prefix only, so "gp_" must be tested before "i_" and "c_" in
     * getDataTypeForAliasMapKeyString; a key with none of the three prefixes is dropped by every
     * conversion in this class.
     */
    public static final String FORMULA_ALIAS_PREFIX_GRADING_PERIOD = "gp_";
    public static final String FORMULA_ALIAS_PREFIX_ITEM = "i_";
    public static final String FORMULA_ALIAS_PREFIX_CATEGORY = "c_";

    public CumulativeGradingFormulaUtil()
    {
        // currently a NO-OP constructor
    }

    /**
     * Identifies JSON-formatted column formulas that have not been upgraded to support
     * both Calculated columns and MathML formulas in the Blackboard Next UI.
     *
     * This should generally be used only in the processing of Blackboard Next REST API
     * transactions, or related processing. The need is in identifying the migration path
     * for a column with a formula that is still in the legacy format.
     *
     * @param formula
     * @return true if the input formula string only contains JSON text data to represent the calculation.
     */
    public static boolean isLegacyJsonOnlyFormula(String formula)
    {
        // Null, and anything StringUtil treats as empty, counts as legacy, so callers take the
        // JSON path for columns that have no formula yet.
        if (StringUtil.isEmpty(formula))
        {
            return true;//an empty formula is legitimately JSON-only
        }
        formula = formula.trim();

        // This is a shape check on the trimmed text (object or array delimiters), not a full
        // parse; malformed JSON can still return true and fail later in JSONObject.fromObject.
        return JSONUtils.mayBeJSON(formula);
    }
    
    /**
     * Upgrades the Calculated column formula to support
     * both Calculated columns and MathML formulas in the Blackboard Next UI.
     *
     * This should generally be used only in the processing of Blackboard Next REST API
     * transactions, or related processing. The need is in identifying the migration path
     * for a column with a formula that is still in the legacy format.
     *
     * @param formulaText
     * @param gradableItemId
     * @return the legacy formula wrapped in MathML if the item belongs to an Ultra course; otherwise the input formula unchanged.
     * @throws BbSecurityException 
     * @throws PersistenceException 
     */
    public static String getLegacyFormulaUpgradedIfUltraCourse(String formulaText, Id gradableItemId) throws PersistenceException, BbSecurityException
    {
        // An empty formula is returned as is, before any item or course lookup, so a null
        // gradableItemId is tolerated only in this case.
        if (StringUtil.isEmpty(formulaText))
        {
            return formulaText;
        }

        // The item lookup skips the security check; a missing item or course leads to a
        // NullPointerException on the next lines rather than a checked exception.
        GradableItem gItem = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem(gradableItemId);
        Course crs = CourseManagerFactory.getInstance().getCourse(gItem.getCourseId());
        if (!crs.getUltraStatus().isUltra())
        {//only upgrade if Ultra course
            return formulaText;
        }

        StringBuilder mathMlWrappedLegacyJson = new StringBuilder();

        mathMlWrappedLegacyJson.append("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
        mathMlWrappedLegacyJson.append("<ci>");

        // We are generating a ci tag using BBCalColElem for imported legacy formulas, the colType also has to be included
        // which for legacy formulas can be extracted from the JSON text

        try
        {
            // Precedence is weights, then maxmin, then an average flag under "all" or "selected";
            // "sum" is kept when none of these match. For example {"all":{"average":true}} gives
            // "avg", and {"weights":{},"maxmin":"max"} gives "wgt".
            String legacyCalculatedColumnType = "sum";//the value for an unrecognized column type

            JSONObject formulaJson = JSONObject.fromObject(formulaText);

            if (formulaJson.has("weights"))
            {
                legacyCalculatedColumnType = "wgt";
            } else if (formulaJson.has("maxmin")) {
                // The maxmin value is copied into the column type as written, apart from trimming,
                // so any string the JSON holds ends up in the ci element.
                legacyCalculatedColumnType = formulaJson.getString("maxmin").trim(); // strip out the surrounding white space.
            } else {
                boolean isColumnTypeAverage = false;
                if (formulaJson.has("all")) {
                    JSONObject all = formulaJson.getJSONObject("all");
                    if (all.has("average") && all.getBoolean("average"))
                    {//flag indicates the formula is average
                        isColumnTypeAverage = true;
                    }
                } else if (formulaJson.has("selected")) {
                    JSONObject selected = formulaJson.getJSONObject("selected");
                    if (selected.has("average") && selected.getBoolean("average"))
                    {//flag indicates the formula is average
                        isColumnTypeAverage = true;
                    }
                }

                if (isColumnTypeAverage)
                {
                    legacyCalculatedColumnType = "avg";
                }
            }

            // The untouched original JSON is embedded after the type, giving for example
            // @X@BBCalColElem(avg:{...})@X@ inside the ci element.
            mathMlWrappedLegacyJson.append("@X@BBCalColElem(");
            mathMlWrappedLegacyJson.append(legacyCalculatedColumnType);
            mathMlWrappedLegacyJson.append(":");
            mathMlWrappedLegacyJson.append(formulaText);
            mathMlWrappedLegacyJson.append(")@X@");
        }
        catch (JSONException je)
        {
            // A formula that is not a JSON object is reported as an IllegalArgumentException that
            // names the whole formula text and keeps the parse error as its cause.
            throw new IllegalArgumentException("Upgrade failed for calculated formula: " + formulaText, je);
        }

        mathMlWrappedLegacyJson.append("</ci>");
        mathMlWrappedLegacyJson.append("</math>");
        String mathMlJsonFormula = mathMlWrappedLegacyJson.toString();

        return mathMlJsonFormula;
    }

    /**
     * Converts a map of Id aliases to a map of IdTORest aliases, which can be encoded
     * to externally supported representations and formats (such as JSON) via annotation-driven
     * serializable framework
     *
     * @param aliasMap
     * @return IdTORest version of the input ID alias map.
     */
    public static Map<String, IdTORest> convertMapIdToIdTORest(Map<String, Id> aliasMap)
    {
        // A null input map yields an empty, mutable map rather than null; the same holds for the
        // other map conversions below.
        Map<String, IdTORest> newIdTORestMap = new HashMap<String, IdTORest>();

        if (aliasMap != null)
        {
            for (Map.Entry<String, Id> entry : aliasMap.entrySet())
            {
                String key = entry.getKey();
                Id value = entry.getValue();

                // Examine the incoming key string and attempt to determine the data type of the ID
                // not possible to trust either to be encoded in the value or just null check incoming

                DataType aliasKeyDataType = getDataTypeForAliasMapKeyString(key);

                // Entries whose key has no recognised prefix are left out; the Id value itself is
                // not checked and may be null.
                if (!DataType.NULL_DATA_TYPE.equals(aliasKeyDataType))
                {// Only add valid key/value pairs to output map
                    newIdTORestMap.put(key, new IdTORest(value));
                }
            }
        }

        return newIdTORestMap;
    }

    /**
     * Converts a map of IdTORest aliases to a map of Id aliases.
     *
     * @param aliasMap to be converted
     * @return Id version of the input IdTORest alias map.
     */
    public static Map<String, Id> convertMapIdTORestToId(Map<String, IdTORest> aliasMap)
    {
        Map<String, Id> newIdMap = new HashMap<String, Id>();

        if (aliasMap != null)
        {
            for (Map.Entry<String, IdTORest> entry : aliasMap.entrySet())
            {
                String key = entry.getKey();
                IdTORest value = entry.getValue();

                DataType aliasKeyDataType = getDataTypeForAliasMapKeyString(key);

                if (!DataType.NULL_DATA_TYPE.equals(aliasKeyDataType))
                {// Only add valid key/value pairs to output map
                    // The type recovered from the key prefix is used to rebuild the Id, so a key
                    // renamed to another prefix changes the resulting Id type; a null value here
                    // throws a NullPointerException.
                    newIdMap.put(key, value.getId(aliasKeyDataType));
                }
            }
        }

        return newIdMap;
    }

    /**
     * Parses text of the form "i_1=_123_1&gp_2=_45_1". Pairs without "=", with an unknown prefix
     * or with an empty value are skipped, and a later duplicate name overwrites an earlier one.
     */
    public static Map<String, Id> parseAliasesStrToMap(String aliasMapStr) throws PersistenceException
    {
        Map<String, Id> aliasMap = new HashMap<String, Id>();
        if (StringUtil.notEmpty(aliasMapStr))
        {
            String[] aliasesArray = aliasMapStr.trim().split("&");
            if (aliasesArray != null && aliasesArray.length > 0)
            {
                for (String element : aliasesArray)
                {
                    // Only the first two parts are used, so in "a=b=c" the "=c" is silently
                    // dropped.
                    String[] nameValue = element.split("=");
                    if (nameValue.length >= 2)
                    {
                        String name = nameValue[0].trim();
                        String value = nameValue[1].trim();

                        DataType aliasKeyDataType = getDataTypeForAliasMapKeyString(name);

                        if (!DataType.NULL_DATA_TYPE.equals(aliasKeyDataType) && StringUtil.notEmpty(value))
                        {
                            Id idValue = Id.generateId(aliasKeyDataType, value);
                            aliasMap.put(name, idValue);
                        }
                    }
                }
            }
        }

        return aliasMap;
    }

    /**
     * Given the key string for an alias in the formula, return back the DataType it maps to.
     *
     * NOTE: the key is the mapping name assigned to a alias, not an actual ID for the value be it item, category,
     * grading period, etc
     *
     * @param key from the incoming alias map.
     */
    protected static DataType getDataTypeForAliasMapKeyString(String key)
    {
        // A null key throws a NullPointerException here; an empty key returns NULL_DATA_TYPE.
        if (key.startsWith(FORMULA_ALIAS_PREFIX_GRADING_PERIOD))
        {
            return GradingPeriod.DATA_TYPE;
        }
        else if (key.startsWith(FORMULA_ALIAS_PREFIX_ITEM))
        {
            return GradableItem.DATA_TYPE;
        }
        else if (key.startsWith(FORMULA_ALIAS_PREFIX_CATEGORY))
        {
            return GradebookType.DATA_TYPE;
        }

        return DataType.NULL_DATA_TYPE;
    }

    public static Map<String, String> convertMapIdToDisplayValue(Map<String, Id> aliasMap)
    {
        Map<String, String> newDisplayValueMap = Maps.newHashMap();

        if (aliasMap != null)
        {
            for (Map.Entry<String, Id> entry : aliasMap.entrySet())
            {
                String key = entry.getKey();
                Id value = entry.getValue();

                DataType aliasKeyDataType = getDataTypeForAliasMapKeyString(key);

                if (!DataType.NULL_DATA_TYPE.equals(aliasKeyDataType))
                {// Only add valid key/value pairs to output map
                    newDisplayValueMap.put(key, getDisplayValueFromId(value));
                }
            }
        }

        return newDisplayValueMap;
    }

    /**
     * A null Id gives an empty string, a PkId gives its pk1 as text, and any other Id gives its
     * external string.
     */
    public static String getDisplayValueFromId(Id id)
    {
        if (id == null)
        {
            return "";
        }

        if (id instanceof PkId)
        {
            return IdWrapper.getPk1AsString(id);
        }
        return id.getExternalString();
    }
}
