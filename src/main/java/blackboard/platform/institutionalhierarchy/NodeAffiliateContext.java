package blackboard.platform.institutionalhierarchy;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * Ties one node's copy of an affiliate to the node (a row of mi_affiliate_context): which
 * affiliate, whether the node locks it for its descendants, and the ancestor context that a
 * descendant inherits from (context override) or whose lock it overrides.
 */
@Table("mi_affiliate_context")
public class NodeAffiliateContext extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(NodeAffiliateContext.class);

  /**
   * How the affiliate is locked at the node.
   */
  public static class LockProfile
  {
    /**
     * Descendants may not change the affiliate.
     */
    public final boolean nodeLocked;

    public LockProfile(boolean nodeLocked)
    {
      this.nodeLocked = nodeLocked;
    }
  }

  /**
   * The profile for an affiliate the node does not lock.
   */
  public static final LockProfile DEFAULT_LOCK_PROFILE = new LockProfile(false);

  @Column(value = "mi_node_pk1", def = "nodeId")
  @RefersTo(NodeInternal.class)
  private Id _nodeId;

  @Column(value = "affiliate_group_id", def = "affiliateGroupId")
  private String _affiliateGroupId;

  @Column(value = "affiliate_id", def = "affiliateId")
  private String _affiliateId;

  @Column(value = "associated_object_type", def = "associatedObjectType")
  private AssociatedObjectType _associatedObjectType;

  @Column(value = "node_locked_ind", def = "nodeLocked")
  private boolean _nodeLocked;

  @Column(value = "context_override_pk1", def = "contextOverrideId")
  @RefersTo(NodeAffiliateContext.class)
  private Id _contextOverrideId;

  /**
   * Set only through its setter; neither constructor fills it, and reset clears it.
   */
  @Column(value = "node_lock_override_pk1", def = "nodeLockOverrideId")
  @RefersTo(NodeAffiliateContext.class)
  private Id _nodeLockOverrideId;

  /**
   * Every field stays null or false until it is set or loaded.
   */
  public NodeAffiliateContext()
  {
  }

  /**
   * Identifier and object type are copied from the affiliate, so it must not be null; locks must
   * not be null either. The node lock override is left null.
   */
  public NodeAffiliateContext(NodeAffiliate affiliate, String affiliateGroupId, LockProfile locks, Id nodeId,
                              Id contextOverrideId)
  {
    _affiliateId = affiliate.getAffiliateIdentifier();
    _associatedObjectType = affiliate.getApplicableNodeObjectType();
    _affiliateGroupId = affiliateGroupId;
    _nodeId = nodeId;
    _contextOverrideId = contextOverrideId;
    setLockProfile(locks);
  }

  /**
   * Makes the context a fresh, unlocked one with no overrides, to be saved again as new (used when
   * its affiliate was lost).
   */
  public void reset()
  {
    // The unset id is what makes the next save a new row; the node, affiliate identifier, object
    // type and group are kept.
    setId(Id.UNSET_ID);
    _nodeLocked = false;
    _contextOverrideId = null;
    _nodeLockOverrideId = null;
  }

  public Id getNodeId()
  {
    return _nodeId;
  }

  public String getAffiliateGroupId()
  {
    return _affiliateGroupId;
  }

  public String getAffiliateIdentifier()
  {
    return _affiliateId;
  }

  public AssociatedObjectType getAssociatedObjectType()
  {
    return _associatedObjectType;
  }

  public boolean isNodeLocked()
  {
    return _nodeLocked;
  }

  /**
   * Only the node lock is taken from the profile; a null profile throws NullPointerException.
   */
  public void setLockProfile(LockProfile locks)
  {
    _nodeLocked = locks.nodeLocked;
  }

  public Id getContextOverrideId()
  {
    return _contextOverrideId;
  }

  public void setContextOverrideId(Id contextOverrideId)
  {
    _contextOverrideId = contextOverrideId;
  }

  public Id getNodeLockOverrideId()
  {
    return _nodeLockOverrideId;
  }

  public void setNodeLockOverrideId(Id nodeLockOverrideId)
  {
    _nodeLockOverrideId = nodeLockOverrideId;
  }
}
