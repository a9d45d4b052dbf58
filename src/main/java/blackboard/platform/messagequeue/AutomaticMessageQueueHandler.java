package blackboard.platform.messagequeue;

/**
 * A MessageQueueHandler that has lifecycle methods 
 */
public interface AutomaticMessageQueueHandler extends MessageQueueHandler
{
  /**
   * The id of the extension point to reference in your bb-attributes.xml
   */
  String EXTENSION_POINT = "blackboard.platform.automaticMessageQueueHandler";

  /**
   * perform registration functionality when this listener is registered
   */
  void register();
  
  /**
   * perform unregistration functionality when this listener is unregistered
   */
  void unregister();
}
