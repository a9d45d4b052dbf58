/*
 * Defines a persisted gradebook view row whose fields are bound to columns of the
 * gradebook_custom_view table through the mapping annotations. The row belongs to a course and
 * holds a title, a description, a system or custom type, a favorite flag, a JSON text body, a row
 * version and a flag telling whether user ids are present. Length limits for the title and
 * description are declared on their getters for validation. An alias map travels with the object
 * but, unlike the other fields, carries no column annotation.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.validation.constraints.Length;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Table("gradebook_custom_view")
public class GradebookCustomView extends AbstractIdentifiable implements Serializable
{

  private static final long serialVersionUID = 621986200504096541L;

  /**
   * The mapping lists the same two codes, S and C, that the constants below pass to their
   * constructor.
   */
  @EnumValueMapping(values={"S","C"})
  public static enum SmartViewType
  {
    SYSTEM("S"),
    CUSTOM("C");

    private final String _value;

    private SmartViewType(String value)
    {
      this._value = value;
    }

    public String getValue()
    {
      return _value;
    }

    /**
     * Used for front end display purposes.
     * 
     * @return true unless this is the SYSTEM view type
     */
    public boolean getIsNotSystemType()
    {
      // Only SYSTEM yields false, so CUSTOM yields true.
      return SYSTEM.equals(this) ? false : true;
    }

    public String getViewTypeDisplayName()
    {
      // The bundle key is built from the stored code, so CUSTOM looks up
      // "gradebook.smart.view.type.C.displayname" in the gradebook2 bundle.
      return BundleManagerFactory.getInstance().getBundle("gradebook2").getString("gradebook.smart.view.type." + _value + ".displayname");
    }
  }

  public static final DataType DATA_TYPE = new DataType(GradebookCustomView.class);

  public static final String ITEM_ALIAS = "I_";

  public static final String GRADEBOOK_TYPE_ALIAS = "c_";

  public static final String GRADING_PERIOD_ALIAS = "gp_";

  public static final String GROUP_ALIAS = "gr_";

  public static final String STUDENT_ALIAS = "st_";

  @Column(value = "crsmain_pk1")
  @RefersTo(CourseUserInformation.class)
  private Id _courseId;

  @Column(value = "title", multiByte = true)
  private String _title;

  @Column(value = "description", multiByte = true)
  private String _description;

  /**
   * Update use is None here, as it is for _version, so the mapping is told not to use this field
   * when updating a row.
   */
  @Column(value = "view_type")
  @UpdateUse(Use.None)
  private SmartViewType _viewType;

  @Column(value = "favorite_ind")
  private boolean _favorite;

  @Column(value = "json_text", multiByte = true, lob = true) 
  private String _jsonText;

  /**
   * Being transient, the version is not written by Java serialization, so a deserialized view
   * holds a null version.
   */
  @Column(value = "version")
  @UpdateUse(Use.None)
  private transient RowVersion _version;

  @Column(value = "contains_userids_ind")
  private boolean _hasUserIds;

  /**
   * Starts as an empty map rather than null; setAliases can replace it with any map, including
   * null.
   */
  private Map<String, Id> _aliases = new HashMap<String, Id>();

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id _courseId)
  {
    this._courseId = _courseId;
  }

  /**
   * Validation caps the description at 1000 characters and reports the given message key when it
   * is exceeded.
   */
  @Length(max = 1000, message = "gradebook.custom.view.validation.description.length")
  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String _description)
  {
    this._description = _description;
  }

  public SmartViewType getViewType()
  {
    return _viewType;
  }

  public void setViewType(SmartViewType _viewType)
  {
    this._viewType = _viewType;
  }

  public boolean isFavorite()
  {
    return _favorite;
  }

  /**
   * Returns the same flag as isFavorite, for callers that expect a get-style accessor.
   */
  public boolean getFavorite()
  {
    return _favorite;
  }

  public void setFavorite(boolean _favorite)
  {
    this._favorite = _favorite;
  }

  public String getJsonText()
  {
    return _jsonText;
  }

  public void setJsonText(String _jsonText)
  {
    this._jsonText = _jsonText;
  }

  /**
   * Validation caps the title at 64 characters.
   */
  @Length(max = 64, message = "gradebook.custom.view.validation.title.length")
  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public RowVersion getVersion()
  {
    return _version;
  }

  public void setVersion(RowVersion version)
  {
    this._version = version;
  }

  public Map<String, Id> getAliases()
  {
    return _aliases;
  }

  public void setAliases(Map<String, Id> aliases)
  {
    this._aliases = aliases;
  }

  public boolean isHasUserIds()
  {
    return _hasUserIds;
  }

  public void setHasUserIds(boolean hasUserIds)
  {
    this._hasUserIds = hasUserIds;
  }
}
