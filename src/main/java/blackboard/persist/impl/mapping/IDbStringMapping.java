package blackboard.persist.impl.mapping;

/**
 * A mapping of text, which may be bound as a national (multi-byte) string.
 */
public interface IDbStringMapping extends Mapping
{
  /**
   * True when the value is to be bound as a national string rather than a plain one.
   */
  boolean isNString();
}
