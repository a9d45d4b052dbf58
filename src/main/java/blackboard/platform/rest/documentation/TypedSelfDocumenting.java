/*
 * Adds overloads of the sample-object methods that also take other SelfDocumenting objects as
 * parameters, next to the inherited untyped ones.
 */
package blackboard.platform.rest.documentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface TypedSelfDocumenting extends SelfDocumenting
{
    @JsonIgnore
    SelfDocumenting getSampleObject(SelfDocumenting[] parameters, String sampleType, Integer intention);

    @JsonIgnore
    SelfDocumenting[] getSampleObjects(SelfDocumenting[] parameters, Integer intention);
}
