package blackboard.persist.metadata;

/**
 * Extension (point "blackboard.xythos.groupManager") that saves the principals allowed to read a
 * file stored for an object.
 *
 */
public interface FilePrincipal
{
  /**
   * @return true when this extension saved the principals, so no other one is asked
   */
  public boolean persistPrincipal(Object obj, String path) throws Exception;
}
