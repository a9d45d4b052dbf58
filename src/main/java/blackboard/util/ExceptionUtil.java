package blackboard.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExceptionUtil
{

  /**
   * Returns the stack trace of a Throwable as a String.
   * 
   * @param t
   * 
   * @return The stack trace of a Throwable as a String.
   */
  public static final String getStackTrace(Throwable t)
  {
    // Both writers are closed quietly in finally even though the trace is already built; closing a
    // StringWriter keeps its contents.
    StringWriter sw = null;
    PrintWriter pw = null;
    try
    {
      sw = new StringWriter();
      pw = new PrintWriter(sw);
      t.printStackTrace(pw);

      return sw.toString();
    }
    finally
    {
      IOUtil.silentClose(pw);
      IOUtil.silentClose(sw);
    }
  }

  /**
   * Finds the root cause of an Exception or Error based on the cause chain. A root cause is one
   * which does not have a further cause.
   * 
   * @param throwable The throwable to check for a root cause
   *     Returns - the root cause of the throwable
   */
  public static final Throwable getRootCause(Throwable throwable)
  {
    return getRootCause(throwable, (Class<? extends Throwable>)null);
  }

  /**
   * Finds the first cause of a given exception class in the exception chain, prior to
   * finding the root cause
   * @param throwable The throwable to check for the cause
   * @param exceptionClass The class of the cause
   *     Returns - the first cause in the exception chain of the exception class passed in; the root
   *     cause will be returned if no such exception is found before it
   */
  public static final Throwable getRootCause(Throwable throwable, Class<? extends Throwable> exceptionClass)
  {
    if (throwable == null)
      return null;

    Throwable cause = throwable;
    // The loop exits before testing the last link, so a match on the root itself is still
    // returned, just as the root. With no match the root is returned.
    while (cause.getCause() != null)
    {
      // Exact class equality: subclasses of exceptionClass do not match.
      if (exceptionClass != null && cause.getClass().equals(exceptionClass))
        return cause;
      cause = cause.getCause();
    }
    return cause;
  }

  /** 
   *  Finds the root cause of the passed exception by invoking the given method.
   *  Returns the exception that has no further causes.
   */
  public static final Throwable getRootCause(Throwable throwable, String methodName)
    throws RuntimeException
  {
    // Walks a cause chain through an arbitrary no-arg accessor chosen by name. Stops when the
    // method is missing or returns null. Any other failure, such as a non-Throwable result, is
    // wrapped in RuntimeException.
    try
    {
      Throwable cause = throwable;
      for (;;)
      {
        Object object = null;

        try
        {
          // A chain that points back to itself makes this loop run forever.
          Method method = cause.getClass().getMethod(methodName, (Class[])null);
          object = method.invoke(cause);
        }
        catch (NoSuchMethodException nsme)
        {
          // We want to fall through and return the cause at this point.
          // That means there are no more causes to be found.
          break;
        }

        if (object == null)
        {
          break;
        }
        else
        {
          cause = (Throwable)object;
        }
      }

      return cause;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns whether any SQLException in the cause chain has a message containing the given
   * name, ignoring case.
   * @param t
   * @param strName the name of the SQL constraint that you are expecting to have failed.
   * @return true if the constraint is found
   */
  public static final boolean isSqlConstraintViolation(Throwable t, String strName)
  {
    if (StringUtil.isEmpty(strName))
      return false;

    String message = null;
    String searchStr = strName.toLowerCase();

    // Only SQLException links are checked, but the search continues through non-SQL wrappers.
    for (Throwable tmp = t; tmp != null; tmp = tmp.getCause())
    {
      message = tmp.getMessage();
      if (tmp instanceof SQLException && !StringUtil.isEmpty(message)
          && message.toLowerCase().contains(searchStr))
        return true;
    }
    return false;
  }

  public static final boolean isSqlConstraintViolation(Throwable t, String[] strNameArray)
  {
    return (getSqlConstraintViolation(t, strNameArray) != null);
  }

  /**
   * Returns the first name in array order that matches, or null; a null array throws
   * NullPointerException.
   */
  public static final String getSqlConstraintViolation(Throwable t, String[] strNameArray)
  {
    for (String element : strNameArray)
    {
      if (isSqlConstraintViolation(t, element))
        return element;
    }
    return null;
  }

  public static final boolean isClassInStackTrace(Exception e, Pattern p)
  {
    for (StackTraceElement ste : e.getStackTrace())
    {
      final Matcher m = p.matcher(ste.getClassName());
      // find() matches anywhere in the class name, so an unanchored pattern matches substrings.
      if (m.find())
        return true;
    }

    return false;
  }

  public static <T extends Exception> void ignoreSQLException(T e, int errorCode)
      throws T
  {
    // If no SQLException is found, the root cause comes back and the passed exception is
    // rethrown unless the root is itself an SQLException.
    final Throwable cause = ExceptionUtil.getRootCause(e, SQLException.class);
    if (cause instanceof SQLException && errorCode == ((SQLException)cause).getErrorCode())
      return;

    throw e;
  }

  /**
   * If passed Throwable is a ThreadDeath, then it cannot be caught, and MUST be
   * re-thrown.
   * 
   * @param t
   * @throws ThreadDeath
   */
  public static final void checkForThreadDeath(Throwable t)
  {
    // Lets catch-all handlers rethrow ThreadDeath so thread termination is not swallowed.
    if (t instanceof ThreadDeath)
      throw (ThreadDeath) t;
  }
}
