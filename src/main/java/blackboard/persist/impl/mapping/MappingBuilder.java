package blackboard.persist.impl.mapping;

/**
 * Fills a map through a {@link MappingStrategy}.
 */
public class MappingBuilder
{
  private MappingBuilder()
  {
  }

  /**
   * Only delegates; the strategy decides what is added and which map is returned.
   */
  public static <T extends DbObjectMap> T buildMapping( T map, MappingStrategy<T> strategy )
  {
    return strategy.buildMapping( map );
  }
}
