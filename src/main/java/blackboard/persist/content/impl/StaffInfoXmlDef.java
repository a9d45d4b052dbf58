package blackboard.persist.content.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element names of staff information in course archives; the loader and persister use the names
 * directly.
 */
public interface StaffInfoXmlDef extends CommonXmlDef
{
}
