/*
 * Represents one gradebook column stored in the gradebook_main table: each annotated field maps to
 * a database column, and the unannotated fields cache objects loaded on demand. Getters lazily
 * fetch related data through DAOs and managers (score provider, course content, grading schema,
 * delegated graders, external-grade and public-forced flags) and keep the result on the instance.
 * Possible points can be overridden while the tool-computed value is kept aside, so it can be
 * restored later. User-entered grades are turned into numeric scores through the grading schema,
 * and titles, dates and points are turned into display text through resource bundles and the
 * current locale.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.Positionable;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.impl.CumulativeGradingFormulaDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.impl.GradebookTypeDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.gradebook2.impl.ScoreProviderDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.validation.constraints.Length;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Table(value = "gradebook_main")
public class GradableItem extends AbstractIdentifiable implements
		ScoreProviderTool.GradableItemInfo, Positionable {
  /**
   * Single-letter codes stored for the two enums below. "A" appears twice because AFTER_ALL_GRADED
   * and AVERAGE belong to different enums, stored in anon_grading_rel_crit and calculated_ind
   * respectively.
   */
  public static final String ENUM_AFTER_ALL_GRADED = "A";
  public static final String ENUM_ON_DATE = "D";
  public static final String ENUM_TOTAL = "T";
  public static final String ENUM_WEIGHTED_TOTAL = "W";
  public static final String ENUM_NON_CALCULATED = "N";
  public static final String ENUM_AVERAGE = "A";
  public static final String ENUM_MINMAX = "M";
  public static final String ENUM_CUSTOM = "C";

  /**
   * The code list follows the declaration order of the constants, and fromEnumString uses the same
   * pairing: AFTER_ALL_GRADED is "A" and ON_DATE is "D".
   */
  @EnumValueMapping(values = { "A", "D" })
  public enum AnonymousGradingReleaseCriteria {
    // Display order differs from declaration order: ON_DATE is shown first (1) and
    // AFTER_ALL_GRADED second (2).
    AFTER_ALL_GRADED(2), ON_DATE(1);

    private final int _displayOrder;

    AnonymousGradingReleaseCriteria(int displayOrder) {
      this._displayOrder = displayOrder;
    }

    public int getDisplayOrder() {
      return this._displayOrder;
    }

    // Matches the constant name, since toString is not overridden here, so "ON_DATE" works and "D"
    // does not. An unknown or null name gives null.
    public static AnonymousGradingReleaseCriteria fromToString(String name) {
      for (AnonymousGradingReleaseCriteria type : values()) {
        if (type.toString().equals(name)) {
          return type;
        }
      }
      return null;
    }

    // Maps a stored code to its constant. The argument must be non-null because equals is called
    // on it, and any other code returns null.
    public static AnonymousGradingReleaseCriteria fromEnumString(String enumValue) {
      if (enumValue.equals("A"))
        return AFTER_ALL_GRADED;
      if (enumValue.equals("D"))
        return ON_DATE;
      return null;
    }
  }

  /**
   * Kept only for callers of the old API; it always returns null.
   */
  @Deprecated
  public ReconciliationMode getAutomaticReconciliationMode() {
    return null;
  }

  /**
   * Stored codes in declaration order: TOTAL "T", WEIGHTED_TOTAL "W", NON_CALCULATED "N", AVERAGE
   * "A", MINMAX "M", CUSTOM "C".
   */
  @EnumValueMapping(values = { "T", "W", "N", "A", "M", "C" })
  public enum CalculationType {
    TOTAL, WEIGHTED_TOTAL, NON_CALCULATED, AVERAGE, MINMAX, CUSTOM;

    // Looks up by constant name such as "WEIGHTED_TOTAL". A miss or a null argument returns null.
    public static CalculationType fromToString(String name) {
      for (CalculationType type : values()) {
        if (type.toString().equals(name)) {
          return type;
        }
      }
      return null;
    }

    // Reverse of the stored code mapping. An unrecognised code returns null, and a null code
    // throws because equals is called on it.
    public static CalculationType fromEnumString(String enumValue) {
      if (enumValue.equals("T"))
        return TOTAL;
      if (enumValue.equals("W"))
        return WEIGHTED_TOTAL;
      if (enumValue.equals("N"))
        return NON_CALCULATED;
      if (enumValue.equals("A"))
        return AVERAGE;
      if (enumValue.equals("M"))
        return MINMAX;
      if (enumValue.equals("C"))
        return CUSTOM;
      return null;
    }
  }

  /**
   * Stored as integers 1 to 5. Each constant carries its own code in _dbValue, and fromDbValue
   * maps the codes back.
   */
  @EnumValueMapping(values = { "1", "2", "3", "4", "5" }, integer = true)
  public static enum AttemptAggregationModel {
    // Each constant pairs a display name, which is also its toString and bundle key suffix, with
    // its database code.
    LAST("Last", "1"), HIGHEST("Highest", "2"), LOWEST("Lowest", "3"), FIRST(
        "First", "4"), AVERAGE("Average", "5");
    private final String _name;
    private final String _dbValue;
    // Same bundle name that getDisplayName passes as a literal.
    private static final String BUNDLE_NAME = "gradebook2";

    AttemptAggregationModel(String name, String dbValue) {
      this._name = name;
      this._dbValue = dbValue;
    }

    // Case-sensitive match on the display name: "Highest" gives HIGHEST, while "HIGHEST" or
    // "highest" gives null.
    public static AttemptAggregationModel fromName(String name) {
      for (AttemptAggregationModel model : values()) {
        if (model._name.equals(name))
          return model;
      }
      return null;
    }

    // Parses the stored text before mapping, so "3" gives LOWEST, "9" gives null, and non-numeric
    // text throws NumberFormatException.
    public static AttemptAggregationModel fromEnumString(String enumVal) {
      int dbValue = Integer.parseInt(enumVal);
      return fromDbValue(dbValue);
    }

    // Codes outside 1 to 5 fall through the switch and return null.
    public static AttemptAggregationModel fromDbValue(int dbValue) {
      switch (dbValue) {
        case 1:
          return LAST;
        case 2:
          return HIGHEST;
        case 3:
          return LOWEST;
        case 4:
          return FIRST;
        case 5:
          return AVERAGE;
      }
      return null;
    }

    // Overridden to return the display name, so toString gives "Last" rather than "LAST".
    // Enum.valueOf still needs the upper-case constant name.
    public String toString() {
      return this._name;
    }

    public String getValue() {
      return this._name;
    }

    public String getDbValue() {
      return this._dbValue;
    }

    // Builds a key such as "Attempt.Aggregation.Model.Average" and resolves it in the gradebook2
    // bundle for the current locale.
    public String getDisplayName() {
      return BundleManagerFactory.getInstance().getBundle("gradebook2")
          .getString("Attempt.Aggregation.Model." + this._name);
    }

    // Collects the constants by reflection instead of values(). Enum constants are public static
    // fields of the enum's own type, so the instanceof filter keeps only them. f.get ignores its
    // argument for static fields. The contains check drops duplicates. Result order follows
    // Class.getFields, which the JDK does not promise to be declaration order.
    public static AttemptAggregationModel[] getValues() {
      try {
        Class<?> enumClass = AttemptAggregationModel.class;
        Field[] fields = enumClass.getFields();
        List<AttemptAggregationModel> list = new ArrayList<AttemptAggregationModel>(
            fields.length);
        for (Field f : fields) {
          if ((Modifier.isStatic(f.getModifiers()))
              && ((f.get(enumClass) instanceof AttemptAggregationModel))) {
            AttemptAggregationModel val = (AttemptAggregationModel) f
                .get(enumClass);

            if (!list.contains(val)) {
              list.add(val);
            }
          }
        }

        // Creates a typed array of exactly list.size() elements, so toArray fills it in place and
        // the cast to AttemptAggregationModel[] holds.
        int[] arrayDims = { list.size() };
        return (AttemptAggregationModel[]) list
            .toArray((Object[]) Array.newInstance(enumClass, arrayDims));
      } catch (IllegalAccessException ignored) {
        ignored.printStackTrace();
      }
      // Reached only after an IllegalAccessException; callers then get an empty array rather than
      // null.
      return new AttemptAggregationModel[0];
    }
  }

  public static final DataType DATA_TYPE = new DataType(GradableItem.class);

  public static final String LINK_ID_PLACE_HOLDER = "@X@";

  @Column(value = "crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column(value = "batch_uid")
  private String _batchUid;

  @Column(value = "title", multiByte = true)
  private String _title;

  @Column(value = "display_title", multiByte = true)
  private String _displayTitle;

  /**
   * Stays -1 until a position is assigned or loaded.
   */
  @Column(value = "position")
  private int _position = -1;

  @Column(value = "deleted_ind")
  private boolean _deleted;

  @Column(value = "gradebook_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _gradingSchemaId;

  @Column(value = "secondary_translator_pk1")
  @RefersTo(GradingSchema.class)
  private Id _secondaryGradingSchemaId;

  /**
   * Row version used by getVersion and setVersion, both of which refuse null. A new item starts at
   * version 1.
   */
  @Column(value = "version")
  private RowVersion _bookVersionNumber = new RowVersion(1L);

  /**
   * When _toolComputedPoints is non-null, this field holds a manual override, and the tool's own
   * value sits in _toolComputedPoints.
   */
  @Column(value = "possible")
  private double _points = 0.0D;

  /**
   * Null means no override is active. setOverridePoints fills it and revertOverriddenPoints clears
   * it.
   */
  @Column(value = "tool_computed_points")
  private Double _toolComputedPoints = null;

  /**
   * Boxed, so the stored value may be null or NaN. getWeight turns both into 0.
   */
  @Column(value = "weight")
  private Float _weight = 0.0F;

  @Column(value = "scorable_ind")
  private boolean _scorable = true;

  @Column(value = "calculated_ind")
  private CalculationType _calculatedInd = CalculationType.NON_CALCULATED;

  @Column(value = "aggregation_model")
  private AttemptAggregationModel _aggregationModel = AttemptAggregationModel.LAST;

  @Column(value = "hide_attempt_ind")
  private boolean _hideAttempt;

  @Column(value = "visible_ind")
  private boolean _visibleToStudents;

  @Column(value = "visible_in_book_ind")
  @UpdateUse(Use.None)
  private boolean _visibleInBook = true;

  @Column(value = "visible_in_all_terms_ind")
  @UpdateUse(Use.None)
  private boolean _visibleInAllTerms;

  @Column(value = "stat_visible_to_stu_ind")
  private boolean _showStatsToStudent;

  @Column(value = { "description", "description_type" }, multiByte = true)
  private FormattedText _description;

  @Column(value = "date_added", def = "date_added")
  @UpdateUse(Use.None)
  private Calendar _dateAdded;

  @Column(value = "date_modified")
  private Calendar _dateModified;

  @Column(value = "due_date", def = "due_date")
  private Calendar _dueDate;

  @Column(value = "gradebook_type_pk1")
  @RefersTo(GradebookType.class)
  private Id _categoryId;

  @Column(value = "linkrefid")
  @UpdateUse(Use.None)
  private String _linkId;

  @Column(value = "ext_asmt_analysis_url")
  @UpdateUse(Use.None)
  private String _analysisUrl;

  @Column(value = "ext_atmpt_handler_url")
  @UpdateUse(Use.None)
  private String _externalAttemptHandlerUrl;

  @Column(value = "score_provider_handle")
  @UpdateUse(Use.None)
  private String _scoreProviderHandle;

  /**
   * Cache filled by getScoreProvider from _scoreProviderHandle; it is not a mapped column.
   */
  private ScoreProvider _scoreProvider;

  @Column(value = "course_contents_pk1")
  @RefersTo(Content.class)
  @UpdateUse(Use.None)
  private Id _courseContentId;

  @Column(value = "qti_asi_data_pk1")
  @RefersTo(value = Object.class, name = "blackboard.data.qti.asi.AsiObject")
  @UpdateUse(Use.None)
  private Id _assessmentId;

  @Column(value = "single_attempt_ind")
  private boolean _singleAttempt;

  @Column(value = "user_created_ind")
  @UpdateUse(Use.None)
  private boolean _userCreatedColumn;

  /**
   * Cached schema object. loadGradingSchema replaces it whenever its id differs from
   * _gradingSchemaId.
   */
  private GradingSchema _gradingSchema;

  @Column(value = "grading_term_pk1")
  @RefersTo(GradingPeriod.class)
  private Id _gradingPeriodId;

  /**
   * This field and the next have no column annotation and are held only in memory.
   */
  private String _category;
  private Integer _newPosition;

  @Column(value = "limited_attendance_ind")
  @UpdateUse(Use.None)
  private boolean _limitedAttendance = false;

  /**
   * 0 means unlimited attempts and 1 means a single attempt, as isAllowUnlimitedAttempts and
   * isAllowMultipleAttempts read it.
   */
  @Column(value = "multiple_attempts")
  private int _maxAttempts;

  @Column(value = "grading_decimal_places")
  private Integer _gradingDecimalPlaces;

  /**
   * Boxed and possibly null. isDelegatedGrading and isAnonymousGrading read null as false.
   */
  @Column(value = "delegated_grading_ind")
  private Boolean _delegatedGrading = Boolean.valueOf(false);

  @Column(value = "anonymous_grading_ind")
  private Boolean _anonymousGrading = Boolean.valueOf(false);

  @Column(value = "anon_grading_release_date")
  private Calendar _anonymousGradingReleaseDate = null;

  @Column(value = "anon_grading_rel_crit")
  private AnonymousGradingReleaseCriteria _anonymousGradingReleaseCriteria = null;

  /**
   * Separates "not yet loaded" from "loaded and found nothing", so a missing content row is not
   * queried again.
   */
  private boolean _courseContentLoaded = false;

  private Content _courseContent = null;

  /**
   * Null both before loading and whenever delegated grading is off. getDelegatedGraders fills it
   * or clears it.
   */
  private Set<DelegatedGrader> _delegatedGraders = null;

  /**
   * Lazily computed flags. Null means not yet asked; see getIsExternalGrade and getIsPublicForced.
   */
  private Boolean _isExternalGrade = null;

  private Boolean _isPublicForced = null;

  /**
   * An empty handle returns null without a lookup. Otherwise the provider is fetched by handle
   * once and kept; a null lookup result is not cached, so the next call tries again.
   */
  public ScoreProvider getScoreProvider() {
    if (StringUtil.isEmpty(this._scoreProviderHandle))
      return null;
    if (null == this._scoreProvider) {
      this._scoreProvider = ScoreProviderDAO.get().getByHandle(
          this._scoreProviderHandle);
    }
    return this._scoreProvider;
  }

  public CalculationType getCalculatedInd() {
    return this._calculatedInd;
  }

  public void setCalculatedInd(CalculationType ind) {
    this._calculatedInd = ind;
  }

  public Id getCategoryId() {
    return this._categoryId;
  }

  public void setCategoryId(Id categoryId) {
    this._categoryId = categoryId;
  }

  public Calendar getDateAdded() {
    return this._dateAdded;
  }

  public void setDateAdded(Calendar date_added) {
    this._dateAdded = date_added;
  }

  public Calendar getDueDate() {
    return this._dueDate;
  }

  /**
   * A null date yields the localised "gradebook.none" text from the gradebook2 bundle. Any other
   * date is formatted in the medium style of the current locale.
   */
  private String getFormattedDate(Calendar date) {
    if (date == null) {
      BundleManager bundleManager = BundleManagerFactory.getInstance();
      BbResourceBundle resourceBundle = bundleManager
          .getBundle("gradebook2");

      return resourceBundle.getString("gradebook.none");
    }

    return LocaleManagerFactory.getInstance().getLocale().formatDate(
        date.getTime(), BbLocale.Date.MEDIUM);
  }

  public String getFormattedDateAdded() {
    return getFormattedDate(this._dateAdded);
  }

  public String getFormattedDueDate() {
    return getFormattedDate(this._dueDate);
  }

  public void setDueDate(Calendar due_date) {
    this._dueDate = due_date;
  }

  public boolean isDueDateSet() {
    return this._dueDate != null;
  }

  @Length(max = 2000, message = "grade.item.validation.description.provider.handle.length")
  public FormattedText getDescription() {
    return this._description;
  }

  public void setDescription(FormattedText _description) {
    this._description = _description;
  }

  /**
   * The description text is treated as a possible key in the gradebook bundle. When the lookup
   * returns something other than the text itself, a new FormattedText with the original type
   * carries the resolved string. Otherwise the stored object is returned unchanged, and a null
   * description gives an empty FormattedText.
   */
  public FormattedText getDescriptionForDisplay() {
    if (this._description == null) {
      return new FormattedText();
    }

    String text = this._description.getText();
    if (text != null) {
      String value = BundleManagerFactory.getInstance()
          .getBundle("gradebook").getStringWithDefault(text);
      if (!text.equals(value)) {
        return new FormattedText(value,
            this._description.getType());
      }

    }

    return this._description;
  }

  public AttemptAggregationModel getAggregationModel() {
    return this._aggregationModel;
  }

  public void setAggregationModel(AttemptAggregationModel model) {
    this._aggregationModel = model;
  }

  public boolean isHideAttempt() {
    return this._hideAttempt;
  }

  public void setHideAttempt(boolean attempt) {
    this._hideAttempt = attempt;
  }

  public boolean isScorable() {
    return this._scorable;
  }

  public void setScorable(boolean scorable) {
    this._scorable = scorable;
  }

  public Id getCourseId() {
    return this._courseId;
  }

  public void setCourseId(Id courseId) {
    this._courseId = courseId;
  }

  @Length(max = 256, message = "gradebook.validation.column.batchuid.length")
  public String getBatchUid() {
    return this._batchUid;
  }

  public void setBatchUid(String batchUid) {
    this._batchUid = batchUid;
  }

  /**
   * Non-calculated columns return the raw title. A calculated column returns it raw too, unless it
   * starts with "OutcomeDefinition"; then it is resolved as a key in the gradebook bundle. A
   * calculated column titled "Final" returns "Final".
   */
  @Length(max = 333, message = "grade.item.validation.column.title.length")
  public String getTitle() {
    if (this._calculatedInd == CalculationType.NON_CALCULATED)
      return this._title;
    if (null == this._title) {
      return null;
    }

    String outcomeDefinitionKey = "OutcomeDefinition";
    if (!this._title.startsWith(outcomeDefinitionKey)) {
      return this._title;
    }

    BundleManager bundleManager = BundleManagerFactory.getInstance();
    BbResourceBundle resourceBundle = bundleManager
        .getBundle("gradebook");

    return resourceBundle.getString(this._title);
  }

  /**
   * Uses the raw title as the message key whatever the calculation type, unlike getTitle.
   */
  public LocalizableMessage getLocalizableTitle() {
    return new LocalizableMessage("gradebook", this._title, null);
  }

  public void setTitle(String title) {
    this._title = title;
  }

  @Length(max = 333, message = "grade.item.validation.display.title.length")
  public String getDisplayTitle() {
    return this._displayTitle;
  }

  public void setDisplayTitle(String displayTitle) {
    this._displayTitle = displayTitle;
  }

  public int getPosition() {
    return this._position;
  }

  public int getMaxAttempts() {
    return this._maxAttempts;
  }

  /**
   * Falls back to getTitle when the display title is null or empty, so a calculated column's
   * bundle lookup applies there too.
   */
  public String getDisplayColumnName() {
    return (getDisplayTitle() == null) || (getDisplayTitle().length() == 0) ? getTitle()
        : getDisplayTitle();
  }

  public void setPosition(int _position) {
    this._position = _position;
  }

  public Integer getNewPosition() {
    return this._newPosition;
  }

  public void setNewPosition(Integer newPosition) {
    this._newPosition = newPosition;
  }

  public void setMaxAttempts(int multipleAttempts) {
    this._maxAttempts = multipleAttempts;
  }

  /**
   * The row version must be set. A null version throws IllegalStateException instead of returning
   * a default.
   */
  public long getVersion() {
    if (this._bookVersionNumber == null) {
      throw new IllegalStateException();
    }
    return this._bookVersionNumber.getValue();
  }

  public void setVersion(RowVersion bookVersionNumber) {
    if (bookVersionNumber == null) {
      throw new IllegalStateException();
    }
    this._bookVersionNumber = bookVersionNumber;
  }

  public boolean isCalculated() {
    return this._calculatedInd != CalculationType.NON_CALCULATED;
  }

  public Id getGradingSchemaId() {
    return this._gradingSchemaId;
  }

  public void setGradingSchemaId(Id gradingSchemaId) {
    this._gradingSchemaId = gradingSchemaId;
  }

  public Id getSecondaryGradingSchemaId() {
    return this._secondaryGradingSchemaId;
  }

  public void setSecondaryGradingSchemaId(Id gradingSchemaId) {
    this._secondaryGradingSchemaId = gradingSchemaId;
  }

  /**
   * Returns the effective value, which is the override when one is active.
   */
  public double getPoints() {
    return this._points;
  }

  public String getDisplayPoints() {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    return locale.formatNumber(this._points);
  }

  /**
   * While an override is active, the new value replaces the saved tool value and the override
   * stays visible. Example: points 10, then setOverridePoints(20) gives tool 10 and points 20;
   * setPoints(15) then gives tool 15 while points stay 20; revertOverriddenPoints finally gives
   * points 15 and tool null.
   */
  public void setPoints(double points) {
    if (this._toolComputedPoints != null) {
      this._toolComputedPoints = new Double(points);
    } else
      this._points = points;
  }

  /**
   * Only the first override saves the current points, so repeated overrides keep the original tool
   * value for revertOverriddenPoints.
   */
  public void setOverridePoints(double points) {
    if (this._toolComputedPoints == null) {
      this._toolComputedPoints = new Double(this._points);
    }
    this._points = points;
  }

  /**
   * Does nothing when no override is active. Otherwise the saved tool value is restored and the
   * override marker is cleared.
   */
  public void revertOverriddenPoints() {
    if (this._toolComputedPoints == null)
      return;
    this._points = this._toolComputedPoints.doubleValue();
    this._toolComputedPoints = null;
  }

  public boolean isDeleted() {
    return this._deleted;
  }

  public void setDeleted(boolean deleted) {
    this._deleted = deleted;
  }

  /**
   * Prints the course id's external string, or "(null)", plus version, raw title and position.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("GradableItem[");
    sb.append("[bookID(courseId):").append(
        this._courseId == null ? "(null)" : this._courseId.getExternalString())
        .append("]");
    sb.append("[bookVersion:").append(this._bookVersionNumber).append("]");
    sb.append("[title:").append(this._title).append("]");
    sb.append("[position:").append(this._position).append("]");
    sb.append("]");
    return sb.toString();
  }

  /**
   * Requires an id to be set, since the result of getId is dereferenced.
   */
  public String getExternalId() {
    return getId().toExternalString();
  }

  public Calendar getDateModified() {
    return this._dateModified;
  }

  public void setDateModified(Calendar dateModified) {
    this._dateModified = dateModified;
  }

  @Length(max = 255, message = "grade.item.validation.link.ref.id.length")
  public String getLinkId() {
    return this._linkId;
  }

  public void setLinkId(String linkId) {
    this._linkId = linkId;
  }

  @Length(max = 255, message = "grade.item.validation.ext.analysis.url.length")
  public String getExternalAnalysisUrl() {
    return this._analysisUrl;
  }

  public void setExternalAnalysisUrl(String analysisUrl) {
    this._analysisUrl = analysisUrl;
  }

  @Length(max = 255, message = "grade.item.validation.attempt.handler.url.length")
  public String getExternalAttemptHandlerUrl() {
    return this._externalAttemptHandlerUrl;
  }

  public void setExternalAttemptHandlerUrl(
      String externalAttemptHandler) {
    this._externalAttemptHandlerUrl = externalAttemptHandler;
  }

  public Id getCourseContentId() {
    return this._courseContentId;
  }

  public void setCourseContentId(Id courseContentId) {
    this._courseContentId = courseContentId;
  }

  /**
   * Loads at most once after a successful or key-not-found lookup. A missing row leaves null and
   * sets the loaded flag. Other persistence failures are rethrown unchecked before the flag is
   * set, so a later call retries. A null content id returns null without setting the flag.
   */
  public Content getCourseContent() {
    if (this._courseContentLoaded) {
      return this._courseContent;
    }

    if (this._courseContentId == null) {
      return null;
    }
    try {
      this._courseContent = ContentDbLoader.Default.getInstance()
          .loadById(this._courseContentId);
    } catch (KeyNotFoundException localKeyNotFoundException) {
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }

    this._courseContentLoaded = true;
    return this._courseContent;
  }

  public Id getAssessmentId() {
    return this._assessmentId;
  }

  public void setAssessmentId(Id assessmentId) {
    this._assessmentId = assessmentId;
  }

  @Deprecated
  public boolean isSingleAttempt() {
    return this._singleAttempt;
  }

  @Deprecated
  public void setSingleAttempt(boolean singleAttempt) {
    this._singleAttempt = singleAttempt;
  }

  /**
   * Manual means not tied to content, an assessment or a link id, and not calculated. All four
   * conditions must hold.
   */
  public boolean isManual() {
    return (!Id.isValid(this._courseContentId))
        && (!Id.isValid(this._assessmentId))
        && (StringUtil.isEmpty(this._linkId)) && (!isCalculated());
  }

  @Length(max = 65, message = "grade.item.validation.score.provider.handle.length")
  public String getScoreProviderHandle() {
    return this._scoreProviderHandle;
  }

  public void setScoreProviderHandle(String scoreProviderHandle) {
    this._scoreProviderHandle = scoreProviderHandle;
  }

  public void setGradingSchema(GradingSchema schema) {
    this._gradingSchema = schema;
  }

  public GradingSchema getGradingSchema() {
    return this._gradingSchema;
  }

  /**
   * With no valid schema id, this returns whatever setGradingSchema stored, possibly null.
   * Otherwise it reloads when the cached schema is missing or has another id, then initialises its
   * symbols. If the id is not found, the error is logged and the previous cached value, possibly
   * null, is returned.
   */
  public GradingSchema loadGradingSchema() {
    if (!Id.isValid(this._gradingSchemaId)) {
      return this._gradingSchema;
    }
    if ((null == this._gradingSchema)
        || (!this._gradingSchemaId.equals(this._gradingSchema.getId()))) {
      try {
        this._gradingSchema = GradingSchemaDAO.get().loadById(
            getGradingSchemaId());
        this._gradingSchema.initSymbols();
      } catch (KeyNotFoundException localKeyNotFoundException) {
        LogServiceFactory.getInstance().logError(
            "could not find associated schema", localKeyNotFoundException);
      }
    }
    return this._gradingSchema;
  }

  public String getSchemaValue(Double score) {
    return getSchemaValue(score, null);
  }

  /**
   * A null pointsPossible defaults to this item's effective points. The schema comes from
   * loadGradingSchema, so it must resolve to non-null.
   */
  public String getSchemaValue(Double score, Double pointsPossible) {
    if (null == pointsPossible) {
      pointsPossible = Double.valueOf(getPoints());
    }
    return loadGradingSchema().getSchemaValue(score,
        pointsPossible.doubleValue());
  }

  /**
   * Uses the cached schema from getGradingSchema without loading it, so a schema must already be
   * present, for example after loadGradingSchema or setGradingSchema.
   */
  public Double getScore(String schemaValue) {
    return getGradingSchema().getScore(schemaValue, getPoints());
  }

  /**
   * Empty input and the literal "!" both count as no grade.
   */
  private boolean isGradeSpecified(String grade) {
    return (StringUtil.notEmpty(grade)) && (!grade.equals("!"));
  }

  /**
   * With numericBeforePercent on a percent-type schema, the input is first tried as a locale
   * number, so "85" becomes 85 rather than going through schema symbols. If that fails, or does
   * not apply, the schema converts the text against the item's points. A schema that throws
   * UnsupportedOperationException falls back to plain number parsing, and a parse failure there is
   * logged. Unspecified or unparseable input yields 0.0, never null.
   */
  public Double getScoreFromUserInput(String strGrade,
      boolean numericBeforePercent) {
    Double fs = null;
    if (isGradeSpecified(strGrade)) {
      try {
        GradingSchema gradingSchema = loadGradingSchema();
        if ((numericBeforePercent)
            && (gradingSchema.getScaleType().equals(BaseGradingSchema.Type.PERCENT))) {
          try {
            fs = LocaleManagerFactory.getInstance().getLocale()
                .parseNumber(strGrade);
          } catch (NumberFormatException localNumberFormatException) {
          }
        }
        if (fs == null)
          fs = gradingSchema.getScore(strGrade, getPoints());
      } catch (UnsupportedOperationException uoe) {
        try {
          fs = LocaleManagerFactory.getInstance().getLocale()
              .parseNumber(strGrade);
        } catch (NumberFormatException e) {
          LogServiceFactory.getInstance().logError(
              "Failed to parse " + strGrade + " as a number for column "
                  + getId().toExternalString(), e);
        }
      }
    }
    if (fs == null) {
      fs = Double.valueOf(0.0D);
    }
    return fs;
  }

  public Id getGradingPeriodId() {
    return this._gradingPeriodId;
  }

  public void setGradingPeriodId(Id periodId) {
    this._gradingPeriodId = periodId;
  }

  public boolean isVisibleInAllTerms() {
    return this._visibleInAllTerms;
  }

  public void setVisibleInAllTerms(boolean visibleInAllTerms) {
    this._visibleInAllTerms = visibleInAllTerms;
  }

  public boolean isVisibleInBook() {
    return this._visibleInBook;
  }

  public void setVisibleInBook(boolean visibleInBook) {
    this._visibleInBook = visibleInBook;
  }

  public boolean isVisibleToStudents() {
    return this._visibleToStudents;
  }

  public void setVisibleToStudents(boolean visibleToStudents) {
    this._visibleToStudents = visibleToStudents;
  }

  public String getCategory() {
    return this._category;
  }

  public void setCategory(String category) {
    this._category = category;
  }

  /**
   * True only for scorable, non-calculated columns with positive points, unless
   * includeExtraCredits admits zero or negative points. A 0-point scorable manual column gives
   * false with false and true with true.
   */
  public boolean isGradeItem(boolean includeExtraCredits) {
    return (this._scorable)
        && (this._calculatedInd == CalculationType.NON_CALCULATED)
        && ((this._points > 0.0D) || (includeExtraCredits));
  }

  /**
   * Normalises a null or NaN stored weight to 0.
   */
  public float getWeight() {
    if ((this._weight == null) || (Float.isNaN(this._weight.floatValue())))
      return 0.0F;
    return this._weight.floatValue();
  }

  public void setWeight(float weight) {
    this._weight = Float.valueOf(weight);
  }

  public boolean isShowStatsToStudent() {
    return this._showStatsToStudent;
  }

  public void setShowStatsToStudent(boolean showStatsToStudent) {
    this._showStatsToStudent = showStatsToStudent;
  }

  /**
   * An unsaved item, whose id is UNSET_ID, is reported unused without querying formulas.
   */
  public boolean isUsedInCalculation() {
    if (getId().equals(Id.UNSET_ID)) {
      return false;
    }
    return CumulativeGradingFormulaDAO.get().isItemUsedInCalculation(getId());
  }

  public boolean hasGrades() {
    return GradeDAO.get().hasGrades(getId());
  }

  /**
   * Any value other than 1 allows multiple attempts, including 0, which also means unlimited. A
   * value of 3 is multiple but not unlimited.
   */
  public boolean isAllowMultipleAttempts() {
    return this._maxAttempts != 1;
  }

  public boolean isAllowUnlimitedAttempts() {
    return this._maxAttempts == 0;
  }

  /**
   * Identity is the id alone, so two loaded copies of the same column are equal. The other
   * object's id is dereferenced, so it must be set.
   */
  public boolean equals(Object o) {
    if (!(o instanceof GradableItem)) {
      return false;
    }
    GradableItem i = (GradableItem) o;
    return i.getId().equals(getId());
  }

  public int hashCode() {
    int prime = 31;
    int result = super.hashCode();
    result = 31 * result + (getId() == null ? 0 : getId().hashCode());
    return result;
  }

  public boolean isLimitedAttendance() {
    return this._limitedAttendance;
  }

  public void setLimitedAttendance(boolean limitedAttendance) {
    this._limitedAttendance = limitedAttendance;
  }

  public void setUserCreatedColumn(boolean userCreatedColumn) {
    this._userCreatedColumn = userCreatedColumn;
  }

  /**
   * The stored flag counts only while the column is still manual by isManual.
   */
  public boolean isUserCreatedColumn() {
    return (this._userCreatedColumn) && (isManual());
  }

  /**
   * Builds "Category - Title[points]", for example "Quizzes - Quiz 1[10]". typeTitles is a
   * caller-owned cache keyed by category id: a hit skips the DAO, and an empty string records a
   * failed load, so it adds no prefix and is not retried. Calculated columns never get a category
   * prefix. The points suffix is added only when gf is non-null.
   */
  public String getExtendedTitle(GradeFormat gf, BbResourceBundle bundle,
      HashMap<Id, String> typeTitles) {
    String selectableTitle = "";

    if ((this._categoryId != null) && (!isCalculated())) {
      String catTitle = typeTitles.get(this._categoryId);

      if (catTitle != null) {
        if (catTitle.length() == 0)
          catTitle = null;
      } else {
        GradebookType gbType = null;
        try {
          gbType = GradebookTypeDAO.get().loadById(this._categoryId);
        } catch (KeyNotFoundException localKeyNotFoundException) {
          typeTitles.put(this._categoryId, "");
        } catch (PersistenceRuntimeException pre) {
          typeTitles.put(this._categoryId, "");
        }

        if (gbType != null) {
          catTitle = gbType.getDisplayedTitle();
          typeTitles.put(this._categoryId, catTitle);
        }
      }

      if (catTitle != null) {
        selectableTitle = catTitle + " - ";
      }
    }

    selectableTitle = selectableTitle + getTitle();

    if (gf != null) {
      String pointsPossible = getPointsPossible(gf, bundle);

      selectableTitle = selectableTitle + "[" + pointsPossible + "]";
    }

    return selectableTitle;
  }

  /**
   * Uses the default GradeFormat and the gradebook bundle, the same one used for the
   * "upto.points.possible" text.
   */
  public String getPointsPossibleForDisplay() {
    GradeFormat gf = GradeFormat.getInstance();
    BbResourceBundle gradebookBundle = BundleManagerFactory.getInstance()
        .getBundle("gradebook");
    return getPointsPossible(gf, gradebookBundle);
  }

  /**
   * Without a format the raw double is printed, so 10 becomes "10.0". Calculated columns wrap the
   * value in the "upto.points.possible" message, with the formatted points as its argument.
   */
  public String getPointsPossible(GradeFormat gf, BbResourceBundle bundle) {
    double points = getPoints();
    String pointsPossible;
    if (null != gf)
      pointsPossible = gf.formatPoints(Double.valueOf(points));
    else {
      pointsPossible = String.valueOf(points);
    }

    if (isCalculated()) {
      pointsPossible = bundle.getString("upto.points.possible",
          pointsPossible);
    }
    return pointsPossible;
  }

  public Integer getGradingDecimalPlaces() {
    return this._gradingDecimalPlaces;
  }

  public void setGradingDecimalPlaces(Integer gradingDecimalPlaces) {
    this._gradingDecimalPlaces = gradingDecimalPlaces;
  }

  public Double getToolComputedPoints() {
    return this._toolComputedPoints;
  }

  public void setToolComputedPoints(Double toolComputedPoints) {
    this._toolComputedPoints = toolComputedPoints;
  }

  /**
   * The upper-cased text must be a constant name, so "Highest" maps to HIGHEST. Unknown names
   * throw IllegalArgumentException and null throws NullPointerException.
   */
  public void setAggregationModel(String aggregationModel) {
    this._aggregationModel = AttemptAggregationModel.valueOf(aggregationModel
        .toUpperCase());
  }

  public boolean isDelegatedGrading() {
    return this._delegatedGrading == null ? false : this._delegatedGrading
        .booleanValue();
  }

  public void setDelegatedGrading(Boolean delegatedGrading) {
    this._delegatedGrading = delegatedGrading;
  }

  public boolean isAnonymousGrading() {
    return this._anonymousGrading == null ? false : this._anonymousGrading
        .booleanValue();
  }

  public void setAnonymousGrading(Boolean anonymousGrading) {
    this._anonymousGrading = anonymousGrading;
  }

  public Calendar getAnonymousGradingReleaseDate() {
    return this._anonymousGradingReleaseDate;
  }

  public void setAnonymousGradingReleaseDate(
      Calendar anonymousGradingReleaseDate) {
    this._anonymousGradingReleaseDate = anonymousGradingReleaseDate;
  }

  public AnonymousGradingReleaseCriteria getAnonymousGradingReleaseCriteria() {
    return this._anonymousGradingReleaseCriteria;
  }

  public void setAnonymousGradingReleaseCriteria(
      AnonymousGradingReleaseCriteria anonymousGradingReleaseCriteria) {
    this._anonymousGradingReleaseCriteria = anonymousGradingReleaseCriteria;
  }

  /**
   * With delegated grading off, the cache is discarded and null is returned. With it on, graders
   * are loaded by this item's id once and reused until the flag turns off.
   */
  public Set<DelegatedGrader> getDelegatedGraders() {
    if (isDelegatedGrading()) {
      if (this._delegatedGraders == null)
        this._delegatedGraders = DelegatedGraderDAO.get().loadAllByGradableItem(
            getId());
    }
    else {
      this._delegatedGraders = null;
    }

    return this._delegatedGraders;
  }

  /**
   * Grading must be delegated or this throws. primeFromDbIfRequired decides whether an empty cache
   * is first filled from the database or started as a new empty set. The remove before add makes
   * an equal grader already in the set be replaced by this instance, because HashSet.add keeps an
   * existing equal element.
   */
  public void addDelegatedGrader(DelegatedGrader grader,
      boolean primeFromDbIfRequired) {
    if (!isDelegatedGrading()) {
      throw new IllegalArgumentException(
          "Trying to add a delegated grader to a column that is not set with delegated grading enabled");
    }

    if (this._delegatedGraders == null) {
      if (primeFromDbIfRequired) {
        getDelegatedGraders();
      } else {
        this._delegatedGraders = new HashSet<DelegatedGrader>();
      }
    }

    this._delegatedGraders.remove(grader);
    this._delegatedGraders.add(grader);
  }

  public Boolean getIsExternalGrade() {
    return getIsExternalGrade(true);
  }

  /**
   * With loadIfNull false, a value not yet computed stays null, so callers can avoid the manager
   * call. Once computed, it is kept on the instance.
   */
  public Boolean getIsExternalGrade(boolean loadIfNull) {
    if ((null == this._isExternalGrade) && (loadIfNull)) {
      this._isExternalGrade = GradebookManagerFactory
          .getInstanceWithoutSecurityCheck().isExternalGradableItem(
          this._courseId, getId());
    }
    return this._isExternalGrade;
  }

  public void setIsExternalGrade(Boolean isExternalGrade) {
    this._isExternalGrade = isExternalGrade;
  }

  /**
   * Computed per course through the manager on first call and cached on this item.
   * setIsPublicForced can preset or reset it.
   */
  public Boolean getIsPublicForced() {
    if (null == this._isPublicForced) {
      this._isPublicForced = GradebookManagerFactory
          .getInstanceWithoutSecurityCheck().isPublicForced(
          this._courseId);
    }
    return this._isPublicForced;
  }

  public void setIsPublicForced(Boolean isPublicForced) {
    this._isPublicForced = isPublicForced;
  }

  /**
   * Copies values through the setters, so null delegated or anonymous flags become false and a
   * null or NaN weight becomes 0. setPoints runs before setToolComputedPoints because the new
   * object has no override yet, which sends the points into _points. The version is wrapped in a
   * new RowVersion. Cached lookups such as content, score provider, graders and flags are not
   * copied and reload on demand.
   */
  public GradableItem(GradableItem oldGradableItem) {
    setId(oldGradableItem.getId());
    setAggregationModel(oldGradableItem.getAggregationModel());
    setAnonymousGrading(oldGradableItem.isAnonymousGrading());
    setAnonymousGradingReleaseCriteria(oldGradableItem
        .getAnonymousGradingReleaseCriteria());
    setAnonymousGradingReleaseDate(oldGradableItem
        .getAnonymousGradingReleaseDate());
    setAssessmentId(oldGradableItem.getAssessmentId());
    setBatchUid(oldGradableItem.getBatchUid());
    setCalculatedInd(oldGradableItem.getCalculatedInd());
    setCategory(oldGradableItem.getCategory());
    setCategoryId(oldGradableItem.getCategoryId());
    setCourseContentId(oldGradableItem.getCourseContentId());
    setCourseId(oldGradableItem.getCourseId());
    setDateAdded(oldGradableItem.getDateAdded());
    setDateModified(oldGradableItem.getDateModified());
    setDelegatedGrading(oldGradableItem.isDelegatedGrading());
    setDeleted(oldGradableItem.isDeleted());
    setDescription(oldGradableItem.getDescription());
    setDisplayTitle(oldGradableItem.getDisplayTitle());
    setDueDate(oldGradableItem.getDueDate());
    setExternalAnalysisUrl(oldGradableItem.getExternalAnalysisUrl());
    setExternalAttemptHandlerUrl(oldGradableItem.getExternalAttemptHandlerUrl());
    setGradingDecimalPlaces(oldGradableItem.getGradingDecimalPlaces());
    setGradingPeriodId(oldGradableItem.getGradingPeriodId());
    setGradingSchema(oldGradableItem.getGradingSchema());
    setGradingSchemaId(oldGradableItem.getGradingSchemaId());
    setHideAttempt(oldGradableItem.isHideAttempt());
    setLimitedAttendance(oldGradableItem.isLimitedAttendance());
    setLinkId(oldGradableItem.getLinkId());
    setMaxAttempts(oldGradableItem.getMaxAttempts());
    setPoints(oldGradableItem.getPoints());
    setPosition(oldGradableItem.getPosition());
    setScorable(oldGradableItem.isScorable());
    setScoreProviderHandle(oldGradableItem.getScoreProviderHandle());
    setSecondaryGradingSchemaId(oldGradableItem.getSecondaryGradingSchemaId());
    setShowStatsToStudent(oldGradableItem.isShowStatsToStudent());
    setSingleAttempt(oldGradableItem.isSingleAttempt());
    setTitle(oldGradableItem.getTitle());
    setToolComputedPoints(oldGradableItem.getToolComputedPoints());
    setUserCreatedColumn(oldGradableItem.isUserCreatedColumn());
    setVersion(new RowVersion(oldGradableItem.getVersion()));
    setVisibleInAllTerms(oldGradableItem.isVisibleInAllTerms());
    setVisibleInBook(oldGradableItem.isVisibleInBook());
    setVisibleToStudents(oldGradableItem.isVisibleToStudents());
    setWeight(oldGradableItem.getWeight());
  }

  /**
   * Relies on the field initialisers: NON_CALCULATED, LAST aggregation, version 1, position -1,
   * scorable and visible in book.
   */
  public GradableItem() {
  }
}
