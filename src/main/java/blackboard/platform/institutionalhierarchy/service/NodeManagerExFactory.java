/*
 * Hands out the extended, non-public managers for the hierarchy. The node-admin, association and
 * node managers are each created on first call through TransactionInterfaceFactory and returned
 * from a static field on later calls. The affiliate managers are rebuilt on every call around the
 * module they are given. These cached objects are separate from the ones NodeManagerFactory holds,
 * even where both wrap the same implementation class.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.service.impl.NodeAffiliateManagerImpl;
import blackboard.platform.institutionalhierarchy.service.impl.NodeAssociationManagerImpl;
import blackboard.platform.institutionalhierarchy.service.impl.NodeManagerImpl;

public class NodeManagerExFactory
{
    private static volatile NodeAdminManager _adminMgr = null;
    private static volatile NodeAssociationManagerEx _associationMgrEx = null;
    private static volatile NodeManagerEx _nodeMgrEx = null;

    public static NodeAdminManager getNodeAdminManager()
    {
        if ( _adminMgr == null )
        {
            // Wraps its own new NodeManagerImpl, a different instance from the one behind
            // getNodeManagerEx.
            _adminMgr = TransactionInterfaceFactory.getInstance(NodeAdminManager.class, new NodeManagerImpl());
        }

        return _adminMgr;
    }

    public static NodeAssociationManagerEx getAssociationManagerEx()
    {
        if ( _associationMgrEx == null )
        {
            _associationMgrEx = TransactionInterfaceFactory.getInstance(NodeAssociationManagerEx.class,
                                                                        new NodeAssociationManagerImpl());
        }

        return _associationMgrEx;
    }

    public static NodeManagerEx getNodeManagerEx()
    {
        if ( _nodeMgrEx == null )
        {
            _nodeMgrEx = TransactionInterfaceFactory.getInstance(NodeManagerEx.class, new NodeManagerImpl());
        }

        return _nodeMgrEx;
    }

    public static <T extends NodeAffiliate> NodeAffiliateManager<T> getAffiliateManager( NodeAffiliateModule<T> module )
    {
        // No caching here: two calls with the same module produce two separate implementation
        // objects.
        return TransactionInterfaceFactory.getInstance( NodeAffiliateManager.class, new NodeAffiliateManagerImpl<T>( module ) );
    }

    public static <T extends NodeAffiliate> NodeAffiliateManagerEx<T> getAffiliateManagerEx( NodeAffiliateModule<T> module )
    {
        return TransactionInterfaceFactory.getInstance(NodeAffiliateManagerEx.class, new NodeAffiliateManagerImpl<T>( module ));
    }

}
