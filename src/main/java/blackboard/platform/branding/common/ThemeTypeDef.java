/*
 * Property name for ThemeType's type column.
 */
package blackboard.platform.branding.common;

import blackboard.data.IdentifiableDef;

public interface ThemeTypeDef extends IdentifiableDef
{
  public static final String TYPE = "type";
}
