package blackboard.platform.security;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.persist.EntitlementDbLoader;
import blackboard.platform.ultra.UltraUiManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Used for communicating with security's data layer.
 */
public class SecurityDbUtil
{
  private static final String BUNDLE_KEY = "security";

  /**
   * System setting that determines whether account creation is allowed
   */
  public static final String ACCOUNT_CREATION = "user_creation";

  /**
   * Get an instance of a EntitlementDbLoader
   * 
   * @return an EntitlementDbLoader instance
   */
  public static EntitlementDbLoader getEntitlementDbLoader()
  {
    try
    {
      // The checked loader failure is rethrown unchecked so callers need not declare
      // PersistenceException.
      return EntitlementDbLoader.Default.getInstance();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * get the configured name of the software system.
   * 
   * @param req the request being serviced
   * @return the name of the system
   */
  public static String getSoftwareTitle(HttpServletRequest req)
  {
    String softwareTitle = null;
    ContextManager ctxMgr = null;

    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      // The context is bound from the request only for the license lookup, and the finally block
      // releases it even when the lookup throws.
      ctxMgr.setContext(req);

      softwareTitle = LicenseManagerFactory.getInstance().getLongProductName();
    }
    catch (Exception e)
    {
      // Any failure, including one from the license lookup, surfaces with the same
      // context-unavailable message, and the cause is not kept.
      throw new RuntimeException(BundleManagerFactory.getInstance().getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable"));
    }
    finally
    {
      if (ctxMgr != null)
      {
        ctxMgr.releaseContext();
      }
    }

    // Falls back to a fixed title when the license gives no product name.
    if (softwareTitle == null)
    {
      softwareTitle = "Blackboard";
    }

    return softwareTitle;
  }

  /**
   * Returns whether direct entry into the portal is enabled.
   * 
   * @return true if portal direct entry is enabled, false otherwise or on error
   */
  public static boolean getPortalDirectEntry()
  {
    //never allow entry into the portal via direct entry when using the Ultra UI
    if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
      return false;
    
    boolean direct = false;
    // Registry errors are logged and the setting is treated as disabled.
    try
    {
      direct = blackboard.data.registry.SystemRegistryUtil.getBoolean("portal_direct_entry", false);
    }
    catch (Exception pe)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", pe);
    }

    return direct;
  }

  /**
   * Returns the value of the guest allow indicator.
   * 
   * @return whether a guest is allowed into the system
   */
  public static boolean getGuestAllowed()
  {
    ContextManager ctxMgr = null;
    Context ctx = null;
    boolean guestAllowed = false;
    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext();
      // With no current context, guest access is reported as not allowed and the registry is not
      // read. This method only reads an existing context and never sets or releases one.
      if (ctx == null)
        return false;

      guestAllowed = blackboard.data.registry.SystemRegistryUtil.getBoolean("ovr_allow_guest", false);
    }
    catch (Exception exc)
    {
      throw new RuntimeException(BundleManagerFactory.getInstance().getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable"));
    }

    return guestAllowed;
  }

  /**
   * get the value of the account creation property.
   * 
   * @return true if the new account link should be displayed on the login page, false if not.
   */
  public static boolean getCreateAccountAllowed()
  {
    // There is no context check here, unlike the neighbouring getters. The setting defaults to
    // false when unset.
    return blackboard.data.registry.SystemRegistryUtil.getBoolean(ACCOUNT_CREATION, false);
  }

  /**
   * get the value of the retrieve password property.
   * 
   * @return true if the retrieve password link should be displayed on the login page,
   *         false if not.
   */
  public static boolean getRetrievePasswordAllowed()
  {
    ContextManager ctxMgr = null;
    Context ctx = null;
    boolean retrieveAllowed = false;
    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext();

      // With no current context the link is reported as hidden and the registry is not read.
      if (ctx == null)
        return false;

      retrieveAllowed = blackboard.data.registry.SystemRegistryUtil.getBoolean(
          "inst_lost_password_ind", false);
    }
    catch (Exception exc)
    {
      throw new RuntimeException(BundleManagerFactory.getInstance().getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable"));
    }

    return retrieveAllowed;
  }

  /**
   * get the url for forgot or retrieve password functionality.
   * 
   * @return url to the page that allows user to submit request to forgot their
   *         password
   */
  public static String getForgotPasswordUrl()
  {
    ContextManager ctxMgr = null;
    Context ctx = null;
    String url = null;

    try
    {
      ctxMgr = ContextManagerFactory.getInstance();
      ctx = ctxMgr.getContext();

      // Returns null with no current context, and also when the registry has no value.
      if (ctx == null)
        return null;

      url = blackboard.data.registry.SystemRegistryUtil.getString("url_to_request_password", null);
    }
    catch (Exception exc)
    {
      throw new RuntimeException(BundleManagerFactory.getInstance().getBundle(BUNDLE_KEY)
          .getString("security.context.mgr.unavailable"));
    }

    return url;
  }
}
