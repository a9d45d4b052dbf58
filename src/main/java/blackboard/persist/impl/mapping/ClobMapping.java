package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Mapping that handles converting a CLOB column to/from a string Object.
 *
 */
public class ClobMapping extends OneColumnMapping implements IDbLobMapping, IDbStringMapping
{
  /**
   * Defaults to false, so only the six-argument constructor can make this mapping use NCLOB
   * binding.
   */
  private boolean _bForceMultiByte = false;

  /**
   * Creates a mapping over a single CLOB column.
   *
   * @param strName
   *          The name of the member variable this mapping will persist.
   * @param strColumnName
   *          The name of the column in the database table we will use.
   * @param eInsertUse
   *          How is this mapping to be treated when doing an insert.
   * @param eUpdateUse
   *          How is this mapping to be treated when doing an update.
   * @param bPrimaryKey
   *          Is this column part of the primary key.
   *
   */
  public ClobMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
      boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * Overloaded constructor that allows marking a mapping as multi-byte (NCLOB)
   * instead of the default.
   *
   * @param strName
   *          The name of the member variable this mapping will persist.
   * @param strColumnName
   *          The name of the column in the database table we will use.
   * @param eInsertUse
   *          How is this mapping to be treated when doing an insert.
   * @param eUpdateUse
   *          How is this mapping to be treated when doing an update.
   * @param bPrimaryKey
   *          Is this column part of the primary key.
   * @param bIsMultiByte
   *          if true, force the mapping to be a NCLOB instead of the default.
   *          If false, the default setting is used.
   *
   */
  public ClobMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
      boolean bPrimaryKey, boolean bIsMultiByte)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
    _bForceMultiByte = bIsMultiByte;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.ResultSet, java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    return DbUtil.getClob(((DatabaseContainer) container).getBbDatabase(), rst, getFullColumnName(strTableAlias), null);
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.CallableStatement, int)
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#marshall(blackboard.persist.Container,
   *      java.sql.PreparedStatement, int, java.lang.Object)
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    // The NCLOB path is chosen only by the constructor flag.
    if (isNString())
    {
      DbUtil.setNClob(((DatabaseContainer) container).getBbDatabase(), stmt, nStartPos, (String) obj);
    }
    else
    {
      DbUtil.setClob(((DatabaseContainer) container).getBbDatabase(), stmt, nStartPos, (String) obj);
    }
    return 1;
  }

  /**
   * @see blackboard.persist.impl.mapping.IDbStringMapping#marshallAsString(blackboard.persist.Container,
   *      java.sql.PreparedStatement, int, java.lang.Object)
   */
  public int marshallAsString(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // Binds the text as a plain string instead of a CLOB; it ignores the multi-byte flag.
    DbUtil.setString(stmt, nStartPos, (String) obj);
    return 1;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#registerOutParameter(java.sql.CallableStatement,
   *      int)
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * @see blackboard.persist.impl.mapping.IDbLobMapping#getLobColumns()
   */
  public String[] getLobColumns()
  {
    return this.getColumns();
  }

  /**
   * @see blackboard.persist.impl.mapping.IDbLobMapping#marshall(blackboard.persist.Container,
   *      java.sql.ResultSet, int, java.lang.Object)
   */
  public int marshall(Container container, ResultSet rst, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    // Unlike the statement path, this ResultSet overload always writes a plain CLOB, even when
    // multi-byte is forced.
    DbUtil.setClob(rst, nStartPos, (String) obj);

    return 1;
  }

  /**
   *
   * @see blackboard.persist.impl.mapping.IDbStringMapping#isNString()
   */
  public boolean isNString()
  {
    return _bForceMultiByte;
  }

  /**
   * For a clob, we will return a a string Object.
   *
   * @param value
   *          The string value to convert
   * @return A serializable object equivalent
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToObject(java.lang.String)
   */
  protected Object convertToObject(String value)
  {
    return value;
  }

  /**
   * For a clob, we will expect to get a string Object.
   *
   * @param value
   *          The serializable object equivalent to convert
   * @return A string representation of the value
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToString(java.lang.Object)
   */
  protected String convertToString(Object value)
  {
    return (String) value;
  }
}
