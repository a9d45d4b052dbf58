package blackboard.platform.gradebook2.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML definition shared by the loader and persister of group attempt files.
 *
 * @see blackboard.persist.impl.CommonXmlDef
 */
public interface GroupAttemptFileXmlDef extends CommonXmlDef
{
}
