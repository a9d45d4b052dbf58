/*
 * Public entry point for the stable node and association managers. Each getter creates its manager
 * through TransactionInterfaceFactory on first use, keeps it in a volatile static field, and
 * returns that stored object on later calls.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;
import blackboard.platform.institutionalhierarchy.service.impl.NodeAssociationManagerImpl;
import blackboard.platform.institutionalhierarchy.service.impl.NodeManagerImpl;

@PublicAPI(visibility = Visibility.Documented, volatility = Volatility.Stable)
public class NodeManagerFactory
{
    private static volatile NodeManager _hierarchyMgr = null;
    private static volatile NodeAssociationManager _associationMgr = null;
    
    public static NodeManager getHierarchyManager()
    {
        if(_hierarchyMgr == null) 
        {
            // Runs only while the field is still null; afterwards every caller receives the stored
            // object.
            _hierarchyMgr = TransactionInterfaceFactory.getInstance(NodeManager.class, new NodeManagerImpl());
        }
        
        return _hierarchyMgr;
    }
    
    public static NodeAssociationManager getAssociationManager()
    {
        if(_associationMgr == null) 
        {
            _associationMgr = TransactionInterfaceFactory.getInstance(NodeAssociationManager.class, new NodeAssociationManagerImpl());
        }
        
        return _associationMgr;
    }
    
}
