/*
 * Maps spreadsheet-style batch rows onto one persisted entity type, giving concrete helpers shared
 * lookups, header checks and form defaults. init loads the loader and persister, then fills
 * lower-cased key-to-Id maps for the entity's own table and for the forms attached to that entity
 * type, and clears per-feed state. processKeyColumn must then run on the header so that _keyColumn
 * and the form column index are set before per-row calls such as exists, getKeyColumnId and
 * getDefaultValue use them. Subclasses supply getUniqueAttributeKey, persist, remove and load.
 */
package blackboard.platform.batch.helper;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.batch.BatchException;
import blackboard.platform.batch.BatchSuccess;
import blackboard.platform.batch.feed.DataRow;
import blackboard.platform.forms.Field;
import blackboard.platform.forms.Form;
import blackboard.platform.forms.Step;
import blackboard.platform.forms.StepElement;
import blackboard.platform.forms.service.FormManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Type parameters L and P are the loader and persister types; initLoaderPersister casts the
 * looked-up objects to them.
 */
public abstract class BaseEntityHelper<L extends Loader, P extends Persister> implements EntityHelper
{
    /**
     * Name of the primary-key property; getSupportedAttributes leaves it out and mapIds reads its
     * column name as the key-map value.
     */
    protected static final String ATTR_KEY_ID = "id";
    /**
     * MAP_PK and MAP_IDENTIFIER name the two mappings that mapIds creates and that
     * MapResultHandler reads back.
     */
    protected static final String MAP_PK = "pk";
    protected static final String MAP_IDENTIFIER = "batchUid";
    private static final String FORM_FIELD_NAME = "associatedFormId";
    protected DataType _dataType;
    protected L _loader;
    protected P _persister;
    protected AttributeDefinitionManager _adm;
    protected EntityTypeRegistry _etr;
    /**
     * One map per data type, each from a lower-cased unique key to its Id; a call to mapIds for a
     * type replaces that type's map.
     */
    protected Map<DataType, Map<String, Id>> _idMaps;
    
    protected DataType _formDataType = new DataType(Form.class);
    /**
     * Header index of the unique key column, or -1 until processKeyColumn finds it; init resets
     * it.
     */
    protected int _keyColumn = -1;
    private BbResourceBundle _bundle = null;
    /**
     * Header index of the first column whose definition is named associatedFormId, or -1 if the
     * header has none.
     */
    private int _formFieldIndex = -1;
    private PropertyAttributeDefinition _formFieldAttributeDefinition;
    /**
     * Per form key, the enumerated attribute names mapped to the defaults that form declares;
     * filled lazily by getDefaultValue.
     */
    private Map<String, Map<String, String>> _defaultValueCache = new HashMap<String, Map<String, String>>();

    protected BaseEntityHelper()
    {
        _adm = AttributeDefinitionManagerFactory.getInstance();
        _etr = EntityTypeRegistryFactory.getInstance();
        _idMaps = new HashMap<DataType, Map<String, Id>>();
        _bundle = BundleManagerFactory.getInstance().getBundle("clp_batch");
    }

    /**
     * Registers an empty Id map for the entity's own type at once, so getDefaultIdMap does not
     * return null before init runs.
     */
    protected BaseEntityHelper(Class<?> dataClass)
    {
        this();
        _dataType = new DataType(dataClass);

        Map<String, Id> idMap = new HashMap<String, Id>();
        _idMaps.put(_dataType, idMap);
    }

    public void init() throws BatchException
    {
        
        // The loader and persister come first, so a failure there throws before any table is
        // queried.
        initLoaderPersister();
        
        mapDefaultIds();
        // Only forms attached to this entity type are mapped
        mapIds(_formDataType, "form", "integration_key", "pk1", "entity_key", _etr.getKey(_dataType));
        
        // Per-feed state is cleared here, so init must run again before processKeyColumn handles a
        // new header.
        _keyColumn = -1;
        _formFieldIndex = -1;
        _formFieldAttributeDefinition = null;
        _defaultValueCache.clear();
    }

