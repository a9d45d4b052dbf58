package blackboard.platform.content.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.BbObject;
import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

/**
 * The ContentLifecycleEventManager is responsible for letting ContentLifecycleEventListeners
 * respond when Content lifecycle events occur (such as an update or removal). This manager
 * needs to be explicitly invoked by the Content persistence mechanism in order to fire
 * Content lifecycle events.
 *
 * @see blackboard.platform.content.event.ContentLifecycleEventListener
 *
 */
public class ContentLifecycleEventManager extends BaseEventManager<ContentLifecycleEventListener>
{

    /**
     * Tags why a Content is being persisted, so listeners can tell a move, copy or import from an
     * ordinary edit. The value rides on the object's attributes, not in the listener call.
     */
    public enum EventContext
    {
        ContentMove, ContentCopy, ContentImport, CourseCopy,
    }
    
    /**
     * These keys name entries in the object's BbAttributes; setters and getters must use the same
     * key or a listener reads null.
     */
    private final static String EVENT_CONTEXT_KEY = "eventContext";
    private final static String PACKAGE_SIG_KEY = "packageSigKey";
    
    /**
     * A null eventContext is passed straight to the attribute store; what it keeps for null rests
     * on that store.
     */
    public static void setEventContext(BbObject obj, EventContext eventContext)
    {
        obj.getBbAttributes().setJavaEnum(EVENT_CONTEXT_KEY, eventContext);
    }
    
    public static void setPackageSig(BbObject obj, String sig)
    {
    	obj.getBbAttributes().setString(PACKAGE_SIG_KEY, sig);
    }
    
    /**
     * Returns null when no context was set, so listeners must treat null as an ordinary operation.
     */
    public static EventContext getEventContext(BbObject obj)
    {
        return (EventContext) obj.getBbAttributes().getJavaEnum(EVENT_CONTEXT_KEY);
    }
    
    public static String getPackageSig(BbObject obj)
    {
    	return obj.getBbAttributes().getString(PACKAGE_SIG_KEY);
    }
    
    /**
     * Clears both context and package signature so a reused object does not carry a stale context
     * into a later, unrelated event.
     */
    public static void removeTelemetryAttributes(BbObject obj) {
    	obj.getBbAttributes().removeBbAttribute(EVENT_CONTEXT_KEY);
    	obj.getBbAttributes().removeBbAttribute(PACKAGE_SIG_KEY);
    }
    
    /**
     * The constructor is protected, so callers share this one instance through the factory.
     */
    public final static IFactory<ContentLifecycleEventManager> Factory = SingletonFactory.getFactory(new ContentLifecycleEventManager());
    
    /**
     * Constructor
     */
    protected ContentLifecycleEventManager()
    {
        super();
    }

    /**
     * Fires an event to be handled by listeners interested in the
     * beforeUpdate event.
     * @param content The Content to be updated
     */
    public void fireBeforeUpdate(Content content)
    {
        // Only afterPersist passes an original Content; the other events pass null as oldContent.
        fireEvent(null, content, EventType.BeforeUpdate);
    }

    /**
     * Fires an event to be handled by listeners interested in the
     * afterPersist event.
     * @param oldContent The existing Content
     * @param newContent The persisted Content
     */
    public void fireAfterPersist(Content oldContent, Content  newContent)
    {
        fireEvent(oldContent, newContent, EventType.AfterPersist);
    }

    /**
     * Fires an event to be handled by listeners interested in the
     * beforeRemove event.
     * @param content The Content to be removed
     */
    public void fireBeforeRemove(Content  content)
    {
        fireEvent(null, content, EventType.BeforeRemove);
    }

    /**
     * Fires an event to be handled by listeners interested in the
     * afterRemove event.
     * @param content The Content that has been removed
     */
    public void fireAfterRemove(Content content)
    {
        fireEvent(null, content, EventType.AfterRemove);
    }

    /**
     * Calls the actual ContentLifecyleEventListeners associated with the given
     * ContentLifecycle event type.
     */
    private void fireEvent(Content oldContent, Content newContent, EventType eventType)
    {
        // A null Content fires nothing, so no listener ever sees a null persistedContent or
        // removedContent.
        if (null == newContent) {
            return;
        }
        // Listeners are called in the order getHandlers returns them; one listener's failure does
        // not stop the rest.
        Collection<ContentLifecycleEventListener> listeners =  getHandlers();
        for (ContentLifecycleEventListener listener : listeners) {
            try {
                // A new EventType constant needs a case here, or that event silently reaches no
                // listener.
                switch (eventType) {
                    case BeforeUpdate:
                        listener.beforeUpdate(newContent);
                        break;
                    case AfterPersist:
                        listener.afterPersist(oldContent, newContent);
                        break;
                    case BeforeRemove:
                        listener.beforeRemove(newContent);
                        break;
                    case AfterRemove:
                        listener.afterRemove(newContent);
                        break;
                }
            } catch (Throwable e) {
                // Thread death is checked first so a thread being stopped is not swallowed and
                // logged as a listener failure.
                ExceptionUtil.checkForThreadDeath(e);
                Id courseId = newContent.getCourseId();
                // A Content with no course still logs, with the text "null" in place of the course
                // id.
                String courseIdStr = courseId == null ? "null" : courseId.toExternalString();
                String msg = String.format("Listener failed for course %s, content %s", courseIdStr, newContent.getTitle());
                LogServiceFactory.getInstance().logError(msg, e);
            }
        }
    }

    /**
     * Ties this manager to the extension point, so only listeners registered under that identifier
     * are loaded.
     */
    @Override
    protected String getExtensionName()
    {
        return ContentLifecycleEventListener.EXTENSION_POINT;
    }

    /**
     * The type of Content event that can be fired.
     */
    private static enum EventType { BeforeUpdate, AfterPersist, BeforeRemove, AfterRemove }

}
