/*
 * Gives service-level access to reports: loading by Id, status, work context or user search,
 * saving, removal, and tag lookups. Every method wraps failures as ReportingException.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.impl.ReportSearch;
import blackboard.platform.tagging.Tag;
import java.util.List;

public interface ReportManager
{

  public Report loadById(Id id) throws ReportingException;
  /**
   * Unlike the plain loadById, this one lets callers skip loading tags or parameters.
   */
  public Report loadById(Id id, boolean bLoadTags, boolean bLoadParameters) throws ReportingException;
  public List<Report> loadPendingReports() throws ReportingException;
  public List<Report> loadWithTagsByStatus(ReportSearch.Status status, boolean onlyInQueue) throws ReportingException;
  public List<Report> loadWithTagsByWorkContextId(Id workContextId, ReportSearch search) throws ReportingException;
  public List<Report> loadAllForUser(ReportSearch search) throws ReportingException;
  public void save(Report report) throws ReportingException;
  public void save(Report report, List<Tag> tags) throws ReportingException;
  /**
   * The three save overloads add, in turn, the tags and then the parameter values.
   */
  public void save(Report report, List<Tag> tags, List<ParameterValue> parameters) throws ReportingException;
  /**
   * Removes a list of reports in one call.
   */
  public void removeReports(List<Id> reportIds) throws ReportingException;
  public List<Tag> loadTags(Id reportId) throws ReportingException;
  public List<Tag> loadAllReferencedTags() throws ReportingException;
}

