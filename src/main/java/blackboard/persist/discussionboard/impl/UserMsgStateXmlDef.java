package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element and attribute names of user message state XML; the reader and the writer spell them out where they use them.
 */
public interface UserMsgStateXmlDef extends CommonXmlDef
{
}
