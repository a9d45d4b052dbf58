/*
 * Runs a set number of daemon threads that each take messages from one queue over their own
 * transacted JMS session, pass each MapMessage to a shared MessageQueueHandler, and then commit.
 * start() creates and starts the threads in order. If any step fails, start() stops the threads
 * already running before it rethrows. When the handler throws, the thread re-sends a copy of the
 * message with its retry count raised, up to the "retryCount" config limit, and then commits so
 * the original is removed. stop() sets every thread's stop flag before joining any of them.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.util.StringUtil;

import com.newrelic.api.agent.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A collection of ConsumerThreads that are each individually pulling messages from the queue and
 * dispatching them to MessageQueueHandlers for processing.
 */
public class ActiveMQMessageQueueConsumer
{
  //
  // Constants
  //
  private static final int DEFAULT_RETRIES = 5;

  //
  // Data
  //

  private final String _queueIdentifier;
  /**
   * Shared by every ConsumerThread; each thread takes one connection at setup and releases it back
   * to the pool when its loop ends.
   */
  private final ActiveMQConnectionPool _connectionPool;
  private final MessageQueueHandler _handler;
  private final int _threadCount;
  /**
   * When true, each thread adds the ActiveMQ "consumer.exclusive=true" option to its queue name,
   * so the broker delivers to only one of the queue's consumers at a time.
   */
  private final boolean _exclusive;
  /**
   * Passed to every thread; only its "retryCount" entry is read in this class.
   */
  private final Map<String, String> _config;
  /**
   * Filled by start() in creation order. stop() walks this list, so after a failed start only the
   * threads already added are stopped; a thread added but never started returns from join at once.
   */
  private final List<ConsumerThread> _consumers;


  /**
   * Stores the settings only; the ConsumerThreads are created and started in start().
   */
  public ActiveMQMessageQueueConsumer(String queueIdentifier, MessageQueueHandler handler, ActiveMQConnectionPool connectionPool,
                                      int threadCount, boolean exclusive, Map<String, String> config)
  {
    _queueIdentifier = queueIdentifier;
    _connectionPool = connectionPool;
    _handler = handler;
    _threadCount = threadCount;
    _exclusive = exclusive;
    _consumers = new ArrayList<ConsumerThread>(threadCount);
    _config = config;
  }

  /**
   * Creates and starts the consumer threads
   */
  public void start() throws MessageQueueException
  {
    try
    {
      LogServiceFactory.getInstance().logInfo("Starting " + _threadCount + " message handler threads on queue " + _queueIdentifier);

      for (int i = 0; i < _threadCount; i++)
      {
        // Thread names follow MessageQueueHandler-<queue>-<index>; for example, queue "grades"
        // with three threads gives MessageQueueHandler-grades-0 through
        // MessageQueueHandler-grades-2.
        ConsumerThread consumer = new ConsumerThread(String.format("MessageQueueHandler-%s-%d", _queueIdentifier, i),
                _queueIdentifier, _handler, _exclusive, _connectionPool, _config);
        _consumers.add(consumer);
        consumer.start();
      }

    }
    catch (Exception e)
    {
      // Stops any threads started before the failure, so none keeps consuming after the exception
      // is thrown.
      stop();
      throw new MessageQueueException("Couldn't register MessageQueueHandler", e);
    }
  }

  /**
   * Stops the consumer threads and waits for them to finish
   */
  public void stop()
  {
    // Flags every thread before joining any of them, so their 500 ms receive timeouts run down at
    // the same time; with four threads the wait is about half a second rather than two.
    for (ConsumerThread t : _consumers)
      t.stopGracefully();

    try
    {
      for (ConsumerThread t : _consumers)
        t.join();
    }
    catch (InterruptedException e)
    {
      LogServiceFactory.getInstance().logDebug("Interrupted while trying to wait for MessageQueue consumer thread to finish");
      // Restores the interrupt flag so the caller can still see it; any threads not yet joined are
      // left to finish on their own.
      Thread.currentThread().interrupt();
    }
  }


  //
  // Inner classes
  //

  /**
   * Wait for messages on the queue and dispatch found messages to the MessageQueueHandler
   */
  private static class ConsumerThread extends Thread implements Runnable
  {
    private final String _queueIdentifier;
    private final MessageQueueHandler _handler;
    private final ActiveMQConnectionPool _connectionPool;
    /**
     * Set to true only after the connection, session and consumer all exist. The loop runs only
     * while it is true, and a receive error or stopGracefully clears it.
     */
    private boolean _alive;
    /**
     * Volatile so that the flag written by stopGracefully on another thread is seen by the receive
     * loop.
     */
    private volatile boolean _stopRequested;
    /**
     * Highest retry count a failed message may carry and still be put back on the queue.
     */
    private int _numRetries;

