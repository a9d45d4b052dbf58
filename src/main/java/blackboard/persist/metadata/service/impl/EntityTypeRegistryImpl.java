/*
 * Maps entity type keys to class names, table names, extension-table settings and flags. Entries
 * are loaded by serviceInit from property sets supplied by the extension registry. Each lookup
 * checks the in-memory map first and then falls back to DataTypeExtensionFactory, by key or by
 * class name. It throws EntityTypeNotFoundException when neither source knows the entity or the
 * needed value is null. Lookups by class, DataType or class name first resolve a key, so they pay
 * for a linear scan of the map. Entries are immutable records held in a concurrent map, so reads
 * can run while entries are added or removed. serviceInit must run before getDataType can log.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.persist.DataType;
import blackboard.persist.datatypeext.DataTypeExtension;
import blackboard.persist.datatypeext.DataTypeExtensionFactory;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry implementation
 * 
 * The registry relies on extension point definitions.
 */

public class EntityTypeRegistryImpl implements EntityTypeRegistry, CorePlatformService, SingletonService {

    /**
     * Name.ext representing the config param
     */
    public static final String CONFIG_PARAM = "blackboard.service.entitytyperegistry.param.config";

    /**
     * Blackboard internal prefix for entity type config parameters
     */
    private static final String CONFIG_PREFIX = "blackboard.entity.";

    // thread-safe map that contains entry records keyed on entity type
    private final Map<String, ImmutableRecord> _registry = new ConcurrentHashMap<String, ImmutableRecord>(30, 0.9f, 1);

