package blackboard.platform.content.event;

import blackboard.data.content.Content;
import blackboard.platform.events.EventHandler;

/**
 * Listen for Content lifecycle events.
 *
 */
public interface ContentLifecycleEventListener extends EventHandler
{
    /**
     * The extension point identifier.
     */
    public static final String EXTENSION_POINT = "blackboard.platform.contentLifecycleEventListener";

    /**
     * This method is invoked just before a persisted Content is updated.
     * @param persistedContent The persisted Content
     */
    public void beforeUpdate(Content persistedContent) throws Exception;

    /**
     * This method is invoked just after a Content is persisted.
     * @param originalContent The original Content, prior to persistence. This will be null if the Content was newly-created.
     * @param persistedContent The persisted Content
     */
    public void afterPersist(Content originalContent, Content persistedContent) throws Exception;

    /**
     * This method is invoked just before an existing Content is removed.
     * @param removedContent The Content that is about to be removed
     */
    public void beforeRemove(Content removedContent) throws Exception;

    /**
     * This method is invoked just after a Content is removed.
     * @param removedContent The Content that was removed
     */
    public void afterRemove(Content removedContent) throws Exception;
}
