/*
 * Fires an event at every handler registered under an extension name. The static fireEvent builds
 * a short-lived manager bound to that name. The manager fetches the handlers from the extension
 * registry and passes each one to the caller's strategy, in the collection's order.
 */
package blackboard.platform.events;

import java.util.Collection;

public class SimpleEventManager<T extends EventHandler> extends BaseEventManager<T>
{
  private String _extensionName;
    
  private SimpleEventManager(String extensionName)
  {
    super();
    _extensionName= extensionName;
  }
  
  public static final <E extends EventHandler> void fireEvent(String extensionName, 
                                                              EventStrategy<E> strategy)
  {
    SimpleEventManager<E> em = new SimpleEventManager<E>(extensionName);
    em.fireEvent(strategy);
    
  }

  @Override
  protected String getExtensionName()
  {
    return _extensionName;
  }
  
  public interface EventStrategy<T>
  {
    void fireEvent(T handler);
  }
  
  public void fireEvent(EventStrategy<T> strategy)
  {
    Collection<T> listeners = getHandlers();
    
    for (T listener : listeners) {
      strategy.fireEvent(listener);
    }
  }
}
