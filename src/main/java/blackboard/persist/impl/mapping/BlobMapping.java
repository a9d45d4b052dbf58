package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.util.Hex;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Mapping that handles converting a BLOB column to/from a byte[] Object.
 *
 */
public class BlobMapping extends OneColumnMapping implements IDbLobMapping
{
  /**
   * Creates a mapping over a single BLOB column.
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
  public BlobMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
      boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.ResultSet, java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException, PersistenceException
  {
    // The container must be a DatabaseContainer for the BbDatabase lookup.
    return DbUtil.getBlob(((DatabaseContainer) container).getBbDatabase(), rst, getFullColumnName(strTableAlias), null);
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
    // obj must be a byte[] or null; any other type throws ClassCastException.
    DbUtil.setBlob(((DatabaseContainer) container).getBbDatabase(), stmt, nStartPos, (byte[]) obj);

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
    // Its only column is its LOB column.
    return this.getColumns();
  }

  /**
   * @see blackboard.persist.impl.mapping.IDbLobMapping#marshall(blackboard.persist.Container,
   *      java.sql.ResultSet, int, java.lang.Object)
   */
  public int marshall(Container container, ResultSet rst, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    // This overload writes into an updatable ResultSet rather than binding a statement parameter.
    DbUtil.setBlob(rst, nStartPos, (byte[]) obj);

    return 1;
  }

  /**
   * For a blob, we will return a byte[].
   *
   * @param value
   *          The string value to convert
   * @return A serializable object equivalent
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToObject(java.lang.String)
   */
  protected Object convertToObject(String value)
  {
    Hex h;
    try
    {
      // The XML form of a blob is hex text; any failure to parse it is wrapped as an unchecked
      // PersistenceRuntimeException.
      h = new Hex(value);
      return h.toByteArray();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("could not deserialize", e);
    }
  }

  /**
   * For a blob, we will pass in a byte[].
   *
   * @param value
   *          The serializable object equivalent to convert
   * @return A string representation of the value. For a BlobMapping, this will
   *         be a string of hex-encoded bytes.
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToString(java.lang.Object)
   */
  protected String convertToString(Object value)
  {
    Hex h;
    try
    {
      // This is the inverse of convertToObject, so a byte[] survives the trip through XML text.
      h = new Hex((byte[]) value);
      return h.toString();
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("could not serialize", e);
    }
  }
}
