/*
 * Acts as the platform service for custom attribute creation by building a real manager at startup
 * and forwarding every interface call to it. serviceInit reads three configuration properties: two
 * comma-separated lists of factory class names, and a flag that decides whether a bad list stops
 * startup. initializeHandlers loads and instantiates each listed class through the thread's
 * context class loader and registers it on a fresh CustomAttributeCreationManagerImpl. If that
 * fails and the flag is false, the delegate becomes a dynamic proxy whose every call throws
 * IllegalStateException carrying the original failure, so the service starts but cannot be used.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.base.InitializationException;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.AttributeDefinition;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.service.AttributeCreationHandlerFactory;
import blackboard.persist.metadata.service.AttributeDeletionHandlerFactory;
import blackboard.persist.metadata.service.CustomAttributeCreationManager;
import blackboard.persist.metadata.service.InvalidAttributeDefinitionException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.LogServiceFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.StringTokenizer;

/**
 * Service implementation of the {@link CustomAttributeCreationManager}.
 *
 */
public class CustomAttributeCreationManagerService implements CorePlatformService, SingletonService, CustomAttributeCreationManager
{
  /**
   * Comma-separated class names, each instantiated with its no-argument constructor and cast to
   * AttributeCreationHandlerFactory; an unset property reads as an empty list.
   */
  public static final String CREATE_HANDLERS_PROPERTY_NAME = "blackboard.service.customattcreationmanager.param.create_handlers";

  /**
   * Same format as the creation list, but each class must implement
   * AttributeDeletionHandlerFactory.
   */
  public static final String DELETE_HANDLERS_PROPERTY_NAME = "blackboard.service.customattcreationmanager.param.delete_handlers";
  /**
   * Read as a boolean in serviceInit with a default of "true".
   */
  public static final String DIE_ON_FAILURE_PROPERTY_NAME = "blackboard.service.customattcreationmanager.param.die_on_failure";

  /**
   * Target of every delegating method below; it is only assigned in serviceInit, so that method
   * must run before any call is forwarded.
   */
  CustomAttributeCreationManager _manager;
  /**
   * Replaced in serviceInit by the configured value; Boolean.parseBoolean is true only for "true"
   * in any letter case, so a value such as "yes" or "1" turns failures into log entries.
   */
  boolean _dieOnInitFailure = true;

  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException {
    String dieOnFailureString = config.getBbProperty(DIE_ON_FAILURE_PROPERTY_NAME, "true");
    _dieOnInitFailure = Boolean.parseBoolean(dieOnFailureString);

    try
    {
      // Any InitializationException from loading a factory ends up here, whichever list it came
      // from.
      _manager = initializeHandlers(config);
    }
    catch(InitializationException e)
    {
      if(_dieOnInitFailure)
        throw e;
      //if the deployer explicitly set this to false, log the error and create a 
      //service that will throw an exception if it gets used.
      LogServiceFactory.getInstance().logError("Error initializing creation handlers", e);
      // Leaves _manager non-null, so callers get a descriptive IllegalStateException instead of a
      // null dereference.
      _manager = createNoopHandler(e);
    }
  }

