package blackboard.persist.content.impl;

/**
 * Element names of content items in course archives of the 5.x format.
 */
public interface ContentXmlDef_Bb5x extends ContentXmlDef
{
}
