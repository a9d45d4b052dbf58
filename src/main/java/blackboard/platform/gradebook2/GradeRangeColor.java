package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * This class is the persistence object for Grade Range Colors
 */
@Table("gradebook_grade_color")
public class GradeRangeColor extends AbstractIdentifiable implements Comparable<GradeRangeColor> {
	/**
	 * The DataType of this object.
	 */
	public static final DataType DATA_TYPE = new DataType(GradeRangeColor.class);
	/**
	 * Default text color, used when a range has no color of its own.
	 */
	public static final String DEFAULT_FG_COLOR = "#000000";
	/**
	 * Default fill color, paired with DEFAULT_FG_COLOR.
	 */
	public static final String DEFAULT_BG_COLOR = "#FFFFFF";

	// Private Instance Fields
	@Column("gradebook_color_scheme_pk1")
	@RefersTo(GridColorScheme.class)
	private Id _gradebookColorSchemeId;

	/**
	 * A null bound leaves that end of the range open.
	 */
	@Column("lower_bound")
	private Double _lowerBound;

	@Column("upper_bound")
	private Double _upperBound;

	@Column("background_color")
	private String _bgColor;

	@Column("foreground_color")
	private String _fgColor;

	//Public Methods
	public Id getGradebookColorSchemeId() {
		return _gradebookColorSchemeId;
	}

	public void setGradebookColorSchemeId(Id gradebookColorSchemeId) {
		this._gradebookColorSchemeId = gradebookColorSchemeId;
	}

	public Double getLowerBound() {
		return _lowerBound;
	}

	public void setLowerBound(Double lowerBound) {
		// Lower must not exceed upper; equal bounds are allowed. The check runs only once the
		// other bound is set, so either bound can be set first.
		if (null != this._upperBound && null != lowerBound) {
			if (this._upperBound < lowerBound)
				throw new IllegalArgumentException("Incorrect upper and lower bounds");
		}
		this._lowerBound = lowerBound;
	}

	public Double getUpperBound() {
		return _upperBound;
	}

	public void setUpperBound(Double upperBound) {
		// Mirror of the check in setLowerBound: upper may equal lower but not fall below it.
		if (null != this._lowerBound && null != upperBound) {
			if (upperBound < this._lowerBound)
				throw new IllegalArgumentException("Incorrect upper and lower bounds");
		}
		this._upperBound = upperBound;
	}

	public String getBgColor() {
		return _bgColor;
	}

	public void setBgColor(String bgColor) {
		this._bgColor = bgColor;
	}

	public String getFgColor() {
		return _fgColor;
	}

	public void setFgColor(String fgColor) {
		this._fgColor = fgColor;
	}

	/**
	 * This compareTo method is NOT consistent with equals, but this should resolve correctly into a "numerical range"
	 * Sort by Upper.  If null, sort by lowerbound
	 */
	@Override
	public int compareTo(GradeRangeColor toCompare) {
		// Kept as a double and mapped to -1, 0 or 1, because casting the difference to int would
		// truncate: 1.5 - 2.0 = -0.5 would become 0 and compare as equal.
		double sign;
		// Sort by upper bound, treat null as infinity.
		if (null == this._upperBound) {
			// A null upper bound counts as infinity, so an open-topped range sorts after any range
			// with an upper bound.
			if (toCompare._upperBound != null)
				return 1;
			else {
				// If both are null, compare by lower bound
				sign = this._lowerBound - toCompare._lowerBound;
				// Only reached when both upper bounds are null, so lower bounds decide the order
				// and both must be set.
				if (0 == sign)
					return 0;
				return sign > 0 ? 1 : -1;
			}
		} else if (null == this._lowerBound) {
			// A null lower bound counts as negative infinity and sorts first.
			if (toCompare._lowerBound != null)
				return -1;
			else {
				// If both are null, compare by upper bound
				sign = this._upperBound - toCompare._upperBound;
				if (0 == sign)
					return 0;
				return sign > 0 ? 1 : -1;
			}
			//Sort by lowerBound, treat nulls as negative infinity
		} else if (null == toCompare._lowerBound)
			return 1;
		else if (null == toCompare._upperBound)
			return -1;
		else {
			// Here, by process of elimination we know the upperBound has a value
			sign = this._upperBound - toCompare._upperBound;
			// Ranges with both bounds set are ordered by upper bound only, so 0-50 and 40-50
			// compare as 0 even though equals differs.
			if (0 == sign)
				return 0;
			return sign > 0 ? 1 : -1;
		}
	}

}
