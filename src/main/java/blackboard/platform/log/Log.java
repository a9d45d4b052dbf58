package blackboard.platform.log;

import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The Log interface defines the log facility for the application.
 */
@PublicAPI
public interface Log {

  /**
   * Each method declared on one line here is left for the implementation to define.
   */
  public String getLogFileName();
  public String getLogName();

  /**
   * Sets the verbosity level for this log. The viable values for level
   * range from LogService.Verbosity.FATAL to LogService.Verbosity.DEBUG.
   *
   * @param level the verbosity level
   */
  public void setVerbosityLevel( LogService.Verbosity level );

  public LogService.Verbosity getVerbosityLevel();

  /**
   * Logs <i>s</i> to the log.
   *
   * @param s message to be logged
   */
  public void log( String s, LogService.Verbosity verbosity);

  /**
   * Logs the message <i>s</i> and the detail about throwable <i>throwable</i> to the log.
   *
   * @param s message to be logged
   * @param throwable exception to be logged
   */
  public void log( String s, Throwable throwable, LogService.Verbosity verbosity);

  /*
  *   Log using fatal/error/warning/info/debug/audit levels
  */

  public void logFatal( String s );
  /**
   * Each level has one form with a message only and one that adds a throwable.
   */
  public void logFatal( String s, Throwable throwable );
  public void logError( String s );
  public void logError( String s, Throwable throwable );
  public void logWarning( String s );
  public void logWarning( String s, Throwable throwable);
  public void logInfo( String s );
  public void logInfo( String s, Throwable throwable);
  public void logDebug( String s );
  public void logDebug( String s, Throwable throwable);
  /**
   * Audit entries go through logAudit; AuditLog builds their messages in a standard key=value
   * layout.
   */
  public void logAudit( String s );
  public void logAudit( String s, Throwable throwable);

  /**
   * Logs the given SQL warnings.
   */
  public void logSqlWarnings(String author, SQLWarning warning) throws SQLException;
  /**
   * Three further overloads below log SQL warnings from a result set, a connection, or all three
   * objects together.
   */
  public void logSqlWarnings( ResultSet resultSet ) throws SQLException;
  public void logSqlWarnings( Connection connection ) throws SQLException;
  public void logSqlWarnings( Connection connection, Statement statement,
                              ResultSet resultSet ) throws SQLException;
  /**
   * Logs SQL warnings associated with the given statement.
   *
   * @param statement  the indicated statement
   */
  public void logSqlWarnings( Statement statement ) throws SQLException;

  /**
   * Lets callers skip building debug messages when debug output is off.
   */
  public boolean isDebugEnabled();

}
