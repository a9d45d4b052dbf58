/*
 * Loads a report bundle by Id and saves one. Either failure surfaces as ReportingException rather
 * than a persistence-layer exception.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ReportBundle;
import blackboard.platform.reporting.ReportingException;

/**
 * Loads and saves report bundles.
 */
public interface ReportBundleManager
{
  public ReportBundle loadById(Id id) throws ReportingException;

  public void save(ReportBundle bundle) throws ReportingException;
}
