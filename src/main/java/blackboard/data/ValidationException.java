package blackboard.data;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.validation.ConstraintViolation;

import java.util.Vector;

/**
 * Thrown if data to be written to persistent storage is invalid.
 *
 */
@PublicAPI
public class ValidationException extends Exception
{
  /**
   * Null only when the Vector constructor is given null; every other constructor creates an empty
   * Vector.
   */
  private Vector<ValidationWarning> _warnings = null;
  /**
   * A single space separates parts, so getMessage returns one line.
   */
  private static final String _lineSep = " ";

  /**
   * Creates a <code>ValidationException</code> with no message.
   */
  public ValidationException()
  {
    this((String) null);
  }

  /**
   * Creates a <code>ValidationException</code> with the specified detail message.
   *
   * @param msg A <code>String</code> message for the <code>ValidationException</code>
   */
  public ValidationException(String msg)
  {
    this(msg, null);
  }

  /**
   * Creates a <code>ValidationException</code> with the specified detail message and
   * exception cause.
   *
   * @param msg   A <code>String</code> cause for the <code>ValidationException</code>
   * @param cause A <code>Throwable</code> cause for the <code>ValidationException</code>
   */
  public ValidationException(String msg, Throwable cause)
  {
    super(msg, cause);
    _warnings = new Vector<ValidationWarning>();
  }

  /**
   * Creates a <code>ValidationException</code> that references an existing <code>Vector.</code>
   *
   * @param warnings A <code>Vector</code> of the individual
   *                 <code>ValidationWarnings</code>.
   */
  public ValidationException(Vector<ValidationWarning> warnings)
  {
    // Keeps the caller's Vector itself: later addWarning calls change the caller's list, and a
    // null argument makes addWarning, include and getMessage throw NullPointerException.
    _warnings = warnings;
  }

  /**
   * Return the collection of ValidationWarnings that prompted the construction of this
   * <code>ValidationException</code> object.
   *
   * @return A vector of <code>ValidationWarning</code> objects.
   */
  public Vector<ValidationWarning> getWarnings()
  {
    return _warnings;
  }

  /**
   * Includes warnings from embeded <code>ValidationException</code>.
   *
   * @param ve <code>ValidationException</code> to be embeded.
   */
  public void include(ValidationException ve)
  {
    Vector<ValidationWarning> embededWarnings = ve.getWarnings();
    // An embedded exception with no warnings still adds one warning carrying its message, so it is
    // never lost silently.
    if (embededWarnings.isEmpty())
    {
      // ve.getMessage() is the overridden one, so the text ends with a trailing space.
      addWarning("Embedded Validation Exception.",
          ve.getMessage());
    }
    else
    {
      _warnings.addAll(embededWarnings);
    }
  }

  /**
   * Adds a new warning object to the exception. The parameters passed to the constructor
   * will be used to construct the encapsulated ValidationWarning object.
   *
   * @param error      A localized error message.
   * @param constraint A constraint violation message. The format of this value is not
   *                   specified.
   */
  public void addWarning(String error, String constraint)
  {
    ValidationWarning vw = new ValidationWarning(error, constraint);
    addWarning(vw);
  }

  /**
   * Add the specified ValidationWarning to the exception
   *
   * @param vw A localized error message.
   */
  public void addWarning(ValidationWarning vw)
  {
    _warnings.addElement(vw);
  }

  /**
   * Creates a new ValidationWarning object for every violation in the specified
   * ConstraintViolation array, using the message of the specified errorMsgKey as error, and adds them to the exception.
   *
   * @param errorMsgKey   The message key associated with the fields being validated
   * @param violations    Array of constraint violations
   * @param resourceBundle the resource bundle to look up messages in
   */
  public void addConstraintViolations(String errorMsgKey, ConstraintViolation[] violations, BbResourceBundle resourceBundle)
  {
    // return if no constraint violations
    if (null == violations)
    {
      // A null array adds nothing; an empty array also adds nothing, through the loop.
      return;
    }

    // Add new warning for each violation
    for (ConstraintViolation violation : violations)
    {
      // Every violation gets the same error text from errorMsgKey; only the constraint text
      // varies.
      String error = resourceBundle.getString(errorMsgKey);
      String constraint = resourceBundle.getString(violation.getMessage(),
          violation.getMessageParams());
      ValidationWarning vw = new ValidationWarning(error, constraint);
      addWarning(vw);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Throwable#getMessage()
   */
  public String getMessage()
  {
    // Builds "super message + warnings", each followed by one space. With no message and two
    // warnings "A" and "B. c", the result is "A B. c ".
    StringBuilder base = new StringBuilder();

    String strSuperMsg = super.getMessage();
    if (strSuperMsg != null)
    {
      base.append(strSuperMsg);
      base.append(_lineSep);
    }

    // Throws NullPointerException when the list was passed in as null.
    for (int i = 0; i < _warnings.size(); i++)
    {
      ValidationWarning warning = _warnings.elementAt(i);
      base.append(warning.toString());
      base.append(_lineSep);
    }

    return base.toString();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Throwable#toString()
   */
  public String toString()
  {
    // toString leaves out the class name that Throwable.toString would add.
    return getMessage();
  }
}
