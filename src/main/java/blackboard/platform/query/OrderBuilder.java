package blackboard.platform.query;

/**
 * Creates sort keys over the attributes of one alias.
 */
public interface OrderBuilder
{
  /**
   * SimpleOrderBuilder marks the keys it creates ASC or DESC.
   */
  Order ascending( String name );

  Order descending( String name );
}
