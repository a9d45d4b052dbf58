/*
 * Maps one row of community_crs_cat_uid, storing the batch uid of a single organization category
 * membership next to that membership's id. Unlike the course version, the table annotation names
 * no primary sequence. getDataType returns this class's own DATA_TYPE.
 */
package blackboard.data.category;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch uid of one organization category membership.
 */
@Table("community_crs_cat_uid")
public class OrgCategoryUID extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(OrgCategoryUID.class);

  /**
   * Declared as a reference to BbOrganizationCategoryMembership rows.
   */
  @Column("membership_pk1")
  @RefersTo(BbOrganizationCategoryMembership.class)
  private Id orgCategoryMembershipId;

  @Column("batch_uid")
  private String batchUID;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getOrgCategoryMembershipId()
  {
    return orgCategoryMembershipId;
  }

  public void setOrgCategoryMembershipId(Id id)
  {
    this.orgCategoryMembershipId = id;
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
