package blackboard.portal.servlet;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.portal.data.Channel;
import blackboard.portal.data.Layout;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.persist.ChannelDbLoader;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.ModuleDbLoader;
import blackboard.portal.persist.ModuleLayoutDbLoader;
import blackboard.portal.persist.ModuleTypeDbLoader;
import blackboard.portal.persist.PortalExtraInfoDbLoader;
import blackboard.portal.persist.PortalExtraInfoDbPersister;
import blackboard.util.Base64Codec;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public class PortalUtil
{
  /**
   * Request attribute key under which the current ModuleLayout is stored; the PageContext and
   * ServletRequest setters share it, so a value set through either is visible to both getters.
   */
  private static final String MODULE_LAYOUT_REQUEST_TOKEN = "blackboard.portal.data.ModuleLayout";

  /** Request key used to retrieve a reference to the current {@link Module} instance */
  public static final String MODULE_REQUEST_TOKEN = "blackboard.portal.data.Module";

  private static final String MODULE_TYPE_REQUEST_TOKEN = "blackboard.portal.data.ModuleType";

  /** Request key used to retrieve a reference to the current {@link PortalRequestContext} instance */
  private static final String PORTAL_REQUEST_CONTEXT_REQUEST_TOKEN = "blackboard.portal.servlet.PortalRequestContext";

  /** Request key used to retrieve a reference to the current {@link ModuleCustomizationContext} instance */
  private static final String MODULE_CUSTOMIZATION_CONTEXT_REQUEST_TOKEN = "blackboard.portal.servlet.ModuleCustomizationContext";
  /**
   * Milliseconds, used for both the connect and the read timeout, so one slow remote host can
   * stall a caller for up to about 10 seconds in total.
   */
  private static final int CONNECTION_TIMEOUT = 5000;

  /**
   * Saves a portal item with several options
   *
   * @param pei
   * @throws PersistenceException
   */
  public static void savePortalExtraInfo(final PortalExtraInfo pei)
      throws PersistenceException
  {
    // Any failure, including a ValidationException from the persister, is rethrown as a
    // PersistenceException, so callers see only one checked exception type.
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
      // The persist runs inside a named transaction on a connection supplied by the manager; pei
      // must be final to be captured by the anonymous class.
      connMgr.performTransaction(new DatabaseTransaction("PortalUtil.savePortalExtraInfo") {
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          PortalExtraInfoDbPersister.Default.getInstance().persist(pei, con);
        }
      });

    }
    catch (Exception e)
    {
      throw new PersistenceException("Error persisting portal item.", e);
    }
  }

  /**
   * Load PortalExtraInfo from Id.
   *
   * @param  moduleId Id of PortalExtraInfo
   * @param  portalViewerId Id of the portal viewer
   * @return PortalExtraInfo defined by the identifier
   * @throws PersistenceException
   */
  public static PortalExtraInfo loadPortalExtraInfo(Id moduleId, Id portalViewerId) throws PersistenceException
  {
    // Never returns null: a missing row yields a new, unsaved PortalExtraInfo carrying just the
    // ids asked for.
    PortalExtraInfo pei = null;
    try
    {
      pei = PortalExtraInfoDbLoader.Default.getInstance().loadByCompositeId(moduleId, portalViewerId);
    }
    catch (KeyNotFoundException e)
    {
      // When a viewer-specific row is missing, the module-wide row (null viewer) is copied as a
      // starting point and then rebound to this viewer.
      if (portalViewerId != null)
      {
        PortalExtraInfo peiModule = null;
        try
        {
          peiModule = PortalExtraInfoDbLoader.Default.getInstance().loadByCompositeId(moduleId, null);
          pei = new PortalExtraInfo(peiModule);
          pei.setPortalViewerId(portalViewerId);
        }
        catch (KeyNotFoundException e1)
        {
          // Neither a viewer row nor a module-wide row exists, so an empty record keyed to both
          // ids is built.
          pei = new PortalExtraInfo();
          pei.setModuleId(moduleId);
          pei.setPortalViewerId(portalViewerId);
        }
      }
      else
      {
        // With a null viewer there is no wider fallback; an empty module-level record is returned.
        pei = new PortalExtraInfo();
        pei.setModuleId(moduleId);
      }
    }

    return pei;
  }

  /**
   * Looks up the record by module, viewer and folder; a miss returns a new record with all three
   * keys set and does not fall back to the module-wide row.
   */
  public static PortalExtraInfo loadPortalExtraInfo(Id moduleId, Id portalViewerId, String folderName)
      throws PersistenceException
  {
    PortalExtraInfo pei = null;
    try
    {
      pei = PortalExtraInfoDbLoader.Default.getInstance().loadByCompositeId(moduleId, portalViewerId, folderName);
    }
    catch (KeyNotFoundException e)
    {
      pei = new PortalExtraInfo();
      pei.setModuleId(moduleId);
      pei.setPortalViewerId(portalViewerId);
      pei.setFolderName(folderName);
    }

    return pei;
  }

  /**
   * A module is customizable only if its type names a non-empty admin JSP and the module's admin
   * flag is set; a null admin JSP would throw here.
   */
  public static boolean isModuleCustomizable(Module m, ModuleType mt)
  {
    boolean val = !mt.getAdminJsp().equals("") && m.getAdminInd();
    return val;
  }

  /**
   * Stores current ModuleLayout in specified request.
   *
   * @param ml ModuleLayout
   * @param pageContext PageContext
   */
  public static void setModuleLayout(ModuleLayout ml, PageContext pageContext)
  {
    // Request scope is used so that included pages handling the same request can read the value
    // back.
    pageContext.setAttribute(PortalUtil.MODULE_LAYOUT_REQUEST_TOKEN, ml, PageContext.REQUEST_SCOPE);
  }

  /**
   * Stores current ModuleLayout in specified request.
   *
   * @param  ml ModuleLayout
   * @param  req ServletRequest
   */
  public static void setModuleLayout(ModuleLayout ml, ServletRequest req)
  {
    req.setAttribute(PortalUtil.MODULE_LAYOUT_REQUEST_TOKEN, ml);
  }

  /**
   * Returns ModuleLayout from specified page context.
   *
   * @param pageContext PageContext
   */
  public static ModuleLayout getModuleLayout(PageContext pageContext)
  {
    return (ModuleLayout)pageContext.getAttribute(PortalUtil.MODULE_LAYOUT_REQUEST_TOKEN, PageContext.REQUEST_SCOPE);
  }

  /**
   * Stores current Module in specified request.
   *
   * @param md Module
   * @param pageContext PageContext
   */
  public static void setModule(Module md, PageContext pageContext)
  {
    pageContext.setAttribute(PortalUtil.MODULE_REQUEST_TOKEN, md, PageContext.REQUEST_SCOPE);
  }

  /**
   * Stores current Module in specified request.
   *
   * @param  md Module
   * @param  req ServletRequest
   */
  public static void setModule(Module md, ServletRequest req)
  {
    req.setAttribute(PortalUtil.MODULE_REQUEST_TOKEN, md);
  }

  /**
   * Returns Module from specified page context.
   *
   * @param pageContext Pagecontext
   */
  public static Module getModule(PageContext pageContext)
  {
    return (Module)pageContext.getAttribute(PortalUtil.MODULE_REQUEST_TOKEN, PageContext.REQUEST_SCOPE);
  }

  /**
   * Returns Module from specified request.
   *
   * @param request ServletRequest containing a Module instance.
   * @return Module instance from specified ServletRequest.
   */
  public static Module getModule(ServletRequest request)
  {
    return (Module)request.getAttribute(PortalUtil.MODULE_REQUEST_TOKEN);
  }

  /**
   * Stores current ModuleType in specified request.
   *
   * @param mt ModuleType
   * @param pageContext PageContext
   */
  public static void setModuleType(ModuleType mt, PageContext pageContext)
  {
    pageContext.setAttribute(PortalUtil.MODULE_TYPE_REQUEST_TOKEN, mt, PageContext.REQUEST_SCOPE);
  }

  /**
   * ServletRequest variant of the setter above; it stores under the same key, so
   * getModuleType(PageContext) sees the value.
   */
  public static void setModuleType(ModuleType mt, ServletRequest req)
  {
    req.setAttribute(PortalUtil.MODULE_TYPE_REQUEST_TOKEN, mt);
  }

  /**
   * Returns ModuleType from specified page context.
   *
   * @param pageContext PageContext
   */
  public static ModuleType getModuleType(PageContext pageContext)
  {
    return (ModuleType)pageContext.getAttribute(PortalUtil.MODULE_TYPE_REQUEST_TOKEN, PageContext.REQUEST_SCOPE);
  }

  /**
   * Stores current PortalRequestContext in specified request.
   *
   * @param  prc Base portal request context
   * @param  pageContext PageContext
   */
  public static void setPortalRequestContext(PortalRequestContext prc, PageContext pageContext)
  {
    pageContext
        .setAttribute(PortalUtil.PORTAL_REQUEST_CONTEXT_REQUEST_TOKEN, prc, PageContext.REQUEST_SCOPE);
  }

  /**
   * Stores current PortalRequestContext in specified ServletRequest
   *
   * @param prc the portal request context
   * @param req the ServletRequest to store the value in
   */
  public static void setPortalRequestContext(PortalRequestContext prc, ServletRequest req)
  {
    req.setAttribute(PortalUtil.PORTAL_REQUEST_CONTEXT_REQUEST_TOKEN, prc);
  }

  /**
   * Returns PortalRequestContext from specified page context.
   *
   * @param  pageContext PageContext
   * @return PortalRequestContext stored in pageContext
   */
  public static PortalRequestContext getPortalRequestContext(PageContext pageContext)
  {
    return (PortalRequestContext)pageContext.getAttribute(PortalUtil.PORTAL_REQUEST_CONTEXT_REQUEST_TOKEN,
        PageContext.REQUEST_SCOPE);
  }

  /**
   * Returns PortalRequestContext from specified ServletRequest
   *
   * @param req Servletrequest to obtain PortalRequestContext from
   * @return PortalRequestContext stored in req
   */

  public static PortalRequestContext getPortalRequestContext(ServletRequest req)
  {
    return (PortalRequestContext)req.getAttribute(PortalUtil.PORTAL_REQUEST_CONTEXT_REQUEST_TOKEN);
  }

  /**
   * Stores under the same request-scope key as the HttpServletRequest overload, so either getter
   * can read it.
   */
  public static void setModuleCustomizationContext(ModuleCustomizationContext mc,
      PageContext pageContext)
  {
    pageContext.setAttribute(PortalUtil.MODULE_CUSTOMIZATION_CONTEXT_REQUEST_TOKEN, mc,
        PageContext.REQUEST_SCOPE);
  }

  /**
   * Places ModuleCustomizationContext in the request for JSP requests
   *
   * @param mc the context object
   * @param req the request to store the object in
   */
  public static void setModuleCustomizationContext(ModuleCustomizationContext mc,
      HttpServletRequest req)
  {
    req.setAttribute(PortalUtil.MODULE_CUSTOMIZATION_CONTEXT_REQUEST_TOKEN, mc);
  }

  /**
   * Returns null when nothing has been stored for this request.
   */
  public static ModuleCustomizationContext getModuleCustomizationContext(PageContext pageContext)
  {
    return (ModuleCustomizationContext)pageContext.getAttribute(
        PortalUtil.MODULE_CUSTOMIZATION_CONTEXT_REQUEST_TOKEN, PageContext.REQUEST_SCOPE);
  }

  /**
   * Extracts ModuleCustomizationContext from JSP-based requests
   *
   * @param request the request to extract the value from
   * @return the ModuleCustomizationContext instance in the request, if any
   */
  public static ModuleCustomizationContext getModuleCustomizationContext(ServletRequest request)
  {
    return (ModuleCustomizationContext)request
        .getAttribute(PortalUtil.MODULE_CUSTOMIZATION_CONTEXT_REQUEST_TOKEN);
  }

  /**
   * Loads the content located at a url into a String
   * @param strUrl
   * @return the loaded content; an empty string is returned if loading fails.
   */
  public static String loadUrlBody(String strUrl)
  {
    // Declared outside the try so the finally block can close it even when the URL or the read
    // fails.
    BufferedReader in = null;

    try
    {
      in = new BufferedReader(new InputStreamReader(openWithTimeouts(new URL(strUrl)).getInputStream()));
      // The whole body is read into memory. Characters are decoded with the platform default
      // charset, and connect and read are each bounded by CONNECTION_TIMEOUT.
      return FileUtilEx.readWholeString(in);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("There is an exception in loadUrlBody=", e);
      // Failures are logged and mapped to an empty string, so callers cannot tell an empty body
      // from a failed fetch.
      return "";
    }
    finally
    {
      IOUtil.silentClose(in);
    }
  }

  /**
   * Returns an input stream for the given URL.
   * <br>
   * In order to help guaranty a uniform treatment of URL's, spaces in the URL String
   * are replaced by '+'.  FYI URL's should not have spaces - its just that
   * some do and some browsers do not mind these spaces.
   *
   * @param  url resource URL, e.g. http://www.host.example
   * @return URL's input stream
   * @throws  IOException  for problems retrieving the URL's input stream
   */
  public static InputStream loadStreamForUrl(String url) throws IOException, MalformedURLException
  {
    // replace any spaces with '+'
    return openWithTimeouts(new URL(url.replace(' ', '+'))).getInputStream();
  }

  private static URLConnection openWithTimeouts(URL url) throws IOException
  {
    URLConnection conn = url.openConnection();
    // Without these timeouts an unresponsive host could block the calling thread indefinitely.
    conn.setConnectTimeout(CONNECTION_TIMEOUT);
    conn.setReadTimeout(CONNECTION_TIMEOUT);
    return conn;
  }

  /**
   * Loads the content located specified url
   *
   * @param strUrl The url of the content
   * @param strUser String value of the user login name or id
   * @param strPass String value of the password
   * @return The loaded content in a string
   * @throws IOException
   */
  public static String loadUrlBodyWithBasicAuth(String strUrl, String strUser, String strPass)
      throws IOException, MalformedURLException
  {
    BufferedReader br = null;
    try
    {
      URLConnection uConnection = openWithTimeouts(new URL(strUrl));
      // The credentials are joined as user:password and Base64-encoded as UTF-8, which is the HTTP
      // Basic scheme. A null user or password becomes the text "null".
      final String unencodedString = strUser + ":" + strPass;
      // The encoding runs inside doPrivileged so it does not depend on the permissions of the
      // calling code.
      String strRequestValue = (String)AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run()
        {
          return "Basic " + Base64Codec.encode(unencodedString, "UTF-8"); 
        }
      });
      uConnection.setRequestProperty("Authorization", strRequestValue);
      // Unlike loadUrlBody, I/O errors propagate to the caller here instead of becoming an empty
      // string.
      br = new BufferedReader(new InputStreamReader(uConnection.getInputStream()));
      return FileUtilEx.readWholeString(br);
    }
    finally
    {
      IOUtil.silentClose(br);
    }
  }

  /**
   * If the passed-in {@link ModuleType} specifies a {@link PlugIn},
   * then the {@link ServletContext} for the webapp associated with the {@link PlugIn} is returned.<br/>
   * <br/>
   * Otherwise the {@link ServletContext} of the module type's webapp context is returned, or that of
   * /webapps/portal if no webapp context is set.<br/>
   *
   * @param ctx the ServletContext to use as reference to locate the target context
   * @param mt the input ModuleType
   * @return the ServletContext for the plugin if a plugin is specified.  Otherwise, the ServletContext of the webapp context or of the portal.
   */
  public static ServletContext getTargetContext(ServletContext ctx, ModuleType mt)
      throws ServletException
  {

    String webappContext = mt.getWebappContext();

    // A plug-in id takes precedence over any webapp context that is also set on the module type.
    if (mt.getPlugInId().isSet())
    {
      PlugInManager pluginMngr;
      try
      {
        pluginMngr = PlugInManagerFactory.getInstance();
      }
      catch (Exception e)
      {
        throw new ServletException("Could not retrieve PlugInManager", e);
      }
      PlugIn pi = pluginMngr.getPlugIn(mt.getPlugInId());
      String strPlugInCtx = PlugInUtil.getUriStem(pi.getVendorId(), pi.getHandle());
      // ServletContext.getContext may return null when cross-context access is not permitted or
      // the path is unknown, so callers should handle a null result.
      ctx = ctx.getContext(strPlugInCtx);
    }
    else if (null != webappContext && webappContext.length() > 0)
    {
      ctx = ctx.getContext(mt.getWebappContext());
    }
    else
    {
      // Fallback when the module type names neither a plug-in nor a webapp context.
      ctx = ctx.getContext("/webapps/portal");
    }
    return ctx;
  }

  public static String getModuleViewContents(ServletContext sCtx, Context ctx,
      HttpServletRequest req, HttpServletResponse res)
  {
    String contents = "";

    try
    {
      ////First we load the request objects
      String modIdIn = req.getParameter("modId");
      String tabIdIn = req.getParameter("tabId");

      ////Get TypedIds of request objects
      Id moduleId = Id.generateId(Module.DATA_TYPE, modIdIn);
      // A missing tabId parameter gives null and throws here, while an empty one falls back to the
      // fixed tab id "_1_1".
      if (tabIdIn.equals(""))
        tabIdIn = "_1_1";
      Id tabId = Id.generateId(Tab.DATA_TYPE, tabIdIn);

      ////Get Module, ModuleLayout
      LayoutDbLoader ll = LayoutDbLoader.Default.getInstance();
      ModuleDbLoader mdl = ModuleDbLoader.Default.getInstance();
      ModuleLayoutDbLoader mlLoader = ModuleLayoutDbLoader.Default.getInstance();
      ModuleTypeDbLoader mtLoader = ModuleTypeDbLoader.Default.getInstance();

      Layout layout = null;
      try
      {
        // The user's own layout for the tab is tried first, then the tab's default layout; if both
        // fail the request fails.
        layout = ll.loadByUserIdAndTabId(ctx.getUserId(), tabId);
      }
      catch (Exception e)
      {
        try
        {
          layout = ll.loadDefaultByTabId(tabId);
        }
        catch (Exception ex)
        {
          throw new RuntimeException(ex.getMessage(),ex);
        }
      }
      Module m = mdl.heavyLoadById(moduleId);
      ModuleType mt = mtLoader.loadByExtRef(m.getModuleTypeExtRef());

      ModuleLayout ml = null;

      try
      {
        // A module need not sit in this layout; in that case ml stays null and is still passed to
        // the module class.
        ml = mlLoader.loadByLayoutIdAndModuleId(layout.getId(), m.getId());
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logDebug("Asynchronously loading module not in a layout", e);
      }

      // instantiate the ModuleClass through the context class loader
      ModuleClass moduleClass = (ModuleClass)Class.forName(mt.getClassName(),true,Thread.currentThread().getContextClassLoader()).newInstance();
      moduleClass.setModuleLayout(ml);
      moduleClass.setModule(m);
      moduleClass.setModuleType(mt);

      contents = moduleClass.getModuleBody(sCtx, req, res);
    }
    catch (Exception e)
    {
      // Every checked failure, including a missing module or class, is wrapped unchecked, so this
      // method never returns a partial body.
      throw new RuntimeException(e.getMessage(),e);
    }
    return contents;
  }

  /**
   * Shows a simple ajax-powered area for the given module while we're waiting on it to refresh itself.
   *
   * @param  out         Where to print out the content to
   * @param  moduleClass The module to refresh
   * @param  request     Current request whose parameters are passed on to the ajax call
   * @param  tabId       Id of the current tab
   * @throws IOException
   */
  public static void displayPleaseWait(Writer out,
      ModuleClass moduleClass, HttpServletRequest request, String tabId)  throws IOException
  {
    Module m = moduleClass.getModule();
    // Every request parameter is forwarded unencoded after the fixed action, modId and tabId, so a
    // request that already carries modId or tabId sends that key twice.
    Enumeration<String> parameterKeys = request.getParameterNames();
    StringBuilder parameters = new StringBuilder("action=refreshAjaxModule&modId=").append(m.getId().toExternalString()).
    append("&tabId=").append(tabId);
    while (parameterKeys.hasMoreElements())
    {
      String key = parameterKeys.nextElement();
      parameters.append("&").append(key).append("=").append(request.getParameter(key));
    }

    String divId = "div" + m.getId().toExternalString();
    // getBundle returns null on failure, which would make the getString call below throw.
    BbResourceBundle bundle = getBundle("portal_view");
    String waitMsg = bundle.getString("portalUtil.pleaseWaitMsg");
    // Renders a placeholder div and then posts to tabAction after window load; on success the div
    // is filled from the contents element of the XML reply, the form buildXMLForModuleBody
    // produces.
    String output =
    new StringBuilder("<div id=\"" + divId + "\">" + waitMsg + "</div>\n").
        append("<script type=\"text/javascript\">\n").
        append("  Event.observe(window, 'load', function() {\n").
        append("    new Ajax.Request('/webapps/portal/execute/tabs/tabAction', {\n").
        append("      method: 'post',\n").
        append("      parameters: '"+ XSSUtil.escape(JsResource.encode(parameters.toString()),true) + "', \n").
        append("      onSuccess: function(transport) {\n").
        append("        try {\n").
        // textContent is W3C standard, text is IE
        append("          var res = transport.responseXML.getElementsByTagName('contents')[0].textContent;\n").
        append("          $('"+ divId +"').innerHTML = res.stripScripts();\n").
        append("          page.globalEvalScripts(res,true);\n").
        append("        } catch (e) { \n").
        append("          $('"+ divId +"').innerHTML = '" + TextFormat.escape(bundle.getString("portalUtil.module.load.interrupted")) + "<!--' + e.toString().escapeHTML().gsub( '-', '&#045;' ) + '-->';\n").
        append("        }\n").
        append("      },\n").
        append("      onFailure: function(transport) {\n").
        append("        $('"+ divId +"').innerHTML = '" + TextFormat.escape(bundle.getString("portalUtil.module.load.failed")) + "';\n").
        append("      }\n").
        append("    });\n").
        append("  });\n").
        append("</script>").toString();
    out.write(output);
  }

  /**
   * Returns xml for Module Body.
   *
   * @param  string Any string of text
   * @return An xml document containing the specified text.
   */
  public static String buildXMLForModuleBody(String string)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\"?>\n");
    sb.append("<contents>");
    String cdataStart = "<![CDATA[";
    String cdataEnd = "]]>";
    // The text is wrapped in a single CDATA section padded with one space on each side; text
    // containing "]]>" would end the section early.
    sb.append(cdataStart + " " + string + " " + cdataEnd);
    sb.append("</contents>");
    return sb.toString();
  }

  public static BbResourceBundle getBundle(String bundleName)
  {
    try
    {
      BundleManager bMgr = BundleManagerFactory.getInstance();
      return bMgr.getBundle(bundleName);
    }
    catch (Exception e)
    {
      // Failure is logged and null is returned, so callers must check before use.
      LogServiceFactory.getInstance().logError("", e);
      return null;
    }
  }

  /**
   * Get all channels, from standard and plugin, from the channels db table.  Each channel
   * is checked to see if it is associated with a plugin.  If no plugin is associated then it
   * is considered part of the portal and should be returned.  If the plugin has a status of
   * available then the channel will be returned.  If its plugin status is not available then
   * the channel will not be returned.
   */
  public static List<Channel> getAvailableChannels()
  {
    List<Channel> channels = null;
    PlugInManager pluginMngr = null;

    try
    {
      channels = ChannelDbLoader.Default.getInstance().loadAll();
      pluginMngr = PlugInManagerFactory.getInstance();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("In PortalUtil ", e);
      // Null here means that loading failed, not that there are no channels; callers must tell it
      // apart from an empty list.
      return null;
    }

    List<Channel> displayChannels = new ArrayList<Channel>();
    for (int i = 0; i < channels.size(); i++)
    {
      Channel currentChannel = channels.get(i);
      Id currentId = currentChannel.getPlugInId();
      // A null id or UNSET_ID both mean the channel has no plug-in; only plug-ins whose status is
      // AVAILABLE let their channels through.
      if (currentId != null && !(currentId.equals(Id.UNSET_ID)))
      {
        // Channel is associated to plugin
        PlugIn pin = pluginMngr.getPlugIn(currentId);
        if (pin.getStatus().equals(PlugIn.Status.AVAILABLE))
        {
          displayChannels.add(currentChannel);
        }
      }
      else
      {
        // channel is from the standard portal, add to the list
        displayChannels.add(currentChannel);
      }
    }
    return displayChannels;
  }
}
