/*
 * Persists a calculated column's formula in the gradebook_formula table as JSON text tied to a
 * gradable item, with a row version. getFormula parses that JSON into a CumulativeGrading on first
 * use and caches it, passing the alias map held here. The JSON may arrive as text or as a
 * JSONObject; the object form is kept so the parse can start from it.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.cumulative.CumulativeGrading;
import blackboard.platform.gradebook2.cumulative.CumulativeGradingFormulaParser;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

@Table("gradebook_formula")
public class CumulativeGradingFormula extends AbstractIdentifiable {
	/**
	 * This is the data type description for the "gradebook_formula" table.
	 */
	public static final DataType DATA_TYPE = new DataType(CumulativeGradingFormula.class);

	@Column(value = "jsonFormula", lob = true, multiByte = true)
	private String _gradingFormula;

	/**
	 * Has no column mapping; only the JSONObject overload of setJsonFormula sets it.
	 */
	private JSONObject _jsonFormulaObject;

	@Column("gradebook_main_pk1")
	@RefersTo(value = GradableItem.class)
	private Id _itemId;

	@Column(value = "version")
	@UpdateUse(value = Use.None)
	private RowVersion _version;

	private CumulativeGrading _cumulativeGrading;

	private Map<String, Id> _aliases;

	public CumulativeGradingFormula() {
		_aliases = new HashMap<String, Id>();
	}

	public Id getItemId() {
		return _itemId;
	}

	public void setItemId(Id itemId) {
		_itemId = itemId;
	}

	/**
	 * Null is reported as the empty string, so callers never see null.
	 */
	public String getJsonFormula() {
		return (null == _gradingFormula) ? "" : _gradingFormula;
	}

	public void setJsonFormula(String gradingFormula) {
		_gradingFormula = gradingFormula;
	}

	/**
	 * Keeps both forms in step: the object for getFormula and its toString text for the
	 * jsonFormula column.
	 */
	public void setJsonFormula(JSONObject jsonFormula) {
		_jsonFormulaObject = jsonFormula;
		_gradingFormula = jsonFormula.toString();
	}

	/**
	 * The result is cached in _cumulativeGrading and returned on later calls without parsing
	 * again, so the formula and aliases need to be set before the first call. The JSONObject form
	 * is used when present; otherwise the stored text is parsed. Both paths receive the same alias
	 * map.
	 */
	public CumulativeGrading getFormula() {
		if (_cumulativeGrading != null) {
			return _cumulativeGrading;
		}

		// Check if we got json in raw format so we avoid some parsing.
		if (_jsonFormulaObject != null) {
			_cumulativeGrading = CumulativeGradingFormulaParser.parse(_jsonFormulaObject, _aliases, true);
		} else {
			_cumulativeGrading = CumulativeGradingFormulaParser.parse(_gradingFormula, _aliases);
		}
		return _cumulativeGrading;
	}

	/**
	 * Starts as the empty HashMap made in the constructor; setAliases replaces the whole map, so
	 * it must happen before getFormula for the new map to be used.
	 */
	public Map<String, Id> getAliases() {
		return _aliases;
	}

	public void setAliases(Map<String, Id> aliases) {
		this._aliases = aliases;
	}

	public RowVersion getVersion() {
		return _version;
	}

	public void setVersion(RowVersion version) {
		this._version = version;
	}
}
