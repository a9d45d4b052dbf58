package blackboard.platform.reporting;

/**
 * Extension (point "blackboard.platform.reportDefinitionDisplayFilter") that hides report
 * definitions from the lists shown to users.
 */
public interface ReportDefinitionDisplayFilter
{
  /**
   * Return false to keep the definition out of the lists shown.
   */
  public boolean isDisplayable(ReportDefinition definition);
}
