package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.MessageBoxImplementationSpecificData;

/**
 * There is no need to hold unique data.
 */
public class RelationalSpecificData implements MessageBoxImplementationSpecificData
{

}
