/*
 * Serves attribute definitions for entity data types from two sources: relationship definitions
 * read once from a configured file during serviceInit and kept in memory, and property definitions
 * loaded from the database on each request. serviceInit must run before any lookup, because it
 * creates the log and both in-memory maps that the lookups read. registerRelationship fills the
 * per-type set map and the name-keyed map together, so both describe the same relationships.
 * Lookups by name try the in-memory relationships before the database. A second strand reads
 * @ReferenceAttribute annotations on bean getters through JavaBeans introspection to find related
 * entity types, their definitions and reference Id values.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.base.InitializationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.ReferenceAttribute;
import blackboard.persist.metadata.Relationship;
import blackboard.persist.metadata.RelationshipAttributeDefinition;
import blackboard.persist.metadata.impl.AttributeDefinitionSet;
import blackboard.persist.metadata.impl.BaseRelationshipDefinition;
import blackboard.persist.metadata.service.AttributeDefinitionDbLoader;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.platform.LicenseComponent;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class is responsible for managing the registry of entity attribute definitions.
 */
public class AttributeDefinitionManagerImpl implements AttributeDefinitionManager
  {
  /**
   * Relationship definitions per entity type, filled only while serviceInit registers items; each
   * definition added here is also stored in _namespaceDefMap.
   */
  private Map<DataType, Set<RelationshipAttributeDefinition>> _relDefMap;
  /**
   * The same relationship definitions keyed by type name, a dot, then relationship name; for type
   * name X and relationship goal the key is "X.goal", and a later item with the same key replaces
   * the earlier entry here.
   */
  private Map<String, AttributeDefinition> _namespaceDefMap;
  public static final String CONFIG_PARAM = "blackboard.service.attributedefinitionmanager.param.config";
	/**
	 * Assigned in serviceInit; null until then, so error paths need serviceInit to have run.
	 */
	private LogService _log;

	public AttributeDefinitionManagerImpl()
    {
    }

  /**
   * @see blackboard.platform.ServiceInit#serviceInit
   * @param config
   * @throws InitializationException
   */
  public void serviceInit(ConfigurationService config) throws InitializationException
    {
		// Both maps are recreated, so calling serviceInit again discards every relationship
		// registered before.
		_log = LogServiceFactory.getInstance();
    _relDefMap = new HashMap<DataType, Set<RelationshipAttributeDefinition>>();
    _namespaceDefMap = new HashMap<String, AttributeDefinition>();
    // A missing or unparsable file aborts initialization, while a failure for one parent type
    // inside the loop is only logged and the next descriptor is tried.
    try
    	{
    	File configFile = config.getConfiguredFile(CONFIG_PARAM, true);
      Vector<RelationshipDescriptor> relDescList = RelationshipDescriptor.parseConfigFile(configFile);
  		for(RelationshipDescriptor relDesc : relDescList)
        {
        try
          {
    			// The parent type name must name a loadable class; if any step throws, the
    			// remaining items of this descriptor are skipped, but items already registered for
    			// it stay registered.
    			DataType dType = new DataType(Class.forName(relDesc.getParentDataType()));
          for(RelationshipDescriptor.DescriptorItem impl : relDesc.getDescriptorItemList())
            {
      			registerRelationship(dType, impl);
            }
          }
        catch(Exception e)
          {
      		_log.logError("Unable to initialize relationship: " + relDesc.getParentDataType(), e);
          }
		    }
    	}
    catch(Exception exc)
    	{
      throw new InitializationException("Config file error: ", exc);
    	}
    }

  /**
   * @see blackboard.platform.ServiceInit#getServiceInterface
   * @return Class
   */
  public Class<?> getServiceInterface()
    {
    return(AttributeDefinitionManager.class);
    }

  /**
   * @see AttributeDefinitionManager#getPropertyDefinitions
   * @param dataType
   * @return AttributeDefinitionSet
   */
  public AttributeDefinitionSet getPropertyDefinitions(DataType dataType)
    {
    if (null == dataType) throw new NullPointerException("dataType is null");
    try
      {
      // The loader is asked on every call; this class keeps no copy of property definitions.
      AttributeDefinitionDbLoader loader = AttributeDefinitionDbLoader.Default.getInstance();
      List<PropertyAttributeDefinition> defs = loader.loadByDataType(dataType);
      return new AttributeDefinitionSet(defs);
      }
    catch (PersistenceException e)
      {
			_log.logError("Error loading definitions for dataType: " + dataType, e);
      // Persistence failures are logged and then rethrown unchecked, so getDefinitions and the
      // name validation elsewhere see a RuntimeException.
      throw new RuntimeException(e);
      }
    }

  /**
   * Union of the in-memory relationship definitions and the database property definitions for the
   * type; a null type fails first inside getPropertyDefinitions.
   */
  public Set<AttributeDefinition> getDefinitions(DataType dataType)
  	{
  	HashSet<AttributeDefinition> theSet = new HashSet<AttributeDefinition>();
  	AttributeDefinitionSet aSet = getPropertyDefinitions(dataType);
  	theSet.addAll(getRelationshipDefinitions(dataType));
  	theSet.addAll(aSet);
  	return(theSet);
  	}

  /**
   * @see AttributeDefinitionManager#getCustomDefinitions
   * @param dataType
   * @return Set
   */
  public Set<PropertyAttributeDefinition> getCustomDefinitions(DataType dataType)
    {
    // Each call reloads from the database through getPropertyDefinitions before filtering.
    return(getPropertyDefinitions(dataType).getCustomAttributeDefinitions());
    }

  /**
   * @param dataType
   * @return Set
   */
  public Set<PropertyAttributeDefinition> getNonCustomDefinitions(DataType dataType)
    {
    return(getPropertyDefinitions(dataType).getNonCustomAttributeDefinitions());
    }

  /**
   * @see blackboard.persist.metadata.service.AttributeDefinitionManager#getDefinition
   * @param dataType
   * @param attributeName
   * @return blackboard.persist.metadata.AttributeDefinition
   */
  public AttributeDefinition getDefinition(DataType dataType, String attributeName)
    {
    if (null == dataType) throw new NullPointerException("dataType is null");
    // Relationship names take precedence: when the in-memory map holds an entry for this name, the
    // database is not queried at all.
    AttributeDefinition def = getRelationshipDefinition(dataType, attributeName);
    if(def != null) return(def);
    try
      {
      AttributeDefinitionDbLoader loader = AttributeDefinitionDbLoader.Default.getInstance();
      return loader.loadByAttributeNameDataType(attributeName, dataType);
      }
    catch(PersistenceException e)
      {
      _log.logError("Error loading definitions for dataType: " + dataType, e);
      throw new RuntimeException(e);
      }
    }

  /**
   * @param dataType
   * @param attributeName
   * @return PropertyAttributeDefinition
   */
  public PropertyAttributeDefinition getPropertyDefinition(DataType dataType, String attributeName)
    {
    if (null == dataType) throw new NullPointerException("dataType is null");
    // Unlike getDefinition, this skips the relationship map and goes straight to the loader, and a
    // failure is rethrown without logging.
    try
      {
      AttributeDefinitionDbLoader loader = AttributeDefinitionDbLoader.Default.getInstance();
      return(loader.loadByAttributeNameDataType(attributeName, dataType));
      }
    catch(PersistenceException e)
      {
      throw new RuntimeException("Unable to find definition: " + dataType + " " + attributeName, e);
      }
    }

  /**
   * @see blackboard.persist.metadata.service.AttributeDefinitionManager#getCustomDefinitions
   * @param definitions
   * @return Set
   */
  public Set<PropertyAttributeDefinition> getCustomDefinitions(Set<PropertyAttributeDefinition> definitions)
    {
    Set<PropertyAttributeDefinition> customDefs = new HashSet<PropertyAttributeDefinition>();
    // Keeps definitions whose isCustom() is true; an empty input gives an empty set.
    for (PropertyAttributeDefinition definition : definitions)
      {
      if (definition.isCustom())
        {
        customDefs.add(definition);
        }
      }
    return(customDefs);
    }

  /**
   * @see blackboard.persist.metadata.service.AttributeDefinitionManager#getCoreDefinitions
   * @param definitions
   * @return Set
   */
  public Set<PropertyAttributeDefinition> getCoreDefinitions(Set<PropertyAttributeDefinition> definitions)
    {
    Set<PropertyAttributeDefinition> coreDefs = new HashSet<PropertyAttributeDefinition>();
    for (PropertyAttributeDefinition definition : definitions)
      {
      // The complement of getCustomDefinitions: keeps definitions whose isCustom() is false.
      if(!definition.isCustom())
        {
        coreDefs.add(definition);
        }
      }
    return(coreDefs);
    }

  /**
   * @see blackboard.persist.metadata.service.AttributeDefinitionManager#getRelatedDefinitions
   * @param entityDataType
   * @return Set
   */
  public Set<AttributeDefinition> getRelatedDefinitions(DataType entityDataType)
    {
    Set<AttributeDefinition> relatedDefs = new HashSet<AttributeDefinition>();

    // Each included annotation adds every definition of its referenced type; two annotations
    // naming the same type add the same definitions, which the set holds once.
    List<ReferenceAttribute> referenceAttributes = getReferenceAttributes(entityDataType);
    for (ReferenceAttribute attribute : referenceAttributes)
      {
      if (attribute.include())
        {
        relatedDefs.addAll(getDefinitions(new DataType(attribute.type())));
        }
      }
    return(relatedDefs);
    }

  /**
   * @see blackboard.persist.metadata.service.AttributeDefinitionManager#getRelatedDefinition
   * @param entityDataType
   * @param attributeName
   * @return blackboard.persist.metadata.AttributeDefinition
   */
  public AttributeDefinition getRelatedDefinition(DataType entityDataType, String attributeName)
    {
    List<ReferenceAttribute> referenceAttributes = getReferenceAttributes(entityDataType);
    for (ReferenceAttribute attribute : referenceAttributes)
      {
      // Only the first annotation with include() true is used: whatever getDefinition returns for
      // its type is returned and later annotations are not tried.
      if (attribute.include())
        {
        return getDefinition(new DataType(attribute.type()), attributeName);
        }
      }
    // Reached when no annotation is included, which also covers a type with no annotated getters.
    throw new RuntimeException("Could not find related definition for : " + entityDataType + ": with name " + attributeName);
    }

  public List<ReferenceAttribute> getReferenceAttributes(DataType entityDataType)
    {
    List<ReferenceAttribute> referenceAtts = new LinkedList<ReferenceAttribute>();

    BeanInfo bean;
    try
      {
      bean = Introspector.getBeanInfo(entityDataType.getTypeClass());
      
      for(PropertyDescriptor descriptor : bean.getPropertyDescriptors())
        {
        Method readMethod = descriptor.getReadMethod();
        if (null != readMethod)
          {
          ReferenceAttribute ref = readMethod.getAnnotation(ReferenceAttribute.class);
          if (ref != null)
            {
            referenceAtts.add(ref);
            }
          }
        
        }

      return referenceAtts;
      }
    catch (IntrospectionException e)
      {
			_log.logError("Unable to reflect on type: " + entityDataType, e);
      throw new RuntimeException("Error retrieving reference attributes for type: " + entityDataType, e);
      }
    }

  /**
   * Finds the included reference whose type class equals the related attribute's entity class,
   * then reads the object's property named by that annotation's name(); returns null when no
   * annotation matches.
   */
  public Id getReferenceId(Object dataObject, AttributeDefinition relatedAttribute)
    {
    Id id = null;
    List<ReferenceAttribute> referenceAttributes = getReferenceAttributes(getDataType(dataObject));
    for (ReferenceAttribute ref : referenceAttributes)
      {
      if (ref.include())
        {
        if (ref.type().equals(relatedAttribute.getEntityDataType().getTypeClass()))
          {
          // ref.name() must name a property definition of the object's type, since the result is
          // cast to PropertyAttributeDefinition before its value is read and cast to Id.
          PropertyAttributeDefinition definition = (PropertyAttributeDefinition)getDefinition(getDataType(dataObject), ref.name());
          return (Id)definition.getValue(dataObject);
          }
        }
      }
    return id;
    }

  /**
   * Prefers the object's own getDataType() result; if the class has no such getter, the call
   * fails, or the result is not a DataType, the type built from the runtime class is kept, while a
   * null return value comes back as null.
   */
  private DataType getDataType(Object dataObject)
    {
    DataType dataType = new DataType(dataObject.getClass());
    try
      {
      PropertyDescriptor descriptor = new PropertyDescriptor("dataType", dataObject.getClass(), "getDataType", null);
      dataType = (DataType)descriptor.getReadMethod().invoke(dataObject);
      }
    catch (IntrospectionException | ClassCastException | InvocationTargetException | IllegalAccessException | IllegalArgumentException e)
      {
      }
    
    return dataType;
    }

  public DataType getIdDataType(PropertyAttributeDefinition idDefinition)
    {
    if (idDefinition.isIdValueType())
      {
      try
        {
        // This PropertyDescriptor constructor needs both getter and setter named after the
        // attribute, e.g. courseId needs getCourseId and setCourseId, so a read-only property
        // raises IntrospectionException.
        PropertyDescriptor descriptor = new PropertyDescriptor(idDefinition.getName(), idDefinition.getEntityDataType().getTypeClass());
        ReferenceAttribute ref = descriptor.getReadMethod().getAnnotation(ReferenceAttribute.class);
        // An annotated getter points to the referenced type; without the annotation the entity's
        // own type is returned.
        return null == ref ? idDefinition.getEntityDataType() : new DataType(ref.type());
        }
      catch (IntrospectionException e)
        {
        _log.logError("Unable to access id setter for attribute: " + idDefinition.getName() + " on " + idDefinition.getEntityDataType(), e);
        throw new RuntimeException("Error retrieving data type for Id attribute " + idDefinition.getName(), e);
        }
      }
    // Reached for any definition whose isIdValueType() is false.
    throw new IllegalArgumentException("Definition must have an Id or Term ValueType, was " + idDefinition.getValueType());
    }

  /**
   * @param entityDataType
   * @param relObj
   * @throws Exception
   */
  private void registerRelationship(DataType entityDataType, RelationshipDescriptor.DescriptorItem relObj) throws Exception
    {
    // Unlicensed items are dropped silently, before the type gets a set in _relDefMap.
    if(checkLicense(relObj))
      {
      Set<RelationshipAttributeDefinition> aSet = null;
      // Reuses the type's set or creates and stores it, so several items for one parent type share
      // one set.
      if(_relDefMap.containsKey(entityDataType))
        {
        aSet = _relDefMap.get(entityDataType);
        }
      else
        {
        aSet = new HashSet<RelationshipAttributeDefinition>();
        _relDefMap.put(entityDataType, aSet);
        }
      // The named class must have an accessible no-arg constructor and implement Relationship; a
      // failure here leaves the type's set in the map and propagates to serviceInit, which logs
      // it.
      Relationship r = (Relationship)Class.forName(relObj.getClassName()).newInstance();
      r.setName(relObj.getName());
      BaseRelationshipDefinition baseReldef = new BaseRelationshipDefinition();
      baseReldef.setName(relObj.getName());
      baseReldef.setLabel(relObj.getLabel());
      baseReldef.setDescription(relObj.getDescription());
      baseReldef.setDataType(entityDataType);
      baseReldef.setRelationship(r);
      aSet.add(baseReldef);
      // The key format must match getRelationshipDefinition for name lookups to find this
      // definition.
      _namespaceDefMap.put(entityDataType.getName() + "." + relObj.getName(), baseReldef);
      }
    }
  
  private boolean checkLicense(RelationshipDescriptor.DescriptorItem relObj)
    {
    boolean hasLicense = true;
    
    // Only the item named ims_adv_goal_association is gated, by the ENTERPRISE_OUTCOMES component;
    // every other name passes.
    if(relObj.getName().equals("ims_adv_goal_association")  && !LicenseComponent.ENTERPRISE_OUTCOMES.isAvailable())
      {
      hasLicense = false;
      }
    return hasLicense;
    }

  /**
   * @param entityDataType
   * @param name
   * @return AttributeDefinition
   */
  private AttributeDefinition getRelationshipDefinition(DataType entityDataType, String name)
    {
    // Null when no relationship of that name was registered for the type, which getDefinition
    // treats as a signal to query the database.
    return(_namespaceDefMap.get(entityDataType.getName() + "." + name));
    }

  /**
   * @see AttributeDefinitionManager#getRelationshipDefinitions
   * @param entityDataType
   * @return Set
   */
  public Set<RelationshipAttributeDefinition> getRelationshipDefinitions(DataType entityDataType)
    {
    if (null == entityDataType) throw new NullPointerException("dataType is null");
    Set<RelationshipAttributeDefinition> defs = _relDefMap.get(entityDataType);
    if(defs == null)
      {
      // Unknown types get an empty set rather than null.
      defs = Collections.emptySet();
      }
    // The read-only view still reflects the live set stored in the map.
    return(Collections.unmodifiableSet(defs));
    }

  /**
   * @see blackboard.persist.metadata.service.AttributeDefinitionManager#getRelatedEntityDataTypes
   * @param sourceEntityDataType
   * @return Set
   */
  public Set<DataType> getRelatedEntityDataTypes(DataType sourceEntityDataType)
    {
    List<ReferenceAttribute> refAtts = getReferenceAttributes(sourceEntityDataType);
    Set<DataType> relatedTypes = new HashSet<DataType>();
    for (ReferenceAttribute attribute : refAtts)
      {
      if (attribute.include())
        {
        // Types are collected in a set, so annotations pointing to the same type yield one entry.
        relatedTypes.add(new DataType(attribute.type()));
        }
      }
    return relatedTypes;
    }

  }
