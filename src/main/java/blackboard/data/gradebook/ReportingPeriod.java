package blackboard.data.gradebook;

import blackboard.base.BbEnum;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;

/**
 * Reporting period of a grade export: each period reports the grade columns of its category.
 */
public final class ReportingPeriod extends BbEnum
{
  public static final ReportingPeriod MIDTERM = new ReportingPeriod("MIDTERM");
  public static final ReportingPeriod FINAL = new ReportingPeriod("FINAL");
  public static final ReportingPeriod UNKNOWN = new ReportingPeriod("UNKNOWN");

  private ReportingPeriod(String fieldName)
  {
    super(fieldName);
  }

  public static ReportingPeriod fromExternalString(String externalString) throws IllegalArgumentException
  {
    // Throws IllegalArgumentException for a string that names no period.
    return (ReportingPeriod) BbEnum.fromExternalString(externalString, ReportingPeriod.class);
  }

  /**
   * The titles of the grade book categories whose columns a period reports; none for UNKNOWN.
   */
  public static String[] toCategoryTitles(String fieldName)
  {
    // Compares field names, so null, UNKNOWN and any other name give an empty array, never null.
    if (MIDTERM.toFieldName().equals(fieldName))
    {
      // A new array on each call, so callers may change it.
      return new String[] { OutcomeDefinitionCategory.MIDTERM_EXAM };
    }
    if (FINAL.toFieldName().equals(fieldName))
    {
      return new String[] { OutcomeDefinitionCategory.FINAL_EXAM };
    }
    return new String[0];
  }
}
