package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Inserts an object through its table's create procedure {@code <table>_cr}: the mappings whose insert use is INPUT
 * are its parameters, those with OUTPUT (the new id) are read back into the object.
 */
public class InsertProcedureQuery extends GenericProcedureQuery
{
  public InsertProcedureQuery( DbObjectMap map, Object obj )
  {
    // The procedure name is the table name plus "_cr", so the table and its procedure must be
    // named in step.
    super( map, obj, map.getTableName() + "_cr" );
  }
}
