package blackboard.persist.impl.config;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Loads and provides access to the mapping and class config for persisted
 * objects.
 */
public final class PersistenceManagerConfig
{
    /**
     * Keyed by kind and only ever added to. Entries are never removed, so loading the same file
     * twice appends duplicate bindings, and the first copy still wins.
     */
    private final static Map<String, DataObjectBindings> _dataObjects = new HashMap<String, DataObjectBindings>();

    private static boolean initialized = false;

    private PersistenceManagerConfig()
    {
    }

    /**
     * Marks the config as initialized. Explicit calls to this method are not
     * required.
     */
    public static synchronized void init()
    {
        if (!initialized)
        {
            initialized = true;
        }
    }

    /**
     * Register the given bindings to be used while matching DataObjects pm
     * requests for Loaders/Persisters
     * 
     * @param filePath
     * @throws InitializationException
     */
    public static void addBindingsFromFile(String filePath) throws InitializationException
    {
        LogServiceFactory.getInstance().logInfo("PersistenceManagerConfig: Loading bindings from file: " + filePath);
        ConfigFileParser.addBindingsFromFile(filePath, _dataObjects);
    }

    /**
     * Register the given bindings to be used while matching DataObjects pm
     * requests for Loaders/Persisters
     * 
     * @param in
     * @throws InitializationException
     */
    public static void addBindingsFromInputStream(InputStream in) throws InitializationException
    {
        // The stream has no path, so its toString is what gets logged.
        LogServiceFactory.getInstance().logWarning("PersistenceManagerConfig: Loading bindings from input stream: " + in);
        ConfigFileParser.addBindingsFromInputStream(in, _dataObjects);
    }

    /**
     * Return an instance of the given DataObject's first loader or persister
     * matching the given version spec, or throw. Will not return null.
     * 
     * @param kind the data object requesting a Loader/Persister
     * @param version to match
     * @return an instance of the loader/persister class
     * @throws PersistenceException if exceptions are encountered locating the
     *             desired Loader/Persister.
     */
    public static Object getBoundImplementation(String kind, AppVersion version) throws PersistenceException
    {
        // There are two distinct failures: an unknown kind throws here, and a known kind with no
        // binding for this app name, version and type throws below.
        DataObjectBindings d = lookupBinding(kind);

        Binding b = d.getMatchingBinding(version);
        if (b == null)
        {
            throw new PersistenceException("No bindings found for given criteria: kind = " + kind + " version = " + version);
        }
        // The instance is not cached; every call builds a new one.
        return b.getImplInstance();
    }

    /**
     * Get the set of data objects which have bindings in the config
     * file(s) loaded.
     * 
     * @return the set of kinds for which bindings exist.
     */
    public static Set<String> getBindings()
    {
        // This is the live key set of the shared map. Later loads show up in it, and removing a
        // key from it removes that kind's bindings.
        return _dataObjects.keySet();
    }

    private static DataObjectBindings lookupBinding(String kind) throws PersistenceException
    {
        DataObjectBindings d = _dataObjects.get(kind);
        if (d == null)
        {
            throw new PersistenceException("Can't find mapping for object: " + kind);
        }
        return d;
    }

}
