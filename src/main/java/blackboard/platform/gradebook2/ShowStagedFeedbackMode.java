/*
 * Three staged-feedback display modes, stored as the one-letter codes "A", "N" and "S" in
 * declaration order. fromDbValue maps a code back to its mode and returns null for any other
 * string, including null.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

@EnumValueMapping(values = { "A", "N", "S" })
public enum ShowStagedFeedbackMode
{
  SHOW_ALL, NONE, CUSTOM;
  
  static final String SHOWALL_DB = "A";
  static final String NONE_DB = "N";
  static final String CUSTOM_DB = "S";
  
  public static  ShowStagedFeedbackMode fromDbValue(String db) {
    
    if(SHOWALL_DB.equals(db) ) {
      return SHOW_ALL;
    } else if(NONE_DB.equals(db) ) {
      return NONE;
    } else if(CUSTOM_DB.equals(db) ) {
      return CUSTOM;
    } else {
      return null;
    }
  }
}
