/*
 * Builds the column list and the matching value list of an INSERT from a DbObjectMap, then passes
 * both buffers to a subclass's prepareStatement overload, which creates the Statement. The "id"
 * mapping is skipped. A mapping is included only when its insert use is INPUT or it is versioned.
 * Each included mapping adds its columns with "?" placeholders, or with its own literal values
 * when it is a LiteralDbMapping. addSequenceColumns uses the database dialect's sequence
 * next-value expression as the placeholder instead.
 */
package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.LiteralDbMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public abstract class AbstractInsertQuery extends ModificationQuery 
{
  protected static final String[] EMPTY_COLUMN_LIST = new String[0];
  private DbObjectMap _dbObjMap = null;

  public AbstractInsertQuery(DbObjectMap map)
  {
    _dbObjMap = map;
  }
  
  protected DbObjectMap getDbObjectMap()
  {
    return _dbObjMap;
  }
  
  protected final void addColumns(StringBuilder columnBuf, StringBuilder valueBuf, Mapping mapping) 
  {
    // Mappings with any other insert use are left out entirely unless they are versioned.
    if (mapping.getInsertUse() == Mapping.Use.INPUT || mapping.isVersioned())
    {
      addColumns(columnBuf, valueBuf, mapping, "?");
    }
  }

  protected final void addSequenceColumns(StringBuilder columnBuf, StringBuilder valueBuf, Mapping mapping, String sequence)
  {
    // The whole next-value expression from the dialect becomes the value text for each column of
    // this mapping, unless the mapping supplies literals.
    String sequenceNextVal = getBbDatabase().getType().getDML().sequenceNextVal(sequence, false);
    addColumns(columnBuf, valueBuf, mapping, sequenceNextVal);
  }
  
  /**
   * A comma goes before each entry once columnBuf is non-empty. valueBuf gets a comma at the same
   * point, because both buffers always grow together. For columns a and b without literals, the
   * result is "a,b" and "?,?".
   */
  private void addColumns(StringBuilder columnBuf, StringBuilder valueBuf, Mapping mapping, String valueHolder) 
  {
    String[] columns = mapping.getColumns();
    String[] literals = mapping instanceof LiteralDbMapping 
        ? ((LiteralDbMapping)mapping).getLiteralValues(getBbDatabase())
        : null;
    
    for (int i = 0; i < columns.length; i++)
    {
      if (columnBuf.length() > 0)
      {
        columnBuf.append(',');
        valueBuf.append(',');
      }
      columnBuf.append(columns[i]);
      if (literals == null)
      {
        valueBuf.append(valueHolder);
      }
      else
      {
        // Literals are indexed by column position, so the literal array must be at least as long
        // as the columns array.
        valueBuf.append(literals[i]);
      }
    }
  }
  
  protected abstract Statement prepareStatement(Connection con, StringBuilder columnBuf, StringBuilder valueBuf) 
  	throws SQLException, PersistenceException;

  @Override
  protected Statement prepareStatement(Connection con) 
		throws SQLException, PersistenceException
	{
	  StringBuilder columns = new StringBuilder();
	  StringBuilder values = new StringBuilder();
    // The id mapping is skipped by equals comparison below.
    Mapping idMapping = _dbObjMap.getMapping("id");
    List<Mapping> mappings = _dbObjMap.getMappingList();
    for(Mapping mapping : mappings)
    {
      if (!mapping.equals(idMapping))
      {
        addColumns(columns, values, mapping);
      }
    }
    return prepareStatement(con, columns, values);
	}
}
