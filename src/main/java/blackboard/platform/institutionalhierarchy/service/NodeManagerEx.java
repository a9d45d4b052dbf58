/*
 * Adds, to the public node API, a rebuild of indirect associations and a node search driven by a
 * NodeSearch.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.platform.institutionalhierarchy.service.impl.NodeSearch;

import java.util.List;

public interface NodeManagerEx extends NodeManager
{
	public abstract void rebuildIndirectAssociations() throws InstitutionalHierarchyException;

	public abstract List<Node> searchNode(NodeSearch search);
}
