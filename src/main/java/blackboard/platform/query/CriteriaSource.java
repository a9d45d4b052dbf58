package blackboard.platform.query;

/**
 * Something that has criteria to add conditions to.
 */
public interface CriteriaSource
{
  /**
   * The ContentHandlerTypeDAO adds its conditions to the returned criteria.
   */
  Criteria getCriteria();
}
