package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.Node;

/**
 * An affiliate as it holds at one node: the affiliate, its context there and, when loaded, the
 * node.
 */
public class ContextualizedNodeAffiliate<T extends NodeAffiliate>
{
  private final T _nodeAffiliate;
  private final NodeAffiliateContext _context;
  private final Node _node;

  /**
   * The node stays null; use this form when the node was not loaded.
   */
  public ContextualizedNodeAffiliate(T nodeAffiliate, NodeAffiliateContext context)
  {
    this(nodeAffiliate, context, null);
  }

  public ContextualizedNodeAffiliate(T nodeAffiliate, NodeAffiliateContext context, Node node)
  {
    _nodeAffiliate = nodeAffiliate;
    _context = context;
    _node = node;
  }

  /**
   * Copies the other one with a copy of its affiliate; the context and node are shared.
   */
  @SuppressWarnings("unchecked")
  public ContextualizedNodeAffiliate(ContextualizedNodeAffiliate<T> other)
  {
    // The cast relies on copy() returning the same type as the affiliate it copies; otherwise a
    // ClassCastException comes later, at a use of T.
    this((T) other._nodeAffiliate.copy(), other._context, other._node);
  }

  public T getNodeAffiliate()
  {
    return _nodeAffiliate;
  }

  public NodeAffiliateContext getContext()
  {
    return _context;
  }

  public Node getNode()
  {
    return _node;
  }
}
