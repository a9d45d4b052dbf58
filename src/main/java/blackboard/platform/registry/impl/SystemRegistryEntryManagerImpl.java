/*
 * Implements the registry entry manager over a database loader and persister, both obtained once
 * at construction. Reads go through the loader by key and writes go through the persister. Before
 * persisting, update looks up an existing entry by key, so an entry without a set id is stored
 * under the id already in use for that key. The constructor, update and getByKey rethrow checked
 * persistence and validation failures as PersistenceRuntimeException, while the two save methods
 * let them propagate.
 */
package blackboard.platform.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.persist.registry.SystemRegistryEntryDbPersister;
import blackboard.platform.registry.SystemRegistryEntryManager;

import java.util.List;

public class SystemRegistryEntryManagerImpl implements SystemRegistryEntryManager
{
    private final SystemRegistryEntryDbLoader _loader;
    private final SystemRegistryEntryDbPersister _persister;

    public SystemRegistryEntryManagerImpl()
    {
        try
        {
            _loader = SystemRegistryEntryDbLoader.Default.getInstance();
            _persister = SystemRegistryEntryDbPersister.Default.getInstance();
        }
        catch (PersistenceException e)
        {
            // Rethrown unchecked so the constructor declares no checked exception and can be
            // called from the factory's static initializer.
            throw new PersistenceRuntimeException(e);
        }
    }

    public void saveSystemRegistryEntry(SystemRegistryEntry entry) throws PersistenceException, ValidationException
    {
        _persister.persist(entry);
    }
    
    /**
     * Persists entries in list order; the first failure ends the loop, and the entries after it
     * are not attempted.
     */
    public void saveSystemRegistryEntries(List<SystemRegistryEntry> entries) throws PersistenceException, ValidationException {
        for (SystemRegistryEntry entry : entries) {
            _persister.persist(entry);
        }
    }

    public void update(SystemRegistryEntry entry)
    {
        try
        {
            Id entryId = entry.getId();
            // Only an entry with no id, or an unset one, gets the key lookup; an entry that
            // already has an id is persisted as it is.
            if (entryId == null || !entryId.isSet())
            {
                try
                {
                    // A key with no stored entry is not an error here: the entry keeps its unset
                    // id and is still persisted below.
                    SystemRegistryEntry existingEntry = _loader.loadByKey(entry.getKey());
                    if (existingEntry != null)
                    {
                        entry.setId(existingEntry.getId());
                    }
                }
                catch (KeyNotFoundException e)
                {
                    // pass through
                }
            }

            _persister.persist(entry);
        }
        catch (ValidationException | PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    public SystemRegistryEntry getByKey(String key) throws KeyNotFoundException
    {
        try
        {
            return _loader.loadByKey(key);
        }
        catch (KeyNotFoundException e)
        {
            // Kept as a checked KeyNotFoundException for the caller, while any other
            // PersistenceException is wrapped below.
            throw e;
        }
        catch (PersistenceException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }
}
