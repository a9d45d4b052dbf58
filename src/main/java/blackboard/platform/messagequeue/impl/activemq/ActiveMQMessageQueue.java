package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * An ActiveMQ implementation of {@link blackboard.platform.messagequeue.MessageQueue}.
 * Uses pooled JMS connections and creates sessions on demand.
 */
public class ActiveMQMessageQueue implements MessageQueue
{

  /**
   * The name of the queue.
   */
  private final String _identifier;

  /**
   * Preferences related to ActiveMQ management behavior.
   */
  private final Map<String, String> _config;

  /**
   * Pool of JMS connections used for sending and consuming messages.
   */
  private final ActiveMQConnectionPool _connectionPool;

  /**
   * Message handler/consumer/callback.
   */
  private ActiveMQMessageQueueConsumer _consumer;

  /**
   * Indicates whether the consumer is ready to run.  
   * During system startup, this is set to false to prevent the consumer 
   * from polling for messages until the system has completed it's startup time.
   */
  private boolean _okToRunConsumer;


  /**
   * Creates a queue using an ActiveMQ broker
   * 
   * @param identifier the name of the queue
   * @param connectionPool the pool providing connections to the broker
   * @param config settings passed on to the consumer
   * @param okToRunConsumer whether a registered consumer may be started right away
   */
  public ActiveMQMessageQueue(String identifier, ActiveMQConnectionPool connectionPool, Map<String, String> config, boolean okToRunConsumer)
  {
    // The identifier is used as the JMS queue name for both sending and consuming.
    _identifier = identifier;
    _config = config;
    _connectionPool = connectionPool;
    _okToRunConsumer = okToRunConsumer;
  }

  /**
   * Stops and removes the consumer of this queue, if any.
   * 
   * @throws JMSException if the resources are unable to be closed.
   */
  public void shutdown() throws JMSException
  {
    removeMessageHandler();
  }

