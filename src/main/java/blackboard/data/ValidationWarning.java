package blackboard.data;

import blackboard.platform.api.PublicAPI;

import java.io.Serializable;

/**
 * Object that holds information for a single ValidationWarning.
 *
 */
@PublicAPI
public class ValidationWarning implements Serializable
{
  /**
   * Null when the constructor got null; toString then returns null or "null. x".
   */
  private final String _error;
  private String _constraint;
  /**
   * Package-private, unlike the usual private; serialization still uses it.
   */
  static final long serialVersionUID = 6799376618177449588L;

  /**
   * Construct a ValidationWarning from the supplied parameters.
   *
   * @param error An error message
   * @param constraint A constraint violation message.
   */
  public ValidationWarning(String error, String constraint)
  {
    _error = error;
    _constraint = constraint;
  }

  /**
   * Construct a ValidationWarning from the error parameter.
   * The constraint is left null
   * @param error An error message
   */
  public ValidationWarning(String error)
  {
    // _constraint stays null here, so toString returns _error alone.
    _error = error;
  }

  /**
   * Returns the error portion of this ValidationWarning object.
   */
  public String getError()
  {
    return _error;
  }

  /**
   * Returns the constraint portion of this ValidationWarning object.
   */
  public String getConstraint()
  {
    return _constraint;
  }

  /**
   * Returns a String representation of this ValidationWarning.
   */
  public String toString()
  {
    // Joins the two parts with ". ". For example "Required field not set" and "X" give "Required
    // field not set. X".
    if (_constraint != null)
    {
      StringBuilder buf = new StringBuilder();
      buf.append(_error);
      buf.append(". ");
      buf.append(_constraint);
      return buf.toString();
    }
    return _error;
  }

}
