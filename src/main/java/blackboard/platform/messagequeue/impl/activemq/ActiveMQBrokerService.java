package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import com.newrelic.api.agent.Trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts up an ActiveMQ "broker".
 *   
 * The broker is configured from the <activeMQ> element of the queue configuration file, which holds an
 * <authentication> element with the username and password and a <broker> element describing the broker.
 * The broker runs on a daemon thread and is restarted, after re-reading the configuration, whenever it stops.
 */
public class ActiveMQBrokerService
{
  private static final String CONFIG_FILE_PARAM = "blackboard.service.messagequeue.param.config";
  
  /**
   * Reused across reloads; each initializeFromConfig overwrites the username and password entries.
   */
  private final Map<String,String> _config = new HashMap<String, String>();
  private BrokerService _broker;
  private BrokerThread _brokerThread;

  public void start() {
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    try {
      initializeFromConfig(config);
    } catch (Exception e) {
      throw new RuntimeException("Could not start up Broker. Error in processing config file", e);
    }
    
    // The broker runs on its own thread so start returns without waiting for the broker to come
    // up.
    _brokerThread = new BrokerThread();
    _brokerThread.start();
  }
  
  public void stop()
  {
    // The stopping flag is always set so the thread stops retrying; only a broker that reached the
    // started state is stopped here, and the thread stops one that starts afterwards.
    // Set before stopping the broker so the loop in run exits once waitUntilStopped returns.
    _brokerThread.setStopping(true);
    if (_brokerThread.isStarted())
    { 
      try
      {
        _broker.stop();
      }
      catch (Exception e)
      {
        throw new RuntimeException("Could not stop the Broker.", e);
      }
    }
  }
  
  private class BrokerThread extends Thread
  {
    private volatile boolean _actuallyStarted;
    private volatile boolean _stopping = false;
    
    public BrokerThread()
    {
      super();
      setName("ActiveMQ BrokerThread");
      // Daemon, so the thread alone does not keep the JVM alive.
      setDaemon(true);      
    }

    public void setStopping(boolean b)
    {
      _stopping = b;      
    }
    
    /**
     * Keeps running the broker until stopping is requested.
     */
    @Override
    public void run() {
      try
      {
        // Each pass starts the broker and blocks until it stops; the loop restarts it until
        // stopping is requested.
        while(!_stopping)
          singleRunForTrace();
      }
      catch (InterruptedException e)
      {
        LogServiceFactory.getInstance().logDebug("Interrupted", e);
        // Restores the interrupt flag after the loop ends.
        Thread.currentThread().interrupt();
      }
    }
    
    @Trace(dispatcher=true) //so that we record the application time for new relic
    private void singleRunForTrace() throws InterruptedException
    {
      try
      {
        // Starting can block while another node holds the broker, so this node becomes broker only
        // once start succeeds.
        _broker.start();
        _broker.waitUntilStarted();
        _actuallyStarted = true;
        if (_stopping)
          _broker.stop();
        LogServiceFactory.getInstance().logInfo("This node is now the ActiveMQ broker");
        
        _broker.waitUntilStopped();
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Could not start ActiveMQ broker", e);
      }
      finally
      {
        // Cleared on any exit, whether the broker stopped or failed to start.
        _actuallyStarted = false;
        LogServiceFactory.getInstance().logInfo("ActiveMQMessageQueueService: This node is no longer the broker");
        try
        {
          ConfigurationService config = ConfigurationServiceFactory.getInstance();
          // A BrokerService cannot be reused after stopping, so a fresh one is built from the
          // reread config for the next pass.
          initializeFromConfig(config);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError("ActiveMQMessageQueueService: Could not reinitialize broker.", e);
        }
      }
      // Waits 5 seconds between attempts so repeated failures do not spin.
      if (!_stopping)
        Thread.sleep(5000L);
    }
    
    public boolean isStarted()
    {
      return _actuallyStarted;
    }
  }
  
  @SuppressWarnings("unchecked")
  private void initializeFromConfig(ConfigurationService configSvc) throws Exception {
    // The config path is relative to the Blackboard directory.
    File configFile = new File(configSvc.getBlackboardDir(), configSvc.getBbProperty(CONFIG_FILE_PARAM));
    Document config = XmlUtil.createDocFromFile(configFile.getAbsolutePath());
    Element rootElem = config.getDocumentElement();
    Element activeMQElem = XmlUtil.getFirstNamedElement(rootElem, ActiveMQConstants.ACTIVEMQ);
    
    Element authElem = XmlUtil.getFirstNamedElement(activeMQElem, ActiveMQConstants.AUTHENTICATION);
    String username = authElem.getAttribute(ActiveMQConstants.USERNAME);
    String password = authElem.getAttribute(ActiveMQConstants.PASSWORD);
    String passwordFromConfig = configSvc.getBbProperty("bbconfig.messagequeue.password");
    // The configured property replaces the file password only when both are non-empty and differ.
    if(!StringUtil.isEmpty(passwordFromConfig) && !StringUtil.isEmpty(password) && password.compareTo(passwordFromConfig) != 0)
    {
    	// the configured password takes precedence over the one in the file
    	password = configSvc.getBbProperty("bbconfig.messagequeue.password");
    }
    _config.put(ActiveMQConstants.USERNAME, username);
    _config.put(ActiveMQConstants.PASSWORD, password);
    
    Element brokerElem = XmlUtil.getFirstNamedElement(activeMQElem, ActiveMQConstants.BROKER);
    ActiveMQMessageBrokerConfig brokerConfig = new ActiveMQMessageBrokerConfig(brokerElem, _config, FileSystemServiceFactory.getInstance().getVIDataDirectory());
    // Replaces _broker; the broker thread reads the new instance on its next pass.
    _broker = brokerConfig.generateBroker();
  }
}
