package blackboard.platform.query;

/**
 * A criterion over a list of values (IN), to which values can be added.
 */
public interface ListCriterion extends Criterion
{
  /**
   * Values can be added after creation, so the list is built up before the query runs.
   */
  ListCriterion addValue( Object value );
}
