package blackboard.persist.metadata.service;

/**
 * Thrown when the entity type registry holds no entry for a key, class or data type.
 */
public class EntityTypeNotFoundException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so registry lookups need not declare it.
   */
  public EntityTypeNotFoundException(String message)
  {
    super(message);
  }
}
