package blackboard.platform.messagequeue.impl.activemq;

/**
 * Starts up an ActiveMQ "broker".
 */
public class ActiveMQMain
{
  /**
   * Runs the broker until the process is stopped.
   */
  public static void main(String[] args) throws InterruptedException {
	  ActiveMQBrokerService brokerService = new ActiveMQBrokerService();
	  brokerService.start();
	  Runtime.getRuntime().addShutdownHook(new Thread(brokerService::stop));
	  Thread.currentThread().join();
  }

}
