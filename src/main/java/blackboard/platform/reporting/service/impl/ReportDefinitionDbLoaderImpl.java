/*
 * Loads report definitions from the database by report type, plug-in, package, name, id with type,
 * or availability in a work context, and also lists the distinct package names. The inherited
 * generic loader is built from the annotation mapping of ReportDefinition. Most lookups fetch a
 * named external select query, register the object maps its columns are read into, bind named
 * values, and pass it to the inherited loadList or loadObject. The name and package lookups build
 * a SimpleSelectQuery from the same mapping instead. Overloads without a Connection pass null
 * onward.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.DefaultLoadAllIdentifiableDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.impl.PlugInDbMap;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReportDefinitionDbLoaderImpl
    extends DefaultLoadAllIdentifiableDbLoader<ReportDefinition>
      implements ReportDefinitionDbLoader
{

  /** constructor */
  public ReportDefinitionDbLoaderImpl()
  {
    // Giving the base class the annotation-derived map of ReportDefinition is what lets the
    // inherited load methods turn result rows into ReportDefinition objects.
    super(AnnotationMappingFactory.getMap(ReportDefinition.class));
  }

  public List<ReportDefinition> loadByReportType(ReportType type)
      throws PersistenceException
  {
    // Same lookup with a null connection.
    return loadByReportType(type, null);
  }

  public List<ReportDefinition> loadByReportType(ReportType type,
      Connection conn) throws PersistenceException
  {
    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(
            "report/loader/load.by.report.type");
    query.addMap(AnnotationMappingFactory.getMap(ReportDefinition.class));
    // The type association map is registered next to the definition map so the external query can
    // refer to both sets of columns.
    query.addMap(ReportDefinitionTypeMappingFactory.getMap());
    // The type is matched by its name string, not by an id.
    query.setValue("name", new StringWrapper(type.getName(), true));
    return loadList(query, conn);
  }

  public ReportDefinition loadByReportDefIdAndType(Id repDefId,
      ReportType type) throws PersistenceException
  {
    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(
            "report/loader/load.by.report.type.and.id");
    query.addMap(AnnotationMappingFactory.getMap(ReportDefinition.class));
    query.addMap(ReportDefinitionTypeMappingFactory.getMap());
    query.setValue("name", new StringWrapper(type.getName(), true));
    // Unlike loadByReportType, no connection parameter is offered here, so null is always passed.
    query.setValue("reportDefinitionId", repDefId);
    // loadObject() returns the object else null
    return loadObject(query, null);
  }

  /**
   * loads all report definitions that have the specified plug-in
   * Id, returns a list of ReportDefinitions
   * 
   * @param plugInId  the plug-in Id
   * @param conn  the connection to use
   * @return list of report definitions
   * @throws PersistenceException persistence exception
   * @see blackboard.platform.reporting.service.ReportDefinitionDbLoader#loadByPlugIn(blackboard.persist.Id, java.sql.Connection)
   */
  public List<ReportDefinition> loadByPlugIn(Id plugInId, Connection conn)
    throws PersistenceException
  {
    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(
            "report/loader/load.by.plug.in");
    query.addMap(AnnotationMappingFactory.getMap(ReportDefinition.class));
    // Only the definition map is registered, because this query filters on the plug-in id alone
    // and reads no type columns.
    query.setValue("plugInId", plugInId);
    return loadList(query, conn);
  }
  
  public List<ReportDefinitionType> loadReportTypeByReportDefinition(
      ReportDefinition def) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect("report/loader/load.report.type.by.report.definition");
    query.addMap(ReportDefinitionTypeMappingFactory.getMap());
    query.addMap(AnnotationMappingFactory.getMap(ReportDefinition.class));
    query.setValue("id", def.getId());
    // A QueryLoader typed to ReportDefinitionType reads the rows, because the inherited loadList
    // would yield ReportDefinition objects; this loader is passed as its context and the
    // connection is null.
    return new QueryLoader<ReportDefinitionType>().loadList(this, query, null);
  }
  
  /**
   * loads all report definitions available for a context and of a specified
   * type
   * 
   * @param type  the report type
   * @param workContextId  the work context id
   * @return the list of available report defs
   * @throws PersistenceException  persistence exception
   */
  public List<ReportDefinition> loadAvailableDefinitions(ReportType type,
      Id workContextId) throws PersistenceException
  {
    return loadAvailableDefinitions(type, workContextId, null);
  }
  
  /**
   * overloaded version takes a connection
   * loads all report definitions available for a context and of a specified
   * type
   * 
   * @param type  the report type
   * @param workContextId  the work context id
   * @param con   the connection to use
   * @return the list of available report defs
   * @throws PersistenceException  persistence exception
   */
  public List<ReportDefinition> loadAvailableDefinitions(ReportType type,
      Id workContextId, Connection con) throws PersistenceException
  {
    // The type and work-context filter is carried by a LoadAvailableQuery object rather than by an
    // external query file.
    return super.loadList(new LoadAvailableQuery(type, workContextId), con);
  }
  
  public Collection<ReportDefinition> loadPackageDefinitions(
      String packageName, Connection con)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory
        .getMap(ReportDefinition.class));
    // A like condition is used here, unlike the exact match in loadByFullName.
    query.addLikeWhere("packageName", packageName);
    return super.loadList(query, con);
  }

  public List<ReportDefinition> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  public List<ReportDefinition> loadAll(Connection conn)
      throws PersistenceException
  {
    ExternalSelectQuery query =
        ExternalQueryFactory.getInstance().loadSelect(
            "report/loader/load.all");
    query.addMap(AnnotationMappingFactory.getMap(ReportDefinition.class));
    // PlugInDbMap is registered as well, so plug-in columns returned by the load.all query can be
    // mapped.
    query.addMap(PlugInDbMap.MAP);
    return loadList(query, conn);
  }

  public ReportDefinition loadByName(String name, Connection conn)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory
        .getMap(ReportDefinition.class));
    // A like match can return several rows; only the first one is returned below.
    query.addLikeWhere("name", name);
    List<ReportDefinition> list = super.loadList(query, conn);
    // An empty result throws KeyNotFoundException with the localized not-found text from the
    // platform bundle, instead of returning null as loadByFullName does.
    if ( list.size() == 0 )
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().
      getBundle("platform");
      throw new KeyNotFoundException(bundle
          .getString("db.persist.err.not.found"));
    }
    return list.get(0);
  }
  
  public ReportDefinition loadByFullName(String packageName, 
    String name)
    throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory
        .getMap(ReportDefinition.class));
    // Both conditions use exact equality, so at most the single definition with this package and
    // name is expected.
    query.addWhere("name", name);
    query.addWhere("packageName", packageName);
    // loadObject() returns null if record not found
    return super.loadObject(query, null);
  }

  /**
   * Reads raw strings rather than mapped objects. The result handler copies column 1 of every row
   * into a list. A PersistenceException from running the query is rethrown as the unchecked
   * PersistenceRuntimeException, so this method declares no checked exception.
   */
  public List<String> loadAllPackageNames() {
    ExternalSelectQuery query =
      ExternalQueryFactory.getInstance().loadSelect("report/loader/load.all.packagenames");
    
    //register a result handler
    query.setResultHandler(new ResultHandler() {
      // The handler ignores selectQuery and walks the whole result set; an empty result gives an
      // empty list, not null.
      public List<Object> processResults(SelectQuery selectQuery, ResultSet rst) throws SQLException {
        List<Object> results = new ArrayList<Object>();
        while (rst.next()) {
          results.add(rst.getString(1));
        }
        return results;
      }
    });

    try {
      query.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
    
    // The unchecked cast holds because the handler above only ever adds values from getString.
    List<String> results =  (List<String>)query.getResults();
    return results;
  }

}
