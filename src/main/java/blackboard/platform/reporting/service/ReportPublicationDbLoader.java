/*
 * Declares how ReportPublication records are read, either one by Id or all those of a report.
 * Callers reach the implementation through the Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportPublication;

import java.util.List;

/**
 * Loader of ReportPublication objects.
 */
public interface ReportPublicationDbLoader extends Loader
{
  public static final String TYPE = "ReportPublicationDbLoader";

  public static final DbLoaderFactory<ReportPublicationDbLoader> Default = DbLoaderFactory.newInstance(ReportPublicationDbLoader.class, TYPE);

  public ReportPublication loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Keyed by the report's Id, not the publication's own Id, so one report can yield several
   * publications.
   */
  public List<ReportPublication> loadByReportId(Id reportId) throws KeyNotFoundException, PersistenceException;
}
