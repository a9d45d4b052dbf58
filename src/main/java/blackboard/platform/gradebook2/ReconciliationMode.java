package blackboard.platform.gradebook2;

import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * This is an enumeration that is used to keep a rubric and grade in sync when both parties allow the grades to be
 * managed
 *
 */
@EnumValueMapping(values = {ReconciliationMode.AVERAGE_DB, ReconciliationMode.HIGHEST_DB,
    ReconciliationMode.LOWEST_DB, ReconciliationMode.CUSTOM_DB})
public enum ReconciliationMode {

  // Declaration order has no effect on storage; each constant is stored as its one-letter code
  // below.
  AVERAGE(), HIGHEST(), LOWEST(), CUSTOM();

  static final String CUSTOM_DB = "C";
  static final String LOWEST_DB = "L";
  static final String HIGHEST_DB = "H";
  static final String AVERAGE_DB = "A";

  /**
   * Maps a ReconciliationMode db value to the corresponding ReconciliationMode instance.
   *
   * @param db
   * @return
   */
  public static ReconciliationMode fromDbValue(String db) {
    // Matching is exact and case-sensitive; null, lowercase or unknown codes all yield null, so
    // callers must handle a null mode.
    if (AVERAGE_DB.equals(db)) {
      return AVERAGE;
    } else if (HIGHEST_DB.equals(db)) {
      return HIGHEST;
    } else if (LOWEST_DB.equals(db)) {
      return LOWEST;
    } else if (CUSTOM_DB.equals(db)) {
      return CUSTOM;
    }

    return null;
  }
}
