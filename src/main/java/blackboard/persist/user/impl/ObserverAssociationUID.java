/*
 * Maps one row of observer_user_uid, which ties a batch UID to an observer association identified
 * by its user id and observer id. ObserverAssociationUIDDAO loads and deletes these rows by that
 * id pair. Annotations on the fields bind them to columns, unlike the static map used for
 * observer_user.
 */
package blackboard.persist.user.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("observer_user_uid")
public class ObserverAssociationUID extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ObserverAssociationUID.class);

  /**
   * The DAO's criteria refer to this field and the observer field as ouUserId and ouObserverId.
   */
  @Column("ou_user_pk1")
  @RefersTo(BbObserverAssociation.class)
  private Id _ouUserId;

  @Column("ou_observer_pk1")
  @RefersTo(BbObserverAssociation.class)
  private Id _ouObserverId;

  @Column("batch_uid")
  private String _batchUID;

  public Id getOuUserId()
  {
    return _ouUserId;
  }

  public void setOuUserId(Id ouUserId)
  {
    _ouUserId = ouUserId;
  }

  public Id getOuObserverId()
  {
    return _ouObserverId;
  }

  public void setOuObserverId(Id ouObserverId)
  {
    _ouObserverId = ouObserverId;
  }

  public String getBatchUID()
  {
    return _batchUID;
  }

  public void setBatchUID(String batchUID)
  {
    _batchUID = batchUID;
  }
}