  private CustomAttributeCreationManager createNoopHandler(Exception e) {
    // The proxy implements only the interface returned by getServiceInterface, so it can stand in
    // for _manager without a real implementation.
    return (CustomAttributeCreationManager)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
        new Class[]{getServiceInterface()}, new ExceptionInvocationHandler(e));
  }

  /**
   * Reads the list of creation and deletion config params and registers the appropriate handler factories.
   */
  private CustomAttributeCreationManager initializeHandlers(ConfigurationService config) throws InitializationException
  {
    // A new implementation is built on each call; if any factory fails, this object and the
    // factories already registered on it are simply discarded.
    CustomAttributeCreationManagerImpl managerImpl = new CustomAttributeCreationManagerImpl();
    //initialize the attribute modification handlers
    String createHandlerString = config.getBbProperty(CREATE_HANDLERS_PROPERTY_NAME, "");
    //set up some tokenizers for use throughout the methods
    StringTokenizer tokens = new StringTokenizer(createHandlerString, ",");
    // StringTokenizer skips empty tokens between commas, so "a,,b" yields two names and an empty
    // property yields a manager with no factories.
    while(tokens.hasMoreTokens())
    {
      String handlerFactoryClass = tokens.nextToken().trim();
      try
      {
        //initialize and register the creation factories
        Class<?> factoryClass = Thread.currentThread().getContextClassLoader().loadClass(handlerFactoryClass);
        // A class that loads but does not implement the factory interface fails here with
        // ClassCastException, which the catch below wraps like any other failure.
        AttributeCreationHandlerFactory factory = (AttributeCreationHandlerFactory)factoryClass.newInstance();

        managerImpl.registerCreateHandlerFactory(factory);
      }
      catch (Exception e)
      {
        // The first bad entry aborts the whole initialization; names after it are never tried, and
        // deletion factories are not read at all.
        throw new InitializationException("Unable to initialize handler factory: "+handlerFactoryClass, e);
      }
    }

    //initialize the attribute modification handlers
    String deleteHandlerString = config.getBbProperty(DELETE_HANDLERS_PROPERTY_NAME, "");
    // Deletion factories are read only after every creation factory has been registered.
    tokens = new StringTokenizer(deleteHandlerString, ",");
    while(tokens.hasMoreTokens())
    {
      String handlerFactoryClass = tokens.nextToken().trim();
      try
      {
        //initialize and register the delete factories
        Class<?> factoryClass = Thread.currentThread().getContextClassLoader().loadClass(handlerFactoryClass);
        AttributeDeletionHandlerFactory factory = (AttributeDeletionHandlerFactory)factoryClass.newInstance();

        managerImpl.registerDeleteHandlerFactory(factory);
      }
      catch (Exception e)
      {
        throw new InitializationException("Unable to initialize handler factory: "+handlerFactoryClass, e);
      }
    }

    return managerImpl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getServiceInterface()
  {
    return CustomAttributeCreationManager.class;
  }

  /**
   * Simple class that throws an {@link IllegalStateException} populated with the cause of
   * the service initialization failure.
   */
  private static class ExceptionInvocationHandler implements InvocationHandler
  {
    private final Exception _rootError;

    public ExceptionInvocationHandler(Exception e)
    {
      _rootError = e;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      // Fires for every method routed through the proxy, including equals, hashCode and toString,
      // which Proxy also sends to invoke; the root exception is kept as the cause so its stack
      // trace survives.
      throw new IllegalStateException("Initialization of CustomAttributeCreationManager failed, service is unavailable: "+_rootError.getMessage(), _rootError);
    }
  }

  /**
   * Each interface method below passes its arguments unchanged to _manager and returns its result,
   * so behaviour depends entirely on whether initialization produced a real manager or the
   * throwing proxy.
   */
  @Override
  public BasePropertyDefinition createCustomDefinition(String handle,
      String displayName, DataType objectType,
      PropertyAttributeDefinition.ValueType valueType, String description, boolean isIndexed,
      boolean readOnly, boolean isAvailableToParent) throws IllegalArgumentException,
      PersistenceException, InvalidAttributeDefinitionException {
    return _manager.createCustomDefinition(handle, displayName, objectType, valueType, description, isIndexed, readOnly, isAvailableToParent);
  }

  @Override
  public BasePropertyDefinition createCustomDefinitionWritable(String handle,
      String displayName, DataType objectType,
      PropertyAttributeDefinition.ValueType valueType, String description, boolean isIndexed,
      boolean readOnly, boolean isAvailableToParent) throws IllegalArgumentException,
      PersistenceException, InvalidAttributeDefinitionException {
    return _manager.createCustomDefinitionWritable(handle, displayName, objectType, valueType, description, isIndexed, readOnly, isAvailableToParent);
  }

  @Override
  public EnumeratedAttributeDefinitionImpl createEnumeratedDefinition(
      String handle, String displayName, DataType objectType,
      PropertyAttributeDefinition.ValueType valueType, String delimiter, boolean isIndexed,
      boolean readOnly, boolean isAvailableToParent) throws IllegalArgumentException,
      PersistenceException {
    return _manager.createEnumeratedDefinition(handle, displayName, objectType, valueType, delimiter, isIndexed, readOnly, isAvailableToParent);
  }

  @Override
  public EnumeratedAttributeDefinitionImpl createEnumeratedDefinitionWritable(
      String handle, String displayName, DataType objectType,
      PropertyAttributeDefinition.ValueType valueType, String delimiter, boolean isIndexed,
      boolean readOnly, boolean isAvailableToParent) throws IllegalArgumentException,
      PersistenceException {
    return _manager.createEnumeratedDefinitionWritable(handle, displayName, objectType, valueType, delimiter, isIndexed, readOnly, isAvailableToParent);
  }

  @Override
  public void deleteAttributeDefinition(AttributeDefinition definition) {
    _manager.deleteAttributeDefinition(definition);
  }

  @Override
  public void deployAttributeDefinition(AttributeDefinition definition) throws InvalidAttributeDefinitionException {
    _manager.deployAttributeDefinition(definition);
  }
}
