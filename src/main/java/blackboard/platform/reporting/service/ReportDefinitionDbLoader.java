/*
 * Declares the queries for ReportDefinition records, on top of the inherited load-all operations.
 * The queries cover lookups by report type, by plug-in, by package and by name, plus the
 * definitions available in a work context. Several queries also come in a form that takes a
 * caller's JDBC Connection. The implementation is reached through the Default factory keyed by
 * TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.LoadAllIdentifiableDbLoader;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import java.sql.Connection;
import java.util.Collection;
import java.util.List;

public interface ReportDefinitionDbLoader extends LoadAllIdentifiableDbLoader<ReportDefinition>
{
  public static final String TYPE = "ReportDefinitionDbLoader";

  public static final DbLoaderFactory<ReportDefinitionDbLoader> Default = DbLoaderFactory.newInstance(ReportDefinitionDbLoader.class, TYPE);

  public List<ReportDefinition> loadByReportType(ReportType type) throws PersistenceException;
  public List<ReportDefinition> loadByReportType(ReportType type, Connection conn) throws PersistenceException;
  /**
   * Combines a definition Id with a report type and returns a single definition, not a list.
   */
  public ReportDefinition loadByReportDefIdAndType(Id repDefId, ReportType type) throws PersistenceException;
  public List<ReportDefinition> loadByPlugIn(Id plugInId, Connection conn) throws PersistenceException;
  /**
   * Returns the ReportDefinitionType records of one definition rather than definitions.
   */
  public List<ReportDefinitionType> loadReportTypeByReportDefinition( ReportDefinition def) throws PersistenceException;
  public List<ReportDefinition> loadAvailableDefinitions(ReportType type, Id workContextId) throws PersistenceException;
  public List<ReportDefinition> loadAvailableDefinitions(ReportType type, Id workContextId, Connection con) throws PersistenceException;
  /**
   * Returns a Collection rather than a List, so callers should not rely on index order.
   */
  public Collection<ReportDefinition> loadPackageDefinitions( String packageName, Connection con) throws PersistenceException;
  public ReportDefinition loadByName(String name, Connection conn) throws PersistenceException;
  /**
   * A full name is the pair of package name and name; this overload takes no Connection, unlike
   * loadByName.
   */
  public ReportDefinition loadByFullName(String packageName, String name) throws PersistenceException;
  /**
   * The only method here that declares no checked exception.
   */
  public List<String> loadAllPackageNames();
}

