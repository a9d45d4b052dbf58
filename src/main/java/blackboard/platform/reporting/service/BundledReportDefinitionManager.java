/*
 * Declares the lookup of a bundle's definitions; the flag chooses whether their parameter values
 * are loaded too, and failures surface as ReportingException.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.BundledReportDefinition;
import blackboard.platform.reporting.ReportingException;

import java.util.List;

/**
 * Loads the report definitions of report bundles.
 */
public interface BundledReportDefinitionManager
{
  public List<BundledReportDefinition> loadByBundleId(Id bundleId, boolean loadParameters) throws ReportingException;
}
