/*
 * Property names that CourseTermDAO uses as query criteria on the CourseTerm mapping.
 */
package blackboard.platform.term.impl;

import blackboard.data.IdentifiableDef;

public interface CourseTermDef extends IdentifiableDef
{
  public final static String TERM_ID = "termId";
  public final static String COURSE_ID = "courseId";
}
