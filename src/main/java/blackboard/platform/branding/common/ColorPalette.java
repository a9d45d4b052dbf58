package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Color palette data class.
 *
 */

@Table("color_palette")
@Cacheable
public class ColorPalette extends AbstractIdentifiable
{
  /**
   * Data type
   */
  public static final DataType DATA_TYPE = new DataType(ColorPalette.class);

  /** Property key for the required version of the color palette. */
  public static final String REQUIRED_VERSION = "colorpalette.required.version";

  /**
   * String marker with no use in this class.
   */
  public static final String GENERATED = "generated";

  /**
   * Data fields
   */
 
  @Column(value = "name", def = ColorPaletteDef.NAME, multiByte = true)
  private String _name;
  
  /**
   * multiByte marks columns holding non-ASCII text; the def names must match ColorPaletteDef
   * constants.
   */
  @Column(value = "ext_ref", def = ColorPaletteDef.EXT_REF, multiByte = true)
  private String _extRef;
  
  @Column(value = "default_ind", def = ColorPaletteDef.DEFAULT_IND)
  private boolean _isDefault;
  
  @Column(value = "description", def = ColorPaletteDef.DESCRIPTION, multiByte = true)
  private String _description;

  /**
   * dtmodified column
   */
  @Column(value = "dtmodified", def = ColorPaletteDef.DTMODIFIED)
  private Calendar _dateModified;

  
  /**
   * get color palette name
   * @return color palette name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Set color palette name.
   * @param name
   */
  public void setName(String name)
  {
    _name = name;
  }
  
  /**
   * Get external reference.
   * @return external reference
   */
  public String getExtRef()
  {
    return _extRef;
  }
  
  /**
   * Set external reference.
   * @param ref
   */
  public void setExtRef(String ref)
  {
    _extRef = ref;
  }

  /**
   * True if this is the default color scheme.
   * @return boolean
   */
  public boolean getIsDefault() 
  {
    return _isDefault;
  }

  /**
   * Set default.
   * @param isDefault
   */
  public void setIsDefault(boolean isDefault) 
  {
    _isDefault = isDefault;
  }

  /**
   * Return description.
   * @return description
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * Set description.
   * @param description
   */
  public void setDescription(String description)
  {
    _description = description;
  }


  /**
   * Equal method.
   * @param obj the object to compare
   * @return true if they are equal.
   */
  public boolean equals(Object obj)
  {
    if(null == obj || !(obj instanceof ColorPalette))
    {
      return false;
    }

    if (obj == this)
    {
      return true;
    }
    
    ColorPalette otherObj = (ColorPalette) obj;
    // Equality ignores the modified date, so a re-saved palette still equals its earlier copy;
    // hashCode uses the same five fields.
    return ObjectUtils.equals(otherObj.getExtRef(),getExtRef()) &&
       ObjectUtils.equals(otherObj.getName(),getName()) &&
       ObjectUtils.equals(otherObj.getId(),getId()) &&
       ObjectUtils.equals(otherObj.getIsDefault(),getIsDefault()) &&
       ObjectUtils.equals(otherObj.getDescription(),getDescription());

  }

  /**
   * Return hashCode.
   * @return int
   */
  public int hashCode()
  {
    // Appended in the same order as the equals comparisons; keep both lists identical.
    return new HashCodeBuilder()
    .append(getExtRef())
    .append(getName())
    .append(getId())
    .append(getIsDefault())
    .append(getDescription())
    .toHashCode();
  }

  /**
   * The date and time that resource was last modified.
   * @return Calendar
   */
  public Calendar getDateModified()
  {
    return _dateModified;
  }

  /**
   * The date and time that resource was last modified.
   * @param dateModified
   */
  public void setDateModified(Calendar dateModified)
  {
    _dateModified = dateModified;
  }

}
