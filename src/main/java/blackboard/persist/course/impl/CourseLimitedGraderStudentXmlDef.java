/*
 * Names the XML elements for limited grader/student pairings: a list element that wraps pair
 * elements, each holding a grader membership child and a student membership child.
 */
package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseLimitedGraderStudentXmlDef extends CommonXmlDef
{
	public static final String STR_XML_LIMITED_GRADER_STUDENT_LIST = "LIMITED_GRADER_STUDENT_LIST";
	public static final String STR_XML_LIMITED_GRADER_STUDENT = "LIMITED_GRADER_STUDENT";
	public static final String STR_XML_GRADER_MEMBERSHIP_ID = "GRADER_MEMBERSHIP";
	public static final String STR_XML_STUDENT_MEMBERSHIP_ID = "STUDENT_MEMBERSHIP";

}
