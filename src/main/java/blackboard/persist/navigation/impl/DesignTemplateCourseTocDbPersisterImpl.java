/*
 * Saves, deletes and repositions DesignTemplateCourseToc rows. Saves and deletes go through
 * NewBaseDbPersister with DesignTemplateCourseTocDbMap.MAP, and deletes check the permission that
 * init sets up. Repositioning calls the reposition_design_template_itm stored procedure through a
 * private StoredProcedureQuery subclass. That subclass holds the item id and new position and
 * binds them when the statement runs.
 */
package blackboard.persist.navigation.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.navigation.DesignTemplateCourseTocDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class DesignTemplateCourseTocDbPersisterImpl extends NewBaseDbPersister<DesignTemplateCourseToc>
    implements DesignTemplateCourseTocDbPersister
{
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Sets up the permissions under the "DesignTemplateCourseToc" name, including the
    // _deletePermission checked by deleteById.
    initPermissions("DesignTemplateCourseToc");
  }

  public void persist(DesignTemplateCourseToc target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(DesignTemplateCourseToc target, Connection con) throws ValidationException, PersistenceException
  {
    // Unlike the CourseToc persister, no check on the target type runs before the write.
    super.doPersist(DesignTemplateCourseTocDbMap.MAP, target, con);
  }

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The permission is checked before the delete query is built.
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(DesignTemplateCourseTocDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  public void reposition(Id id, int newPosition) throws KeyNotFoundException, PersistenceException
  {
    reposition(id, newPosition, null);
  }

  public void reposition(Id id, int newPosition, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A new query object is built for each call because it holds this call's id and position.
    RepositionDesignTemplateItemQuery query = new RepositionDesignTemplateItemQuery(id, newPosition);
    super.runQuery(query, con);
  }

  //Stored procedure query for repositioning a design template item.
  private static class RepositionDesignTemplateItemQuery extends StoredProcedureQuery
  {
    /**
     * These names must match the stored procedure's parameters; getColumnPosition looks up
     * positions by these same strings.
     */
    private static final String ITEM_ID_PARAMETER = "design_template_item_pk1";
    private static final String NEW_POSITION_PARAMETER = "new_position";
    /**
     * Final and set once in the constructor, then read by marshallParams when the statement runs.
     */
    private final Id _itemId;
    private final int _newPosition;

    /**
     * Constructor.
     *
     * @param itemId - id of the item to be repositioned
     * @param newPosition - new position of the item
     */
    public RepositionDesignTemplateItemQuery(Id itemId, int newPosition)
    {
      // The name of the stored procedure that moves the item.
      super("reposition_design_template_itm");
      // Registration order sets each parameter's place in the procedure call: the item id first,
      // then the new position.
      addInputParameter(ITEM_ID_PARAMETER);
      addInputParameter(NEW_POSITION_PARAMETER);
      _itemId = itemId;
      _newPosition = newPosition;
    }

    /**
     * This method binds the values for the stored procedure's parameters to
     * the given callable statement. 
     */
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // Each value is bound at the position registered for its name, so reordering these two lines
      // does not change the call.
      Bb5Util.setId(stmt, getColumnPosition(ITEM_ID_PARAMETER), _itemId);
      // The new position is bound as an int with no range check here; checking the value, for
      // example against the number of items, is left to the procedure.
      DbUtil.setInteger(stmt, getColumnPosition(NEW_POSITION_PARAMETER), _newPosition);
    }
  }
}
