package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps one field of an object to its column(s) in the database (and to an XML element).
 */
public interface Mapping extends Cloneable
{
  /**
   * How a mapping takes part in a statement: bound as input, read back as output, or not at all.
   */
  public enum Use
  {
    INPUT, OUTPUT, NONE
  }

  /**
   * What a mapping's column is prefixed with in SQL: the table alias, or nothing because it is a function call.
   */
  public enum Prefix
  {
    /**
     * MappingUtils casts a FUNCTION mapping to FunctionMapping, so only FunctionMapping may return
     * FUNCTION.
     */
    TABLE, FUNCTION
  }

  String getName();

  void setName( String name );

  String getPhysicalName();

  void setPhysicalName( String physicalName );

  boolean isDynamic();

  Prefix getPrefix();

  Use getInsertUse();

  Use getUpdateUse();

  /**
   * A mapping whose database use is NONE adds no column to the select lists built by MappingUtils.
   */
  Use getDatabaseUse();

  void setDatabaseUse( Use databaseUse );

  boolean getIsPrimaryKey();

  /** Whether this is a row version column raised by each update (optimistic locking). */
  default boolean isVersioned()
  {
    return false;
  }

  /**
   * Columns in the order marshall binds them; MoneyMapping, for example, lists the amount before
   * the currency.
   */
  String[] getColumns();

  Object unmarshall( Container container, ResultSet rst, String tableAlias ) throws SQLException, PersistenceException;

  Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException;

  /**
   * Binds the value at the given position and returns the number of positions used.
   */
  int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException, PersistenceException;

  /**
   * Must register as many positions, in the same order, as marshall binds and unmarshall reads.
   */
  void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException;

  Object unmarshall( Element e ) throws PersistenceException;

  Element marshall( Document doc, Object val ) throws PersistenceException;

  Object clone();
}
