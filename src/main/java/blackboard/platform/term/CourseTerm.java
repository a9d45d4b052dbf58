/*
 * Maps one row of the course_term table. The annotations bind termId to term_pk1 and courseId to
 * crsmain_pk1, and each one refers to its own mapped class. DATA_TYPE identifies this row type to
 * the persistence layer through getDataType.
 */
package blackboard.platform.term;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Puts one course into one term.
 */
@Table("course_term")
public class CourseTerm extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CourseTerm.class);

  @Column("term_pk1")
  @RefersTo(Term.class)
  private Id termId;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id courseId;

  public CourseTerm()
  {
  }

  /**
   * Sets both keys at once. The no-argument constructor leaves both null until the setters run.
   */
  public CourseTerm(Id termId, Id courseId)
  {
    this.termId = termId;
    this.courseId = courseId;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getTermId()
  {
    return termId;
  }

  public void setTermId(Id termId)
  {
    this.termId = termId;
  }

  public Id getCourseId()
  {
    return courseId;
  }

  public void setCourseId(Id courseId)
  {
    this.courseId = courseId;
  }
}
