package blackboard.persist.announcement.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element and attribute names of announcement XML; the reader and the writer spell them out where they use them.
 */
public interface AnnouncementXmlDef extends CommonXmlDef
{
}
