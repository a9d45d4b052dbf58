/*
 * Wraps a BookData snapshot for CSV import: most getters forward to it, and the lookup helpers
 * scan its lists in order. The constructor calls addParentReferences on the BookData once, before
 * any lookup can run. setCsvGradableItem stores the parsed columns and, in the same call, derives
 * the usable subset; that subset stays null until the setter runs.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsvGradebookData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BookData _bd;

	private List<CsvGradableItem> _csvGradableItem;
	private List<CsvGradableItem> _usableCsvGradableItems;

	private String _userNames;

    /**
     * bd must not be null, since addParentReferences is called on it at once.
     */
    public CsvGradebookData(BookData bd) {
		_bd = bd;
		bd.addParentReferences();
	}

	public List<CourseUserInformation> getCourseUserInformation() {
		return _bd.getCourseUserInformation();
	}

	public List<GradableItem> getGradableItems() {
		return _bd.getGradableItems();
	}

	public List<GradebookType> getGradebookTypeLst() {
		return _bd.getGradebookTypes();
	}

	public List<GradingSchema> getGradingSchemas() {
		return _bd.getGradingSchemas();
	}

	public List<GradebookStudentInfoLayout> getStudentInfoLayout() {
		return _bd.getStudentInfoLayout();
	}

	public GradeWithAttemptScore get(Id studentId, Id itemId) {
		return _bd.get(studentId, itemId);
	}

	public Map<Id, AttemptStatus> getAttemptStatus() {
		return _bd.getAttemptStatus();
	}

	public List<CsvGradableItem> getCsvGradableItem() {
		return _csvGradableItem;
	}

	/**
	 * Rebuilds the usable list on every call. An item with no GradableItem is kept only if
	 * isCreate is true; an item with one is kept unless it uses anonymous grading. A new column,
	 * an unmatched existing id and an anonymous column give a list holding only the new column.
	 * Null or empty input is passed through as the same reference.
	 */
	public void setCsvGradableItem(List<CsvGradableItem> csvGradableItem) {
		_csvGradableItem = csvGradableItem;

		if (_csvGradableItem != null && !_csvGradableItem.isEmpty()) {
			_usableCsvGradableItems = new ArrayList<CsvGradableItem>();

			for (CsvGradableItem item : _csvGradableItem) {
				GradableItem gradableItem = item.getItem();

				if (gradableItem == null) {
					if (item.isCreate()) {
						_usableCsvGradableItems.add(item);
					}
					continue;
				}

				if (!gradableItem.isAnonymousGrading()) {
					_usableCsvGradableItems.add(item);
				}
			}
		} else {
			_usableCsvGradableItems = _csvGradableItem;
		}
	}

	public List<CsvGradableItem> getUsableCsvGradableItems() {
		return _usableCsvGradableItems;
	}

	public String getUserNames() {
		return _userNames;
	}

	public void setUserNames(String userNames) {
		_userNames = userNames;
	}

	/**
	 * Returns the first item whose id equals the argument, or null when none matches.
	 */
	public GradableItem getGradableItem(Id gradableItemId) {
		for (GradableItem item : _bd.getGradableItems()) {
			if (item.getId().equals(gradableItemId)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * User names match ignoring case and the first match wins; null comes back when none matches.
	 */
	public CourseUserInformation getCourseUserInformation(String userName) {
		for (CourseUserInformation userInfo : getCourseUserInformation()) {
			if (userInfo.getUserName().equalsIgnoreCase(userName)) {
				return userInfo;
			}
		}

		return null;
	}

	/**
	 * First schema whose scale type is TEXT, or null if the book has none.
	 */
	public GradingSchema getTextGradingSchema() {
		for (GradingSchema schema : getGradingSchemas()) {
			if (schema.getScaleType().equals(BaseGradingSchema.Type.TEXT)) {
				return schema;
			}
		}

		return null;
	}
}
