package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.persist.ModuleLayoutDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * A class for DB loading of {@link ModuleLayout} objects.<br/>
 *
 */
public class ModuleLayoutDbLoaderImpl extends NewBaseDbLoader<ModuleLayout> implements ModuleLayoutDbLoader {

	@Override
	public ModuleLayout loadById(final Id id) throws KeyNotFoundException, PersistenceException {
		// Matches on the mapped "id" property, so the filter uses the column that property maps to
		// (pk1) rather than a literal column name.
		final SimpleSelectQuery query = new SimpleSelectQuery(ModuleLayoutDbMap.MAP);
		query.addWhere("id", id);
		return loadObject(query, null);
	}

	@Override
	public List<ModuleLayout> loadByModuleId(final Id moduleId) throws KeyNotFoundException, PersistenceException {
		final SimpleSelectQuery query = new SimpleSelectQuery(ModuleLayoutDbMap.MAP);
		query.addWhere("ModuleId", moduleId);
		return loadList(query, null);
	}

	@Override
	public List<ModuleLayout> loadByLayoutId(final Id id) throws KeyNotFoundException, PersistenceException {
		return loadByLayoutId(id, null);
	}

	@Override
	public List<ModuleLayout> loadByLayoutId(final Id id, final Connection con) throws KeyNotFoundException,
			PersistenceException {
		// Passing Id.UNSET_ID leaves out the module filter and its bind parameter; true orders the
		// list by column then position.
		final LoadByLayoutIdAndOptionallyModuleId query = new LoadByLayoutIdAndOptionallyModuleId(id, Id.UNSET_ID, true);
		return super.loadList(query, con);
	}


	@Override
	public ModuleLayout loadByLayoutIdAndModuleId(final Id layoutId, final Id moduleId) throws KeyNotFoundException,
			PersistenceException {
		return loadByLayoutIdAndModuleId(layoutId, moduleId, null);
	}

	@Override
	public ModuleLayout loadByLayoutIdAndModuleId(final Id layoutId, final Id moduleId, final Connection con) throws KeyNotFoundException, PersistenceException
	{
		// No ORDER BY here, since a set module id narrows the result to the single layout row of
		// that module.
		final LoadByLayoutIdAndOptionallyModuleId query = new LoadByLayoutIdAndOptionallyModuleId(layoutId, moduleId, false);
		return super.loadObject(query, con);
	}

	/**
	 * Query to return a module layout list by layout id, optionally passing in a module id. The
	 * layout_family_req_module table is left joined to return the "required" modules. The results
	 * are optionally ordered by the column_number, position columns.
	 *
	 */
	private static class LoadByLayoutIdAndOptionallyModuleId extends UnmarshallSelectQuery
	{
		private final Id _layoutId;
		private final Id _moduleId;
		private final boolean _orderResults;

		public LoadByLayoutIdAndOptionallyModuleId(final Id layoutId, final Id moduleId, final boolean orderResults)
		{
			_layoutId = layoutId;
			_moduleId = moduleId;
			_orderResults = orderResults;
		}

		@Override
		protected DbUnmarshaller createUnmarshaller()
		{
			return new CustomModuleLayoutUnmarshaller();
		}

		@Override
		protected Statement prepareStatement(final Connection con) throws KeyNotFoundException, SQLException
		{

			// Fails before any SQL is built when no layout id is given, because parameter 1 is
			// always bound to it.
			_layoutId.assertIsSet();

			final DbTypeFunctions functions = getBbDatabase().getType().getFunctions();

			// select line
			final StringBuilder sql = new StringBuilder();
			sql.append("SELECT ");
			// The left join leaves lfrm.pk1 null for modules that are not required; the null
			// becomes -1, which the unmarshaller reads as "not required".
			sql.append(functions.isNull().render("lfrm.pk1", -1));
			sql.append(" is_required, ");
			sql.append(ModuleLayoutDbMap.MAP.getSelectColumnListSql("ml"));

			// from/join line
			sql.append(" FROM module_layout ml JOIN layout l ON ");
			// The layout filter sits in the join condition, so bind index 1 is always the layout
			// id.
			sql.append("( ml.layout_pk1 = l.pk1 AND l.pk1 = ? ");

			// This clause and the bind at index 2 must stay paired. Adding one without the other
			// shifts the parameter count and the statement fails.
			if (_moduleId.isSet()) {
				sql.append("AND ml.module_pk1 = ? ");
			}
			// A left join, so modules without a required-module row for the layout's family are
			// still returned.
			sql.append(") LEFT JOIN layout_family_req_module lfrm ON ");
			sql.append("( ml.module_pk1 = lfrm.module_pk1 AND l.layout_family_pk1 = lfrm.layout_family_pk1 )");

			if (_orderResults)
			{
				sql.append(" ORDER BY ml.column_number, ml.position");
			}

			final PreparedStatement stmt = con.prepareStatement(sql.toString());

			Bb5Util.setId(stmt, 1, _layoutId);

			if (_moduleId.isSet()) {
				Bb5Util.setId(stmt, 2, _moduleId);
			}

			return stmt;
		}

	}

	@Override
	public List<ModuleLayout> loadDefaultByTabIdAndPortalRoles(final Id tabId, final List<PortalRole> roles) throws KeyNotFoundException, PersistenceException {
		return loadDefaultByTabIdAndPortalRoles(tabId, roles, null);
	}
	
