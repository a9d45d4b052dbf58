/*
 * Reads message-queue settings from an XML file named by a Blackboard property, builds an ActiveMQ
 * connection factory and connection pool from them, and creates one queue object per identifier on
 * demand. The calls are expected in order. serviceInit parses the config. serviceStartup creates
 * the pool and gives each configured queue a handler and a thread count. learnStartupComplete
 * allows consumers to run, and serviceShutdown shuts down the queues and then the pool. getQueue
 * and learnStartupComplete both hold the instance lock while they use _queues.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueService;
import blackboard.platform.service.ServiceNotifications;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implement MessageQueueService on top of ActiveMQ's JMS API
 */
public class ActiveMQMessageQueueService implements MessageQueueService, CorePlatformService, SingletonService,
  ServiceNotifications
{
  //
  // Private Data members
  //
  private static final String CONFIG_FILE_PARAM = "blackboard.service.messagequeue.param.config";
  /**
   * One queue per identifier; filled only by getQueue, and read again on startup completion and
   * shutdown.
   */
  private final Map<String, ActiveMQMessageQueue> _queues = new HashMap<String, ActiveMQMessageQueue>();
  private ActiveMQConnectionPool _connectionPool;
  private ActiveMQConnectionFactory _connectionFactory;
  /**
   * Settings handed to the pool and to every queue: initConnections, maxIdleConnections and
   * retryCount, plus connectorPort when its property is set.
   */
  private final Map<String, String> _config = new HashMap<String, String>();
  /**
   * Keyed by queue identifier; each value holds the handlerClass and handlerThreads strings. A
   * second handler element for the same queue replaces the first.
   */
  private final Map<String, Map<String, String>> _handlerConfig = new HashMap<String, Map<String, String>>();
  /**
   * Passed to each new queue. It is read and written only under the instance lock, so a queue
   * created after startup completes is built already allowed to run consumers.
   */
  private boolean _okToRunConsumers = false;

  //
  // Public methods
  //

  /**
   * Get an ActiveMQMessageQueue associated with the identifier.
   * @throws blackboard.platform.messagequeue.MessageQueueException
   */
  @Override
  public synchronized MessageQueue getQueue(final String identifier) throws MessageQueueException
  {
    try
    {
      // Each identifier gets one queue object; later calls return the cached one.
      ActiveMQMessageQueue result = _queues.get(identifier);
      if (result == null)
      {
        // Creates the queue with this code's own permissions rather than the caller's; any
        // exception it throws comes back wrapped in PrivilegedActionException.
        result = AccessController.doPrivileged(new PrivilegedExceptionAction<ActiveMQMessageQueue>()
        {
          @Override
          public ActiveMQMessageQueue run() throws Exception
          {
            ActiveMQMessageQueue q = new ActiveMQMessageQueue(identifier, _connectionPool, _config,
                    _okToRunConsumers);
            _queues.put(identifier, q);
            return q;
          }

        });
      }

      return result;
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps the exception to pass on the one thrown while building the queue.
      throw new MessageQueueException(String.format("Could not instantiate queue: %s", identifier), e.getException());
    }
  }

  @Override
  public java.lang.Class<?> getServiceInterface()
  {
    return MessageQueueService.class;
  }

  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    try
    {
      initializeFromConfig(config);
    }
    catch (Exception e)
    {
      throw new BbServiceException("Could not start up MessageQueueService", e);
    }
  }

  /**
   * Read the config variables from the configuration service
   */
  private void initializeFromConfig(ConfigurationService configSvc) throws Exception
  {
    // The file path in the Blackboard property is resolved relative to the Blackboard directory.
    File configFile = new File(configSvc.getBlackboardDir(),
            configSvc.getBbProperty(CONFIG_FILE_PARAM));

    Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
    Element rootElem = config.getDocumentElement();
    Element elem;

    Element handlersElem = XmlUtil.getFirstNamedElement(rootElem, "handlers");
    if (handlersElem != null)
    {
      // getElementsByTagName matches handler elements at any depth under handlers, not only direct
      // children.
      NodeList handlerElems = handlersElem.getElementsByTagName("handler");
      int size = handlerElems.getLength();
      for (int i = 0; i < size; i++)
      {
        Element handler = (Element)handlerElems.item(i);
        Map<String, String> handlerInfo = new HashMap<String, String>();
        handlerInfo.put("handlerClass", handler.getAttribute("handlerClass"));
        handlerInfo.put("handlerThreads", handler.getAttribute("handlerThreads"));
        // A missing attribute comes back from getAttribute as an empty string, so a handler
        // without handlerThreads later gets one thread.
        _handlerConfig.put(handler.getAttribute("queue"), handlerInfo);
      }
    }

    Element activeMQElem = XmlUtil.getFirstNamedElement(rootElem, "activeMQ");

    // Only the first authentication element under activeMQ is read.
    elem = XmlUtil.getFirstNamedElement(activeMQElem, "authentication");
    String username = elem.getAttribute("username");
    String password = elem.getAttribute("password");

    //
    // Load the password of the message queue from the Blackboard properties
    //
    String passwordFromConfig = configSvc.getBbProperty("bbconfig.messagequeue.password");
    // The property replaces the file's password only when the file's password is non-empty and
    // differs. An empty file password stays empty, so no credentials are set on the factory below.
    if (!StringUtil.isEmpty(passwordFromConfig))
    {
      // Override the password from the config file.
      if (!StringUtil.isEmpty(password) && password.compareTo(passwordFromConfig) != 0)
      {
        password = configSvc.getBbProperty("bbconfig.messagequeue.password");
      }
    }

    // Client settings
    Element clientElem = XmlUtil.getFirstNamedElement(activeMQElem, "client");
    _connectionFactory = new ActiveMQConnectionFactory();
    // Credentials are set only when both the username and the password are non-empty.
    if (StringUtil.notEmpty(username) && StringUtil.notEmpty(password))
    {
      _connectionFactory.setUserName(username);
      _connectionFactory.setPassword(password);
    }
    // The three listed attributes concern the pool and the consumers, and they are stored in
    // _config just below.
    ActiveMQMessageBrokerConfig.populateFromElementAttributes(_connectionFactory, clientElem,
            Arrays.asList("initConnections", "maxIdleConnections", "retryCount"));

    _config.put("initConnections", clientElem.getAttribute("initConnections"));
    _config.put("maxIdleConnections", clientElem.getAttribute("maxIdleConnections"));
    // Stored as a string; an empty value means the attribute was absent, and each consumer thread
    // then uses its default.
    _config.put("retryCount", clientElem.getAttribute("retryCount"));

    // Put the transport port in the config
    if (configSvc.getBbProperty("bbconfig.messagequeue.transport.port") != null)
      _config.put("connectorPort", configSvc.getBbProperty("bbconfig.messagequeue.transport.port"));
  }

  /**
   * Create the connection pool and register the configured queue handlers
   */
  @Override
  public void serviceStartup() throws BbServiceException
  {
    try
    {
      // Built here rather than in serviceInit, so a queue created before this call would receive a
      // null pool.
      _connectionPool = new ActiveMQConnectionPool(_connectionFactory, _config);

      // A failure for one queue is logged and skipped, so the other handlers are still registered.
      for (Map.Entry<String, Map<String, String>> handlerEntry : _handlerConfig.entrySet())
      {
        try
        {
          Map<String, String> handlerInfo = handlerEntry.getValue();
          Class<?> handlerClass = Class.forName(handlerInfo.get("handlerClass"));
          MessageQueueHandler handler = (MessageQueueHandler) handlerClass.newInstance();
          // Creates the queue on first use, with the pool built just above.
          MessageQueue q = getQueue(handlerEntry.getKey());

          // Defaults to one thread. A value that is not a number throws NumberFormatException,
          // which the catch below logs, and that queue gets no handler.
          int numThreads = 1;
          if (StringUtil.notEmpty(handlerInfo.get("handlerThreads")))
            numThreads = Integer.parseInt(handlerInfo.get("handlerThreads"));

          q.setMessageHandler(handler, numThreads);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("Couldn't initialize queue handler", e);
        }
      }
    }
    catch (Exception e)
    {
      throw new BbServiceException("Could not start up MessageQueueService", e);
    }
  }

  /**
   * Tell all of the message queues to shutdown
   */
  @Override
  public void serviceShutdown() throws BbServiceException
  {
    try
    {
      for (ActiveMQMessageQueue q : _queues.values())
      {
        // Every queue is shut down first, then the pool that supplies their connections.
        q.shutdown();
      }

      _connectionPool.shutdown();
    }
    catch (Exception e)
    {
      throw new BbServiceException("Could not shutdown MessageQueueService", e);
    }
  }

  /**
   * When the learnStartupComplete is called, we are allowed to start up consumer threads for the message
   * queues. The queues are informed about the start being complete.
   */
  @Override
  public void learnStartupComplete()
  {
    synchronized (this)
    {
      // Set under the same lock as getQueue, so every queue is either told here or is created
      // afterwards with consumers already allowed.
      _okToRunConsumers = true;
      for (ActiveMQMessageQueue q : _queues.values())
        q.learnStartupComplete();
    }
  }

}
