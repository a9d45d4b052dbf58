/*
 * Gives the parameterized sample methods a default body that returns null, while the untyped
 * sample, query-string and field methods come unchanged from the base class.
 */
package blackboard.platform.rest.documentation;

public class BaseTypedSelfDocumentingType extends BaseSelfDocumentingType implements TypedSelfDocumenting
{
    /*
     * (non-Javadoc)
     * @see blackboard.platform.rest.documentation.TypedSelfDocumenting#getSampleObject(blackboard.platform.rest.documentation.SelfDocumenting[], java.lang.String, java.lang.Integer)
     */
    @Override
    public SelfDocumenting getSampleObject(SelfDocumenting[] parameters, String sampleType, Integer intention)
    {
        // Null means no sample for these parameters; the parameters array is never read, so null
        // or empty input is accepted.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.rest.documentation.TypedSelfDocumenting#getSampleObjects(blackboard.platform.rest.documentation.SelfDocumenting[], java.lang.Integer)
     */
    @Override
    public SelfDocumenting[] getSampleObjects(SelfDocumenting[] parameters, Integer intention)
    {
        return null;
    }
}
