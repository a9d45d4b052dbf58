package blackboard.persist.metadata.service;

/**
 * Thrown when undoing a partly applied attribute change fails, leaving the schema inconsistent.
 */
public class FatalRollbackException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked, so every caller of a rollback must handle the inconsistent state.
   */
  public FatalRollbackException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
