package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element and attribute names of conference XML; the reader and the writer spell them out where they use them.
 */
public interface ConferenceXmlDef extends CommonXmlDef
{
}
