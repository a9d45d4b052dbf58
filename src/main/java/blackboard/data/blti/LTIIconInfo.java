/*
 * Maps a row of lti_icon_info whose only field beyond the inherited id is a resource handler id
 * column, declared as a reference to LTIResourceHandler; no accessors are defined.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An icon of a resource handler.
 */
@Table("lti_icon_info")
public class LTIIconInfo extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIIconInfo.class);

  @Column("lti_resource_handler_pk1")
  @RefersTo(LTIResourceHandler.class)
  private Id _resourceHandlerId;
}
