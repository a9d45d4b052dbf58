/*
 * Writes portal Layout records in three ways: inserts and updates through the shared LayoutDbMap,
 * deletes by id or by family, and bulk operations run as custom queries. Each overload without a
 * Connection forwards null as the connection. Each method builds one query object, which the base
 * persister runs through runQuery or doPersist. The two delete methods check the delete permission
 * before building their query, and the other methods make no permission check of their own.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.security.SecurityUtil;
import blackboard.portal.data.Layout;
import blackboard.portal.persist.LayoutDbPersister;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LayoutDbPersisterImpl extends NewBaseDbPersister<Layout> implements LayoutDbPersister
{
  public void persist(Layout target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(Layout target, Connection con)
    throws ValidationException, PersistenceException
  {
    super.doPersist(LayoutDbMap.MAP, target, con);
  }
  
   public void createUserTabLayout(Id userId, Id tabId) 
     throws PersistenceException
   {
     createUserTabLayout(userId, tabId, null);
   }
   
   public void createUserTabLayout(Id userId, Id tabId, Connection con) 
     throws PersistenceException
   {
      // The rows are created by the create_user_tab_layout procedure from the user and tab ids
      // alone, and no Layout object is built here.
      CreateUserTabLayoutQuery query = new CreateUserTabLayoutQuery(userId, tabId);
      super.runQuery(query, con);
   }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    // The permission check runs before the delete query is built or run.
    SecurityUtil.checkPermission(this._deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(LayoutDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId) throws KeyNotFoundException, PersistenceException
  {
    deletePersonalizedByLayoutFamilyId(layoutFamilyId, null);
  }

  public void deletePersonalizedByLayoutFamilyId(Id layoutFamilyId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(this._deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(LayoutDbMap.MAP);
    // Deletes by the LayoutFamilyId property, which LayoutDbMap ties to layout_family_pk1; the
    // family id is the only parameter passed.
    query.addParameter("LayoutFamilyId", layoutFamilyId);
    super.runQuery(query, con);
  }

  @Override
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout) throws KeyNotFoundException, PersistenceException
  {
    updatePersonalizedByDefaultLayout(defaultLayout, null);
  }

  @Override
  public void updatePersonalizedByDefaultLayout(Layout defaultLayout, Connection con) throws KeyNotFoundException, PersistenceException
  {
    UpdatePersonalizedByDefultLayoutQuery query = new UpdatePersonalizedByDefultLayoutQuery(defaultLayout);
    super.runQuery(query, con);
  }
  
  private static class CreateUserTabLayoutQuery extends StoredProcedureQuery
  {
    private final Id _userId;
    private final Id _tabId;

    public CreateUserTabLayoutQuery(Id userId, Id tabId)
    {
      super("create_user_tab_layout");

      // marshallParams looks up positions through getColumnPosition by these registered names, so
      // the names in both places must stay in step.
      addInputParameter("users_pk1");
      addInputParameter("tab_pk1");
      
      _userId = userId;
      _tabId = tabId;
    }

    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("users_pk1"), _userId);
      Bb5Util.setId(stmt, getColumnPosition("tab_pk1"), _tabId);
    }
  }
  
  /**
   * Copies the default layout's three content column values onto every layout in its family whose
   * default_ind is 'N'. For example, with a default layout holding 50, 30 and 20 in family F, each
   * such row in F ends up with 50, 30 and 20, while the default row itself is left unchanged.
   */
  private static class UpdatePersonalizedByDefultLayoutQuery extends ModificationQuery
  {
    private Layout _defaultLayout;

    public UpdatePersonalizedByDefultLayoutQuery(Layout defaultLayout)
    {
      this._defaultLayout = defaultLayout;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE layout ");
      sql.append("SET content_column_1 = ?, content_column_2 = ?, content_column_3 = ? ");
      sql.append("WHERE layout_family_pk1 = ? ");
      sql.append("AND default_ind = 'N' ");

      return sql.toString();
    }

    protected java.sql.Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = getSql();
      PreparedStatement stmt = con.prepareStatement(sql);

      // Parameters 1 to 3 follow the SET list order and parameter 4 is the WHERE family id,
      // matching the four ? markers in getSql.
      stmt.setInt(1, this._defaultLayout.getContentColumn1());
      stmt.setInt(2, this._defaultLayout.getContentColumn2());
      stmt.setInt(3, this._defaultLayout.getContentColumn3());
      Bb5Util.setId(stmt, 4, this._defaultLayout.getLayoutFamilyId());

      return stmt;
    }
  }

  @Override
  public void resetUiStyle(String uiStyle) throws PersistenceException
  {
    resetUiStyle(uiStyle, null);
  }

  @Override
  public void resetUiStyle(String uiStyle, Connection con) throws PersistenceException
  {
    ResetUiStyletQuery query = new ResetUiStyletQuery(uiStyle);
    super.runQuery(query, con);
  }
  
  /**
   * Clears layout_ui_style on every layout row whose style equals the given string, across all
   * users and families.
   */
  private static class ResetUiStyletQuery extends ModificationQuery
  {
    private String _uiStyle;

    public ResetUiStyletQuery(String uiStyle)
    {
      this._uiStyle = uiStyle;
    }

    private String getSql()
    {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE layout ");
      sql.append("SET layout_ui_style = null ");
      // The match is by SQL equality, so a row whose style is already null is never selected,
      // whatever uiStyle holds.
      sql.append("WHERE layout_ui_style = ?");

      return sql.toString();
    }

    protected java.sql.Statement prepareStatement(Connection con) throws SQLException
    {
      String sql = getSql();
      PreparedStatement stmt = con.prepareStatement(sql);

      stmt.setString(1, this._uiStyle);

      return stmt;
    }
  }
}
