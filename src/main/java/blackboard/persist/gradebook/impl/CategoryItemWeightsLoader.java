/*
 * Works out, for one course, how much each gradebook category weight is worth per gradable item,
 * and returns one WeightedCategory per category. loadCategoryWeights wraps the course id in a
 * private query object. That object's getQuery supplies the SQL, prepareStatement binds the id,
 * and processRow turns each result row into a WeightedCategory. Rows come back only when the
 * course's gradebook settings are weighted by category ('C'); for any other setting the list is
 * empty.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.WeightedCategory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Loads the category weights
 *
 */
public class CategoryItemWeightsLoader extends NewBaseDbLoader<WeightedCategory>
{
  public CategoryItemWeightsLoader(BbPersistenceManager pm)
  {
    super.init(pm, pm.getContainer().getAppVersion());
  }
  
  /**
   * Runs on the caller's connection. A category with no scorable, non-calculated item is dropped
   * by the join, so the count in the SQL is never zero.
   */
  public List<WeightedCategory> loadCategoryWeights(Id courseId, Connection con) 
    throws PersistenceException
  {
    CategoryItemWeightsQuery query = new CategoryItemWeightsQuery(courseId);
    return loadList(query,con);
  }
    
  private static class CategoryItemWeightsQuery extends SelectQuery
  {
    private final Id _courseId;

    CategoryItemWeightsQuery(Id courseId)
    {
      _courseId  = courseId;
    }
    
    @Override
    protected final Statement prepareStatement(Connection con)  
      throws PersistenceException, SQLException
    {
      PreparedStatement stmt = con.prepareStatement(getQuery());
      // The course id fills the single placeholder, which is matched against
      // gradebook_main.crsmain_pk1.
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }

    @Override
    public void processRow(ResultSet rs) 
      throws PersistenceException
    {
      WeightedCategory wc = new WeightedCategory();
      try
      {
        // Columns are read by position, so they must follow the select order: category key first,
        // then the per-item weight.
        wc.setCategoryId(rs.getInt(1));
        wc.setWeightPerOutcomeDefinition(rs.getFloat(2));
      }
      catch(SQLException e)
      {
        throw new PersistenceException(e);
      }
      // Reached only when both columns were read; a failed read throws before the object is added.
      addResult(wc);
    }
    
    protected final String getQuery()
    {
      // Each category weight is split evenly over its matching items, so a weight of 30 with three
      // items gives 10 per item.
      return ("select gt.pk1, gt.weight/count(gm.pk1) as item_weight " 
        + "  from gradebook_type gt, gradebook_main gm, gradebook_settings gs "
        + "    where (gm.gradebook_type_pk1 = gt.pk1 "
        + "      and gm.calculated_ind = 'N' "
        + "      and gm.scorable_ind = 'Y' "
        + "      and gm.crsmain_pk1 = ? "
        + "      and gm.crsmain_pk1 = gs.crsmain_pk1 "
        + "      and gs.weighted_by_ind = 'C' ) " 
        + "    group by gt.pk1, gt.weight "
        );
    }
  }
  
  
}
