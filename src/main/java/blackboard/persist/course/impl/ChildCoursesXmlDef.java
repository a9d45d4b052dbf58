package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Contract of xml definition
 * 
 * @see blackboard.persist.impl.CommonXmlDef
 */
public interface ChildCoursesXmlDef extends CommonXmlDef
{
  // element names
  public static final String STR_XML_CHILDCOURSES = "CHILDCOURSES";
  
}
