/*
 * Pairs an affiliate context with the node it belongs to, so callers get both from one object;
 * both references are stored as given and cannot be replaced afterwards.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * An affiliate context loaded together with its node.
 */
public class HeavyNodeAffiliateContext
{
  private final NodeAffiliateContext _nodeAffiliateContext;
  private final Node _node;

  public HeavyNodeAffiliateContext(NodeAffiliateContext nodeAffiliateContext, Node node)
  {
    _nodeAffiliateContext = nodeAffiliateContext;
    _node = node;
  }

  public NodeAffiliateContext getNodeAffiliateContext()
  {
    return _nodeAffiliateContext;
  }

  public Node getNode()
  {
    return _node;
  }
}
