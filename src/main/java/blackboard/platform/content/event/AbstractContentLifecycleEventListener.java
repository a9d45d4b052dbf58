package blackboard.platform.content.event;

import blackboard.data.content.Content;

/**
 * The base class for implementing ContentLifecycle events.
 * <p>
 * The convenience methods provided by this class make the base Bb class
 * implementations generic enough so that you can override implement only
 * a subset of {@link ContentLifecycleEventListener} methods.
 *
 */
public abstract class AbstractContentLifecycleEventListener implements ContentLifecycleEventListener
{

  /**
   * This method is invoked just before a persisted Content is updated.
   * @see blackboard.platform.content.event.ContentLifecycleEventListener#beforeUpdate(blackboard.data.content.Content)
   */
  public void beforeUpdate(Content content) throws Exception
  {
  }

  /**
   * This method is invoked just after a Content is persisted.
   * @param originalContent The original Content, prior to persistence. This will be null if the Content was newly-created.
   * @param persistedContent The persisted Content
   * @see blackboard.platform.content.event.ContentLifecycleEventListener#afterPersist(blackboard.data.content.Content, blackboard.data.content.Content)
   */
  public void afterPersist(Content originalContent, Content persistedContent) throws Exception
  {
  }

  /**
   * This method is invoked just before an existing Content is removed.
   * @see blackboard.platform.content.event.ContentLifecycleEventListener#beforeRemove(blackboard.data.content.Content)
   */
  public void beforeRemove(Content removedContent) throws Exception
  {
  }

  /**
   * This method is invoked just after a Content is removed.
   * @see blackboard.platform.content.event.ContentLifecycleEventListener#afterRemove(blackboard.data.content.Content)
   */
  public void afterRemove(Content removedContent) throws Exception
  {
  }

}
