package blackboard.platform.messagequeue.impl.activemq;

/**
 * Starts up an ActiveMQ "broker".
 */
public class ActiveMQMain
{
  /**
   * Returns after start; the broker thread is a daemon, so it does not by itself keep the JVM
   * running.
   */
  public static void main(String[] args) {
	  ActiveMQBrokerService brokerService = new ActiveMQBrokerService();
	  brokerService.start();
  }

}
