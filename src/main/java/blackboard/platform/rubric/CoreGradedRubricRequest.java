package blackboard.platform.rubric;

/**
 * The rubric evaluation a grader entered with a grade, as read from the request by
 * {@link RubricExtractionHelper#createGradedRubricRequestWithPrefix}. Its content belongs to the
 * rubric tool that built it; the grade managers only hand it back to the helper.
 */
public interface CoreGradedRubricRequest
{
}
