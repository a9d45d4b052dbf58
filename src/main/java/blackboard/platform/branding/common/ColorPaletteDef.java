/*
 * Property names that ColorPalette's @Column annotations pass as def, naming each color_palette
 * column's property.
 */
package blackboard.platform.branding.common;

import blackboard.data.IdentifiableDef;

/**
 * @exclude Definition of properties.
 */

public interface ColorPaletteDef extends IdentifiableDef
{
  public static final String EXT_REF = "extRef";
  public static final String NAME = "name";
  /**
   * The default_ind column maps to property isDefault.
   */
  public static final String DEFAULT_IND = "isDefault";
  public static final String DESCRIPTION = "description";
  public static final String DTMODIFIED = "dtModified";

}
