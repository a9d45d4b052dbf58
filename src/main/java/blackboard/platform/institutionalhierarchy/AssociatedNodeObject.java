package blackboard.platform.institutionalhierarchy;

import blackboard.platform.institutionalhierarchy.service.Node;

import java.util.List;

/**
 * An object (course, organization, user ...) with the nodes it is associated with.
 */
public class AssociatedNodeObject<T>
{
  private final T _object;
  private final List<Node> _nodes;

  /**
   * The node list is held as passed, not copied, so later changes to it show through getNodes.
   */
  public AssociatedNodeObject(T object, List<Node> nodes)
  {
    _object = object;
    _nodes = nodes;
  }

  public T getObject()
  {
    return _object;
  }

  public List<Node> getNodes()
  {
    return _nodes;
  }
}