    public ConsumerThread(String name, String queueIdentifier, MessageQueueHandler handler,
        boolean exclusive, ActiveMQConnectionPool connectionPool, Map<String, String> config)
    {
      super(name);
      setDaemon(true);  // To avoid being stuck when shutting down
      // For example, "grades" becomes "grades?consumer.exclusive=true" when exclusive is set.
      _queueIdentifier = exclusive ? queueIdentifier + "?consumer.exclusive=true" : queueIdentifier;
      _handler = handler;
      _connectionPool = connectionPool;

      String retriesStr = config.get("retryCount");
      try
      {
        // A missing or empty value falls back to 5. With "3", a message sent with count 0 is
        // re-sent at counts 0, 1 and 2, and is dropped after its fourth failed attempt (count 3).
        _numRetries = (StringUtil.isEmpty(retriesStr)) ? DEFAULT_RETRIES : Integer.parseInt(retriesStr);
      }
      catch(NumberFormatException e)
      {
        LogServiceFactory.getInstance().logError("retryCount isn't a number, using the default value", e);
        _numRetries = DEFAULT_RETRIES;
      }
    }

    /**
     * Marks run() as a New Relic transaction entry point, so this thread's work is traced as its
     * own transaction.
     */
    @Trace(dispatcher=true)
    @Override
    public void run()
    {
      Connection con = null;
      Session session = null;
      MessageConsumer consumer = null;

      try
      {
        try
        {
          con = _connectionPool.get();
          // Because the session is transacted, a received message leaves the queue only when
          // session.commit() runs, and every branch below commits after handling.
          session = con.createSession(true, Session.SESSION_TRANSACTED);
          consumer = session.createConsumer(session.createQueue(_queueIdentifier));

          // If any setup step throws, this stays false, the loop never runs, and the finally block
          // closes only what was created.
          _alive = true;
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError(String.format("Error starting message handler for queue: %s", _queueIdentifier), e);
        }

        while(_alive && !_stopRequested)
        {
          try
          {
            // The 500 ms timeout lets the loop recheck _stopRequested at least twice a second,
            // which stopGracefully relies on.
            Message msg = consumer.receive(500);
            if (msg != null)
            {
              if (msg instanceof MapMessage)
              {
                MapMessage mapMsg = (MapMessage) msg;
                try
                {
                  // Binds the message's user to the current thread's context before the handler
                  // runs; purgeContext in the finally block clears it after each message, whether
                  // or not handling succeeded.
                  setContext(mapMsg);
                  _handler.onMessage(new ActiveMQMessageQueueMessage(mapMsg));
                  session.commit();
                }
                catch (Exception e)
                {
                  // This is the count carried by the failed message; prepareToRetryJMS writes it
                  // plus one onto the copy.
                  int retryCount = mapMsg.getIntProperty(ActiveMQMessageQueueMessage.RETRY_PROPERTY);
                  if (retryCount < _numRetries)
                  {
                    LogServiceFactory.getInstance().logError("Message processing failed, putting back on the end of the queue", e);

                    // The copy is sent within the same transacted session, so the commit below
                    // both sends the copy and removes the original.
                    MapMessage retryMsg = session.createMapMessage();
                    ActiveMQMessageQueueMessage.prepareToRetryJMS(mapMsg, retryMsg);

                    MessageProducer send = session.createProducer(session.createQueue(_queueIdentifier));
                    send.send(retryMsg);
                    send.close();
                  }
                  else
                    LogServiceFactory.getInstance().logError(String.format("Could not process message after trying %d times", retryCount), e);

                  // Commits in both branches, so once the limit is reached the message is logged
                  // and dropped rather than delivered again.
                  session.commit();
                }
                finally
                {
                  purgeContext();
                }
              }
              else
              {
                LogServiceFactory.getInstance().logError(String.format("Received an unexpected message from queue: %s", _queueIdentifier));
                // Any message that is not a MapMessage is committed so that it is removed instead
                // of being received again.
                session.commit();
              }
            }
          }
          catch (JMSException e)
          {
            // Exception out of receive is not recoverable, so this thread stops handling messages
            LogServiceFactory.getInstance().logError(String.format("Error receiving message from queue: %s", _queueIdentifier), e);
            _alive = false;
          }
        }
      }
      finally
      {
        try
        {
          // Closes resources in the reverse order of their creation; each null check covers a
          // setup step that failed before its variable was assigned.
          if (consumer != null)
            consumer.close();
          if (session != null)
            session.close();
          if (con != null)
            _connectionPool.release(con);
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError(String.format("Error stopping message queue handler for queue: %s", _queueIdentifier), e);
        }
      }
    }

    private void setContext(Message msg) throws Exception
    {
      // Cast to ContextImpl because setUserId is needed here.
      ContextImpl ctx = (ContextImpl)ContextManagerFactory.getInstance().getContext();
      String userIdStr = msg.getStringProperty(ActiveMQMessageQueueMessage.BB_USER_PROPERTY);
      // A message without a user property leaves the context's user as it was.
      if (StringUtil.notEmpty(userIdStr))
        ctx.setUserId(Id.generateId(User.DATA_TYPE, userIdStr));
    }

    private void purgeContext()
    {
      ContextManagerFactory.getInstance().purgeContext();
    }

    public void stopGracefully()
    {
      _stopRequested = true;
      // A thread that has not yet reached its loop, for example one still waiting for a
      // connection, is interrupted. Otherwise, clearing _alive ends the loop once the current
      // receive returns.
      if (!_alive)
        interrupt();
      else
        _alive = false;
    }
  }
}