    /**
     * Assigned only in serviceInit. getDataType logs through it when a class fails to load, so
     * that path needs serviceInit to have run.
     */
    private LogService _log;

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getClassName(java.lang.String)
     */
    @Override
    public String getClassName(final String key) {
        String className = null;
        ImmutableRecord e = _registry.get(key);

        // A key that is in the map but has no class name skips the extension fallback and still
        // throws below. This happens when its .impl property was missing.
        if(null == e) {
            DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
            if(dataTypeExtension != null) {
                className = dataTypeExtension.getEntityRecord().getClassName();
            }
        } else {
            className = e._className;
        }
        if(className == null) {
            throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
        }
        return className;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getDataType(java.lang.String)
     */
    @Override
    public DataType getDataType(final String key) {
        // An unknown key throws here, before any class loading is tried.
        String className = getClassName(key);

        Class<?> typeClass = null;
        try
        {
            typeClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // When the class cannot be loaded, a matching extension supplies its own DataType
            // instead.
            DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
            if(dataTypeExtension != null) {
                return dataTypeExtension.getDataType();
            }
            // Extension classes are allowed to not be in classpath
            _log.logDebug(e.getMessage(), e);
        }

        // Reached with typeClass still null when loading failed and no extension matched the key.
        // The DataType is then built over null.
        return new DataType(typeClass);

    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getKey(java.lang.String)
     */
    @Override
    public String getKey(final String className) {

        if(null == className) { throw new NullPointerException("className is null"); }

        // A linear scan over the values. If two keys share a class name, the key returned depends
        // on the map's iteration order, which is not specified.
        Collection<ImmutableRecord> entries = _registry.values();
        for (ImmutableRecord entry : entries) {
         if(className.equals(entry._className)) {
             return entry._key;
         }
        }

        // Classes that are not in the map are then looked up among data type extensions by class
        // name.
        DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByClassName(className);
        if(dataTypeExtension != null)
        {
            return dataTypeExtension.getKey();
        }
        throw new EntityTypeNotFoundException("Entity type not found for class: " + className);

    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getKey(java.lang.Class)
     */
    @Override
    public String getKey(final Class<?> dataObjectClass) {

        if(null == dataObjectClass) { throw new NullPointerException("dataObjectClass is null"); }
        return getKey(dataObjectClass.getName());
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getKey(blackboard.persist.DataType)
     */
    @Override
    public String getKey(final DataType dataType) {
        if(null == dataType) { throw new NullPointerException("dataType is null"); }
        return getKey(dataType.getName());
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getEntrySet()
     */
    @Override
    public Set<EntityRecord> getEntrySet() {
        // Each call returns a new view over the live map values, not a copy, so later additions
        // and removals show through it.
        return new RegistryEntrySet();
    }

    /**
     * add is not supported, because AbstractSet leaves it out. remove goes through the map's
     * values iterator, so removing a record from this set deletes its map entry.
     */
    private class RegistryEntrySet extends AbstractSet<EntityRecord> {

        /**
         * Raw type, because the map's values iterate as ImmutableRecord, not as EntityRecord.
         */
        @SuppressWarnings("rawtypes")
        @Override
        public Iterator iterator() {
            return _registry.values().iterator();
        }

        @Override
        public int size() {
            // While other threads are changing the map, this count may not match what an iteration
            // then sees.
            return _registry.size();
        }
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#isExtensible(blackboard.persist.DataType)
     */
    @Override
    public boolean isExtensible(final DataType dataType) {
        // Two lookups happen here, and either can throw EntityTypeNotFoundException: the key is
        // resolved from the data type, then its record is read.
        return isExtensible(getKey(dataType));
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#isExtensible(java.lang.String)
     */
    @Override
    public boolean isExtensible(final String key) {
        // getEntry throws rather than returning null, so no null check is needed here.
        EntityRecord entry = getEntry(key);
        return entry.isExtensible();
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#isExtensible(java.lang.Class)
     */
    @Override
    public boolean isExtensible(final Class<?> dataObjectClass) {
        return isExtensible(getKey(dataObjectClass));
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#isDisplayable(blackboard.persist.DataType)
     */
    @Override
    public boolean isDisplayable(final DataType dataType) {
        return isDisplayable(getKey(dataType));
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#isDisplayable(java.lang.String)
     */
    @Override
    public boolean isDisplayable(final String key) {
        EntityRecord entry = getEntry(key);
        return entry.isDisplayable();
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#isDisplayable(java.lang.Class)
     */
    @Override
    public boolean isDisplayable(final Class<?> dataObjectClass) {
        return isDisplayable(getKey(dataObjectClass));
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getTableName(java.lang.String)
     */
    @Override
    public String getTableName(final String key) {
        String tableName = null;
        EntityRecord e = _registry.get(key);

        // Same fallback as getClassName. A stored entry with a null table name still throws, with
        // no extension lookup.
        if(null == e) {
            DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
            if(dataTypeExtension != null) {
                tableName = dataTypeExtension.getEntityRecord().getTableName();
            }
        } else {
            tableName = e.getTableName();
        }

        if(tableName == null) {
            throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
        }

        return tableName;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.metadata.service.EntityTypeRegistry#getTableName(blackboard.persist.DataType)
     */
    @Override
    public String getTableName(final DataType dataType) {
    	return getTableName(getKey(dataType));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionTablePrefix(final DataType dataType)
    {
        return getExtensionTablePrefix(getKey(dataType));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionTablePrefix(final String dataTypeKey)
    {
        String extensionTablePrefix = null;
        EntityRecord e = _registry.get(dataTypeKey);

        // Entries loaded from properties default this prefix to the table name. It is therefore
        // null only when both settings were missing.
        if(null == e) {
            DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(dataTypeKey);
            if(dataTypeExtension != null) {
                extensionTablePrefix = dataTypeExtension.getEntityRecord().getExtensionTablePrefix();
            }
        } else {
            extensionTablePrefix = e.getExtensionTablePrefix();
        }

        if(extensionTablePrefix == null) {
            throw new EntityTypeNotFoundException("Entity type not found for key: " + dataTypeKey);
        }

        return extensionTablePrefix;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public EntityRecord getEntry(final String key)
    {
        EntityRecord e = _registry.get(key);
        // Keys not in the map are resolved through the extension's own record.
        if(null == e) {
            DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByKey(key);
            if(dataTypeExtension != null) {
                e = dataTypeExtension.getEntityRecord();
            }
        }
        if(null == e) {
            throw new EntityTypeNotFoundException("Entity type not found for key: " + key);
        }
        return e;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public EntityRecord getEntry(final DataType dataType)
    {
        // getKey has already thrown for unknown types. When the key came from the map this hit
        // succeeds, so the class-name fallback is reached only for keys that were resolved through
        // an extension.
        EntityRecord e = _registry.get(getKey(dataType));
        if(null == e) {
            DataTypeExtension dataTypeExtension = DataTypeExtensionFactory.getDataTypeExtensionByClassName(dataType.getName());
            if(dataTypeExtension != null) {
                e = dataTypeExtension.getEntityRecord();
            }
        }
        if(null == e) {
            throw new EntityTypeNotFoundException("Entity type not found for data type: " + dataType);
        }
        return e;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceInit(final ConfigurationService config)
    {
        _log = LogServiceFactory.getInstance();
        // Each property set is loaded in turn. A key that appears in more than one set keeps the
        // last one loaded, and an error is logged for it.
        Collection<Properties> propertyList = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.entityTypes");
        for (Properties p : propertyList)
        {
            loadEntityTypesFromProperties(p);
        }
    }

    protected void loadEntityTypesFromProperties(final File propertyFile) throws IOException
    {
        // Loads the file and then registers entity types the same way as for a property set.
        Properties props = PropertiesUtil.loadFromFile(propertyFile);
        loadEntityTypesFromProperties(props);
    }

    protected void loadEntityTypesFromProperties(final Properties props)
    {
        // Load the entity types
        // invariant: all keys are of the form
        // blackboard.entity.[key].impl
        // blackboard.entity.[key].extensible
        // blackboard.entity.[key].table

        HashSet<String> entityKeys = new HashSet<String>();

        // reconstruct all the keys
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();

            // Property names without the prefix are ignored.
            if (name.startsWith(CONFIG_PREFIX))
            {
                // blackboard.entity.[key].[other]
                // blackboard.entity..[other]
                // where [key] can be empty
                name = name.substring(CONFIG_PREFIX.length());
                // The text after the prefix loses its last dotted part. For example,
                // blackboard.entity.course.impl becomes course, and blackboard.entity.a.b.table
                // becomes a.b. A name with no dot after the prefix makes lastIndexOf return -1, so
                // substring throws StringIndexOutOfBoundsException.
                name = name.substring(0, name.lastIndexOf('.'));
                // A set is used because each key usually has several properties, and the key
                // should be registered once.
                entityKeys.add(name);
            }
        }

        // retrieve all the properties
        for (String key : entityKeys)
        {
            // Null when .impl is absent. The entry is still stored, but class-name lookups for it
            // throw.
            String className = props.getProperty(CONFIG_PREFIX + key + ".impl");
            // Boolean.valueOf yields true only for the text true in any letter case; every other
            // value gives false.
            String extensible = props.getProperty(CONFIG_PREFIX + key + ".extensible", "false");
            String displayable = props.getProperty(CONFIG_PREFIX + key + ".displayable", "false");
            String tableName = props.getProperty(CONFIG_PREFIX + key + ".table");
            String extensionTablePrefix = props.getProperty(CONFIG_PREFIX + key + ".extensiontable", tableName);
            // The default is computed even when the property is set. For table course_main the
            // primary key defaults to course_main_pk1, and with no .table property it becomes
            // null_pk1.
            String extensionTablePK = props.getProperty(CONFIG_PREFIX + key + ".extensiontablepk", getDefaultExtensionPK(tableName));

            String mapFactoryBuilderClass = props.getProperty(CONFIG_PREFIX + key + ".mapFactoryBuilder");
            // The map factory builder class may be null when its property is absent.
            addEntry(key, className, tableName, extensionTablePrefix, extensionTablePK, Boolean.valueOf(extensible).booleanValue(), Boolean.valueOf(displayable).booleanValue(), mapFactoryBuilderClass);
        }
    }

    private String getDefaultExtensionPK(String tableName)
    {
        return tableName + "_pk1";
    }

    private void addEntry(final String key, final String className, final String tableName, final String extensionTablePrefix, final String extensionTablePK, final boolean extensible, final boolean displayable, final String mapFactoryBuilderClass)
    {
        ImmutableRecord entry = new ImmutableRecord(key, className, tableName, extensionTablePrefix, extensionTablePK, extensible, displayable, mapFactoryBuilderClass);
        // A duplicate key is logged and then replaced, so the last entry added wins. The check and
        // the put are not one atomic step.
        if (_registry.containsKey(key))
        {
            LogServiceFactory.getInstance().logError("Duplicate registry entry: " + CONFIG_PREFIX + key);
        }

        _registry.put(key, entry);
    }

    /**
     * Public form that uses the table name as the extension-table prefix and derives the default
     * primary key from it.
     */
    public void addEntry(final String key, final String className, final String tableName, final boolean extensible, final boolean displayable, final String mapFactoryBuilderClass)
    {
        addEntry(key, className, tableName, tableName, getDefaultExtensionPK(tableName), extensible, displayable, mapFactoryBuilderClass);
    }

    public void removeEntry(final String key)
    {
        // Only the map entry is removed, so lookups for this key can still succeed through the
        // extension fallback.
        _registry.remove(key);
    }

    /**
     * All fields are final and set once, so a record can be shared across threads once it is in
     * the map.
     */
    static class ImmutableRecord implements EntityRecord {
        final String _key;
        final String _className;
        final boolean _extensible;
        final boolean _displayable;
        final String _tableName;
        final String _extensionTablePrefix;
        final String _extensionTablePK;
        final String _mapFactoryBuilderClass;

        public ImmutableRecord(final String key, final String className, final String tableName, final String extensionTablePrefix, final String extensionTablePK, final boolean extensible, final boolean displayable, final String mapFactoryBuilderClass) {
            _key = key;
            _className = className;
            _extensible = extensible;
            _displayable = displayable;
            _tableName = tableName;
            _extensionTablePrefix = extensionTablePrefix;
            _extensionTablePK = extensionTablePK;
            _mapFactoryBuilderClass = mapFactoryBuilderClass;
        }

        /* (non-Javadoc)
         * @see blackboard.persist.metadata.service.EntityTypeRegistry.EntityRecord#getKey()
         */
        @Override
        public String getKey() {
            return _key;
        }
        /* (non-Javadoc)
         * @see blackboard.persist.metadata.service.EntityTypeRegistry.EntityRecord#getClassName()
         */
        @Override
        public String getClassName() {
            return _className;
        }
        /* (non-Javadoc)
         * @see blackboard.persist.metadata.service.EntityTypeRegistry.EntityRecord#isExtensible()
         */
        @Override
        public boolean isExtensible() {
            return _extensible;
        }


        /* (non-Javadoc)
         * @see blackboard.persist.metadata.service.EntityTypeRegistry.EntityRecord#isDisplayable()
         */
        @Override
        public boolean isDisplayable() {
            return _displayable;
        }


        /**
         * Equality is based on the class name of the entry, not on the object itself
         */
        @Override
        public boolean equals(final Object obj) {
            // Two records with different keys but the same class name are equal. A record with a
            // null class name throws NullPointerException here.
            if( null != obj && obj instanceof ImmutableRecord ) {
                return _className.equals(((ImmutableRecord) obj)._className);
            } else {
                return false;
            }

        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the class name. It throws if the class name is null.
            return _className.hashCode();
        }

        @Override
        public String toString() {
            return _className;
        }


        /* (non-Javadoc)
         * @see blackboard.persist.metadata.service.EntityTypeRegistry.EntityRecord#getTableName()
         */
        @Override
        public String getTableName() {
            return _tableName;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getExtensionTablePrefix()
        {
            return _extensionTablePrefix;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getExtensionTablePK()
        {
            return _extensionTablePK;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String getMapFactoryBuilderClass()
        {
            return _mapFactoryBuilderClass;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getServiceInterface()
    {
        return EntityTypeRegistry.class;
    }
}
