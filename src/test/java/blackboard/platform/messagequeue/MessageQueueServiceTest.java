/*
 * Sends one message through a queue and waits for its handler. This is done through the service
 * the factory provides and through an ActiveMQ service run against an embedded broker. The
 * embedded case follows the order broker start, serviceInit, serviceStartup, learnStartupComplete,
 * and shuts down the service before stopping the broker, even when the round trip fails. roundTrip
 * sets a handler on the "services.test" queue, sends "hello", waits up to 60 seconds and removes
 * the handler.
 */
package blackboard.platform.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQBrokerService;
import blackboard.platform.messagequeue.impl.activemq.ActiveMQMessageQueueService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageQueueServiceTest
{
  @Test
  public void messageSentToQueueReachesItsHandler() throws Exception
  {
    TestProgram.start();
    roundTrip(MessageQueueServiceFactory.getInstance());
  }

  @Test
  public void embeddedBrokerCarriesMessages() throws Exception
  {
    TestProgram.start();
    ActiveMQBrokerService broker = new ActiveMQBrokerService();
    broker.start();
    ActiveMQMessageQueueService service = new ActiveMQMessageQueueService();
    service.serviceInit(ConfigurationServiceFactory.getInstance());
    service.serviceStartup();
    // consumers run only once the service is told that start-up is complete
    service.learnStartupComplete();
    try
    {
      roundTrip(service);
    }
    finally
    {
      service.serviceShutdown();
      broker.stop();
    }
  }

  private static void roundTrip(MessageQueueService service) throws Exception
  {
    final CountDownLatch received = new CountDownLatch(1);
    // A one-element array lets the anonymous handler hand back the body while the local stays
    // final. The latch's countDown before await returns makes the written value visible to the
    // test thread.
    final String[] body = new String[1];
    MessageQueue queue = service.getQueue("services.test");
    queue.setMessageHandler(new MessageQueueHandler()
    {
      public void onMessage(MessageQueueMessage message)
      {
        body[0] = message.get("text");
        received.countDown();
      }
    });
    queue.sendMessage(new MessageQueueMessage().set("text", "hello"));
    assertTrue(received.await(60, TimeUnit.SECONDS));
    assertEquals("hello", body[0]);
    // Removes the handler so the queue is not left with one after the test.
    queue.removeMessageHandler();
  }
}
