package blackboard.platform.registry;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.db.Transaction;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

public interface SystemRegistryEntryManager
{
    /**
     * Throws KeyNotFoundException when no entry has the key; other persistence failures surface
     * unchecked.
     */
    public SystemRegistryEntry getByKey(String key) throws KeyNotFoundException;

    public void saveSystemRegistryEntry(SystemRegistryEntry entry) throws PersistenceException, ValidationException;

    /**
     * Persists the entry, reusing the id of an existing entry with the same key when the entry has no id.
     */
    @Transaction
    public void update(SystemRegistryEntry entry);

    /**
     * Entries are persisted one by one in list order under a single transaction; an empty list
     * saves nothing.
     */
    @Transaction
    public void saveSystemRegistryEntries(List<SystemRegistryEntry> entries) throws PersistenceException, ValidationException;
}
