/*
 * Pairs a Tab with the NavigationItemControl named by its handle and answers what a page needs to
 * know: label, link target, availability and access. The private constructor makes createInstance
 * the only way to build one. It creates the navigation item control only when the tab has a
 * non-empty handle, so every branch that calls _nic depends on that handle being set.
 */
package blackboard.data.navigation;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is the interface to the tab object. It provides
 * the URL and name access methods.
 */
public final class TabControl 
{
    private final Tab _tab;
    private final NavigationItemControl _nic;

    private TabControl(Tab t, NavigationItemControl nic)
    {
        _tab = t;
        _nic = nic;
    }


    public String getLabel()
    {
      return _tab.getLabel();
    }

    public String getUrl()
    {
        // APPLICATION tabs need a handle, because that is the only case in which createInstance
        // sets _nic.
        if (_tab.getType() == Tab.Type.APPLICATION)
        {
            return _nic.getUrl();
        }
        else if (_tab.getType() == Tab.Type.MODULES)
        {
          // MODULES tabs link to the portal tab action, passing the tab's external id string as
          // tabId.
          return "/webapps/portal/execute/tabs/tabAction?tabId="+ _tab.getId().toExternalString();
        }
        else
        {
            return _tab.getUrl();
        }
    }

    public boolean isAvailable()
    {

      boolean value = _tab.getIsEnabled();
      // Only a tab linked to a navigation item also needs that item to be system-available.
      // Otherwise the enabled flag alone decides.
      if (_tab.getNavigationItemHandle() != null
          && _tab.getNavigationItemHandle().length() != 0)
      {
        value &= _nic.isSystemAvailable();
      }
      return value;
    }

    public boolean userHasAccess(HttpServletRequest req)
    {
      boolean value = _tab.getIsEnabled();
      // Application and admin tabs also require the navigation item's access check on top of the
      // enabled flag. Every other tab only needs to be enabled.
      if (_tab.getType() == Tab.Type.APPLICATION || _tab.isAdminTab())
      {
        value &= _nic.userHasAccess();
      }
      return value;
    }

    public static TabControl createInstance(Tab t) throws PersistenceException, KeyNotFoundException
    {
      NavigationItemControl nic = null;
      if (t.getNavigationItemHandle() != null && !t.getNavigationItemHandle().equals(""))
      {
        nic = NavigationItemControl.createInstance(t.getNavigationItemHandle());
      }
      return new TabControl(t, nic);
    }
}
