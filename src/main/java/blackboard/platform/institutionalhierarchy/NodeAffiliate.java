package blackboard.platform.institutionalhierarchy;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * Something a node carries and its descendants inherit unless they override it (for example a
 * tool setting). Each node's copy is tied to the node by a {@link NodeAffiliateContext}.
 */
public interface NodeAffiliate extends Identifiable
{
  /**
   * @return what the affiliate is about within its type, for example the tool handle
   */
  public String getAffiliateIdentifier();

  public Id getNodeContextId();

  public void setNodeContextId(Id nodeContextId);

  /**
   * Read by the NodeAffiliateContext constructor to fill the context's associated object type.
   */
  public AssociatedObjectType getApplicableNodeObjectType();

  public void setApplicableNodeObjectType(AssociatedObjectType objectType);

  /**
   * Must return the same concrete type: ContextualizedNodeAffiliate casts the result back to T.
   */
  public NodeAffiliate copy();
}