    public boolean isUniqueAttributeKeyExists()
    {
        return getUniqueAttributeKey() != null;
    }

    public int getKeyColumn()
    {
        return _keyColumn;
    }

    /**
     * With no key column, every value is joined with ", ", so a line of "a" and "b" yields "a, b";
     * otherwise only the key cell is returned.
     */
    public String getKeyColumnId(String[] line)
    {
        if (_keyColumn < 0)
        {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < line.length; i++)
            {
                buffer.append(line[i]);
                if (i < line.length - 1)
                {
                    buffer.append(", ");
                }
            }
            return buffer.toString();
        }
        else
        {
            return line[_keyColumn];
        }
    }

    public String getDefaultValue(DataRow row, PropertyAttributeDefinition def)
    {
        
        // Defaults only apply when the header had a form column, the row reaches that column and
        // the attribute is enumerated; every other case returns null.
        if (_formFieldIndex != -1
              && _formFieldIndex < row.getValues().length
              && def.isEnumerated())
        {
            String formKey = row.getValues()[_formFieldIndex];
            
            if (StringUtil.isEmpty(formKey))
            {
                return null;
            }
            
            Map<String, String> defaultValues = _defaultValueCache.get(formKey);
            if (defaultValues != null)
            {
                return defaultValues.get(def.getName());
            }
            
            // An empty map goes into the cache before the form is loaded, so a form key that maps
            // to no form or fails to load is tried once per feed, not once per row.
            _defaultValueCache.put(formKey, (defaultValues = new HashMap<String, String>()));
            // The form is resolved through the form Id map that init filtered to this entity type,
            // with the key lower-cased inside mapFromSymbolicReference.
            Id formId = mapFromSymbolicReference(formKey, _formFieldAttributeDefinition);
            if (formId != null)
            {
                try
                {
                    Form form = FormManagerFactory.getInstance().loadFormById(formId);
                    for (Step step : form.getSteps())
                    {
                        for (StepElement stepElement : step.getChildren())
                        {
                            if ("FIELD".equals(stepElement.getType()))  
                            {
                                Field field = (Field)stepElement;
                                AttributeDefinition attribute = field.getAttribute();
                                // Only enumerated fields with a non-empty default are kept, which
                                // matches the enumerated check above.
                                if (field.getAttribute().isEnumerated()) 
                                {
                                    String defaultValue = field.getDefaultValue();
                                    if (StringUtil.notEmpty(defaultValue)) 
                                    {
                                        defaultValues.put(attribute.getName(), defaultValue);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    String msg = "Error processing form " + formKey + " (" + formId.getExternalString() + ")";
                    LogServiceFactory.getInstance().logError(msg, e);
                }
            }
            return defaultValues.get(def.getName());
        }
        return null;
    }

    public boolean exists(String[] line, Object extras)
    {
        // Keys in the Id map are lower-cased, so "ABC" in the file matches a stored key of "abc";
        // this reads the key cell found by processKeyColumn.
        return getDefaultIdMap().containsKey(line[_keyColumn].toLowerCase());
    }

    public Id mapFromSymbolicReference(String key, PropertyAttributeDefinition def)
    {
        // The referenced type comes from the attribute definition; a type with no Id map yields
        // Id.UNSET_ID, while a known type with an unknown key yields null.
        DataType refType = _adm.getIdDataType(def);
        if (!_idMaps.containsKey(refType))
        {
            return Id.UNSET_ID;
        }
        else
        {
            return _idMaps.get(refType).get(key.toLowerCase());
        }
    }

    public List<PropertyAttributeDefinition> getSupportedAttributes()
    {
        List<PropertyAttributeDefinition> supportedDefs = new ArrayList<PropertyAttributeDefinition>();

        Set<PropertyAttributeDefinition> defs = _adm.getPropertyDefinitions(_dataType);
        for (PropertyAttributeDefinition def : defs)
        {
            int colCount = 0;
            // Java's && binds tighter than ||, so this skips workContextId in any table, and type
            // and ownerTitle only when the table is clp_sog.
            if (!("clp_sog".equals(def.getTableName()) && 
                            (def.getName().equals("type") || 
                            def.getName().equals("ownerTitle")) || 
                            def.getName().equals("workContextId")))
            {
                for (String s : def.getColumnNames())
                {
                    if (StringUtil.notEmpty(s))
                        colCount++;
                }

                // An attribute is offered only when it maps to exactly one non-empty column, is
                // not the id and is writable.
                if (colCount == 1 && 
                    !def.getName().equals(ATTR_KEY_ID) && def.isWritable())
                {
                    // Each system-required attribute is inserted at the front, so they lead the
                    // list in the reverse of the order the set yields them.
                    if (def.isSystemRequired())
                        supportedDefs.add(0, def);
                    else
                        supportedDefs.add(def);
                }
            }               
        }

        return supportedDefs;
    }

    public List<PropertyAttributeDefinition> getAttributeDefinitions()
    {
        return getSupportedAttributes();
    }

    public Map<String, PropertyAttributeDefinition> getAttributeDefinitionsMap()
    {
        // Keyed by attribute name; if two definitions shared a name, the later one would replace
        // the earlier.
        Map<String, PropertyAttributeDefinition> defMap = new HashMap<String, PropertyAttributeDefinition>();
        for (PropertyAttributeDefinition def : getAttributeDefinitions())
        {
            defMap.put(def.getName(), def);
        }
        return defMap;
    }

    /**
     * Fails on the first header cell with no definition in defMap or appearing twice, and at the
     * end if no cell equals the unique attribute key.
     */
    public void processKeyColumn(String[] header, Map<String, PropertyAttributeDefinition> defMap) throws BatchException
    {
        String uidKey = getUniqueAttributeKey();
        List<String> uniqueChecklist = new ArrayList<String>();
        for (int i = 0; i < header.length; i++)
        {
            String col = header[i];

            if (col.equals(uidKey))
            {
                _keyColumn = i;
            }

            PropertyAttributeDefinition pad = defMap.get(col);
            if (pad == null)
            {
                throw new BatchException(_bundle.getString("batch.error.unrecognized.col", col));
            }
            else if (uniqueChecklist.contains(col))
            {
                throw new BatchException(_bundle.getString("batch.error.duplicate.col", col));
            }
            uniqueChecklist.add(col);
            
            // Only the first column bound to the associatedFormId property is kept, along with its
            // definition for resolving form keys.
            if (_formFieldIndex == -1 && FORM_FIELD_NAME.equals(pad.getName()))
            {
                
                _formFieldIndex = i;
                _formFieldAttributeDefinition = pad;
            }
        }
        if (_keyColumn < 0)
        {
            throw new BatchException(_bundle.getString("batch.error.reqcol.notdefined", uidKey));
        }
    }

    protected Map<String, Id> getDefaultIdMap()
    {
        return _idMaps.get(_dataType);
    }

    protected void mapDefaultIds() throws BatchException
    {
        mapIds(_dataType);
    }

    protected void mapIds(DataType dataType) throws BatchException
    {
        // Key and primary-key column names are always read from this helper's own type
        // definitions, whichever type is passed.
        String keyColumn = _adm.getPropertyDefinition(_dataType, getUniqueAttributeKey()).getColumnName();
        String pkColumn = _adm.getPropertyDefinition(_dataType, ATTR_KEY_ID).getColumnName();

        mapIds(dataType, _etr.getTableName(dataType), keyColumn, pkColumn);
    }

    protected void mapIds(DataType dataType, String table, String keyColumn, String pkColumn) throws BatchException
    {
        mapIds(dataType, table, keyColumn, pkColumn, null, null);
    }
    
    /**
     * Selects the key and primary-key columns from the table, optionally where filterColumn equals
     * filterValue, and stores the rows as this type's Id map.
     */
    private void mapIds(DataType dataType, String table, String keyColumn, String pkColumn, String filterColumn, String filterValue) 
            throws BatchException
    {
        try
        {
            DbObjectMap map = new ReflectionObjectMap(Object.class, table);
            map.addMapping(new StringMapping(MAP_IDENTIFIER, keyColumn, Mapping.Use.NONE, Mapping.Use.NONE, false, true));
            map.addMapping(new IdMapping(MAP_PK, dataType, pkColumn, Mapping.Use.NONE, Mapping.Use.NONE, true));

            MapResultHandler resultHandler = new MapResultHandler(map);
            SimpleSelectQuery query = new SimpleSelectQuery(map, resultHandler);
            
            if (filterColumn != null)
            {
                // The filter column also gets a mapping here, next to the where clause on it.
                map.addMapping(new StringMapping(filterColumn, filterColumn, 
                        Mapping.Use.NONE, Mapping.Use.NONE, false, true));
                query.addWhere(filterColumn, filterValue);
            }
            
            query.run();

            Map<String, Id> result = resultHandler.getResult();

            _idMaps.put(dataType, result);
        }
        catch (PersistenceException e)
        {
            // Database errors are rethrown as BatchException with the original as cause, and the
            // previous map for the type stays in place.
            throw new BatchException(String.format("Could not map ids for data type %s", dataType.toString()), e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void initLoaderPersister() throws BatchException
    {
        String loaderKey = DataType.toDbLoaderType(_dataType);
        String persisterKey = DataType.toDbPersisterType(_dataType);
        try
        {
            BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
            // These casts to type variables are unchecked, so a mismatched loader or persister
            // type is not caught here.
            _loader = (L)pm.getLoader(loaderKey);
            _persister = (P)pm.getPersister(persisterKey);
        }
        catch (PersistenceException e)
        {
            String msg = String.format("Could not initialize data access objects for data type %s", _dataType.toString());
            throw new BatchException(msg, e);
        }
    }
    
    /**
     * Defaults for optional behaviour: no reverse mapping, no fixed header, no column minimum,
     * fixed-length lines and no remove preview.
     */
    public String mapToSymbolicReference(Id id, PropertyAttributeDefinition def)
    {
        return null;
    }
    
    public String[] getFixedHeaderRow()
    {
        return null;
    }
    
    public int minimumColumns()
    {
        return 0;
    }
    
    public boolean variableLineLengthAllowed()
    {
        return false;
    }
    
    public BatchSuccess previewRemove(String[] line, Object extras)
    {
        return null;
    }
    
    /**
     * Turns each selected row into one map entry, keyed by the lower-cased identifier column and
     * valued by the primary-key Id.
     */
    private static class MapResultHandler implements UnmarshallSelectQuery.CustomResultHandler
    {
        Map<String, Id> _resultMap = new HashMap<String, Id>();
        DbObjectMap _objectMap;

        private MapResultHandler(DbObjectMap objectMap)
        {
            _objectMap = objectMap;
        }

        public Map<String, Id> getResult()
        {
            return _resultMap;
        }

        public void process(Container container, ResultSet rst) throws SQLException
        {
            try
            {
                String rawKey = (String)_objectMap.getMapping(MAP_IDENTIFIER).unmarshall(container, rst, "");
                // Rows with a null key are skipped, since they cannot be lower-cased or looked up.
                if (rawKey == null)
                {
                    return;
                }
                String key = rawKey.toLowerCase();
                Id id = (Id)(_objectMap.getMapping(MAP_PK).unmarshall(container, rst, ""));
                
                // Keys that differ only in case collide here, and the later row replaces the
                // earlier one.
                _resultMap.put(key, id);
            }
            catch (PersistenceException e)
            {
                // Rows that cannot be unmarshalled are skipped
            }
        }
    }
}
