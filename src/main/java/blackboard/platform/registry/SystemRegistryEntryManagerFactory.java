/*
 * Holds one process-wide SystemRegistryEntryManager, built once in a static initializer by passing
 * a new SystemRegistryEntryManagerImpl through TransactionInterfaceFactory, and returns that same
 * instance to every caller.
 */
package blackboard.platform.registry;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.registry.impl.SystemRegistryEntryManagerImpl;

public class SystemRegistryEntryManagerFactory
{
    private static final SystemRegistryEntryManager _manager;

    static
    {
        _manager = TransactionInterfaceFactory.getInstance(SystemRegistryEntryManager.class, new SystemRegistryEntryManagerImpl());
    }

    public static SystemRegistryEntryManager getInstance()
    {
        return _manager;
    }
}