	/**
	 * Load the default module layouts for the given tab Id
	 * 
	 * @param tabId a tab Id
	 * @param roles a list of roles
	 * @param con a connection
	 * @return a list of module layouts for the given tab Id
	 * @throws KeyNotFoundException
	 * @throws PersistenceException
	 */
	@Override
	public List<ModuleLayout> loadDefaultByTabIdAndPortalRoles(final Id tabId, final List<PortalRole> roles,
			final Connection con) throws KeyNotFoundException, PersistenceException {

		final LoadDefaultByTabIdAndPortalRoles query = new LoadDefaultByTabIdAndPortalRoles(tabId, roles);
		return super.loadList(query, con);
	}

	/**
	 * Query to return the module layouts of the default layouts for a given tab. Only modules in a
	 * module group of type 'E', or of type 'R' for one of the given portal roles, are returned. The
	 * layout_family_req_module table is left joined to return the "required" modules. The results
	 * are ordered by the column_number, position columns.
	 *
	 */
	private static class LoadDefaultByTabIdAndPortalRoles extends UnmarshallSelectQuery {

		private final Id _tabId;
		private final List<PortalRole> _roles;

		public LoadDefaultByTabIdAndPortalRoles(final Id tabId, final List<PortalRole> roles) {
			_tabId = tabId;
			_roles = roles;
		}

		@Override
		protected DbUnmarshaller createUnmarshaller() {
			return new CustomModuleLayoutUnmarshaller();
		}

		@Override
		protected Statement prepareStatement(final Connection con) throws SQLException, PersistenceException
		{

			// The tab id is bound at index 1 whatever the role count, so it must be set.
			_tabId.assertIsSet();

			final DbTypeFunctions functions = getBbDatabase().getType().getFunctions();

            // select line
			final StringBuilder sql = new StringBuilder();
			sql.append("SELECT ");
			// Same convention as the other query: -1 means no layout_family_req_module row was
			// found, so the module is not required.
			sql.append(functions.isNull().render("lfrm.pk1", -1));
			sql.append(" is_required, ");
			sql.append(ModuleLayoutDbMap.MAP.getSelectColumnListSql("ml"));
			// from/join line
			sql.append(" FROM layout_family lf ");
			sql.append("JOIN layout l on (l.layout_family_pk1 = lf.pk1 and l.default_ind='Y' and lf.tab_pk1=?) ");
			sql.append("JOIN module_layout ml ON ( ml.layout_pk1 = l.pk1 ) ");
			sql.append("JOIN module_module_group mmg ON ( ml.module_pk1 = mmg.module_pk1 ) ");
			sql.append("JOIN module_group mg ON ");
			sql.append("( mmg.module_group_pk1 = mg.pk1 AND ( mg.module_group_type = 'E' ");
			// Writes one placeholder per role. For example, three roles give "IN ( ?, ?, ?". An
			// empty list gives "IN ( )", which most databases reject, so callers are expected to
			// pass at least one role.
			sql.append("OR ( mg.module_group_type = 'R' AND mg.institution_roles_pk1 IN (");
			for (int i = 0; i < _roles.size(); i++) {
				sql.append(" ?");
				if (i + 1 < _roles.size()) {
					sql.append(",");
				}
			}
			// Closes, in order, the IN list, the 'R' branch, the OR group and the join condition.
			// The parentheses must balance with the opening ones above.
			sql.append(" ) ) ) ) ");
			
			sql.append("LEFT JOIN layout_family_req_module lfrm ON ");
			sql.append("( ml.module_pk1 = lfrm.module_pk1 AND l.layout_family_pk1 = lfrm.layout_family_pk1 ) ");
			
			sql.append("ORDER BY ml.column_number, ml.position");

			final PreparedStatement stmt = con.prepareStatement(sql.toString());

			Bb5Util.setId(stmt, 1, _tabId);

			// Role ids start at index 2, right after the tab id. For example, roles r1 and r2 are
			// bound at indexes 2 and 3.
			int index = 2;
			for (int y=0; y<_roles.size(); y++) {
				PortalRole role = _roles.get(y);
				Bb5Util.setId(stmt, index, role.getId());
				index++;
			}

			return stmt;
		}

	}

	/**
	 * The result of our select contains a 'is_required' which indicates the state of the
	 * 'IsRequired' flag. This class uses the map to unmarshall all db columns and treats the
	 * is_required column specially.
	 *
	 */
	private static class CustomModuleLayoutUnmarshaller extends DbBbObjectMapUnmarshaller
	{
		/** Constructor */
		public CustomModuleLayoutUnmarshaller()
		{
			// The "ml" alias must match the alias used in getSelectColumnListSql("ml") in both
			// queries, so the mapped columns resolve correctly.
			super(ModuleLayoutDbMap.MAP, "ml");
		}

		@Override
		public Object unmarshall() throws SQLException, PersistenceException
		{
			final ModuleLayout ml = (ModuleLayout) super.unmarshall();

			// Only the sentinel -1 counts as not required; any real lfrm.pk1 value marks the
			// layout as required.
			final boolean isNotRequired = _rst.getInt("is_required") == -1;

			// set the 'IsRequired' flag
			ml.setIsRequired(!isNotRequired);

			return ml;
		}
	}
}
