/*
 * Publishes the page attributes a JSP needs to render the cookie disclosure plugin: whether it is
 * enabled, the plugin's URI stem, and a nonce parameter. The plugin is looked up by the vendor and
 * handle constants and counts as enabled only when its status is AVAILABLE.
 */
package blackboard.platform.security;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.PlugInUtil;

import javax.servlet.jsp.PageContext;

/**
 * This class is a helper that sets variables related to the Cookie Disclosure plugin in the provided
 * PageContext.
 */
public class CookieDisclosureHelper
{
  public static final String HANDLE = "cookie-disclosure";
  public static final String VENDOR = "bb";
  public static final String NONCE_ID = "blackboard.plugin.cookieDisclosure";

  public static void setLoginPageSupport(PageContext pageContext)
  {
    // Starts false, so a missing plugin leaves the feature reported as disabled.
    boolean isCookieDisclosureEnabled = false;
    try
    {
      PlugIn plugIn = PlugInManagerFactory.getInstance().getPlugIn(VENDOR, HANDLE);
      if (null != plugIn)
      {
        Context bbCtxt = ContextManagerFactory.getInstance().getContext();
        isCookieDisclosureEnabled = plugIn.getStatus() == PlugIn.Status.AVAILABLE;
        if (isCookieDisclosureEnabled)
        {
          String b2URLBase = PlugInUtil.getUriStem(plugIn, bbCtxt.getVirtualInstallation());
          pageContext.setAttribute("b2URLBase", b2URLBase);

          String nonceIdParameter;

          // Unboxed directly, so the page is expected to have set this attribute before the call.
          Boolean isLoginPage = (Boolean)  pageContext.getAttribute("isloginPage");
          if (isLoginPage)
          {
            // The login page gets a fixed value instead of a session-bound nonce.
            nonceIdParameter = NonceUtil.NONCE_KEY + "=login";
          }
          else
          {
            // Get the context path from the b2URLBase by dropping its trailing character
            String contextPath = b2URLBase.substring(0, b2URLBase.length()-1);
            nonceIdParameter = NonceUtil.NONCE_KEY + "=" + NonceUtil.create(bbCtxt.getSession(), NONCE_ID, contextPath);
          }
          pageContext.setAttribute("nonceIdParameter", nonceIdParameter);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and swallowed; the flag below is still published with whatever value
      // it had reached before the exception.
      LogServiceFactory.getInstance().logError("Error during cookie disclosure components setting.", e);
    }
    pageContext.setAttribute("isCookieDisclosuredEnabled", isCookieDisclosureEnabled);
  }
}
