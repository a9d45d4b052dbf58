package blackboard.persist.gradebook.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML definition shared by the loader and persister of attempt files.
 *
 * @see blackboard.persist.impl.CommonXmlDef
 */
public interface AttemptFileXmlDef extends CommonXmlDef
{
}
