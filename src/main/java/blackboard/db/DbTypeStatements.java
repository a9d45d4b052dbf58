package blackboard.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Binds large or national-character values in the way each database's driver needs; a null value
 * should bind SQL NULL.
 */
public interface DbTypeStatements
{

  /**
   * Set the given string on the given char/varchar column
   * 
   * @param s
   *        Statement to use
   * @param i
   *        parameter index
   * @param value
   *        string value (or null)
   * @throws SQLException
   */
  void setClob(final PreparedStatement s,
               final int i,
               final @Nullable String value)
    throws SQLException;

  /**
   * Set the given string on the given NVARCHAR column
   * 
   * @param s
   *        Statement to use
   * @param i
   *        parameter index
   * @param value
   *        string value (or null)
   * @throws SQLException
   */
  void setNClob(final PreparedStatement s,
                final int i,
                final @Nullable String value)
    throws SQLException;

  /**
   * Set the given string on the given NVARCHAR column
   * 
   * @param s
   *        Statement to use
   * @param i
   *        parameter index
   * @param value
   *        string value (or null)
   * @throws SQLException
   */
  void setNString(final PreparedStatement s,
                  final int i,
                  final @Nullable String value)
    throws SQLException;

  /**
   * Set the given byte array on the given binary column
   * 
   * @param s
   *        Statement to use
   * @param i
   *        parameter index
   * @param value
   *        byte value (or null)
   * @throws SQLException
   */
  void setBlob(final PreparedStatement s,
               final int i,
               final @Nullable byte[] value)
    throws SQLException;

}
