package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.portal.data.ModuleLayoutOrder;
import blackboard.portal.persist.ModuleLayoutOrderDbPersister;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Implementation of the {@link ModuleLayoutOrderDbPersister} interface.<br/>
 *
 */
public class ModuleLayoutOrderDbPersisterImpl extends NewBaseDbPersister<ModuleLayoutOrder>
  implements ModuleLayoutOrderDbPersister
{

  @Override
  public void persist(final ModuleLayoutOrder target)
    throws ValidationException, PersistenceException
  {
    final ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
    connMgr.performTransaction(new DatabaseTransaction(
        "ModuleLayoutOrderDbPersisterImpl.persist")
    {
      @Override
      public void run(final Connection con) throws PersistenceException,
          ValidationException
      {
        // Runs in a single transaction, so the mark, save and delete steps below commit or roll
        // back together.
        ModuleLayoutOrderDbPersisterImpl.this.persist(target, con);
      }
    });
  }

  @Override
  public void persist(final ModuleLayoutOrder target, final Connection con)
    throws PersistenceException
  {
    try
    {
      // Step 1 of 3 must come first. It negates every current position so that the rows the
      // per-item calls do not touch are left negative.
      Query beginQ = new BeginProcessingQuery(target.getLayoutId());
      initQuery(beginQ);
      beginQ.executeQuery(con);
      beginQ.close();

      // Column and position come from loop indexes, so positions are 0-based and contiguous in
      // each column, in list order.
      for(int i = 0; i < target.getNumberColumns(); i++)
      {
        List<Id> modIds = target.getColumn(i);
        for(int j = 0; j < modIds.size(); j++)
        {
          Query itemQ = new PerItemProcessingQuery(target.getLayoutId(), modIds.get(j), i, j);
          initQuery(itemQ);
          itemQ.executeQuery(con);
          itemQ.close();
        }
      }

      // Runs last. Rows still negative were not saved in this ordering, so they are deleted.
      Query endQ = new EndProcessingQuery(target.getLayoutId());
      initQuery(endQ);
      endQ.executeQuery(con);
      endQ.close();
    }
    catch (ConnectionNotAvailableException cnae)
    {
      throw new PersistenceException("A problem occurred while persisting.", cnae);
    }
    catch (SQLException sqle)
    {
      throw new PersistenceException("A problem occurred while persisting.", sqle);
    }
  }

  /**
   * Query that is executed whenever an ordering process is started. It marks every
   * module layout row of the layout ID by turning its position negative. The provided
   * ID's will be handled individually, as they are processed, in the
   * PerItemProcessingQuery.
   *
   */
  private static class BeginProcessingQuery extends ModificationQuery
  {
    private final Id _layoutId;

    public BeginProcessingQuery(final Id layoutId)
    {
      _layoutId = layoutId;
    }

    @Override
    protected Statement prepareStatement(final Connection con) throws SQLException
    {
      // Maps each position p >= 0 to -(p+1). For example, 0 becomes -1 and 3 becomes -4, so even
      // position 0 ends up negative. The p >= 0 guard leaves rows that are already negative as
      // they are.
      PreparedStatement stmt = con.prepareStatement("update module_layout set " +
                                                    "position=-(position+1) where " +
                                                    "position>=0 and layout_pk1=?");
      Bb5Util.setId(stmt, 1, _layoutId);
      return stmt;
    }
  }

  /**
   * Performs the persistence for a single module layout item.
   *
   */
  private static class PerItemProcessingQuery extends StoredProcedureQuery
  {
    private final Id _layoutId;
    private final Id _moduleId;
    private final int _position;
    private final int _columnNumber;

    /** Constructor */
    public PerItemProcessingQuery(final Id layoutId, final Id moduleId, final int col, final int pos)
    {
      // The parameter order registered here sets the positions that getColumnPosition returns in
      // marshallParams.
      super("save_module_layout");
      addInputParameter("layout_pk1");
      addInputParameter("module_pk1");
      addInputParameter("column_number");
      addInputParameter("position");
      _layoutId = layoutId;
      _moduleId = moduleId;
      _columnNumber = col;
      _position = pos;
    }

    @Override
    protected void marshallParams(final CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("layout_pk1"), _layoutId);
      Bb5Util.setId(stmt, getColumnPosition("module_pk1"), _moduleId);
      DbUtil.setInteger(stmt, getColumnPosition("column_number"), _columnNumber);
      DbUtil.setInteger(stmt, getColumnPosition("position"), _position);
    }
  }

  /**
   * The query that is run at the end of the layout ordering action.  This stage will
   * remove all the orphaned (found with a negative position value) rows from the
   * table.  They are orphaned because they were not updated by the stored procedure
   * (and thus retained a negative value).
   *
   */
  private static class EndProcessingQuery extends ModificationQuery
  {
    private final Id _layoutId;

    public EndProcessingQuery(final Id layoutId)
    {
      _layoutId = layoutId;
    }

    @Override
    protected Statement prepareStatement(final Connection con) throws SQLException
    {
      PreparedStatement stmt = con.prepareStatement("delete from module_layout where " +
                                                    "position<0 and layout_pk1=?");
      Bb5Util.setId(stmt, 1, _layoutId);
      return stmt;
    }
  }
}
