package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Utility methods to help with closing JMS resources gracefully. 
 */
public class JMSUtils
{

  private static final Log LOG = LogServiceFactory.getInstance();
  
  /**
   * Close the given JMS Connection and log any thrown exception.
   * This is useful for typical <code>finally</code> blocks
   * in manual JMS code.
   * @param conn the JMS Connection to close (may be <code>null</code>)
   */
   public static void closeConnection(Connection conn) {
       // Closes without stopping first.
       closeConnection(conn, false);
   }

   /**
    * Close the given JMS Connection and log any thrown exception.
    * This is useful for typical <code>finally</code> blocks
    * in manual JMS code.
    * @param conn the JMS Connection to close (may be <code>null</code>)
    * @param stop whether to call <code>stop</code> before closing
    * @see javax.jms.Connection#stop()
    * @see javax.jms.Connection#close()
    */
   public static void closeConnection(Connection conn, boolean stop) {
       if (conn != null) {
           try {
               if (stop) {
                   try {
                       // close runs in finally so the connection is still closed when stop throws;
                       // an exception from close then replaces the one from stop.
                       conn.stop();
                   }
                   finally {
                       conn.close();
                   }
               }
               else {
                   conn.close();
               }
           }
           catch (javax.jms.IllegalStateException ex) {
               LOG.logError("Ignoring Connection State Exception", ex);
           }
           catch (JMSException ex) {
               LOG.logError("Could not close JMS Connection", ex);
           }
           catch (Throwable ex) {
               // Lets ThreadDeath through so the thread still terminates; every other Throwable is
               // logged and swallowed so a finally block never fails.
               ExceptionUtil.checkForThreadDeath(ex);
               LOG.logError("Unexpected exception on closing JMS Connection", ex);
           }
       }
   }
   
   /**
    * Null is ignored; any failure on close is logged and never rethrown.
    */
   public static void closeMessageProducer(MessageProducer producer) {
       if (producer != null) {
           try {
               producer.close();
           }
           catch (JMSException ex) {
               LOG.logError("Could not close JMS MessageProducer", ex);
           }
           catch (Throwable ex) {
               ExceptionUtil.checkForThreadDeath(ex);
               LOG.logError("Unexpected exception on closing JMS MessageProducer", ex);
           }
       }
   }
   
   /**
    * Null is ignored; any failure on close is logged and never rethrown.
    */
   public static void closeMessageConsumer(MessageConsumer consumer) {
       if (consumer != null) {
           try {
               consumer.close();
           }
           catch (JMSException ex) {
               LOG.logError("Could not close JMS MessageConsumer", ex);
           }
           catch (Throwable ex) {
               ExceptionUtil.checkForThreadDeath(ex);
               LOG.logError("Unexpected exception on closing JMS MessageConsumer", ex);
           }
       }
   }
   
   /**
    * Null is ignored; any failure on close is logged and never rethrown.
    */
   public static void closeSession(Session session) {
       if (session != null) {
           try {
               session.close();
           }
           catch (JMSException ex) {
               LOG.logError("Could not close JMS Session", ex);
           }
           catch (Throwable ex) {
               ExceptionUtil.checkForThreadDeath(ex);
               LOG.logError("Unexpected exception on closing JMS Session", ex);
           }
       }
   }
}
