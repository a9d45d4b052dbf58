/*
 * Property names that Theme's @Column annotations pass as def, one per theme column; Theme repeats
 * several of these strings in its own constants.
 */
package blackboard.platform.branding.common;

import blackboard.data.IdentifiableDef;

/**
 * Definition of theme properties.
 *
 */

public interface ThemeDef extends IdentifiableDef
{
  public static final String EXT_REF = "extRef";
  public static final String NAME = "name";
  /**
   * The default_ind column maps to property isDefault, not defaultInd.
   */
  public static final String DEFAULT_IND = "isDefault";
  public static final String DESCRIPTION = "description";
  
  public static final String TABSTYLE = "tabStyle";
  public static final String TABALIGNMENT = "tabAlignment";
  public static final String FRAMESIZE = "frameSize";
  public static final String ICONSET = "iconSet";
  public static final String COURSENAMEUSAGE = "courseNameUsage";
  
  /**
   * Names the theme_type_pk1 column, which Theme marks as referring to ThemeType.
   */
  public static final String THEMETYPEID = "themeTypeId";

  /**
   * dtmodified column
   */
  public static final String DTMODIFIED = "dtModified";
}
