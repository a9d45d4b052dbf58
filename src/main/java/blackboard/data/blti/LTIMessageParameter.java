/*
 * Maps a row of lti_message_parameter whose only field beyond the inherited id is a message id
 * column, declared as a reference to LTIMessage; no accessors are defined.
 */
package blackboard.data.blti;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A parameter of an LTI message.
 */
@Table("lti_message_parameter")
public class LTIMessageParameter extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LTIMessageParameter.class);

  @Column("lti_message_pk1")
  @RefersTo(LTIMessage.class)
  private Id _messageId;
}
