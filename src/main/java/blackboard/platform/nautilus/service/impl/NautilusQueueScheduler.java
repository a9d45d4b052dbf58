/*
 * Static helpers that post work to two named message queues for asynchronous processing: one
 * message carries a serialized blitz config, the other a serialized collection of recipient ids
 * plus a user id. Each helper builds a MessageQueueMessage, stores its arguments as strings
 * produced by ObjectSerializer, and sends it on the queue looked up by name.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueServiceFactory;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.util.ObjectSerializer;

import java.util.Collection;

public class NautilusQueueScheduler
{
    public static final String BLITZ_MESSAGE_QUEUE_NAME = "bb-nautilus-content-blitz";
    public static final String PARAM_CONFIG = "blitzConfig";
    public static final String PARAM_COURSE = "course";

    public static final String SEEN_STATUS_UPDATE_MESSAGE_QUEUE_NAME = "bb-nautilus-seen-status-update";
    public static final String PARAM_RECIPIENT_IDS = "nautilus.recipient.ids";
    public static final String PARAM_USER_ID = "nautilus.user.id";
    
    public static void scheduleBlitz(NautilusBlitzConfig blitzConfig)
    {
        try
        {
            // create a message and push onto queue for later processing in an async processor            
            NautilusToolbox.logInfo("NautilusContentBlitzScheduler.scheduleBlitz: " +
                        "scheduling asynchronous " + blitzConfig.getSourceName() + " blitz " + blitzConfig.getTaskId());
            MessageQueueMessage msg = new MessageQueueMessage();
            
            msg.set(PARAM_CONFIG, ObjectSerializer.serializeObject(blitzConfig));
            MessageQueue queue = MessageQueueServiceFactory.getInstance().getQueue(BLITZ_MESSAGE_QUEUE_NAME);
            queue.sendMessage(msg);
        }
        catch (Exception e)
        {
            // Checked failures from serialization or the queue come back unchecked, so a caller
            // must catch RuntimeException to carry on.
            throw new RuntimeException(e);
        }
    }

    public static void scheduleSeenStatusUpdate(Collection<Id> recipientIds, Id userId)
    {
        try
        {
            // create a message and push onto queue for later processing in an async processor            
            MessageQueueMessage msg = new MessageQueueMessage();
            
            msg.set(PARAM_RECIPIENT_IDS, ObjectSerializer.serializeObject(recipientIds));
            // The user id is serialized as its own parameter, separate from the collection, so the
            // receiver must deserialize the two parameters separately.
            msg.set(PARAM_USER_ID, ObjectSerializer.serializeObject(userId));
            
            MessageQueue queue = MessageQueueServiceFactory.getInstance().getQueue(SEEN_STATUS_UPDATE_MESSAGE_QUEUE_NAME);
            queue.sendMessage(msg);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
