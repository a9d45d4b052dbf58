/*
 * Holds one gradebook column read from an uploaded CSV: the course and item ids, the column title,
 * the matching GradableItem if one exists, and CsvGrade rows kept in upload order. Validation code
 * fills the flag fields, the invalid-grade text and the message. isCreate tells a new column,
 * whose id is Id.UNSET_ID, from an existing one. getGradesString turns the rows back into one
 * comma-separated line, unless a stored error string takes its place. Equality and hashing use
 * only the item id.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.platform.rest.receipt.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

public class CsvGradableItem {
	// providers
	private Id _courseId;

	private String _title;

	private Id _itemId;

	private GradableItem _item;

	// clients
	private String _invalidGrades = "";

	private boolean _someGradeIsValid = false;

	/**
	 * Starts true and stays true until a caller clears it, so an item whose rows were never
	 * checked reports nothing to upload.
	 */
	private boolean _noGradesToUpload = true;

	private boolean _titleModified = false;

	private boolean _showOverrideAndAttemptsChoices = false;

	private boolean _showAttemptsChoices = false;

	/**
	 * Rule kept per item in _nullHandlingRule; get matches its constants by name.
	 */
	public static enum NullHandlingRule {
		DO_NOTHING, OVERRIDE, NEEDS_GRADING, DELETE;

		/**
		 * Null maps to null, so an absent choice stays unset. Any other string must match a
		 * constant name exactly, case included, or Enum.valueOf throws IllegalArgumentException;
		 * "DELETE" works but "delete" throws.
		 */
		public static NullHandlingRule get(String value) {
			if (value == null) {
				return null;
			}
			return NullHandlingRule.valueOf(value);
		}
	}

	private NullHandlingRule _nullHandlingRule;

	private ArrayList<CsvGrade> _userGrades = new ArrayList<CsvGrade>();

	private LocalizableMessage _localizableMessage;

	private String _gradeErrorString = null;

	public Id getCourseId() {
		return _courseId;
	}

	public void setCourseId(Id id) {
		_courseId = id;
	}

	public Id getId() {
		return _itemId;
	}

	public void setId(Id id) {
		_itemId = id;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String _title) {
		this._title = _title;
	}

	public String getMessage() {
		return _localizableMessage == null ? null : _localizableMessage.getLocalizedMessage();
	}

	public LocalizableMessage getLocalizableMessage() {
		return _localizableMessage;
	}

	public void setLocalizableMessage(LocalizableMessage localizableMessage) {
		_localizableMessage = localizableMessage;
	}

	public String getInvalidGrades() {
		return _invalidGrades;
	}

	/**
	 * Adds a comma before every value, starting from the empty string: adding "3" then "7" gives
	 * ",3,7", so the result always starts with a comma once anything was added.
	 */
	public void addInvalidGrades(String iGrades) {
		_invalidGrades = _invalidGrades + "," + iGrades;
	}

	public boolean isSomeGradeIsValid() {
		return _someGradeIsValid;
	}

	public void setSomeGradeIsValid(boolean someGradeIsValid) {
		_someGradeIsValid = someGradeIsValid;
	}

	public boolean isNoGradesToUpload() {
		return _noGradesToUpload;
	}

	public void setNoGradesToUpload(boolean noGradesToUpload) {
		_noGradesToUpload = noGradesToUpload;
	}

	/**
	 * Title of the attached GradableItem, or the empty string when no item is attached, as for a
	 * column still to be created.
	 */
	public String getOriginalTitle() {
		if (_item != null) {
			return _item.getTitle();
		}
		return "";
	}

	/**
	 * True only when the id is set and equals Id.UNSET_ID; a null id gives false.
	 */
	public boolean isCreate() {
		return (_itemId != null && _itemId.equals(Id.UNSET_ID)) ? true : false;
	}

	public GradableItem getItem() {
		return _item;
	}

	public void setItem(GradableItem item) {
		_item = item;
	}

	/**
	 * The list is created with the object, so the null check matters only if it was ever cleared.
	 * Rows stay in the order added, which getGradesString and toString follow.
	 */
	public void addGrade(CsvGrade grade) {
		if (_userGrades == null) {
			_userGrades = new ArrayList<CsvGrade>();
		}
		_userGrades.add(grade);
	}

	public List<CsvGrade> getGrades() {
		return _userGrades;
	}

	public String getGradeErrorString() {
		return _gradeErrorString;
	}

	public void setGradeErrorString(String gradeString) {
		_gradeErrorString = gradeString;
	}

	public boolean isTitleModified() {
		return _titleModified;
	}

	public void setTitleModified(boolean titleModified) {
		this._titleModified = titleModified;
	}

	/**
	 * A stored error string replaces the built text completely. Otherwise each row adds its text
	 * input, or "-" when that is null, with commas between entries; the first entry follows a
	 * space because del starts as ' '. Rows with inputs "A", null and "85" give " A,-,85", and no
	 * rows give the empty string.
	 */
	public String getGradesString() {
		if (_gradeErrorString != null) {
			return _gradeErrorString;
		}
		StringBuilder sb = new StringBuilder();
		char del = ' ';
		for (CsvGrade grade : _userGrades) {
			if (grade.getTextInput() != null) {
				sb.append(del + grade.getTextInput());
				del = ',';
			} else {
				sb.append(del + "-");
				del = ',';
			}
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CsvGradableItem [ title[" + _title + "]\n");
		if (_itemId != null) {
			sb.append("\t id [" + _itemId.getExternalString() + "]\n");
		}
		sb.append("\t courseId [" + _courseId.getExternalString() + "]");
		for (CsvGrade grade : _userGrades) {
			sb.append("\n \t" + grade);
		}
		return sb.toString();
	}

	/**
	 * Two items are equal when their item ids are equal or both null, whatever their titles or
	 * grades; hashCode below uses the same single field, so the two agree in hash-based
	 * collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CsvGradableItem) {
			CsvGradableItem obj = (CsvGradableItem) o;
			return obj._itemId == null ? _itemId == null : obj._itemId.equals(_itemId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_itemId == null) ? 0 : _itemId.hashCode());
		return result;
	}

	public void setShowOverrideAndAttemptsChoices(boolean showOverrideAndAttemptsChoices) {
		_showOverrideAndAttemptsChoices = showOverrideAndAttemptsChoices;
	}

	public boolean isShowOverrideAndAttemptsChoices() {
		return _showOverrideAndAttemptsChoices;
	}

	public void setShowAttemptsChoices(boolean showAttemptsChoices) {
		this._showAttemptsChoices = showAttemptsChoices;
	}

	public boolean isShowAttemptsChoices() {
		return _showAttemptsChoices;
	}

	public void setNullHandlingRule(NullHandlingRule nullHandlingRule) {
		_nullHandlingRule = nullHandlingRule;
	}

	public NullHandlingRule getNullHandlingRule() {
		return _nullHandlingRule;
	}

}
