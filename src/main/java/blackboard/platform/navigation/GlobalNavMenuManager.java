package blackboard.platform.navigation;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.navigation.GlobalNavMenuSection;
import blackboard.data.navigation.GlobalNavMenuShortcut;
import blackboard.persist.Id;
import blackboard.platform.navigation.impl.GlobalNavMenuManagerImpl;

import java.util.List;

/**
 * Manager for the global navigation menu; callers obtain the shared implementation through
 * Factory.
 */
public interface GlobalNavMenuManager 
{
  
  /**
   * The Factory for a GlobalNavMenuManager object
   */
  public static IFactory<? extends GlobalNavMenuManager> Factory = SingletonFactory.getFactory(GlobalNavMenuManagerImpl.class);
  
  /**
   * Get the MenuSections for a user
   */
  public List<GlobalNavMenuSection> getMenuSections(Id userId);
  
  /**
   * Get the MenuShortcuts for a user
   */
  public List<GlobalNavMenuShortcut> getMenuShortcuts(Id userId);
  
  /**
   * Setup any necessary menu components
   */
  public void setupMenuComponents(Id userId);
}
