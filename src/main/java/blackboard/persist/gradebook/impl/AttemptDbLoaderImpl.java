/*
 * Loads Attempt rows through the mappings in AttemptDbMap.MAP, either as one object or as a list.
 * The lookups by id, outcome id and QTI result id build a SimpleSelectQuery that filters on one
 * mapped property, so the base loader writes the SQL. The lookup by outcome definition instead
 * uses a hand-written join, because that key is stored on gradebook_grade rather than on the
 * attempt table. Each one-argument method passes a null Connection to its two-argument form.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

@Deprecated
public class AttemptDbLoaderImpl extends NewBaseDbLoader<Attempt> implements AttemptDbLoader
{
  // Load By Id
  
  public Attempt loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public Attempt loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AttemptDbMap.MAP);
    // "id" is the property name from AttemptDbMap, which maps to the pk1 column, and loadObject
    // returns a single Attempt for that key.
    query.addWhere("id",id);
    return super.loadObject(query, con);
  }
  
  // Load By OutcomeDefinitionId
  
  public List<Attempt> loadByOutcomeDefinitionId(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException
  {
    return loadByOutcomeDefinitionId(outcomeDefinitionId, null);
  }

  public List<Attempt> loadByOutcomeDefinitionId(Id outcomeDefId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    LoadByOutcomeDefinitionIdQuery query = new LoadByOutcomeDefinitionIdQuery(outcomeDefId);
    return super.loadList(query, con);
  }
  
  /**
   * Query that finds attempts through their parent grade row, since attempt rows carry no
   * outcome-definition column of their own.
   */
  private static class LoadByOutcomeDefinitionIdQuery extends UnmarshallSelectQuery
  {
    /**
     * Starts as UNSET_ID, and the constructor always replaces it with the caller's value.
     */
    Id _outcomeDefId = Id.UNSET_ID; 
    
    public LoadByOutcomeDefinitionIdQuery(Id outcomeDefId)
    {
      _outcomeDefId = outcomeDefId;
    }

    protected DbUnmarshaller createUnmarshaller()
    {
      // Turns each result row into an Attempt using the same column mappings that the SELECT list
      // below is built from.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP,"c");
      return um;
    }
    
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The column list is built from the map with alias C, so it matches the attempt table alias
      // used in the FROM clause.
      sql.append("SELECT "+AttemptDbMap.MAP.getSelectColumnListSql("C"));
      sql.append(" FROM "+AttemptDbMap.MAP.getTableName()+" C, gradebook_grade GG");
      // Each attempt C is joined to its grade row GG, and only grades under the given outcome
      // definition are kept. This returns the attempts of every grade under that definition, not
      // just one grade.
      sql.append(" WHERE GG.gradebook_main_pk1 = ? and");
      sql.append("       GG.pk1=C.gradebook_grade_pk1");
      
      // An unset Id fails here, before any statement is prepared, and a null Id throws
      // NullPointerException on this call.
      _outcomeDefId.assertIsSet();
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binds the single placeholder, gradebook_main_pk1, at position 1.
      Bb5Util.setId(stmt, 1, _outcomeDefId);
      
      return stmt;
    }
    
  }

  // Load By Outcome Id
  
  public List<Attempt> loadByOutcomeId(Id outcomeId) throws KeyNotFoundException, PersistenceException
  {
    return loadByOutcomeId(outcomeId, null);
  }
  
  public List<Attempt> loadByOutcomeId(Id outcomeId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AttemptDbMap.MAP);
    // outcomeId maps to gradebook_grade_pk1, and the order by dateCreated sorts on date_added.
    query.addWhere("outcomeId", outcomeId);
    query.addOrderBy("dateCreated");
    return super.loadList(query, con);
  }

  
  // Load By QTIResult Id
  public Attempt loadByQtiResultId(Id qtiResultId) throws KeyNotFoundException, PersistenceException
  {
    return loadByQtiResultId(qtiResultId, null);
  }
  
  public Attempt loadByQtiResultId(Id qtiResultId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AttemptDbMap.MAP);
    // resultObjectId maps to qti_result_data_pk1, and loadObject expects one attempt per QTI
    // result.
    query.addWhere("resultObjectId", qtiResultId);
    return super.loadObject(query, con);
  }
}
