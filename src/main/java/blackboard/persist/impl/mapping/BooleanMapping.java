package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Mapping that handles converting a boolean column to/from a Boolean Object.
 *
 */
public class BooleanMapping extends OneColumnMapping
{
  /**
   * Creates a mapping over a single boolean column.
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
  public BooleanMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
      boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.ResultSet, java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // Read as text so that several spellings of true can be accepted.
    String strBool = rst.getString(getFullColumnName(strTableAlias));
    if (!rst.wasNull())
    {
      // Only "y", "true" and "yes" are true, in any letter case; any other non-null text,
      // including "1", reads as false.
      return ((strBool.equalsIgnoreCase("y")) || (strBool.equalsIgnoreCase("true")) || (strBool.equalsIgnoreCase("yes")));
    }
    else
    {
      return null;
    }
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.CallableStatement, int)
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException,
      PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#marshall(blackboard.persist.Container,
   *      java.sql.PreparedStatement, int, java.lang.Object)
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // A null obj is passed straight through to DbUtil.setBoolean.
    DbUtil.setBoolean(stmt, nStartPos, (Boolean) obj);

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
   * For a boolean, we will return a Boolean.
   *
   * @param value
   *          The string value to convert
   * @return A serializable object equivalent
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToObject(java.lang.String)
   */
  protected Object convertToObject(String value)
  {
    // The XML form is parsed by XmlUtil, not by the y/true/yes rule used for database columns.
    return blackboard.xml.XmlUtil.parseBoolean(value);
  }

  /**
   * Translate a Boolean into a string
   *
   * @param value
   *          The serializable object equivalent to convert
   * @return A string representation of the value
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToString(java.lang.Object)
   */
  protected String convertToString(Object value)
  {
    return blackboard.xml.XmlUtil.writeBoolean((Boolean) value);
  }
}
