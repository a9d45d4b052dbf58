package blackboard.data.course.size;

/**
 * Constants used by CourseSizeDAO and related classes
 */
final class CourseSizeDef
{
  /** DB column name - Primary key 1 of the course, referencing course_main table */
  public static final String COURSE_MAIN_PK1 = "crsmain_pk1";
  /** DB column name - Number of non-protected files in this course in bytes */
  public static final String SIZE_COURSEFILES = "size_coursefiles";
  /** DB column name - Number of legacy files classified for this course in bytes */
  public static final String SIZE_LEGACYFILES = "size_legacyfiles";
  /** DB column name - Number of protected files in this course in bytes */
  public static final String SIZE_PROTECTEDFILES = "size_protectedfiles";
  /** DB column name - Total number of bytes classified for this course */
  public static final String SIZE_TOTAL = "size_total";
}
