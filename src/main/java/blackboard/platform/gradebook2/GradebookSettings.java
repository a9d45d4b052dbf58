/*
 * Holds one course's gradebook display and grading options as a persisted record, with each field
 * mapped to a column of the gradebook_settings table by its annotation. Accessors read and write
 * fields directly, with no validation. Defaults are set at construction: weighting by category,
 * two frozen columns, public-forced off, and a modified date taken from the clock. The modified
 * date is final and has only a getter, so it changes only if a caller mutates the returned
 * Calendar.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

import java.util.Calendar;

/**
 * The GradebookSettings object is a container for generic gradebook settings.
 */
@Table("gradebook_settings")
public class GradebookSettings extends AbstractIdentifiable {
  public static final DataType DATA_TYPE = new DataType(GradebookSettings.class);

  /**
   * Ties these settings to one course; nothing here checks that it is set before use.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  // Do we show first name then last name?
  @Column("fl_ind")
  private boolean _firstLastVisible;

  /**
   * Set independently of the first-last flag, so both, one or neither can be true at once.
   */
  @Column("lf_ind")
  private boolean _lastFirstVisible;

  @Column("sid_ind")
  private boolean _studentIdVisible;

  @Column("uid_ind")
  private boolean _userIdVisible;

  // Is the weighting determined by category or by item weights?
  @EnumValueMapping(values = { "C", "I" })
  public static enum WeightType {
    // The annotation lists one stored code per constant, in the same order as the constants.
    CATEGORY,
    ITEM
  }

  @Column("weighted_by_ind")
  private WeightType _weightType = WeightType.CATEGORY;

  /**
   * The setter has no bounds check, so zero or negative counts are stored as given.
   */
  @Column("num_frozen_columns")
  private int _numFrozenColumns = 2;

  /**
   * Calendar.getInstance() captures the time this object was built, and the getter hands out this
   * same instance.
   */
  @Column("date_grade_modified")
  @UpdateUse(Use.None)
  private final Calendar _gradeModifiedDate = Calendar.getInstance();

  @Column("default_custom_view_pk1")
  @RefersTo(GradebookCustomView.class)
  private Id _defaultCustomViewId;

  @Column("default_grading_period_pk1")
  @RefersTo(GradingPeriod.class)
  private Id _defaultGradingPeriodId;

  @Column("public_item_pk1")
  @RefersTo(GradableItem.class)
  private Id _publicItemId;

  /**
   * A Boolean wrapper, so a null loaded value is possible; isPublicForced reads null as false, and
   * the setter autoboxes a primitive, so it never stores null.
   */
  @Column("public_forced_ind")
  private Boolean _publicForced = Boolean.FALSE;

  public int getNumFrozenColumns() {
    return _numFrozenColumns;
  }

  public void setNumFrozenColumns(int numFrozenColumns) {
    this._numFrozenColumns = numFrozenColumns;
  }

  public Id getCourseId() {
    return _courseId;
  }

  public void setCourseId(Id id) {
    _courseId = id;
  }

  public boolean isFirstLastVisible() {
    return _firstLastVisible;
  }

  public void setFirstLastVisible(boolean firstLastVisible) {
    this._firstLastVisible = firstLastVisible;
  }

  public boolean isLastFirstVisible() {
    return _lastFirstVisible;
  }

  public void setLastFirstVisible(boolean lastFirstVisible) {
    this._lastFirstVisible = lastFirstVisible;
  }

  public boolean isStudentIdVisible() {
    return _studentIdVisible;
  }

  public void setStudentIdVisible(boolean studentIdVisible) {
    this._studentIdVisible = studentIdVisible;
  }

  public boolean isUserIdVisible() {
    return _userIdVisible;
  }

  public void setUserIdVisible(boolean userIdVisible) {
    this._userIdVisible = userIdVisible;
  }

  public WeightType getWeightType() {
    return _weightType;
  }

  public void setWeightType(WeightType weightType) {
    this._weightType = weightType;
  }

  public Id getDefaultCustomViewId() {
    return _defaultCustomViewId;
  }

  public void setDefaultCustomViewId(Id defaultCustomViewId) {
    this._defaultCustomViewId = defaultCustomViewId;
  }

  public Id getDefaultGradingPeriodId() {
    return _defaultGradingPeriodId;
  }

  public void setDefaultGradingPeriodId(Id defaultGradingPeriodId) {
    this._defaultGradingPeriodId = defaultGradingPeriodId;
  }

  public Id getPublicItemId() {
    return _publicItemId;
  }

  public void setPublicItemId(Id publicItemId) {
    this._publicItemId = publicItemId;
  }

  public boolean isPublicForced() {
    // Checking for null before unboxing avoids a NullPointerException, e.g. null gives false and
    // TRUE gives true.
    return _publicForced == null ? false : _publicForced;
  }

  public void setPublicForced(boolean publicForced) {
    this._publicForced = publicForced;
  }

  public Calendar getGradeModifiedDate() {
    return _gradeModifiedDate;
  }

}
