package blackboard.persist.metadata;

import blackboard.data.Identifiable;

/**
 * A relationship whose children are plain strings.
 */
public interface StringRelationship extends Relationship<Identifiable, String, String>
{
}
