/*
 * Loads portal Layout records in two forms: the bare row, or a "heavy" form whose columns hold
 * their ModuleLayout entries. A light load builds a select from LayoutDbMap or from one of the
 * nested query classes, then hands it to the base loader. Every heavy load first runs a light load
 * and passes the result to one of three fill helpers. Each helper appends module layouts to
 * layout.getColumn by column number. Overloads without a Connection forward null as the
 * connection. The user-role fill runs a stored procedure, and a custom unmarshaller derives the
 * required flag for each row it returns.
 */
package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.CursorResultStoredProcedureQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.portal.data.Layout;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.ModuleLayoutDbLoader;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LayoutDbLoaderImpl extends NewBaseDbLoader<Layout> implements LayoutDbLoader
{
  public Layout loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public Layout loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Matches on the mapped "id" property, which LayoutDbMap ties to the pk1 column, and
    // loadObject yields a single Layout.
    SimpleSelectQuery query = new SimpleSelectQuery(LayoutDbMap.MAP);
    query.addWhere("id", id);

    return super.loadObject(query, con);
  }

  @Override
  public List<Layout> loadByFamilyLayoutId(Id id) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByFamilyLayoutId(id, null);
  }

  @Override
  public List<Layout> loadByFamilyLayoutId(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LayoutDbMap.MAP);
    // LayoutFamilyId maps to layout_family_pk1, and nothing filters on default_ind, so this
    // returns every layout in the family as a list.
    query.addWhere("LayoutFamilyId", id);

    return super.loadList(query, con);
  }

  public Layout heavyLoadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadById(id, null);
  }

  public Layout heavyLoadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The light load must run first because fillInTheRest needs its id to find the module layouts;
    // both steps get the same connection.
    return fillInTheRest(loadById(id, con), con);
  }

  public Layout loadByUserIdAndTabId(Id userId, Id tabId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByUserIdAndTabId(userId, tabId, null);
  }

  public Layout loadByUserIdAndTabId(Id userId, Id tabId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    LoadByUserIdAndTabId query = new LoadByUserIdAndTabId(userId, tabId);
    return super.loadObject(query, con);
  }

  public Layout heavyLoadByUserIdAndTabId(Id userId, Id tabId)
    throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadByUserIdAndTabId(userId, tabId, null);
  }

  public Layout heavyLoadByUserIdAndTabId(Id userId, Id tabId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Unlike the connection-taking heavy loads, this fill step is given no connection and runs
    // through _pm, with module layouts chosen by both the user and the loaded layout's id.
    return fillInTheRestByUserRoles(loadByUserIdAndTabId(userId, tabId, con), userId);
  }

  public Layout loadDefaultByTabId(Id tabId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadDefaultByTabId(tabId, null);
  }

  public Layout loadDefaultByTabId(Id tabId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    LoadDefaultByTabId query = new LoadDefaultByTabId(tabId);
    return super.loadObject(query, con);
  }

  public Layout heavyLoadDefaultByTabId(Id tabId)
    throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadDefaultByTabId(tabId, null);
  }

  public Layout heavyLoadDefaultByTabId(Id tabId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    return fillInTheRest(loadDefaultByTabId(tabId, con), con);
  }

  public Layout heavyLoadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> roles)
    throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadDefaultByTabIdAndPortalRoles(tabId, roles, null);
  }

  public Layout heavyLoadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> roles, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Module layouts here are selected by tab and roles, not by the loaded layout's id, so tabId
    // drives both the light load and the fill.
    return fillInTheRestByPortalRoles(loadDefaultByTabId(tabId, con), tabId, roles, con);
  }

  public Layout heavyLoadDefaultByTabIdAndPortalRole(Id tabId, PortalRole role)
    throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadDefaultByTabIdAndPortalRole(tabId, role, null);
  }

  public Layout heavyLoadDefaultByTabIdAndPortalRole(Id tabId, PortalRole role, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Wraps the single role in a one-element list so the multi-role fill path can be reused
    // unchanged.
    List<PortalRole> roles = new ArrayList<PortalRole>();
    roles.add(role);
    return fillInTheRestByPortalRoles(loadDefaultByTabId(tabId, con), tabId, roles, con);
  }

  public Layout heavyLoadDefaultByTabIdAndUserRoles(Id tabId, Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    return heavyLoadDefaultByTabIdAndUserRoles(tabId, userId, null);
  }

  public Layout heavyLoadDefaultByTabIdAndUserRoles(Id tabId, Id userId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // Reuses the user fill path, so the procedure receives the default layout's id rather than a
    // personalized layout's id.
    return fillInTheRestByUserRoles(loadDefaultByTabId(tabId, con), userId);
  }

  private Layout fillInTheRestByPortalRoles(Layout layout, Id tabId, List<PortalRole> roles, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    List<ModuleLayout> mlList = ModuleLayoutDbLoader.Default.getInstance().loadDefaultByTabIdAndPortalRoles(tabId, roles, con);

    // Appends each module layout to the list getColumn returns for its column number, keeping the
    // loader's order within a column; for example, two entries with column number 2 land in
    // getColumn(2) in the order they were loaded.
    for (int i = 0; i < mlList.size(); ++i)
    {
      ModuleLayout ml = mlList.get(i);
      List<ModuleLayout> col = layout.getColumn(ml.getColumnNumber());
      col.add(ml);
    }

    return layout;
  }

  private Layout fillInTheRestByUserRoles(Layout layout, Id userId)
    throws KeyNotFoundException, PersistenceException
  {
    try
    {
      LoadModuleLayoutsByLayoutAndUser query = new LoadModuleLayoutsByLayoutAndUser(userId, layout.getId());
      _pm.runDbQuery(query);
      List<ModuleLayout> mlList = query.getModuleLayouts();

      for (int i = 0; i < mlList.size(); ++i)
      {
        ModuleLayout ml = mlList.get(i);
        List<ModuleLayout> col = layout.getColumn(ml.getColumnNumber());
        col.add(ml);
      }

      return layout;
    }
    catch (Exception e)
    {
      // Every failure, including a KeyNotFoundException from the query, is rethrown as a
      // PersistenceException with the original as its cause.
      throw new PersistenceException("Failed to load ModuleLayouts by layout and user", e);
    }
  }

  private Layout fillInTheRest(Layout layout, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    List<ModuleLayout> mlList = ModuleLayoutDbLoader.Default.getInstance().loadByLayoutId(layout.getId(), con);

    for (int i = 0; i < mlList.size(); ++i)
    {
      ModuleLayout ml = mlList.get(i);
      List<ModuleLayout> col = layout.getColumn(ml.getColumnNumber());
      col.add(ml);
    }

    return layout;
  }

  /**
   * Selects the layout a given user owns for a tab, reaching the tab through the layout's family
   * row.
   */
  private static class LoadByUserIdAndTabId extends UnmarshallSelectQuery
  {
    Id _userId = Id.UNSET_ID;
    Id _tabId = Id.UNSET_ID;

    public LoadByUserIdAndTabId(Id userId, Id tabId)
    {
      this._userId = userId;
      this._tabId = tabId;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      // Uses the same "l" alias as the column list in prepareStatement, so the unmarshaller reads
      // the columns that the select names.
      return new DbBbObjectMapUnmarshaller(LayoutDbMap.MAP, "l");
    }

    protected java.sql.Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ");
      sql.append(LayoutDbMap.MAP.getSelectColumnListSql("l"));
      sql.append(" from layout l, layout_family lf where l.layout_family_pk1=lf.pk1 and l.users_pk1=? and lf.tab_pk1=?");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // assertIsSet checks both ids before they are bound to the statement.
      this._userId.assertIsSet();
      this._tabId.assertIsSet();

      // Positions 1 and 2 follow the order of the two ? markers in the SQL: user first, then tab.
      Bb5Util.setId(stmt, 1, this._userId);
      Bb5Util.setId(stmt, 2, this._tabId);

      return stmt;
    }
  }

  /**
   * Selects the tab's default layout, meaning a row in the tab's family with no owning user and
   * default_ind 'Y'.
   */
  private static class LoadDefaultByTabId extends UnmarshallSelectQuery
  {
    Id _tabId = Id.UNSET_ID;

    public LoadDefaultByTabId(Id tabId)
    {
      this._tabId = tabId;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(LayoutDbMap.MAP, "l");
    }

    protected java.sql.Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("select ");
      sql.append(LayoutDbMap.MAP.getSelectColumnListSql("l"));
      sql.append(" from layout l, layout_family lf where l.layout_family_pk1=lf.pk1 and l.users_pk1 is null and l.default_ind='Y' and lf.tab_pk1=?");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      this._tabId.assertIsSet();

      Bb5Util.setId(stmt, 1, this._tabId);

      return stmt;
    }
  }

  /**
   * Calls the get_default_module_layouts procedure, whose result cursor comes back through
   * p_recordset, with the user and layout ids as inputs.
   */
  private static class LoadModuleLayoutsByLayoutAndUser extends CursorResultStoredProcedureQuery
  {
    Id _userId = Id.UNSET_ID;

    Id _layoutId = Id.UNSET_ID;

    List<ModuleLayout> _modLayouts = new ArrayList<ModuleLayout>();

    public LoadModuleLayoutsByLayoutAndUser(Id userId, Id layoutId)
    {
      super("get_default_module_layouts", "p_recordset");

      this._userId = userId;

      this._layoutId = layoutId;

      // marshallInputParams looks up each position by these registered names, so the names here
      // and there must match.
      addInputParameter("p_users_pk1");
      addInputParameter("p_layout_pk1");
    }

    protected void marshallInputParams(CallableStatement stmt)
      throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("p_users_pk1"), this._userId);
      Bb5Util.setId(stmt, getColumnPosition("p_layout_pk1"), this._layoutId);
    }

    @Override
    public void processResults(ResultSet rst)
      throws SQLException, PersistenceException
    {
      // The do-while reads the current row before calling next, so the ResultSet must already be
      // on its first row when this runs; each row gets a fresh unmarshaller.
      do
      {
        CustomModuleLayoutUnmarshaller um = new CustomModuleLayoutUnmarshaller();
        um.init(getContainer(), rst);
        ModuleLayout obj = (ModuleLayout)um.unmarshall();
        this._modLayouts.add(obj);
      }
      while (rst.next());
    }

    public List<ModuleLayout> getModuleLayouts()
    {
      return this._modLayouts;
    }
  }

  /**
   * Turns procedure rows into ModuleLayouts through ModuleLayoutDbMap and then sets the required
   * flag from the is_required column.
   */
  private static class CustomModuleLayoutUnmarshaller extends DbBbObjectMapUnmarshaller
  {
    public CustomModuleLayoutUnmarshaller()
    {
      super(ModuleLayoutDbMap.MAP);
    }

    public Object unmarshall() throws SQLException, PersistenceException
    {
      ModuleLayout ml = (ModuleLayout)super.unmarshall();

      // Only -1 means not required: -1 gives false, while 0, 1 or any other value gives true, and
      // an SQL NULL also gives true because getInt reads it as 0.
      boolean isRequired = true;
      if (this._rst.getInt("is_required") == -1)
      {
        isRequired = false;
      }

      ml.setIsRequired(isRequired);
      return ml;
    }
  }
}
