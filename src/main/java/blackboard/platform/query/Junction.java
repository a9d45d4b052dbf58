package blackboard.platform.query;

/**
 * Criteria joined by one operator (AND, OR).
 */
public interface Junction extends Criterion
{
  Junction add( Criterion c );

  /**
   * True when no criterion was given or added.
   */
  boolean isEmpty();
}
