package blackboard.persist.discussionboard.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element and attribute names of user forum settings XML; the reader and the writer spell them out where they use them.
 */
public interface UserForumSettingsXmlDef extends CommonXmlDef
{
}
