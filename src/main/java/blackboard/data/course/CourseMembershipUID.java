/*
 * Maps one row of course_users_uid, pairing a course membership's key with its batch uid string.
 * Each field names its column through @Column.
 */
package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The stable unique id (batch uid) of a course membership.
 */
@Table("course_users_uid")
public class CourseMembershipUID extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CourseMembershipUID.class);

  @Column("course_users_pk1")
  @RefersTo(CourseMembership.class)
  private Id courseMembershipId;

  /**
   * This is a plain string with no length or format check here, so setBatchUID stores whatever it
   * is given, null included.
   */
  @Column("batch_uid")
  private String batchUID;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseMembershipId()
  {
    return courseMembershipId;
  }

  public void setCourseMembershipId(Id courseMembershipId)
  {
    this.courseMembershipId = courseMembershipId;
  }

  public String getBatchUID()
  {
    return batchUID;
  }

  public void setBatchUID(String batchUID)
  {
    this.batchUID = batchUID;
  }
}
