/*
 * Declares the service for report publications: load one by id or all of a report's, save one, and
 * remove a batch given as a list of ids.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportPublication;
import blackboard.platform.reporting.ReportingException;
import java.util.List;

public interface ReportPublicationManager
{
  public ReportPublication loadById(Id id) throws KeyNotFoundException, PersistenceException;
  /**
   * Looks up every publication that belongs to the report with this id.
   */
  public List<ReportPublication> loadByReportId(Id reportId) throws KeyNotFoundException, PersistenceException;
  public void removeReportPublications(List<Id> publicationIds) throws ReportingException;
  public void save(ReportPublication reportPublication) throws ReportingException;
}

