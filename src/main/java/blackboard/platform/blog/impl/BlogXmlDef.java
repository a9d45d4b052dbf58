package blackboard.platform.blog.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element and attribute names of blog XML; the reader and the writer spell them out where they use them.
 */
public interface BlogXmlDef extends CommonXmlDef
{
}
