/*
 * Builds the strategies that change or read observer associations, each as an anonymous subclass
 * that creates one query and hands it to the inherited runQuery(Query). Every executeQuery
 * override here just runs the query it is given. Associating calls the stored procedure
 * observer_user_cr. Dissociating issues a DELETE on observer_user whose conditions depend on which
 * ids are present. The DTO find strategy leaves the query to ObserverFindDTOByAllStatusQuery and
 * the reading of results to ObserverUserFindStrategy.
 */
package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.user.observer.impl.ObserverUserFindStrategy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Creates the strategies that associate, dissociate and find observers and observees.
 */
public class ObserverUserStrategyFactory
{
  /**
   * Associates an observer with an observee (procedure observer_user_cr).
   */
  public static ObserverUserStrategy newAssociateQuery()
  {
    return new ObserverUserStrategy()
    {
      @Override
      public void runQuery(User anObserver, User anObservee)
      {
        // Both users are dereferenced, so a null observer or observee throws a
        // NullPointerException here.
        runQuery(new AssociateQuery(anObserver.getId(), anObservee.getId()));
      }

      @Override
      protected void executeQuery(Query aQuery) throws PersistenceException
      {
        aQuery.run();
      }
    };
  }

  /**
   * Removes the association of an observer and an observee; with one side null, every
   * association of the other side.
   */
  public static ObserverUserStrategy newDisassociateQuery()
  {
    return new ObserverUserStrategy()
    {
      @Override
      public void runQuery(User anObserver, User anObservee)
      {
        // A null user becomes a null id, and DissociateQuery leaves out that id's condition.
        runQuery(new DissociateQuery(anObserver == null ? null : anObserver.getId(),
                                     anObservee == null ? null : anObservee.getId()));
      }

      @Override
      protected void executeQuery(Query aQuery) throws PersistenceException
      {
        aQuery.run();
      }
    };
  }

  /**
   * The query is built from the primary user; results are read through runQueryForDTO or
   * runQueryForUser of ObserverUserFindStrategy.
   */
  public static ObserverUserFindStrategy newDTOFindByAllStatusQuery()
  {
    return new ObserverUserFindStrategy()
    {
      @Override
      protected Query createQuery(User aPrimaryUser)
      {
        return new ObserverFindDTOByAllStatusQuery(aPrimaryUser);
      }

      @Override
      protected void executeQuery(Query aQuery) throws PersistenceException
      {
        aQuery.run();
      }
    };
  }

  /**
   * The constructor registers parameters by name, and getColumnPosition turns those names into
   * positions, so marshallParams must use the same three names.
   */
  private static class AssociateQuery extends StoredProcedureQuery
  {
    private final Id _observerId;
    private final Id _userId;

    AssociateQuery(Id observerId, Id userId)
    {
      super("observer_user_cr");
      _observerId = observerId;
      _userId = userId;
      addInputParameter("observer_pk1");
      addInputParameter("users_pk1");
      addOutputParameter("pk1");
    }

    @Override
    protected void marshallParams(CallableStatement cs) throws SQLException
    {
      Bb5Util.setId(cs, getColumnPosition("observer_pk1"), _observerId);
      Bb5Util.setId(cs, getColumnPosition("users_pk1"), _userId);
      // The output parameter is registered only when the query does not read its result through a
      // result set.
      if (!getUseResultSet())
      {
        cs.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
      }
    }
  }

  private static class DissociateQuery extends ModificationQuery
  {
    private final Id _observerId;
    private final Id _userId;

    DissociateQuery(Id observerId, Id userId)
    {
      _observerId = observerId;
      _userId = userId;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      // The constant condition "1 = 1" lets each optional condition start with " AND" without
      // tracking whether it comes first.
      StringBuilder sql = new StringBuilder("DELETE FROM observer_user WHERE 1 = 1");
      if (_observerId != null)
      {
        sql.append(" AND observer_pk1 = ?");
      }
      if (_userId != null)
      {
        sql.append(" AND users_pk1 = ?");
      }
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Placeholders are numbered in the order the conditions were appended, so both if blocks
      // must keep that order. With only a user id, it binds to position 1; with both ids, the
      // observer id binds to 1 and the user id to 2.
      int i = 1;
      if (_observerId != null)
      {
        Bb5Util.setId(stmt, i++, _observerId);
      }
      if (_userId != null)
      {
        Bb5Util.setId(stmt, i, _userId);
      }
      return stmt;
    }
  }
}
