package blackboard.persist.metadata.service;

/**
 * One step of deploying a new attribute definition.
 */
public interface AttributeCreationHandler
{
  /**
   * May throw any exception; rollbackCreate is the matching undo.
   */
  public void handleCreate() throws Exception;

  /**
   * Undoes {@link #handleCreate()}.
   */
  public void rollbackCreate() throws FatalRollbackException;
}
