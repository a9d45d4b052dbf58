/*
 * Declares the service for report sets: load, save and delete a set, keep its membership of
 * reports in both directions, and write the reports of a set into an archive file.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportSet;
import blackboard.platform.reporting.ReportingException;
import java.io.File;
import java.util.List;

public interface ReportSetManager
{
  public ReportSet loadById(Id id) throws ReportingException;
  public void save(ReportSet reportSet) throws ReportingException;
  public void deleteById(Id id) throws ReportingException;
  public List<Report> loadReportsInSet(Id reportSetId) throws ReportingException;
  public List<ReportSet> loadSetsForReport(Id reportId) throws ReportingException;
  public void addReportToSet(Id reportSetId, Id reportId) throws ReportingException;
  public void deleteReportFromSet(Id reportSetId, Id reportId) throws ReportingException;
  /**
   * Writes into the given file, so the caller chooses where the archive goes.
   */
  public void buildArchiveOfReportsInSet(Id reportSetId, File archiveFile) throws ReportingException;
}

