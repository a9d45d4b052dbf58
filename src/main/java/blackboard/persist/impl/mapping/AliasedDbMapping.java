package blackboard.persist.impl.mapping;

/**
 * This interface allows an implementation to return the aliases of the db mapping.
 */
public interface AliasedDbMapping extends Mapping
{

  /**
   * Returns the alternative names under which this mapping's columns may be read.
   */
  public String[] getAliases();
}
