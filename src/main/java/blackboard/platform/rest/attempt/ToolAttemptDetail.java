package blackboard.platform.rest.attempt;

import blackboard.persist.Id;
import blackboard.platform.rest.content.ToolAttemptDetailProviderTypeIdResolver;
import blackboard.platform.rest.documentation.AlwaysRestDocumented;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

/**
 * This is used to agnostically relate an AttemptDetail to a tool specific attempt detail class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonTypeIdResolver(ToolAttemptDetailProviderTypeIdResolver.class)
@AlwaysRestDocumented
public interface ToolAttemptDetail
{
    /**
     * Get the scoreProviderHandle that produced this attempt
     *
     * @return The scoreProviderHandle
     */
    String getScoreProviderHandle();

    /**
     * Get the attempt ID linked to this object
     *
     * @return The ID of the tool specific attempt
     */
    @JsonIgnore
    Id getAttemptId();
    
    
    /**
     * Is this a new attempt?
     *
     * @return True if new, otherwise false
     */
    @JsonIgnore
    boolean isNewAttempt();
}
