/*
 * Maps one row of report_bundle_assoc_tag, which pairs a bundle association id with a tag id
 * through column annotations. Neither field has a setter, so the ids are fixed once the
 * two-argument constructor sets them.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.tagging.Tag;

/**
 * Link of a bundle association to a tag (table report_bundle_assoc_tag).
 */
@Table("report_bundle_assoc_tag")
public class BundleAssociationTag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(BundleAssociationTag.class);

  @Column(value = "report_bundle_assoc_pk1", def = "bundleAssocId")
  @RefersTo(BundleAssociation.class)
  private Id _bundleAssocId;

  @Column(value = "tag_pk1", def = "tagId")
  @RefersTo(Tag.class)
  private Id _tagId;

  /**
   * Leaves both ids null.
   */
  public BundleAssociationTag()
  {
  }

  public BundleAssociationTag(Id bundleAssocId, Id tagId)
  {
    _bundleAssocId = bundleAssocId;
    _tagId = tagId;
  }

  public Id getBundleAssocId()
  {
    return _bundleAssocId;
  }

  public Id getTagId()
  {
    return _tagId;
  }
}
