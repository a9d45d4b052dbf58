package blackboard.platform.log;

import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbLocale;

import java.io.Serializable;

/**
 * The LogService interface provides logging of events which occur between
 * the server and its clients.  In addition, the LogService allows the
 * addition of new named logs.
 */
@PublicAPI
public interface LogService extends CorePlatformService, SingletonService, Log {

  /**
   * Allows the setting of a new default log.
   */
  public void setDefaultLog(Log log);

  /**
   * Returns the default Log in the platform.
   *
   * @return the default Log.
   */
  public Log getDefaultLog();


  /**
   * Allows the setting of a new default Log to use for a thread.
   *
   * @param log The Log to set as the logging mechanism for this particular thread.
   */
public void setDefaultThreadLog(Log log);

/**
 * Looks up a log by the name it was defined under.
 */
public Log getConfiguredLog( String logName );

/**
 * Overload with no locale argument.
 */
public void defineNewFileLog(String logName,
                               String logBaseName,
                               Verbosity level,
                               boolean rolling)
   throws BbServiceException;

  /**
   * Defines a new named file log, specifying the locale directly.
   *
   * @param logName  The name of the newly defined log. Note that logBaseName and logName may be the same.
   * @param logBaseName  The base name of the new log, which is used for rollover.
   * @param level The verbosity level at which logging statements should be logged to the file log.
   * @param locale The date/time locale to use for date-time stamps.
   * @param rolling true = rolling , false = nonrolling.
   */
public void defineNewFileLog(String logName,
                             String logBaseName,
                             Verbosity level,
                             BbLocale locale,
                             boolean rolling )
   throws BbServiceException;

  /**
   * Defines a new named file log, specifying the locale directly.
   *
   * @param logName  The name of the newly defined log. Note that logBaseName and logName may be the same.
   * @param logBaseName  The base name of the new log, which is used for rollover.
   * @param level The verbosity level at which logging statements should be logged to the file log.
   * @param locale The date/time locale to use for date-time stamps.
   * @param rolling true = rolling , false = nonrolling.
   * @param setThisFileLogAsDefault whether the new log becomes the default log
   */
public void defineNewFileLog( String logName,
                              String logBaseName,
                              Verbosity level,
                              BbLocale locale,
                              boolean rolling,
                              boolean setThisFileLogAsDefault )
   throws BbServiceException;

  /**
   * A typesafe enumeration class that defines the different types of
   * logging which can occur.
   */

final public class Verbosity implements Serializable {
  /**
   * Lower values are more severe: FATAL is 0 and DEBUG is 4.
   */
  private final int _level;

    private Verbosity(int level) {
      _level = level;
    }

    public static final Verbosity FATAL = new Verbosity(0);
    public static final Verbosity ERROR = new Verbosity(1);
    public static final Verbosity WARNING       = new Verbosity(2);
    public static final Verbosity INFORMATION   = new Verbosity(3);

    public static final Verbosity DEBUG       = new Verbosity(4);

    /**
     * Default verbosity level.
     */

    public static final Verbosity DEFAULT         = DEBUG;
    /**
     * Audit level; shares its level value with FATAL.
     */

    public static final Verbosity AUDIT     = new Verbosity(0);

    public int getLevelAsInt()
      {
        return _level;
      }

      public String toExternalString()
      {
          // The same comparison by level gives AUDIT the name "fatal".
          if (this.equals(Verbosity.FATAL)){
              return "fatal";
	  }
          else if (this.equals(Verbosity.ERROR)){
              return "error";
	  }
          else if (this.equals(Verbosity.WARNING)){
              return "warning";
	  }
          else if (this.equals(Verbosity.INFORMATION)){
              return "information";
          }
          else if (this.equals(Verbosity.DEBUG)){
              return "debug";
          }
          else { throw new InternalError("Unknown enumeration element in Verbosity"); }
      }

	/**
	 * True when this level is at least as verbose as the other; DEBUG implies every level, and
	 * FATAL only FATAL and AUDIT.
	 */
	public boolean implies(Verbosity other)
	{
	  return this.getLevelAsInt() >= other.getLevelAsInt();
	}

    /**
     * Matching ignores case; null or an unknown name gives DEFAULT, which is DEBUG, so a
     * misspelled setting turns on full output instead of failing.
     */
    public static Verbosity fromExternalString(String level) {
        if ("warning".equalsIgnoreCase(level)) {
            return WARNING;
        }
        else if ("fatal".equalsIgnoreCase(level)) {
            return FATAL;
        }
        else if ("error".equalsIgnoreCase(level)) {
            return ERROR;
        } else if ("information".equalsIgnoreCase(level)) {
            return INFORMATION;
        } else if ("debug".equalsIgnoreCase(level)) {
            return DEBUG;
        } else {
            return DEFAULT;
        }
    }

    /**
     * Values outside 0 to 4 give DEFAULT, which is DEBUG.
     */
    public static Verbosity fromInt(int level) {
        if (WARNING._level == level) {
            return WARNING;
        } else if (FATAL._level == level) {
            return FATAL;
        } else if (ERROR._level == level) {
            return ERROR;
        } else if (INFORMATION._level == level) {
            return INFORMATION;
        } else if (DEBUG._level == level) {
            return DEBUG;
        } else {
            return DEFAULT;
        }
    }

  @Override
  public boolean equals(Object o) {
    // Equality depends on the level number alone, so separate instances with the same level are
    // equal.
    return (o instanceof Verbosity) && _level == ((Verbosity)o)._level;
  }

  @Override
  public int hashCode() { return _level; }

    // Deserialization resolves to the shared constant instances
    Object readResolve() {return fromInt(_level); }

  }
}
