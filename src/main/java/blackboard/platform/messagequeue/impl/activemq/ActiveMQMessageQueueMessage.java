package blackboard.platform.messagequeue.impl.activemq;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.util.StringUtil;

import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * An implementation of MessageQueueMessage backed by a MapMessage.
 */
public class ActiveMQMessageQueueMessage extends MessageQueueMessage
{
  /**
   * These are JMS message properties, not map entries, so the constructor does not copy them into
   * _values.
   */
  public static final String BB_USER_PROPERTY = "bbUser";
  public static final String RETRY_PROPERTY = "retryCount";

  /**
   * Map the incoming JMS message to our internal map
   * @throws JMSException
   */
  public ActiveMQMessageQueueMessage(MapMessage jmsMessage) throws JMSException
  {
    super();

    for (Enumeration<String> names = jmsMessage.getMapNames(); names.hasMoreElements(); )
    {
      String name = names.nextElement();
      _values.put(name, jmsMessage.getObject(name));
    }
  }

  /**
   * Fill out a MapMessage with contents of a MessageQueueMessage.  Useful when the JMS API
   * requires a MapMessage as the object to be sent.
   */
  public static void toMapMessage(MessageQueueMessage source, MapMessage dest) throws JMSException
  {
    for (Map.Entry<String,Object> entry : source.getEntrySet())
      dest.setObject(entry.getKey(), entry.getValue());
  }

  /**
   * Fill out the needed JMS properties for an outgoing message
   */
  public static void prepareToSendJMS(MapMessage m) throws JMSException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = ctx.getUserId();
    if (Id.isValid(userId))
      m.setStringProperty(BB_USER_PROPERTY, userId.toExternalString());
    // Every first send starts at 0. The consumer compares this count against its retry limit.
    m.setIntProperty(RETRY_PROPERTY, 0);
  }

  /**
   * Fill out the needed JMS properties for an outgoing re-try message
   */
  public static void prepareToRetryJMS(MapMessage orig, MapMessage newMsg) throws JMSException
  {
    // Only the body entries and the user property are carried into the new message. Other
    // properties of the original are not copied.
    for (Enumeration<String> names = orig.getMapNames(); names.hasMoreElements(); )
    {
      String name = names.nextElement();
      newMsg.setObject(name, orig.getObject(name));
    }

    String userId = orig.getStringProperty(BB_USER_PROPERTY);
    if (StringUtil.notEmpty(userId))
      newMsg.setStringProperty(BB_USER_PROPERTY, userId);

    int currentRetryCount = orig.getIntProperty(RETRY_PROPERTY);
    // For example, a message at count 2 is re-sent with 3.
    newMsg.setIntProperty(RETRY_PROPERTY, currentRetryCount+1);
  }
}
