package blackboard.persist.impl.mapping;

/**
 * Creates the {@link DbObjectMap} of a type.
 */
public interface DbObjectMapFactory
{
  /**
   * FieldObjectMap's equals expects the maps handed out to be clones that compare equal.
   */
  DbObjectMap createDbObjectMap();
}
