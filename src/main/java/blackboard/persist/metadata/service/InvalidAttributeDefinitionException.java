package blackboard.persist.metadata.service;

/**
 * Thrown when a custom attribute has an invalid or duplicate name.
 */
public class InvalidAttributeDefinitionException extends IllegalArgumentException
{
  private static final long serialVersionUID = 1L;

  /**
   * Extends IllegalArgumentException, so it is unchecked and can be caught as that type.
   */
  public InvalidAttributeDefinitionException(String message)
  {
    super(message);
  }
}
