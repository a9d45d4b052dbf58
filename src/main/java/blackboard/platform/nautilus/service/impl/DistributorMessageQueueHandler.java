/*
 * Routes batches of notifications for each distributor through a message queue named by that
 * distributor's key. submit serializes a list of DistributionMessage objects and the key into one
 * queue message. On a backend processor, the handler installed on that queue receives the message
 * in onMessage, deserializes the list and passes it to the distributor. register and
 * registerDistributor fill a static map from queue key to queue; submit reads that map and adds to
 * it when a key is missing, and unregister detaches the handlers of every queue in it.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.platform.impl.services.task.BackendProcessUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.AutomaticMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueServiceFactory;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.util.ObjectSerializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistributorMessageQueueHandler implements AutomaticMessageQueueHandler
{
    /**
     * Shared by all instances and by the static submit. Entries are added on registration and
     * never removed here, so after unregister the queues stay in the map.
     */
    private static Map<String, MessageQueue> _distribQueue = new HashMap<String, MessageQueue>();
    
    private static final String PARAM_DISTRIBUTION_DATA = "distrib.data";
    private static final String PARAM_DISTRIBUTOR_KEY = "distrib.key";
    
    public void onMessage(MessageQueueMessage message) throws Exception
    {
        String distribKey = (String) message.get(PARAM_DISTRIBUTOR_KEY);
        String distribData = (String) message.get(PARAM_DISTRIBUTION_DATA);
        // The data entry holds the string ObjectSerializer produced in submit, so sender and
        // receiver must agree on the list type.
        List<DistributionMessage> distribMessages = (List<DistributionMessage>) ObjectSerializer.deSerializeObject(distribData);
        
        Distributor distrib = DistributorFactory.getDistributor(distribKey);
        distrib.postNotifications(distribMessages);
    }
    
    public void register() 
    {
        Collection<Distributor> distributors = DistributorFactory.getRegisteredDistributors();
        // The try wraps the whole loop, so an exception from one distributor stops registration of
        // the distributors after it.
        try
        {
            for (Distributor distrib : distributors) 
            {
                registerDistributor(distrib);
            }
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Failed to register distributor queue handler", e);
        }
    }

    private static MessageQueue registerDistributor(Distributor distrib) throws Exception
    {
        MessageQueue queue = null;
        String queueIdentifier = distrib.getDistributorCharacteristics().getKey();
        queue = MessageQueueServiceFactory.getInstance().getQueue(queueIdentifier);
        // Any existing handler is dropped first, so a repeat call replaces the handler instead of
        // adding a second one. On a node that is not a backend processor, the queue ends with no
        // handler and is used only for sending.
        queue.removeMessageHandler();
        if (BackendProcessUtil.isBackendProcessor()) 
        {
            queue.setMessageHandler(new DistributorMessageQueueHandler());
        }
        _distribQueue.put(queueIdentifier, queue);

        return queue;
    }
    
    public void unregister()
    {
        for (MessageQueue queue : _distribQueue.values()) {
            // Each queue has its own try, so one failure is logged and the remaining queues are
            // still detached.
            try 
            {
                queue.removeMessageHandler();
            } 
            catch (Exception e) 
            {
                LogServiceFactory.getInstance().logError("Failed to unregister distributor queue handler", e);
            }
        }
    }
    
    public static void submit(String distributorKey, List<DistributionMessage> distributorData)
    {
        try 
        {
            MessageQueueMessage msg = new MessageQueueMessage();
            msg.set(PARAM_DISTRIBUTOR_KEY, distributorKey);
            msg.set(PARAM_DISTRIBUTION_DATA, ObjectSerializer.serializeObject(distributorData));
            
            MessageQueue queue = _distribQueue.get(distributorKey);
            // A key not yet in the map registers its distributor here first, which also installs
            // the handler when this node is a backend processor.
            if (queue == null) 
            {
                queue = registerDistributor(DistributorFactory.getDistributor(distributorKey));
            }
            queue.sendMessage(msg);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Failed to register distributor queue handler", e);
        }
    }
}
