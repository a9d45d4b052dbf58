/*
 * Binds an extra node Id into the course insert procedure call, after the mapped object's own
 * parameters.
 */
package blackboard.persist.course;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class CourseInsertProcedureQuery
  extends InsertProcedureQuery
{
  private Id _nodeId = null;
  
  public CourseInsertProcedureQuery(DbObjectMap map, Object obj, Id nodeId)
  {
    super(map, obj);
    // Registers the extra input here so that getColumnPosition can find its slot later in
    // marshallParams.
    addInputParameter("nodeId");
    this._nodeId = nodeId;
  }
  
  @Override
  protected void marshallParams(CallableStatement stmt)
    throws SQLException, PersistenceException
  {
    // Base parameters are bound first, and the node Id then goes to the position assigned when it
    // was registered.
    super.marshallParams(stmt);
    
    Bb5Util.setId(stmt, getColumnPosition("nodeId"), this._nodeId);
  }
}
