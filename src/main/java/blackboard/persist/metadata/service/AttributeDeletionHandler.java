package blackboard.persist.metadata.service;

/**
 * One step of removing an attribute definition.
 */
public interface AttributeDeletionHandler
{
  /**
   * Deletion has no rollback counterpart in this interface.
   */
  public void handleRemove() throws Exception;
}
