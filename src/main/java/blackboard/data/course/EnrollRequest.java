/*
 * Maps one row of enroll_request holding just two keys: the course and the requesting user. Each
 * is a mapped column that @RefersTo ties to its type.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A user's request to be enrolled in a course, waiting for the instructor.
 */
@Table("enroll_request")
public class EnrollRequest extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(EnrollRequest.class);

  /**
   * crsmain_pk1 holds the Course key, and nothing here checks that it is set before saving.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id courseId;

  /**
   * users_pk1 holds the User key. Both setters store any value, null included.
   */
  @Column("users_pk1")
  @RefersTo(User.class)
  private Id userId;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseId()
  {
    return courseId;
  }

  public void setCourseId(Id courseId)
  {
    this.courseId = courseId;
  }

  public Id getUserId()
  {
    return userId;
  }

  public void setUserId(Id userId)
  {
    this.userId = userId;
  }
}
