package blackboard.platform.rubric;

/**
 * The rubrics chosen for a gradable item, handed back to
 * {@link RubricExtractionHelper#persistRubricAssociations} when the item is saved.
 */
public interface CoreRubricAssociationRequest
{
}
