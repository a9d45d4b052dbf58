/*
 * Queued task that reads a NautilusBlitzConfig from the task's serialized arguments and passes it
 * to NautilusQueueScheduler.scheduleBlitz, which places it on a message queue. The outcome is
 * reported as a bundle key from execute and as localized status text, and the task asks to be
 * deleted as soon as it has run.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;

/**
 * Queue operation that schedules a Nautilus content blitz.
 */
@Deprecated
public class NautilusContentBlitzOperation extends BaseQueuedOperation
{
    private static final String TYPE_CODE = "A";
   
    /**
     * Kept as a field so the error log in execute can name the config's course ids. It stays null
     * if deserialization fails.
     */
    private NautilusBlitzConfig _config;

    public String getTypeCode()
    {
        return TYPE_CODE;
    }

    public String getDisplayName()
    {
        return BundleUtil.getMessage("nautilus", "nautilus.blitz.title");
    }
    
    @Override
    public String execute()
    {
        String results = "nautilus.blitz.msg.operation.success";
        
        try
        {
            // Retrieve blitz config from task arguments
            _config = (NautilusBlitzConfig) ObjectSerializer.deSerializeObject(_task.getArguments());
            
            // Schedule blitz
            NautilusQueueScheduler.scheduleBlitz(_config);
        }
        catch (Exception e)
        {
            // Set status to error
            NautilusToolbox.logError("Error in processing Blitz for: "
                    + (_config == null ? null : _config.getAllCourseIds()), e);
            
            results = "nautilus.blitz.msg.operation.error";
            // Any failure lands here, including the RuntimeException that scheduleBlitz throws.
            // The task is marked COMPLETE_ERRORS instead of letting the exception escape.
            _status = QueueTask.Status.COMPLETE_ERRORS;
        }
        
        // The result is a bundle name and a key joined by a bar, for example
        // "nautilus|nautilus.blitz.msg.operation.success".
        return "nautilus|" + results;
    }
    
    @Override
    public String getStatusSummary(String strLocale) 
    {
        String message = null;
        
        // COMPLETE_ERRORS, which execute sets on failure, still gets the non-failed subject; only
        // other statuses get the failed one.
        if (_status == QueueTask.Status.COMPLETE || _status == QueueTask.Status.COMPLETE_ERRORS)
        {
            message = buildString(strLocale, "platform", "platform.queuetask.notify.subject.nautilus-blitz");
        }
        else 
        {
            message = buildString(strLocale, "platform", "platform.queuetask.notify.subject.failed.nautilus-blitz");
        }
        return message;
    }
    
    @Override
    public String getStatusDetail(String strLocale)
    {
        String title = _task.getTitle(strLocale);
        String result = "";
        // Uses the same status split as getStatusSummary, with the task title inserted into the
        // message.
        if (_status == QueueTask.Status.COMPLETE || _status == QueueTask.Status.COMPLETE_ERRORS)
        {
            result = buildString(strLocale, "platform", "platform.queuetask.notify.message.nautilus-blitz", new Object[] {title});
        }
        else 
        {
            result = buildString(strLocale, "platform", "platform.queuetask.notify.message.failed.nautilus-blitz", new Object[] {title});
        }
        
        return result;
    }
    
    @Override
    public boolean isDeleteTaskImmediately() 
    {
        return true;
    }
}
