package blackboard.persist.impl.mapping;

import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Mapping that handles converting a Datetime column to/from a Calendar Object.
 *
 */
public class CalendarMapping extends OneColumnMapping
{
  /**
   * Creates a mapping over a single datetime column.
   *
   * @param strName The name of the member variable this mapping will persist.
   * @param strColumnName The name of the column in the database table we will
   *          use.
   * @param eInsertUse How is this mapping to be treated when doing an insert.
   * @param eUpdateUse How is this mapping to be treated when doing an update.
   * @param bPrimaryKey Is this column part of the primary key.
   *
   */
  public CalendarMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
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
    Timestamp ts = rst.getTimestamp(getFullColumnName(strTableAlias));
    // A SQL NULL gives a null Calendar instead of a Calendar set to some default time.
    if (!rst.wasNull())
    {
      // The Calendar takes the JVM default time zone and locale; only its instant comes from the
      // timestamp.
      Calendar cal = Calendar.getInstance();
      cal.setTime(ts);

      return cal;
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
    // obj must be a Calendar or null.
    DbUtil.setCalendar(stmt, nStartPos, (Calendar) obj);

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
   * For a Calendar, we will return a Calendar object.
   *
   * @param value The string value to convert
   * @return A serializable object equivalent
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToObject(java.lang.String)
   */
  protected Object convertToObject(String value)
  {
    return blackboard.xml.XmlUtil.parseDate(value);
  }

  /**
   * For a Calendar, we will expect to get a Calendar object.
   *
   * @param value The serializable object equivalent to convert
   * @return A string representation of the value
   * @see blackboard.persist.impl.mapping.OneColumnMapping#convertToString(java.lang.Object)
   */
  protected String convertToString(Object value)
  {
    return blackboard.xml.XmlUtil.formatDate((Calendar) value);
  }
}
