/*
 * Declares the queries for Report records: by Id with optional tags and parameters, by status, by
 * work context and by user. These sit on top of the load-all operations inherited from
 * LoadAllIdentifiableDbLoader. Most queries come in pairs, one of which takes a caller's JDBC
 * Connection so the read can join that caller's transaction. Results are narrowed by boolean flags
 * and by a ReportSearch, whose Status type is the key for loadByStatus. The Default factory keyed
 * by TYPE supplies the implementation.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.LoadAllIdentifiableDbLoader;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.service.impl.ReportSearch;
import java.sql.Connection;
import java.util.List;

public interface ReportDbLoader extends LoadAllIdentifiableDbLoader<Report>
{
  public static final String TYPE = "ReportDbLoader";

  public static final DbLoaderFactory<ReportDbLoader> Default = DbLoaderFactory.newInstance(ReportDbLoader.class, TYPE);

  /**
   * loadTags and loadParameters let a caller skip loading those parts when only the report itself
   * is needed; this overload also requires a Connection.
   */
  public Report loadById(Id id, Connection con, boolean loadTags, boolean loadParameters) throws KeyNotFoundException, PersistenceException;
  public List<Report> loadByStatus(ReportSearch.Status status, boolean onlyInQueue, boolean includeTags) throws KeyNotFoundException, PersistenceException;
  public List<Report> loadByStatus(ReportSearch.Status status, boolean onlyInQueue, boolean includeTags, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * includePublications, onlyShowPublic and showSecure are separate switches, so any combination
   * can be requested together with a ReportSearch.
   */
  public List<Report> loadWithTagsByWorkContextId(Id workContextId, boolean includePublications, boolean onlyShowPublic, boolean showSecure, ReportSearch search) throws KeyNotFoundException, PersistenceException;
  public List<Report> loadWithTagsByWorkContextId(Id workContextId, boolean includePublications, boolean onlyShowPublic, boolean showSecure, ReportSearch search, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Keyed by user Id instead of work context, and it has no public or secure flags.
   */
  public List<Report> loadAllForUser(Id userId, boolean includePublications, ReportSearch search) throws KeyNotFoundException, PersistenceException;
  public List<Report> loadAllForUser(Id userId, boolean includePublications, ReportSearch search, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Uses the same visibility flags as the work-context query above, but without a ReportSearch or
   * a publications switch, and without tags in its name.
   */
  public List<Report> loadByWorkContextId(Id workCtxId, boolean onlyShowPublic, boolean showSecure, Connection con) throws KeyNotFoundException, PersistenceException;
  public List<Report> loadByWorkContextId(Id workCtxId, boolean onlyShowPublic, boolean showSecure) throws KeyNotFoundException, PersistenceException;
}

