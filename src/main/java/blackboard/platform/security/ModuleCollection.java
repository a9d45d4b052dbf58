/*
 * Links modules to a domain and reads them back through queries that are all run by the inherited
 * runQuery, keyed by getDomainId. addModule and removeModule check the id's data type, then call a
 * stored procedure with the domain and module ids as input parameters; removeModules repeats
 * removeModule for each module. The two read methods differ: getModuleList joins domain_module and
 * loads only id, title and module type, while getModulesInCollection joins domain_module_coll and
 * loads the full module mapping.
 */
package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.portal.data.Module;
import blackboard.portal.persist.impl.ModuleDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Modules that belong to a domain.
 * 
 */
public class ModuleCollection extends DomainCollection {
  public ModuleCollection() {
    super(DomainCollection.Type.Module);
  }

  public void addModule(Id moduleId) throws PersistenceException, ValidationException {
    // Delegates with a null connection, the same value that removeModule and the read methods pass
    // to runQuery.
    addModule(moduleId, null);
  }

  public void addModule(Id moduleId, Connection con) throws PersistenceException, ValidationException {
    // Rejects an id of any other data type before a query is built, so a non-module id never
    // reaches the procedure.
    if (moduleId.getDataType().equals(Module.DATA_TYPE) == false) {
      throw new ValidationException();
    }

    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_module_cr");

    query.addInputParameter(
        new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
        getDomainId());
    query.addInputParameter(
        new IdMapping("module_pk1", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
        moduleId);

    // Pass in the connection
    runQuery(query, con);
  }

  public void removeModule(Id moduleId) throws PersistenceException, ValidationException {
    if (moduleId.getDataType().equals(Module.DATA_TYPE) == false) {
      throw new ValidationException();
    }

    SimpleProcedureQuery query = new SimpleProcedureQuery("domain_module_rm");

    query.addInputParameter(
        new IdMapping("domain_pk1", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
        getDomainId());
    query.addInputParameter(
        new IdMapping("module_pk1", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.NONE, false),
        moduleId);

    // Always passes null, so unlike addModule this removal cannot run on a caller's connection.
    runQuery(query, null);
  }
  
  /**
   * Gets the list of Modules that belong to this collection, with only the
   * id, title and module type loaded.
   */
  public List<Module> getModuleList() throws PersistenceException, ValidationException {
    DomainModuleListQuery query = new DomainModuleListQuery(getDomainId());
    runQuery(query, null);
    // Results can only be read after runQuery has executed the query.
    return new QueryLoader<Module>().getResults(query);
  }

	/**
	 * Gets the modules that belong to this collection.
	 * @return a list of modules(not proxy objects, but actual objects)
	 */
	public List<Module> getModulesInCollection() throws PersistenceException {
		try {
			// DomainModuleQuery is an inner class, so it picks up this collection's domain id when
			// its statement is prepared.
			SelectQuery query = new DomainModuleQuery();
			runQuery(query, null);
			return new QueryLoader<Module>().getResults(query);
		} catch (ValidationException e) {
			// Wraps the ValidationException from runQuery, so this method declares only
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}

  private static class DomainModuleListQuery extends UnmarshallSelectQuery {
    /**
     * These names restrict the filtered map to three columns; other module fields stay unset on
     * the loaded objects.
     */
    final String[] _fields = new String[] {
        "id",
        "Title",
        "ModuleTypeExtRef"
    };

    final FilteredDbObjectMap _map = new FilteredDbObjectMap(ModuleDbMap.MAP, _fields);

    final Id _id;

    public DomainModuleListQuery(Id domainId) {
      _id = domainId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller() {
      // Alias "m" must match the module table alias in the SQL built below, or the columns won't
      // map.
      return new DbBbObjectMapUnmarshaller(_map, "m");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException {
      StringBuilder sql = new StringBuilder();

      sql.append("select ").
        append(_map.getSelectColumnListSql("m")).
        append(" from module m, domain_module dm where dm.domain_pk1 = ? ").
        append(" and dm.module_pk1 = m.pk1");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Binds the domain id to the single placeholder in the where clause.
      Bb5Util.setId(stmt, 1, _id);

      return stmt;
    }
  }

  public void removeModules(List<Module> selectedModules) throws PersistenceException, ValidationException {
    // Each removal is its own runQuery call, so a failure stops the loop with earlier modules
    // already removed; an empty list does nothing.
    for (Module module : selectedModules) {
      removeModule(module.getId());
    }
  }
  
  private class DomainModuleQuery extends UnmarshallSelectQuery {
		@Override
		protected DbUnmarshaller createUnmarshaller() {
			return new DbBbObjectMapUnmarshaller(ModuleDbMap.MAP,"m");
		}

		@Override
		protected Statement prepareStatement(Connection con)
				throws SQLException {
			String sql = "select %s from module m, domain_module_coll dmc "
				         + " where m.pk1 = dmc.module_pk1 and dmc.domain_pk1 = ?";
			// Fills %s with the full module column list qualified by alias m.
			sql = String.format(sql,ModuleDbMap.MAP.getSelectColumnListSql("m"));
			PreparedStatement stmt = con.prepareStatement(sql);
			// Reads the domain id from the enclosing collection.
			Bb5Util.setId(stmt, 1, ModuleCollection.this.getDomainId());
			return stmt;
		}
  }
}
