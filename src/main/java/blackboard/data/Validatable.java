package blackboard.data;

/**
 * Allows a persistable object to be validated.
 */
public interface Validatable
{
  /**
   * Validates the state of the object. Throws a ValidationException if data is invalid.
   */
  public void validate() throws ValidationException;
}