  /**
   * Sends a message to the JMS queue.
   * 
   * @param message the message to be sent
   * @throws MessageQueueException if the message cannot be enqueued
   * 
   * @see Session#createQueue(String)
   */
  public void sendMessage(final MessageQueueMessage message) throws MessageQueueException
  {

    try {

      // Broker work runs in a privileged block so it is not limited by the permissions of the
      // calling code.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws MessageQueueException
        {
          Connection con = null;
          Session session = null;
          MessageProducer producer = null;
          try {
            // The inner try releases producer, session and connection in that order even when
            // sending fails, so the pooled connection always returns to the pool.
            try {
              con = _connectionPool.get();
              // A non-transacted, auto-acknowledge session means the send is committed as soon as
              // send returns.
              session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
              producer = session.createProducer(session.createQueue(_identifier));

              MapMessage toSend = session.createMapMessage();
              // The message is copied into the JMS map message before prepareToSendJMS, which
              // works on the filled map message.
              ActiveMQMessageQueueMessage.toMapMessage(message, toSend);
              ActiveMQMessageQueueMessage.prepareToSendJMS(toSend);
              
              producer.send(toSend);
            } finally {
              if (producer != null) {                
                producer.close();
              }
              if (session != null)
              {
                session.close();
              }
              if (con != null)
              {
                _connectionPool.release(con);
              }
            }

            return null;
          } 
          catch (JMSException e)
          {
            throw new MessageQueueException("Could not send message.", e);
          }
        }
      });
    } catch (PrivilegedActionException e)
    {

      // convert to common message queue exception
      Exception cause = e.getException();
      // Unwraps the privileged-action wrapper so callers see the original MessageQueueException
      // rather than a nested one.
      if (cause instanceof MessageQueueException)
      {
        throw (MessageQueueException)cause;
      }
      else
      {
        throw new MessageQueueException(cause);
      }

    }
  }

  /**
   * Received a handler that is notified when a message is received.  Must be stopped by
   * calling {@link #removeMessageHandler()} in order to stop listening and permit another consumer.
   * 
   * @param handler called when a new message is received
   * @throws IllegalStateException if message handler is already registered.
   * @throws MessageQueueException if the queue cannot be started
   * 
   * @see #removeMessageHandler()
   */
  public void setMessageHandler(MessageQueueHandler handler)
      throws IllegalStateException, MessageQueueException
  {
    setMessageHandler(handler, 1, false);
  }

  /**
   * Received a handler that is notified when a message is received.  Must be stopped by
   * calling {@link #removeMessageHandler()} in order to stop listening and permit another consumer.
   * 
   * @param handler called when a new message is received
   * @param exclusive assign the message queue session as an exclusive consumer
   * @throws IllegalStateException if message handler is already registered.
   * @throws MessageQueueException if the queue cannot be started
   * 
   * @see #removeMessageHandler()
   */
  public void setMessageHandler(MessageQueueHandler handler, boolean exclusive)
      throws IllegalStateException, MessageQueueException
  {
    setMessageHandler(handler, 1, exclusive);
  }

  /**
   * Received a handler that is notified when a message is received.  Must be stopped by
   * calling {@link #removeMessageHandler()} in order to stop listening and permit another consumer.
   * 
   * @param handler called when a new message is received
   * @param count # of threads to use for callbacks
   * @throws IllegalStateException if message handler is already registered.
   * @throws MessageQueueException if the queue cannot be started
   * 
   * @see #removeMessageHandler()
   */
  public void setMessageHandler(MessageQueueHandler handler, int count) throws IllegalStateException,
      MessageQueueException
  {
    setMessageHandler(handler, count, false);
  }

  /**
   * Received a handler that is notified when a message is received.  Must be stopped by
   * calling {@link #removeMessageHandler()} in order to stop listening and permit another consumer.
   * 
   * @param handler called when a new message is received
   * @param count # of threads to use for callbacks
   * @param exclusive assign the message queue session as an exclusive consumer
   * @throws IllegalStateException if message handler is already registered.
   * @throws MessageQueueException if the queue cannot be started
   * 
   * @see #removeMessageHandler()
   */
  private void setMessageHandler(final MessageQueueHandler handler, final int count, final boolean exclusive)
      throws IllegalStateException, MessageQueueException
  {

    // Only one consumer per queue; a second registration fails until removeMessageHandler clears
    // it.
    if (_consumer != null)
    {
      throw new IllegalStateException("Message handler is already registered.");
    }

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws MessageQueueException
        {
          // The consumer is created even when it may not run yet, so learnStartupComplete can
          // start it later.
          _consumer = new ActiveMQMessageQueueConsumer(_identifier, handler, _connectionPool, count, exclusive, _config);
          // Only run the consumer if it's ok to do so (i.e. an appropriate event has "fired")
          if( _okToRunConsumer ) {
            _consumer.start();
          }

          return null;
        }
      });
    } catch (java.security.PrivilegedActionException e)
    {

      // convert to common message queue exception
      Exception cause = e.getException();
      if (cause instanceof MessageQueueException)
      {
        throw (MessageQueueException)cause;
      }
      else
      {
        throw new MessageQueueException(cause);
      }

    }
  }

  /**
   * Removes the current message handler/consumer/callback.  
   * 
   * @see #setMessageHandler(MessageQueueHandler)
   */
  public void removeMessageHandler()
  {
    // Calling this with no consumer does nothing, so shutdown can be called more than once.
    if (_consumer != null)
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          _consumer.stop();
          // Cleared after stop so a new handler may be registered.
          _consumer = null;

          return null;
        }
      });
    }
  }

  /**
   * Whether this queue has a message handler.
   * 
   * @return true if this can receive messages, false otherwise
   */
  public boolean getHasMessageHandler()
  {
    return _consumer != null;
  }

  /**
   * The name of this message queue.
   * 
   * @return the identifier
   */
  public String getIdentifier()
  {
    return _identifier;
  }
  
  /** 
   * This should be called when the consumer for this queue is ready 
   * to begin polling for messages.
   * 
   * The consumer will be started when this method is called, given that 
   * {@link #setMessageHandler(MessageQueueHandler)} has already been called previously and 
   * set a consumer.
   */
  public void learnStartupComplete() {
    
    // Set a flag indicating that it's ok to start to listen for messages
    _okToRunConsumer = true;
    
    if( _consumer != null  ) {
      try
      {
        try
        {
          AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
          {
            @Override
            public Object run() throws MessageQueueException
            {
              _consumer.start();
              
              return null;
            }
          });
        } catch (java.security.PrivilegedActionException e)
        {

          // convert to common message queue exception
          Exception cause = e.getException();
          if (cause instanceof MessageQueueException)
          {
            throw (MessageQueueException)cause;
          }
          else
          {
            throw new MessageQueueException(cause);
          }

        }
      }
      catch( MessageQueueException e) {
        // Log only, so a consumer that fails to start doesn't stop everything
        LogServiceFactory.getInstance().logError("Failed to start consumer for:" + _identifier, e);
      }            
    }
  }
}
