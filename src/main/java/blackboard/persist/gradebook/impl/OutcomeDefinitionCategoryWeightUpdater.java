/*
 * Recomputes the per-item weights of a course's weighted categories. The one-argument entry runs
 * the work in its own transaction from the default ConnectionManager, while the three-argument
 * form works on a caller's connection. Categories come from CategoryItemWeightsLoader, and the
 * method returns early when there are none. Otherwise it clears the course's weights and then
 * writes each category's per-item weight, in that order, on the same connection.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.WeightedCategory;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class OutcomeDefinitionCategoryWeightUpdater
{
  public static void recomputeOutcomeDefinitionWeights(final Id courseId)
      throws PersistenceException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // The anonymous transaction captures courseId, which is why the parameter is final, and
      // fetches the persistence manager inside run.
      connMgr.performTransaction(new DatabaseTransaction("OutcomeDefinitionCategoryWeightUpdater")
      {
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
          recomputeOutcomeDefinitionWeights(courseId, pm, con);
        }
      });
    }
    catch (PersistenceException e)
    {
      // A PersistenceException is rethrown unchanged. Any other Throwable is checked for
      // ThreadDeath and then wrapped with the same message used for SQL errors.
      throw e;
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      throw new PersistenceException("Error while recomputing item weights: ", t);
    }
  }

  public static void recomputeOutcomeDefinitionWeights(Id courseId, BbPersistenceManager pm,
      Connection con) throws PersistenceException
  {
    CategoryItemWeightsLoader loader = new CategoryItemWeightsLoader(pm);
    List<WeightedCategory> categories = loader.loadCategoryWeights(courseId, con);
    // With no categories nothing is cleared, so the existing item weights stay as they are.
    if (categories.size() == 0)
      return;

    try
    {
      // The clear always runs before the updates, and both are keyed by the same course id.
      clearWeights(courseId, con);
      updateWeights(courseId, con, categories);
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Error while recomputing item weights: ", e);
    }
  }

  private static void clearWeights(Id courseId, Connection con) throws SQLException
  {
    PreparedStatement clearStmt = null;
    try
    {
      UpdateCategoryWeightClearQuery clearWeightQuery = new UpdateCategoryWeightClearQuery();
      // The cast relies on prepareStatement returning a PreparedStatement. The course id is bound
      // to parameter 1.
      clearStmt = (PreparedStatement) clearWeightQuery.prepareStatement(con);
      Bb5Util.setId(clearStmt, 1, courseId);
      clearStmt.executeUpdate();
    }
    finally
    {
      // Closed in finally, so the statement is released even when executeUpdate throws.
      DbUtil.close(clearStmt);
    }
  }

  private static void updateWeights(Id courseId, Connection con,
      List<WeightedCategory> categories) throws SQLException
  {
    UpdateCategoryWeightQuery setWeightQuery = new UpdateCategoryWeightQuery();
    PreparedStatement updateStmt = null;
    try
    {
      // One statement is prepared once and reused for every category, with all three parameters
      // rebound on each pass.
      updateStmt = (PreparedStatement) setWeightQuery.prepareStatement(con);
      for (WeightedCategory wc : categories)
      {
        // Parameter order is weight per item, then course id, then the category id as an int.
        updateStmt.setFloat(1, wc.getWeightPerOutcomeDefinition());
        Bb5Util.setId(updateStmt, 2, courseId);
        updateStmt.setInt(3, wc.getCategoryId());
        updateStmt.executeUpdate();
      }
    }
    finally
    {
      DbUtil.close(updateStmt);
    }
  }
}
