package blackboard.persist.impl.mapping;

/**
 * A read-only mapping of an aggregate function (count, max, ...) selected under its own alias.
 */
public interface AggregateMapping extends AliasedDbMapping
{
}
