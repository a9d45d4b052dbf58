package blackboard.platform.branding.common;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.portal.data.PortalBranding;

import java.util.Calendar;

import org.apache.commons.lang.ObjectUtils;

/**
 * Collection of data used to brand pages on specific Blackboard areas.
 * <br><br>
 * This class is used to store the data for the dynamic branding functionality.
 * Brands can be different for specific roles and host names.
 * Colors are indicated by the themeId and the colorPaletteId.
 */

public class Branding
{
  /**
   * Marker host value; note the field default below is lowercase "default", so the two differ by
   * case and a case-sensitive comparison will not match them.
   */
  public static final String DEFAULT_HOSTNAME = "DEFAULT";
  public static final DataType DATA_TYPE = new DataType(Branding.class);

  /**
   * Branding name.
   */
  private String _name;

  /**
   * Unique identifier for this branding.
   */
  private Id _id;

  /**
   * True if this branding data is used as a default when there is no specific branding available.
   */
  private boolean _isDefault = false;

  /**
   * Role identifier.
   */
  private Id _roleId;

  /**
   * String representation of Role.
   */
  private String _roleName;

  /**
   * The host name at which Blackboard is accessed initially
   */
  private String _hostName = "default";

  /**
   * Flag that indicates whether or not this branding is available for use.
   */
  private boolean _isAvailableInd;

  /**
   * Foreign table identifier for theme colors associated with this branding.
   */
  private Id _themeId;

  /**
   * Foreign table identifier for color palette associated with this branding.
   */
  private Id _colorPaletteId;

  /**
   * The date and time that branding was last updated.
   */
  private Calendar _lastUpdated;

  /**
   * The way that course name is displayed.
   */
  private PortalBranding.CourseNameUsageType _courseNameUsage = PortalBranding.CourseNameUsageType.COURSENAME;

  /**
   * This is the id of the brand association
   */
  private Id _brandAssociationId = null;


  /**
   * Foreign table identifier for theme colors associated with this branding.
   * @return theme id
   */

  public Id getThemeId()
  {
    return _themeId;
  }

  /**
   * Set theme identifier.
   * @param themeId
   */

  public void setThemeId(Id themeId)
  {
    _themeId = themeId;
  }

  /**
   * Get color palette identifier.
   * @return color palette identifier.
   */

  public Id getColorPaletteId()
  {
    return _colorPaletteId;
  }

  /**
   * Set color palette identifier.
   * @param paletteId
   */

  public void setColorPaletteId(Id paletteId)
  {
    _colorPaletteId = paletteId;
  }

  /**
   * Set branding name.
   * @param name
   */

  public void setName(String name)
  {
    _name = name;
  }

  /**
   * True if this branding is the default.
   * @return boolean
   */

  public boolean isDefault()
  {
    return _isDefault;
  }

  /**
   * Set default.
   * @param isDefault
   */

  public void setDefault(boolean isDefault)
  {
    _isDefault = isDefault;
  }

  /**
   * Get role identifier.
   * @return role id
   */

  public Id getRoleId()
  {
    return _roleId;
  }

  /**
   * Set role identifier.
   * @param roleId
   */

  public void setRoleId(Id roleId)
  {
    _roleId = roleId;
  }

  /**
   * Get role name.
   * @return role name.
   */

  public String getRoleName()
  {
    return _roleName;
  }

  /**
   * Set role name.
   * @param roleName
   */

  public void setRoleName(String roleName)
  {
    _roleName = roleName;
  }

  /**
   * The branding name.
   * @return String
   */

  public String getName()
  {
    return _name;
  }

  /**
   * Get unique identifier for branding.
   * @return Id
   */

  public Id getId()
  {
    return _id;
  }

  /**
   * Set unique identifier for branding.
   * @param id
   */

  public void setId(Id id)
  {
    _id = id;
  }

  /**
   * Get host name.
   * @return String
   */

  public String getHostName()
  {
    return _hostName;
  }

  /**
   * The host name at which Blackboard is accessed initially.
   * @param hostName
   */

  public void setHostName(String hostName)
  {
    _hostName = hostName;
  }

  /**
   * Flag that indicates whether or not this branding is available for use.
   * @return isAvailableInd
   */

  public boolean isAvailableInd()
  {
    return _isAvailableInd;
  }

