/*
 * Provides in-memory message queues, one per identifier, and attaches handlers to them from an XML
 * configuration file. serviceInit reads the file named by a Blackboard property, resolved against
 * the Blackboard directory, into a map from queue identifier to handler class name and thread
 * count. serviceStartup needs that map filled first: it builds each handler by reflection and
 * registers it on its queue. getQueue creates a queue on first request and returns the same
 * instance afterwards, so messages sent before startup are buffered and then delivered when the
 * handler is registered.
 */
package blackboard.platform.messagequeue.impl.simple;

import blackboard.base.InitializationException;
import blackboard.base.NestedRuntimeException;
import blackboard.platform.BbServiceException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueService;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SimpleMessageQueueService implements MessageQueueService, CorePlatformService, SingletonService
{
  /**
   * Names the property whose value is the config file path, relative to config.getBlackboardDir().
   */
  private static final String CONFIG_FILE_PARAM = "blackboard.service.messagequeue.param.config";

  private static final String HANDLERS = "handlers";
  private static final String HANDLER = "handler";
  private static final String HANDLER_CLASS = "handlerClass";
  private static final String HANDLER_THREADS = "handlerThreads";
  private static final String QUEUE = "queue";

  /**
   * No size or expiry limit is set, so each identifier keeps one queue for the life of the
   * service; load builds it on the first get.
   */
  private final LoadingCache<String,SimpleMessageQueue> _queues =
      CacheBuilder.newBuilder().build(
          new CacheLoader<String, SimpleMessageQueue>() {
            @Override
            public SimpleMessageQueue load(String key) {
                return new SimpleMessageQueue(key);
            } });

  /**
   * Queue identifier to a map of handlerClass and handlerThreads strings, filled only by
   * initializeFromConfig. When two handler elements name the same queue, the later one replaces
   * the earlier.
   */
  private final Map<String, Map<String, String>> _handlerConfig = new HashMap<String, Map<String, String>>();

  public MessageQueue getQueue(String identifier) throws MessageQueueException
  {
    try {
      // ExecutionException comes only from a failing load; it is rethrown unchecked.
      return _queues.get(identifier);
    } catch (ExecutionException ee) {
      throw new NestedRuntimeException(ee);
    }
  }

  public Class<?> getServiceInterface()
  {
    return MessageQueueService.class;
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    try {
      // Load config
      initializeFromConfig(new File(config.getBlackboardDir(), config.getBbProperty(CONFIG_FILE_PARAM)));
    } catch (Exception e) {
      throw new BbServiceException("Could not start up MessageQueueService", e);
    }
  }

  @SuppressWarnings("unchecked")
  private void initializeFromConfig(File configFile) throws Exception
  {
    Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
    Element rootElem = config.getDocumentElement();
    // Only the first handlers element under the root is read; without one, no handlers are
    // configured and startup registers nothing.
    Element handlersElem = XmlUtil.getFirstNamedElement(rootElem, HANDLERS);

    if (handlersElem != null)
    {
      // getElementsByTagName matches handler elements at any depth below handlers, not just direct
      // children.
      NodeList handlerElems = handlersElem.getElementsByTagName(HANDLER);
      int size = handlerElems.getLength();

      for (int i=0; i < size; i++)
      {
        Element handler = (Element) handlerElems.item(i);
        Map<String, String> handlerInfo = new HashMap<String, String>();
        // By the DOM rules, a missing attribute is read back as an empty string rather than null.
        handlerInfo.put(HANDLER_CLASS, handler.getAttribute(HANDLER_CLASS));
        handlerInfo.put(HANDLER_THREADS, handler.getAttribute(HANDLER_THREADS));
        _handlerConfig.put(handler.getAttribute(QUEUE), handlerInfo);
      }
    }


  }

  public void serviceShutdown() throws BbServiceException
  {
    // nothing
  }

  @SuppressWarnings("unchecked")
  public void serviceStartup() throws BbServiceException
  {
    try {
      for (Map.Entry<String, Map<String, String>> handlerEntry : _handlerConfig.entrySet())
      {
        // A failure to set up one handler is logged and does not abort startup of the others.
        try
        {
          Map<String, String> handlerInfo = handlerEntry.getValue();
          Class<?> handlerClass = Class.forName(handlerInfo.get(HANDLER_CLASS));
          // The class needs an accessible no-argument constructor and must implement
          // MessageQueueHandler; otherwise this throws and the inner catch skips just this queue.
          MessageQueueHandler handler = (MessageQueueHandler) handlerClass.newInstance();
          MessageQueue q = getQueue(handlerEntry.getKey());
          int numThreads = 1;
          // Keeps the default of 1 unless a thread count was configured; a non-numeric value makes
          // parseInt throw, and the inner catch logs it.
          if (StringUtil.notEmpty(handlerInfo.get(HANDLER_THREADS)))
          {
            numThreads = Integer.parseInt(handlerInfo.get(HANDLER_THREADS));
          }
          // SimpleMessageQueue ignores the count, so delivery still runs on the sending thread;
          // registering also drains any messages already buffered for this queue.
          q.setMessageHandler(handler, numThreads);
        }
        catch ( Exception e )
        {
          LogServiceFactory.getInstance().logError("Couldn't initialize queue handler", e);
        }
      }
    } catch (Exception e) {
      throw new BbServiceException("Could not start up MessageQueueService", e);
    }
  }
}
