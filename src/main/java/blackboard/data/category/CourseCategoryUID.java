/*
 * Maps one row of gateway_course_categories_uid, storing the batch uid of a single course category
 * membership next to that membership's id. New row ids come from the gateway_crs_cat_uid_seq
 * sequence named on the table annotation. getDataType returns this class's own DATA_TYPE.
 */
package blackboard.data.category;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch uid of one course category membership.
 */
@Table(value = "gateway_course_categories_uid", primarySequence = "gateway_crs_cat_uid_seq")
public class CourseCategoryUID extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CourseCategoryUID.class);

  /**
   * Declared as a reference to BbCourseCategoryMembership, so the value must be the id of an
   * existing course membership.
   */
  @Column("membership_pk1")
  @RefersTo(BbCourseCategoryMembership.class)
  private Id courseCategoryMembershipId;

  @Column("batch_uid")
  private String batchUID;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseCategoryMembershipId()
  {
    return courseCategoryMembershipId;
  }

  public void setCourseCategoryMembershipId(Id id)
  {
    this.courseCategoryMembershipId = id;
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
