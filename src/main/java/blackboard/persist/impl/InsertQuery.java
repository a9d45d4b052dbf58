package blackboard.persist.impl;

import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LiteralDbMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Query for inserting contents into a database.
 *
 */
public class InsertQuery extends AbstractInsertQuery
{
  /**
   * Constructs an insert query containing values from an object's property values.
   *
   * @param map The object map.
   * @param obj The object to be inserted.
   */
  public InsertQuery(DbObjectMap map, Object obj)
  {
    super(map);

    _obj = obj;
  }

  /**
   * Return the object to be inserted.
   * @return The object to be inserted.
   */
  protected Object getObjectToInsert()
  {
    return _obj;
  }


  @Override
  protected Statement prepareStatement(Connection con, StringBuilder columns, StringBuilder values)
    throws java.sql.SQLException, PersistenceException
  {
    // generatedKeyColumns is not empty when the id of the mapped object requires the db to generate a key at insertion time
    String[] generatedKeyColumns = EMPTY_COLUMN_LIST;
    Mapping idMapping = getDbObjectMap().getMapping("id");
    Id id = (Id)getDbObjectMap().getTargetValue(_obj, "id");

    DbTypeProperties typeProperties = getBbDatabase().getType().getProperties();
    boolean useManualSequence = !typeProperties.usesAutoIncrementPrimaryKeys();

    if( getContainer().isValidId(id) )
    {
      // A valid id is written as an ordinary column and supplied by the caller.
      addColumns(columns, values, idMapping);
    }
    else // id mapping not valid , add sequence
    {
      // When the database auto-increments keys, an invalid id adds no column and the database
      // assigns the key.
      if ( useManualSequence )
      {
        addSequenceColumns(columns, values, idMapping, getDbObjectMap().getPrimaryKeySequenceName());
        generatedKeyColumns = idMapping.getColumns();
      }
    }

    String sql = String.format(TEMPLATE, getDbObjectMap().getTableName(), columns, values);

    PreparedStatement stmt;

    // For databases that use manual sequence, the insert is never going to result in a key being generated
    if ( useManualSequence && (generatedKeyColumns == null || generatedKeyColumns.length == 0))
    {
      stmt = con.prepareStatement(sql);
    }
    else
    {
      DbTypeDML dml = getBbDatabase().getType().getDML();

      
      if ( ! dml.requiresGetGeneratedKeyManually() )
      {
        // The generated key column names are passed only where manual sequences are used. With
        // auto-increment this array is empty.
        stmt = con.prepareStatement(sql, generatedKeyColumns);
      }
      else // append clause for retrieving id when inserting
      {
        // Some databases return the key through an extra clause appended to the insert, which
        // makes the statement return a result set.
        stmt = con.prepareStatement( String.format("%s %s", sql, dml.getGeneratedKeyManually() ) );
      }
    }

    // Marshall the insertable mappings other than the id.
    Mapping mapping;
    Mapping.Use insertUse;

    int nStartPos = 1;

    Iterator<Mapping> i = getDbObjectMap().getMappingList().iterator();
    while (i.hasNext())
    {
      mapping = i.next();

      // The id is bound last so that its parameter follows all the other columns, matching
      // addColumns.
      if (mapping.equals(idMapping)) continue;

      // We Do not insert literal fields.
      if (mapping instanceof LiteralDbMapping) continue;

      insertUse = mapping.getInsertUse();

      // Versioned mappings are bound even when their insert use is not input.
      if (insertUse == Mapping.Use.INPUT || mapping.isVersioned())
      {
        nStartPos += mapping.marshall(getContainer(), stmt, nStartPos, getDbObjectMap().getTargetValue(_obj, mapping.getName()));
      }
    }

     // Set the id if it's there
    if( getContainer().isValidId(id) )
    {
      Object obj = getDbObjectMap().getTargetValue(_obj, idMapping.getName());
      idMapping.marshall(getContainer(), stmt, nStartPos, obj);
    }

    return stmt;
  }


  protected void doExecute(Connection con)
    throws SQLException, PersistenceException
  {
    ResultSet rs = null;
    DbTypeDML dml = getBbDatabase().getType().getDML();
    Id id = (Id)getDbObjectMap().getTargetValue(_obj, "id");

    if( !dml.requiresGetGeneratedKeyManually() )
    {
      super.doExecute(con);

      // get the id from a result set of generated keys
      if ( !getContainer().isValidId(id) )
      {
        rs = getStatement().getGeneratedKeys();
      }
    }
    else // the prepared statement returns a result set with the generated id
    {
      rs = getStatement().executeQuery();
      // executeQuery gives no update count, so exactly one inserted row is assumed.
      _nRowsModified = 1;     
    }

     // only retrieve id back if we don't have one intially 
    if ( !getContainer().isValidId(id) && rs != null && rs.next() )
    {
      IdMapping mapping = (IdMapping) getDbObjectMap().getMapping("id");
      id = Bb5Util.unmarshallId(rs, 1, mapping.getDataType(), _container);

      getDbObjectMap().setTargetValue(_obj, "id", id);
    }
  }

  protected Object _obj;

  private static final String TEMPLATE = "INSERT INTO %s ( %s ) VALUES ( %s )";
}