   /**
    * Set the availability indicator.
    * @param isAvailableInd
    */

  public void setAvailableInd(boolean isAvailableInd)
  {
    _isAvailableInd = isAvailableInd;
  }

  /**
   * Get course name usage type.
   * @return course name usage type
   */

  public PortalBranding.CourseNameUsageType getCourseNameUsage()
  {
    return _courseNameUsage;
  }

  /**
   * Set course name usage type.
   * @param nameUsage course name usage type
   */

  public void setCourseNameUsage(PortalBranding.CourseNameUsageType nameUsage)
  {
    _courseNameUsage = nameUsage;
  }

  /**
   * The date and time that branding was last updated.
   * @return Calendar
   */

  public Calendar getLastUpdated()
  {
    return _lastUpdated;
  }

  /**
   * The date and time that branding was last updated.
   * @param lastUpdated
   */

  public void setLastUpdated(Calendar lastUpdated)
  {
    _lastUpdated = lastUpdated;
  }



  /**
   * Equality covers palette, course name usage, host, id, name, role id and theme id. Default
   * flag, role name, availability, last-updated time and brand association id are ignored, so two
   * brandings differing only in those compare equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    // The instanceof test already rejects null; a subclass instance can compare equal to a
    // Branding.
    if(null == obj || !(obj instanceof Branding))
    {
      return false;
    }

    if (obj == this)
    {
      return true;
    }

    Branding otherObj = (Branding) obj;
    // ObjectUtils.equals treats two nulls as equal, so unsaved brandings with all-null ids can
    // match each other.
    return ObjectUtils.equals(otherObj.getColorPaletteId(),getColorPaletteId()) &&
      ObjectUtils.equals(otherObj.getCourseNameUsage(),getCourseNameUsage()) &&
      ObjectUtils.equals(otherObj.getHostName(),getHostName()) &&
      ObjectUtils.equals(otherObj.getId(),getId()) &&
      ObjectUtils.equals(otherObj.getName(),getName()) &&
      ObjectUtils.equals(otherObj.getRoleId(),getRoleId()) &&
      ObjectUtils.equals(otherObj.getThemeId(),getThemeId());
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields equals compares, in the same order; keep the two in step when
    // adding a field or hashed collections break.
    final int prime = 31;
    int result = 1;
    result = prime * result
             + (_colorPaletteId == null ? 0 : _colorPaletteId.hashCode());
    result = prime * result
             + (_courseNameUsage == null ? 0 : _courseNameUsage.hashCode());
    result = prime * result + (_hostName == null ? 0 : _hostName.hashCode());
    result = prime * result + (_id == null ? 0 : _id.hashCode());
    result = prime * result + (_name == null ? 0 : _name.hashCode());
    result = prime * result + (_roleId == null ? 0 : _roleId.hashCode());
    result = prime * result + (_themeId == null ? 0 : _themeId.hashCode());
    return result;
  }

  public Id getBrandAssociationId() {
    return _brandAssociationId;
  }

  public void setBrandAssociationId(Id brandAssociationId) {
    this._brandAssociationId = brandAssociationId;
  }

  /**
   * Gets course title based on the courseNameUsage setting in the branding theme
   *
   * @param course
   * @return course.getDisplayTitle(), course.getCourseId() or some combination of the two
   */
  public String getCourseTitle(Course course)
  {
    // A null usage falls through to the final branch and produces the "id (title)" form.
    PortalBranding.CourseNameUsageType courseNameType = this.getCourseNameUsage();
    String courseTitle = null;
    if (courseNameType == PortalBranding.CourseNameUsageType.COURSEID)
    {
      courseTitle = course.getCourseId();
    }
    else if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAME)
    {
      courseTitle = course.getDisplayTitle();
    }
    else if (courseNameType == PortalBranding.CourseNameUsageType.COURSENAMEANDID)
    {
      // Example: title "Biology" and id "BIO101" give "Biology (BIO101)".
      courseTitle = course.getDisplayTitle() + " (" + course.getCourseId() + ")";
    }
    // covers CourseNameUsageType.COURSEIDANDNAME and all other States unsupported.
    else
    {
      // A null title or id appears as the text "null" here; the course argument itself must not be
      // null.
      courseTitle = course.getCourseId() + " (" + course.getDisplayTitle() + ")";
    }
    return courseTitle;
  }

}
