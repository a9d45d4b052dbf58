/*
 * Persists a parent navigation item and two children whose family is the parent's handle, then
 * checks that loading children filtered by component type returns only the menu item while a later
 * load of all children still returns both. The helper builds and saves each item, and the
 * nanoTime-based handle keeps each run's rows apart from earlier ones.
 */
package blackboard.data.navigation;

import static org.junit.Assert.assertEquals;

import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * The children of a navigation item are loaded all together or by component type.
 */
public class NavigationItemControlTest
{
  /**
   * Builds a navigation item labelled with its own handle and with an empty application, then
   * persists it. A child is tied to its parent only through the family argument, which callers set
   * to the parent's handle.
   */
  private static NavigationItem item(String handle, String family, NavigationItem.ComponentType type) throws Exception
  {
    NavigationItem ni = new NavigationItem();
    ni.setInternalHandle(handle);
    ni.setFamily(family);
    ni.setApplication("");
    ni.setLabel(handle);
    ni.setComponentType(type);
    NavigationItemDbPersister.Default.getInstance().persist(ni);
    return ni;
  }

  @Test
  public void childrenByComponentTypeLeaveAllChildrenToLoad() throws Exception
  {
    TestProgram.start();
    String handle = "nav_test_" + System.nanoTime();
    NavigationItem parent = item(handle, NavigationItem.NO_FAMILY, NavigationItem.ComponentType.SYSTEM_ENTRY);
    item(handle + "_menu", handle, NavigationItem.ComponentType.MENU_ITEM);
    item(handle + "_child", handle, NavigationItem.ComponentType.CHILD);

    NavigationItemControl control = NavigationItemControl.createInstance(parent);
    // The type-filtered load runs first on the same control, so the next assertion shows it does
    // not stand in for the full child list: one MENU_ITEM matches here, but both children must
    // still come back below.
    assertEquals(1, control.loadChildrenByfamilyAndComponentType(NavigationItem.ComponentType.MENU_ITEM).size());
    assertEquals(2, control.loadChildren().size());
  }
}
