/*
 * Creates and deletes custom attribute definitions by building chained handlers from registered
 * factories. Callers register creation and deletion factories first; for each definition every
 * factory, in registration order, supplies one handler for that definition, and the list is
 * wrapped in a chained handler. The create methods validate the name and value type, fill a
 * property or enumerated definition, derive its extension table and column names from the entity
 * type registry and the database's column-name rules, then deploy it; a failed deployment is
 * rolled back and surfaces as PersistenceException. After a successful create or delete the shared
 * definition cache is flushed so lookups see the change.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeProperties;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.service.AttributeCreationHandler;
import blackboard.persist.metadata.service.AttributeCreationHandlerFactory;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.AttributeDeletionHandler;
import blackboard.persist.metadata.service.AttributeDeletionHandlerFactory;
import blackboard.persist.metadata.service.CustomAttributeCreationManager;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.persist.metadata.service.FatalRollbackException;
import blackboard.persist.metadata.service.InvalidAttributeDefinitionException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.LinkedList;
import java.util.Set;

/**
 * Performer class for creating a new attribute definition.
 */
public class CustomAttributeCreationManagerImpl implements CustomAttributeCreationManager
  {
  /**
   * List of entity factories that will be used to create the appropriate
   * attribute creation handlers.
   */
  private final LinkedList<AttributeCreationHandlerFactory> _createFactories;
  /**
   * Deletion factories, consulted in registration order like the creation list.
   */
  private final LinkedList<AttributeDeletionHandlerFactory> _deleteFactories;

  /**
   * Constructor, instantiates the factory list.
   */
  public CustomAttributeCreationManagerImpl()
    {
    // Both lists start empty, so with nothing registered each built chain holds no handlers.
    _createFactories = new LinkedList<AttributeCreationHandlerFactory>();
    _deleteFactories = new LinkedList<AttributeDeletionHandlerFactory>();
    }

  /**
   * Registers a new attribute creation factory.
   *
   * @param factory The factory to register.
   */
  public void registerCreateHandlerFactory(AttributeCreationHandlerFactory factory)
    {
    // Registration order is the order handlers appear in the chain.
    _createFactories.addLast(factory);
    }

  public void registerDeleteHandlerFactory(AttributeDeletionHandlerFactory factory)
    {
    _deleteFactories.addLast(factory);
    }

  /**
   * Creates a composite handler.
   *
   * @param definition Attribute definition to use in creating inner handlers.
   *
   * @return An attribute creation handler that is composed of all the
   * handlers registered.
   */
  private ChainedAttributeCreationHandler buildCreateHandler(AttributeDefinition definition)
    {
    // A fresh chain is built per call, since each factory makes its handler for one specific
    // definition.
    LinkedList<AttributeCreationHandler> handlers = new LinkedList<AttributeCreationHandler>();
    for (AttributeCreationHandlerFactory factory : _createFactories)
      {
      handlers.addLast(factory.getCreateHandler(definition));
      }
    return new ChainedAttributeCreationHandler(handlers);
    }

  private ChainedAttributeDeletionHandler buildDeleteHandler(AttributeDefinition definition)
    {
    LinkedList<AttributeDeletionHandler> handlers = new LinkedList<AttributeDeletionHandler>();
    for(AttributeDeletionHandlerFactory factory : _deleteFactories)
      {
      handlers.addLast(factory.getDeleteHandler(definition));
      }
    return new ChainedAttributeDeletionHandler(handlers);
    }

  /**
   * deploy the new attribute definition.
   */
  public void deployAttributeDefinition(AttributeDefinition definition)
    {
    // The name is checked again here even after a create method checked it, so direct callers of
    // this method get the same guard.
    validateAttributeName(definition.getName(), definition.getEntityDataType());

    AttributeCreationHandler handler = buildCreateHandler(definition);
    try
      {
      // The cache flush sits inside the try, so a failure while flushing also triggers rollback of
      // the creation.
      handler.handleCreate();
      // the new definition is listed from now on
      AttributeDefinitionCache.getInstance().flushAllAttributeDefinitions();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      try
        {
        // If rollback itself throws FatalRollbackException, that wrapped exception is thrown and
        // the original failure is only printed above; otherwise the original failure is wrapped
        // and thrown.
        handler.rollbackCreate();
        }
      catch (FatalRollbackException e1)
        {
        throw new RuntimeException(e1);
        }
      throw new RuntimeException(e);
      }
    }

  public void deleteAttributeDefinition(AttributeDefinition definition)
    {    
    // Deletion does no name check and no rollback; any failure is logged as fatal with a localized
    // message from the clp_forms bundle and rethrown unchecked.
    AttributeDeletionHandler handler = buildDeleteHandler(definition);
    try
      {
      handler.handleRemove();
      // the deleted definition is no longer listed
      AttributeDefinitionCache.getInstance().flushAllAttributeDefinitions();
      }
    catch(Exception e)
      {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("clp_forms");
      String msg = bundle.getString("remove.failure.error");
            
      LogServiceFactory.getInstance().logFatal(msg, e);
      throw new RuntimeException(bundle.getString("remove.failure.error"),e);
      }
    }

  public BasePropertyDefinition createCustomDefinition(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType, String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException
    {
    // Validation runs before any object is built, so an invalid name or value type leaves nothing
    // behind.
    validateAttributeName(name, entityDataType);
    assertIsCustomAttributeSupported(valueType);
    BasePropertyDefinition definition = new BasePropertyDefinition();
    definition.setName(name);
    definition.setLabel(label);
    definition.setEntityDataType(entityDataType);
    definition.setDescription(description);
    definition.setValueType(valueType);
    definition.setDefinitionType(AttributeDefinition.DefinitionType.Custom);
    definition.setExternal(isExternal);
    definition.setSecure(isSecure);
    // Must follow setName, setEntityDataType and setValueType, because generateColumnNames reads
    // all three.
    generateColumnNames(definition);
    // isAvailable true gives Deployed; false still deploys the definition, but with status
    // Deprecated.
    definition.setStatus(isAvailable ? AttributeDefinition.Status.Deployed : AttributeDefinition.Status.Deprecated);
    
    try
      {
      deployAttributeDefinition(definition);
      return definition;
      }
    catch (Exception e)
      {
      // Any failure during deployment, including the unchecked ones it throws, reaches the caller
      // as a checked PersistenceException.
      throw new PersistenceException("Unable to create definition", e);
      }
    }

  /**
   * Same steps as createCustomDefinition, except that the definition is marked writable before its
   * column names are generated.
   */
  public BasePropertyDefinition createCustomDefinitionWritable(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType, String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException
    {
    validateAttributeName(name, entityDataType);
    assertIsCustomAttributeSupported(valueType);
    BasePropertyDefinition definition = new BasePropertyDefinition();
    definition.setName(name);
    definition.setLabel(label);
    definition.setEntityDataType(entityDataType);
    definition.setDescription(description);
    definition.setValueType(valueType);
    definition.setDefinitionType(AttributeDefinition.DefinitionType.Custom);
    definition.setExternal(isExternal);
    definition.setSecure(isSecure);
    definition.setWritable(true);
    generateColumnNames(definition);
    definition.setStatus(isAvailable ? AttributeDefinition.Status.Deployed : AttributeDefinition.Status.Deprecated);

    try
      {
      deployAttributeDefinition(definition);
      return definition;
      }
    catch (Exception e)
      {
      throw new PersistenceException("Unable to create definition", e);
      }
    }

  /**
   * Create and deploy a definition, returning it for use by the caller.
   *
   * @param name
   * @param label
   * @param entityDataType
   * @param valueType
   * @param description
   * @param isExternal
   * @param isSecure
   * @param isAvailable
   * @return The definition
   */
  public EnumeratedAttributeDefinitionImpl createEnumeratedDefinition(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType,
    String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException
    {
    validateAttributeName(name, entityDataType);
    // Enumerated definitions accept only ShortString and MediumString; UnlimitedString, for
    // example, throws IllegalArgumentException before any object is built, and
    // assertIsCustomAttributeSupported is not used here.
    switch (valueType)
      {
      case ShortString:
      case MediumString:
        break;
      default:
        throw new IllegalArgumentException("Unable to create enumerated definition of value type: " + valueType);
      }
    EnumeratedAttributeDefinitionImpl definition = new EnumeratedAttributeDefinitionImpl();
    definition.setName(name);
    definition.setLabel(label);
    definition.setEntityDataType(entityDataType);
    definition.setDescription(description);
    definition.setValueType(valueType);
    definition.setExternal(isExternal);
    definition.setSecure(isSecure);
    definition.setDefinitionType(AttributeDefinition.DefinitionType.Custom);
    generateColumnNames(definition);
    definition.setStatus(isAvailable ? AttributeDefinition.Status.Deployed : AttributeDefinition.Status.Deprecated);

    try
      {
      deployAttributeDefinition(definition);
      return definition;
      }
    catch (Exception e)
      {
      throw new PersistenceException("Unable to create definition", e);
      }
    }

  public EnumeratedAttributeDefinitionImpl createEnumeratedDefinitionWritable(String name, String label, DataType entityDataType, PropertyAttributeDefinition.ValueType valueType,
    String description, boolean isExternal, boolean isSecure, boolean isAvailable) throws PersistenceException
    {
    // Same steps as createEnumeratedDefinition, with the definition also marked writable.
    validateAttributeName(name, entityDataType);
    switch (valueType)
      {
      case ShortString:
      case MediumString:
        break;
      default:
        throw new IllegalArgumentException("Unable to create enumerated definition of value type: " + valueType);
      }
    EnumeratedAttributeDefinitionImpl definition = new EnumeratedAttributeDefinitionImpl();
    definition.setName(name);
    definition.setLabel(label);
    definition.setEntityDataType(entityDataType);
    definition.setDescription(description);
    definition.setValueType(valueType);
    definition.setExternal(isExternal);
    definition.setSecure(isSecure);
    definition.setWritable(true);
    definition.setDefinitionType(AttributeDefinition.DefinitionType.Custom);
    generateColumnNames(definition);
    definition.setStatus(isAvailable ? AttributeDefinition.Status.Deployed : AttributeDefinition.Status.Deprecated);

    try
      {
      deployAttributeDefinition(definition);
      return definition;
      }
    catch (Exception e)
      {
      throw new PersistenceException("Unable to create definition", e);
      }
    }

  /**
   * Validates an attribute name by checking its length and characters and making sure it is
   * unique as an attribute. Will throw an exception if the attribute name does not meet the criteria.
   *
   * @param attributeName Attribute name to validate.
   * @param entityDataType Entity type the attribute belongs to.
   *
   * @throws InvalidAttributeDefinitionException If an invalid or duplicate attribute name is passed.
   */
  public static void validateAttributeName(String attributeName, DataType entityDataType) throws InvalidAttributeDefinitionException
    {
    // At most 20 characters, starting with an upper-case letter, then upper-case letters, digits
    // or underscores: FIELD_9 passes, field fails on case, _X fails on its first character, and a
    // 21-character name fails on length; a null name throws NullPointerException.
    if (attributeName.length() > 20 || !attributeName.matches("^[A-Z][0-9A-Z_]*$"))
      throw new InvalidAttributeDefinitionException("Attribute name must be less than 21 characters, and contain only upper case characters, digits, and underscores: " + attributeName);

    // Uniqueness is checked against both relationship and property definitions of the type, by
    // exact, case-sensitive name.
    final Set<AttributeDefinition> definitions = AttributeDefinitionManagerFactory.getInstance().getDefinitions(entityDataType);
    for (AttributeDefinition definition : definitions)
      {
      if (definition.getName().equals(attributeName))
        {
        throw new InvalidAttributeDefinitionException("There is already an attribute named: " + attributeName + " for entity type " + entityDataType.getName());
        }
      }
    }

  /**
   * Sets the table and column names based on the definition's attribute name.
   *
   * @param definition Definition whose attribute name is in uppercase.
   */
  private void generateColumnNames(BasePropertyDefinition definition)
    {
    final String name = definition.getName();

    final EntityTypeRegistry registry = EntityTypeRegistryFactory.getInstance();
    String extensionTablePrefix = registry.getExtensionTablePrefix(definition.getEntityDataType());
    // The table is the registry's prefix plus "_ext", e.g. prefix p gives table p_ext.
    definition.setTableName(extensionTablePrefix + "_ext");

    // "#" is the preferred separator; the test uses the form name#v, and if the database rejects
    // it, "_" is used for every column of this definition.
    String extensionChar = "#";
    DbTypeProperties properties = BbDatabase.getDefaultInstance().getType().getProperties();
    if (!properties.isValidColumnName(name + extensionChar + "v"))
      {
      extensionChar = "_";
      }

    // FormattedText gets two columns, e.g. FOO#v and FOO#t, or FOO_v and FOO_t; every other type
    // gets one column, e.g. FOO# or FOO_.
    switch (definition.getValueType())
      {
      case FormattedText:
        definition.setColumnNames(new String[]{name + extensionChar + "v", name + extensionChar + "t"});
        break;
      default:
        definition.setColumnName(name + extensionChar);
        break;
      }
    }

  /**
   * Validates the ValueType and throws an IllegalArgumentException if the caller attempts
   * to create an unsupported custom attribute ValueType.
   *
   * @param valueType The value type to validate
   */
  private void assertIsCustomAttributeSupported(PropertyAttributeDefinition.ValueType valueType)
    {
    // Id value types are rejected first, then Enum, UnlimitedString, TinyString and UniqueId;
    // every other value type returns normally.
    if (BasePropertyDefinition.isIdValueType(valueType))
      throw new IllegalArgumentException("Cannot create custom attributes of value type: " + valueType);

    switch (valueType)
      {
      case Enum:
      case UnlimitedString:
      case TinyString:
      case UniqueId:
        throw new IllegalArgumentException("Cannot create custom attributes of value type: " + valueType);
      default:
        return;
      }
    }
  }
