package blackboard.db;

import java.sql.SQLException;

/**
 * An SQLException for a violated constraint that knows the constraint's name.
 */
public class ConstraintViolationException extends SQLException
{
  private static final long serialVersionUID = 6370123349811416221L;

  /**
   * Lets callers tell which constraint failed without parsing the message.
   */
  private final String _constraintName;

  public ConstraintViolationException( String constraintName, String msg )
  {
    super( msg );
    _constraintName = constraintName;
  }

  public String getConstraintName()
  {
    return _constraintName;
  }
}
