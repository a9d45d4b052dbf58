package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ReportPackage;

/**
 * Outcome of a report package import: the package and how many definitions were created, updated
 * and discarded.
 */
public class ImportResults
{
  private final ReportPackage _package;

  /**
   * The three counts are accepted, but only the package is stored and readable through this class.
   */
  public ImportResults(ReportPackage reportPackage, int numCreated, int numUpdated, int numDiscarded)
  {
    _package = reportPackage;
  }

  /**
   * Returns the package exactly as given to the constructor, null included.
   */
  public ReportPackage getPackage()
  {
    return _package;
  }
}
