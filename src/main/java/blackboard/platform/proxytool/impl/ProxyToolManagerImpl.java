/*
 * Manages the lifecycle of proxy tools: installing a tool record, moving it between available,
 * unavailable and inactive states, re-registering it, deleting it, and loading tools through a
 * cache. Each state change first loads the stored tool (from the cache or the DAO) and builds its
 * definition with ProxyToolUtil. It then persists the tool's flags, refreshes the cache, and
 * rebuilds the definition so it reflects the new flags. Next it tells the remote tool server
 * through its "state-change" action, if one is defined, and updates the tool's navigation
 * applications, navigation or palette items, content handlers and proxy links. Each change ends by
 * refreshing shared platform loaders through invalidateCaches. The int results use 0 for success,
 * 1 for a null id or missing tool, and, in the inactive, unavailable and delete paths, 2 when the
 * remote call failed but local changes were kept.
 */
package blackboard.platform.proxytool.impl;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.data.navigation.Mask;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.PaletteItem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbPersister;
import blackboard.persist.navigation.PaletteItemDbLoader;
import blackboard.persist.navigation.PaletteItemDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BundleCacheFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.proxytool.PTCacheHelper;
import blackboard.platform.proxytool.ProxyToolDef;
import blackboard.platform.proxytool.ProxyToolManager;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyLinkDAO;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ProxyToolDAO;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ProxyToolManagerImpl implements ProxyToolManager
{
  /**
   * Shared logger; the load methods use it to record persistence failures before returning null.
   */
  private static final LogService LOG = LogServiceFactory.getInstance();

  public ProxyToolManagerImpl()
  {
  }

  /**
   * Install the tool by adding all the base information to the database.
   * Note: this DOES NOT make the tool available.
   *
   */
  public String installTool(ProxyToolDef def)
  {
    // A null definition yields a null GUID rather than an exception, so callers must check the
    // result.
    if(def == null)
    {
      return null;
    }

    // The tool starts both inactive and unavailable, with no click-through requirement and no
    // pending events; makeToolAvailable is the separate step that switches it on.
    ProxyTool pt = new ProxyTool();
    pt.setId(def.getPk1());
    pt.setActiveInd(false);
    pt.setAvailableInd(false);
    pt.setBaseurl(def.getBaseUrl());
    pt.setSslBaseurl(def.getSslBaseUrl());
    pt.setIconBaseurl(def.getIconBaseUrl());
    pt.setIconSslBaseurl(def.getIconSslBaseUrl());
    pt.setServerToServerBaseurl(def.getServerToServerBaseUrl());
    pt.setBundle(def.getBundle());
    pt.setClickReqInd(false);
    pt.setClickThroughMessage(def.getClickThroughMessage());
    pt.setOurGuid(def.getOurGuid());
    pt.setVersion(def.getVersion());
    pt.setLtiVersion(def.getLtiVersion());
    pt.setWsClientId(def.getWsClientPk1());
    pt.setDigestAlgorithm(def.getDigestAlgorithm());
    pt.setOutboundMessageSecurity(def.getOutboundMessageSecurity());
    pt.setOutboundWebserviceSecurity(def.getOutboundWebserviceSecurity());
    pt.setPendingEventsInd(false);

    // When the definition names neither a message nor a web-service security scheme, basic hash
    // message security becomes the default, so every installed tool has at least one outbound
    // scheme.
    if (pt.getOutboundMessageSecurity() == null && pt.getOutboundWebserviceSecurity() == null)
    {
      pt.setOutboundMessageSecurity("lti_basic_hash_message_security");
    }

    // Persisting first lets the DAO assign the id that the cache update below depends on.
    ProxyToolDAO.get().persist(pt);

    // The cache is updated only when the tool has an id. The tool is then always added under a
    // null application key, so GUID and id lookups can find it without a database hit.
    if (null != pt.getId())
    {
      PTCacheHelper.updateCache(pt);
    }
    
    PTCacheHelper.addToCache((String)null, pt);

    return pt.getOurGuid();
  }

  /**
   * Make the tool an active tool.
   *
   * @param id the Id of the tool.
   *
   * @throws ValidationException
   * @throws PersistenceException
   * @throws InitializationException
   */
  public int makeToolAvailable(Id id) throws ValidationException, PersistenceException, InitializationException
  {
    // success be default.
    int result = 0;

    // Returns 1 both for a null id and for an id that cannot be loaded, so callers cannot tell the
    // two cases apart.
    if(id == null)
    {
      return 1;
    }

    ProxyTool pt = loadToolById(id);
    if(pt == null)
    {
      // tool doesn't exists.
      return 1;
    }

    ProxyToolDef def = ProxyToolUtil.getInstance().loadDefFromTool(pt);
    // No work is done for an unloadable definition or a tool that is already active and available.
    // Bundles are still flushed and deferred events still sent, so calling this again retries
    // those two side effects.
    if(def == null || ( def.isActive() && def.isAvailable()))
    {
      // if the tool isn't valid or is already availlable.
      flushPTBundles(pt);
      
      if(def != null)
      {
        ProxyToolUtil.getInstance().sendDeferredEvents(def.getVendorId(), def.getProgramId());
      }
      
      return result;
    }

    // The remote server is told before any local change. If it rejects the request, a
    // ValidationException leaves the tool's stored flags untouched, unlike the inactive and
    // unavailable paths, which keep going and return 2.
    String makeAvailableAction = def.getRawHttpActionUrl("state-change");
    if (makeAvailableAction != null)
    {
      HashMap<String, String> extraArgs = new HashMap<String, String>();
      extraArgs.put("state", "available");
  
      boolean stateChangeResult = ProxyToolUtil.getInstance().sendSimpleRequest(pt, makeAvailableAction, extraArgs, null,
          null, "state-change");
      if (!stateChangeResult)
      {
        // do we stop?
        throw new ValidationException("Cannot make a tool available if we cannot communicate with the proxy tool server");
      }
    }
    // Both flags must be true for getState to report "available"; setting only one would leave the
    // tool "inactive" or "unavailable".
    pt.setActiveInd(true);
    pt.setAvailableInd(true);
    ProxyToolDAO.get().persist(pt);

    
    PTCacheHelper.updateCache(pt);

    // The definition is rebuilt from the updated tool so that the actions, handlers and links read
    // below match the new active and available state.
    def = ProxyToolUtil.getInstance().loadDefFromTool(pt);

    // create proxy links
    Hashtable<String, String> actions = def.getHttpActions();
    if (actions != null)
    {
      Iterator<Map.Entry<String, String>> it = actions.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<String, String> entry = it.next();
        String key = entry.getKey();
        String value = entry.getValue();

        // The "remove" and "config" actions get the "returntolist" return type; every other action
        // gets a null return type.
        if (key.equals("remove"))
          addProxyLink(pt, key, value, "returntolist");
        else if (key.equals("config"))
          addProxyLink(pt, key, value, "returntolist");
        else
          addProxyLink(pt, key, value, null);
      }
    }

    // The persisters and loaders are taken from the persistence manager of the current context's
    // virtual installation, so this method needs an active context.
    VirtualInstallation _vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
    BbPersistenceManager bbpm = BbPersistenceManager.getInstance(_vi);

    NavigationItemDbPersister navPersister = (NavigationItemDbPersister) bbpm
        .getPersister("NavigationItemDbPersister");
    NavigationItemDbLoader navLoader = (NavigationItemDbLoader) bbpm.getLoader("NavigationItemDbLoader");

    NavigationApplicationDbPersister appPersister = (NavigationApplicationDbPersister) bbpm
        .getPersister("NavigationApplicationDbPersister");

    ContentHandlerDbPersister chp = (ContentHandlerDbPersister) bbpm.getPersister("ContentHandlerDbPersister");
    ContentHandlerDbLoader chLoader = (ContentHandlerDbLoader) bbpm.getLoader("ContentHandlerDbLoader");

    List<ContentHandler> allContentHandlers = def.getContentHandlers();
    if (allContentHandlers != null && allContentHandlers.size() > 0)
    {
      Iterator<ContentHandler> chs = allContentHandlers.iterator();
      while (chs.hasNext())
      {
        ContentHandler ch = chs.next();
        
        // An existing handler with the same handle keeps its database id, so the persist below
        // updates it instead of inserting a duplicate. A handle already owned by another proxy
        // tool aborts with a ValidationException. Handlers persisted earlier in this loop stay
        // saved.
        try
        {
          ContentHandler oldHandler = chLoader.loadByHandle(ch.getHandle());
          if (oldHandler != null)
          {
            ch.setId(oldHandler.getId());
            if (!oldHandler.getProxyToolId().equals(def.getPk1()))
            {
              // we have a conflict
              throw new ValidationException("Attempting to use an already registered content handler by "
                  + "a different proxy tool (" + ch.getHandle() + "," + def.getPk1() + ")");
            }
          }
        }
        catch (KeyNotFoundException e)
        {
          // it's ok, means it doesnt' exists
        }

        // The handler must be persisted once before its URLs are rewritten, because the
        // placeholder can only be replaced once the handler has an id.
        ch.setProxyToolId(def.getPk1());
        ch.setAvailable(true);

        chp.persist(ch);

        // update the actions with the real IDs
        String iconUrl;
        String action = ch.getHttpActionCreate();
        if (action != null)
        {
          // The placeholder token is replaced with the handler's external id string. For example,
          // an action ending in "ch=@X@ContentHandlerID@X@" ends up with the handler's id after
          // "ch=". The same replacement runs on all four actions and both icon URLs.
          action = action.replace("@X@ContentHandlerID@X@", ch.getId().toExternalString());
          ch.setHttpActionCreate(action);
        }

        action = ch.getHttpActionModify();
        if (action != null)
        {
          action = action.replace("@X@ContentHandlerID@X@", ch.getId().toExternalString());
          ch.setHttpActionModify(action);
        }

        action = ch.getHttpActionRemove();
        if (action != null)
        {
          action = action.replace("@X@ContentHandlerID@X@", ch.getId().toExternalString());
          ch.setHttpActionRemove(action);
        }

        action = ch.getHttpActionView();
        if (action != null)
        {
          action = action.replace("@X@ContentHandlerID@X@", ch.getId().toExternalString());
          ch.setHttpActionView(action);
        }

        // update the icons with real IDs.
        iconUrl = ch.getIconList();
        if (iconUrl != null)
        {
          iconUrl = iconUrl.replace("@X@ContentHandlerID@X@", ch.getId().toExternalString());
          ch.setIconList(iconUrl);
        }

        iconUrl = ch.getIconToolbar();
        if (iconUrl != null)
        {
          iconUrl = iconUrl.replace("@X@ContentHandlerID@X@", ch.getId().toExternalString());
          ch.setIconToolbar(iconUrl);
        }

        // update the content handler with the right ID.
        chp.persist(ch);
      }
    }

    // register applications
    List<NavigationApplication> applications = def.getApplications();
    if (applications != null)
    {
      Iterator<NavigationApplication> i = applications.iterator();
      while (i.hasNext())
      {
        NavigationApplication ap = i.next();
        appPersister.persist(ap);
      }
    }

    // register navigation items.
    List<NavigationItem> navLinks = def.getNavigationLinks();
    if (navLinks != null)
    {
      Iterator<NavigationItem> i = navLinks.iterator();
      while (i.hasNext())
      {
        NavigationItem ni = i.next();
        // Navigation items are forced visible because the deactivation paths only disable their
        // palette entries.
        ni.setIsVisible(true);
        try
        {
          navPersister.persist(ni);
        }
        catch (PersistenceException pe)
        {
          // it already exists
          NavigationItem niInDb = navLoader.loadByInternalHandle(ni.getInternalHandle());
          if (niInDb == null)
          {
            throw pe;
          }
          ni.setId(niInDb.getId());
          navPersister.persist(ni);
        }
      }
    }

    List<ProxyLink> navProxyLinks = def.getProxyNavigationLinks();
    if (navProxyLinks != null)
    {
      Iterator<ProxyLink> pls = navProxyLinks.iterator();
      while(pls.hasNext())
      {
        ProxyLink pl = pls.next();
        
        // content handler Id might be set directly or resolved from a handle
        pl.setResolvedContentHandlerId();
        
        // check if the link already exists.
        ProxyLink oldPl = ProxyLinkDAO.get().load_by_type(pl.getProxyToolId(), pl.getLinkType(), pl.getContentHandlerId());
        // Reusing the id of an existing link with the same tool, type and handler turns the
        // persist into an update, so re-enabling a tool does not duplicate its links.
        if(oldPl != null)
        {
          pl.setId(oldPl.getId());
        }
        
        ProxyLinkDAO.get().persist(pl);
      }

    }

    // Bundles are flushed after all registrations so that localized strings are reloaded for the
    // newly enabled tool.
    flushPTBundles(pt);

    // Content tied to each of the tool's handler handles is marked available again, reversing what
    // the inactive and unavailable paths do.
    updateContentAvail(def, true);
    
    invalidateCaches();

    // send any deferred events
    ProxyToolUtil.getInstance().sendDeferredEvents(def.getVendorId(), def.getProgramId());
    
    return result;
  }
  
  /**
   * Reads the locales recorded for this tool, flushes the cached bundle for each locale keyed by
   * the tool's GUID, then clears the locale record. The list must be read before it is cleared, or
   * nothing would be flushed.
   */
  private void flushPTBundles(ProxyTool pt)
  {
    // remove any bundles from the static cache.
    List<BbLocale> bundles = PTCacheHelper.getBbLocalesForPt(pt.getId());

    Iterator<BbLocale> it = bundles.iterator();
    while (it.hasNext())
    {
      BbLocale locale = it.next();
      BundleCacheFactory.getInstance().flushBundleByLocale(locale.getLocale(), pt.getOurGuid());
    }

    PTCacheHelper.flushBbLocaleToCache(pt.getId());    
  }

  /**
   * Upserts the tool's link of the given type that has no content handler. A null URL is skipped,
   * so actions without a URL create no link. Links are always submitted by POST with no target
   * location.
   */
  public void addProxyLink(ProxyTool pt, String linkType, String url, String return_type)
  {
    if (url == null)
      return;

    ProxyLink link = loadLinkByType(pt.getId(), linkType, null);
    if (link == null)
    {
      link = new ProxyLink();
    }

    link.setLinkType(linkType);
    link.setProxyToolId(pt.getId());
    link.setSubmitMethod(ProxyLink.SubmitMethodType.POST);
    link.setTargetLocation(null);
    link.setUrl(url);
    link.setReturnType(return_type);
    ProxyLinkDAO.get().persist(link);
  }

  /**
   * Make the tool inactive.
   *
   * @param id the Id of the tool.
   *
   * @throws ValidationException
   * @throws PersistenceException
   * @throws InitializationException
   */
  public int makeToolInactive(Id id) throws ValidationException, PersistenceException, InitializationException
  {
    // success be default.
    int result = 0;

    // Unlike makeToolAvailable, a missing remote acknowledgement does not stop this method. Local
    // flags are persisted before the remote call, and a failed call only changes the result to 2.
    if(id == null)
    {
      return 1; // failure as the tool doesn't exists
    }

    ProxyTool pt = loadToolById(id);
    if(pt == null)
    {
      return 1; // failure because the tool doesn't exists.
    }

    ProxyToolDef def = ProxyToolUtil.getInstance().loadDefFromTool(pt);
    // A tool is considered already inactive only when both flags are false, so a tool that is
    // active but unavailable still goes through the full deactivation.
    if(def.isActive() == false && def.isAvailable() == false)
    {
      return result;    // tool is already inactive.
    }

    pt.setActiveInd(false);
    pt.setAvailableInd(false);
    ProxyToolDAO.get().persist(pt);

    PTCacheHelper.updateCache(pt);

    def = ProxyToolUtil.getInstance().loadDefFromTool(pt);

    String makeAvailableAction = def.getRawHttpActionUrl("state-change");
    if (makeAvailableAction != null)
    {
      HashMap<String, String> extraArgs = new HashMap<String, String>();
      extraArgs.put("state", "inactive");

      boolean stateChangeResult = ProxyToolUtil.getInstance().sendSimpleRequest(pt, makeAvailableAction, extraArgs,
          null, null, "state-change");
      if (!stateChangeResult)
      {
        // do we stop?
        result = 2;
      }
    }

    VirtualInstallation _vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
    BbPersistenceManager bbpm = BbPersistenceManager.getInstance(_vi);
    NavigationApplicationDbPersister appPersister = (NavigationApplicationDbPersister) bbpm
        .getPersister("NavigationApplicationDbPersister");

    // disable the applications with a mask instead of removing them
    List<NavigationApplication> applications = def.getApplications();
    if (applications != null)
    {
      Iterator<NavigationApplication> i = applications.iterator();
      while (i.hasNext())
      {
        NavigationApplication ap = i.next();

        // Only applications with a real stored id are changed. A zero mask switches off every
        // enabled bit, which disables the application while keeping its row for a later
        // makeToolAvailable.
        Id apId = ap.getId();
        if (apId != null)
        {
          if (!apId.equals(Id.UNSET_ID))
          {
            ap.setIsEnabledMask(new Mask(0));
            ap.setProxyToolId(def.getPk1());
            appPersister.persist(ap);
          }
        }

      }
    }

    List<NavigationItem> navLinks = def.getNavigationLinks();
    if (navLinks != null)
    {
      Iterator<NavigationItem> i = navLinks.iterator();
      while (i.hasNext())
      {
        NavigationItem ni = i.next();
        // Palette items are looked up by the navigation item's internal handle and disabled. A
        // PersistenceException means there is no such item, so it is skipped.
        try
        {
          PaletteItem pi = PaletteItemDbLoader.Default.getInstance().loadByInternalHandle(ni.getInternalHandle());
          pi.setIsEnabled(false);
          PaletteItemDbPersister.Default.getInstance().persist(pi);
        }
        catch (PersistenceException e)
        {
          // ignore, it doesn't exists anyway.
        }
      }
    }

    ContentHandlerDbPersister chp = (ContentHandlerDbPersister) bbpm.getPersister("ContentHandlerDbPersister");
    ContentHandlerDbLoader chLoader = (ContentHandlerDbLoader) bbpm.getLoader("ContentHandlerDbLoader");

    // mark all the content handlers unavailable
    List<ContentHandler> allContentHandlers = def.getContentHandlers();
    if (allContentHandlers != null && allContentHandlers.size() > 0)
    {
      Iterator<ContentHandler> chs = allContentHandlers.iterator();
      while (chs.hasNext())
      {
        ContentHandler ch = chs.next();
        // The stored handler row is updated, not the definition's copy. A handle with no row
        // raises KeyNotFoundException and is skipped.
        try
        {
          ContentHandler chInDb = chLoader.loadByHandle(ch.getHandle());
          chInDb.setAvailable(false);
          chp.persist(chInDb);
        }
        catch (KeyNotFoundException e)
        {
          // not found, that's ok it doesn't exists at the first palce.
        }
      }
    }
    updateContentAvail(def, false);
    invalidateCaches();
    return result;
  }

  /**
   * Make the tool unavailable.
   *
   * @param id the Id of the tool.
   *
   * @throws ValidationException
   * @throws PersistenceException
   * @throws InitializationException
   */
  public int makeToolUnavailable(Id id) throws ValidationException, PersistenceException, InitializationException
  {
    // success be default.
    int result = 0;

    if(id == null)
    {
      return 1;
    }

    ProxyTool pt = loadToolById(id);
    if(pt == null)
    {
      // tool doesn't exists.
      return 1;
    }

    ProxyToolDef def = ProxyToolUtil.getInstance().loadDefFromTool(pt);
    // Returns early only for a missing definition or a tool that is active and unavailable. An
    // inactive tool passes this check and is made active but unavailable below.
    if(def == null || ( def.isActive() && !def.isAvailable()))
    {
      // if the tool isn't valid or is already unavailable.
      return result;
    }

    // Active true with available false is the combination getState reports as "unavailable".
    pt.setAvailableInd(false);
    pt.setActiveInd(true);
    ProxyToolDAO.get().persist(pt);

    PTCacheHelper.updateCache(pt);

    def = ProxyToolUtil.getInstance().loadDefFromTool(pt);

    String makeAvailableAction = def.getRawHttpActionUrl("state-change");
    if (makeAvailableAction != null)
    {
      HashMap<String, String> extraArgs = new HashMap<String, String>();
      extraArgs.put("state", "unavailable");

      boolean stateChangeResult = ProxyToolUtil.getInstance().sendSimpleRequest(pt, makeAvailableAction, extraArgs,
          null, null, "state-change");
      // As in makeToolInactive, a failed remote state change does not undo the local changes; the
      // result becomes 2.
      if (!stateChangeResult)
      {
        result = 2;
      }
    }

    VirtualInstallation _vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
    BbPersistenceManager bbpm = BbPersistenceManager.getInstance(_vi);

    // update the applications
    NavigationApplicationDbPersister appPersister = (NavigationApplicationDbPersister) bbpm
        .getPersister("NavigationApplicationDbPersister");
    ContentHandlerDbPersister chp = (ContentHandlerDbPersister) bbpm.getPersister("ContentHandlerDbPersister");

    List<NavigationApplication> applications = def.getApplications();
    if (applications != null)
    {
      Iterator<NavigationApplication> i = applications.iterator();
      while (i.hasNext())
      {
        NavigationApplication ap = i.next();

        Id apId = ap.getId();
        if (apId != null)
        {
          if (!apId.equals(Id.UNSET_ID))
          {
            // A zero mask disables every application that already has a stored id, the same as in
            // makeToolInactive.
            ap.setIsEnabledMask(new Mask(0));
            ap.setProxyToolId(def.getPk1());
            appPersister.persist(ap);
          }
        }

      }
    }

    List<NavigationItem> navLinks = def.getNavigationLinks();
    if (navLinks != null)
    {
      Iterator<NavigationItem> i = navLinks.iterator();
      while (i.hasNext())
      {
        NavigationItem ni = i.next();
        try
        {
          PaletteItem pi = PaletteItemDbLoader.Default.getInstance().loadByInternalHandle(ni.getInternalHandle());
          pi.setIsEnabled(false);
          PaletteItemDbPersister.Default.getInstance().persist(pi);
        }
        catch (PersistenceException e)
        {
          // ignore, it doesn't exists anyway.
        }
      }
    }

    //update the content handlers
    ContentHandlerDbLoader chLoader = (ContentHandlerDbLoader) bbpm.getLoader("ContentHandlerDbLoader");

    List<ContentHandler> allContentHandlers = def.getContentHandlers();
    if (allContentHandlers != null && allContentHandlers.size() > 0)
    {
      Iterator<ContentHandler> chs = allContentHandlers.iterator();
      while (chs.hasNext())
      {
        ContentHandler ch = chs.next();
        try
        {
          ContentHandler chInDb = chLoader.loadByHandle(ch.getHandle());
          chInDb.setAvailable(false);
          chp.persist(chInDb);
        }
        catch (KeyNotFoundException e)
        {
          // not found, that's ok it doesn't exists at the first palce.
        }
      }
    }
    updateContentAvail(def, false);
    invalidateCaches();
    return result;
  }

  /**
   * The call goes through the factory, not this instance, so any ProxyToolManager it returns
   * performs the unavailable step. Any non-zero status (1 for a missing tool, 2 for a failed
   * remote call) aborts with a ValidationException before anything is sent.
   */
  public boolean reregisterTool(Id id, HttpServletRequest request) throws InitializationException, ValidationException,
      PersistenceException
  {
    ProxyToolManager ptm = ProxyToolManagerFactory.getInstance();

    // first, make it unavailable
    int result = ptm.makeToolUnavailable(id);
    if (result != 0)
    {
      throw new ValidationException("Failed to make tool unavailable prior to reregistering.  Status: " + result);
    }

    ProxyTool pt = loadToolById(id);
    ProxyToolDef ptd = ProxyToolUtil.getInstance().loadDefFromTool(pt);
    String reregisterAction = ptd.getRawHttpActionUrl("reregister");
    // Returns false, leaving the tool unavailable, when the definition has no "reregister" action.
    if (reregisterAction == null)
    {
      return false;
    }

    // if the url already has parameters, use an '&' instead.
    String div;
    // The separator depends on whether the action already has a query string. For example, "reg"
    // becomes "reg?regpass=..." while "reg?a=1" becomes "reg?a=1&regpass=...".
    if (reregisterAction.indexOf('?') == -1)
    {
      div = "?";
    }
    else
    {
      div = "&";
    }

    WsServiceManager wsServiceManager = WsServiceManagerFactory.getInstance();

    // A one-time password and the full URL of the tool consumer profile page are appended. The
    // profile URL is built from the incoming request, so it uses the host the request arrived on.
    reregisterAction = reregisterAction + div + "regpass" + "=" + wsServiceManager.generateOnetimePassword() + "&"
    + "tcprofileurl" + "=" + UrlUtil.calculateFullUrl(request, "webapps/ws/wsadmin/tcprofile", false);

    // The tool's web-service client is marked as allowed to re-register before the request is
    // sent.
    WsClient cl = wsServiceManager.getClientById(ptd.getWsClientPk1());
    cl.setAllowReregisterInd(true);
    wsServiceManager.updateClient(cl);

    return ProxyToolUtil.getInstance().sendSimpleRequest(pt, reregisterAction, null, null, null, "reregister");
  }

  /**
   * Tries the cache first and falls back to the DAO. Only a non-null result is cached. A
   * PersistenceException is logged and turned into null, so null means either not found or a
   * failed load.
   */
  public ProxyTool loadToolByWsClientId(Id wsClientId)
  {
    ProxyTool pt = PTCacheHelper.getFromCache(wsClientId);
    if (pt != null)
    {
      return pt;
    }

    try
    {
      pt = ProxyToolDAO.get().loadByWsClientId(wsClientId);
      if(pt != null)
      {
        PTCacheHelper.addToCache((String)null, pt);
      }
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load tool by WsClientId " + wsClientId, pe);
      return null;
    }
    return pt;

  }

  /**
   * Same cache-then-DAO pattern keyed by GUID. The DAO result is passed to the cache under a null
   * application key, and load failures are logged and return null.
   */
  public ProxyTool loadToolByGuid(String guid)
  {
    ProxyTool pt = PTCacheHelper.getFromCacheWithGUID(guid);
    if (pt != null)
    {
      return pt;
    }

    try
    {
      pt = ProxyToolDAO.get().loadByGUID(guid);

      PTCacheHelper.addToCache((String)null, pt);
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load tool by GUID: " + guid, pe);
      return null;
    }

    return pt;
  }

  /**
   * Used by every lifecycle method to resolve a tool. It checks the cache by id, then falls back
   * to the DAO and caches the result under a null application key.
   */
  public ProxyTool loadToolById(Id ptId)
  {
    ProxyTool pt = PTCacheHelper.getFromCache(ptId);
    if (pt != null)
    {
      return pt;
    }

    try
    {
      pt = ProxyToolDAO.get().loadById(ptId);

      PTCacheHelper.addToCache((String)null, pt);
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load tool by Id " + ptId, pe);
      return null;
    }

    return pt;
  }

  /**
   * The result is cached under the application name, so later lookups for the same application hit
   * the cache. A cache miss is logged at debug level before the database query.
   */
  public ProxyTool loadToolByApplication(String application)
  {
    ProxyTool pt = PTCacheHelper.getFromCache(application);
    if (pt != null)
    {
      return pt;
    }

    LOG.logDebug("Failed to load proxy tool by application: " + application + " from cache.");
    try
    {
      pt = ProxyToolDAO.get().loadByApplication(application);
      
      PTCacheHelper.addToCache(application, pt);
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load tool by application('" + application + "')", pe);
      return null;
    }

    return pt;
  }

  /**
   * Returns null, not an empty list, when the DAO returns null or throws
   * PersistenceRuntimeException. Tools whose definition cannot be built (null) are left out of the
   * list.
   */
  public List<ProxyToolDef> getAllTools()
  {
    List<ProxyToolDef> allTools = null;

    try
    {
      List<ProxyTool> tools = ProxyToolDAO.get().loadAll();
      if (tools == null)
      {
        return null;
      }

      allTools = new ArrayList<ProxyToolDef>();
      for (Iterator<ProxyTool> iter = tools.iterator(); iter.hasNext();)
      {
        ProxyTool t = iter.next();
        ProxyToolDef def = ProxyToolUtil.getInstance().loadDefFromTool(t);
        if(def != null)
        {
          allTools.add(def);
        }
      }
    }
    catch (PersistenceRuntimeException pe)
    {
      LOG.logError("Failed to retrieve all proxy tools", pe);
      allTools = null;
    }

    return allTools;
  }

  @Override
  public List<ProxyTool> getAllRawTools() {
      return ProxyToolDAO.get().loadAll();
  }

  /**
   * Refreshes the named loaders for navigation, modules, tabs, sponsorships, palette items and
   * plug-ins so that menus reflect the new tool state. Any failure is only logged, so a state
   * change is never rolled back by this step.
   */
  private void invalidateCaches()
  {
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    try
    {
      pm.refreshLoader("NavigationItemDbLoader");
      pm.refreshLoader("NavigationApplicationDbLoader");
      
      pm.refreshLoader("ModuleDbLoader");
      pm.refreshLoader("ModuleTypeDbLoader");
      
      pm.refreshLoader("TabDbLoader");
      pm.refreshLoader("TabLinkDbLoader");
      pm.refreshLoader("SponsorshipDbLoader");
      pm.refreshLoader("PaletteItemDbLoader");

      pm.refreshLoader("PlugInDbLoader");
    }
    catch (Exception e)
    {
      LOG.logError("Failed to invalidate caches", e);
    }
  }

  public int deleteTool(Id ptId)
  {
    int result = 0;

    if(ptId == null)
    {
      return 1;
    }

    ProxyTool pt = loadToolById(ptId);
    if(pt == null)
    {
      return 1;
    }

    ProxyToolDef def = ProxyToolUtil.getInstance().loadDefFromTool(pt);

    // The remote server is asked to remove the tool first. Its failure only sets the result to 2;
    // the local delete still goes ahead.
    String removeAction = def.getRawHttpActionUrl("remove");
    if (removeAction != null)
    {
      boolean remoteRemoveResult = ProxyToolUtil.getInstance().sendSimpleRequest(pt, removeAction, null, null, null,
          "remove");
      if (!remoteRemoveResult)
      {
        // Status = 2, means the remote remove failed, but the local delete was succesful.
        result = 2;
      }
    }

    // Loaders are refreshed and the tool is evicted from the cache after the row is deleted, so no
    // later lookup serves the deleted tool. The definition loaded above still supplies the handler
    // handles whose content is marked unavailable.
    ProxyToolDAO.get().deleteById(ptId);

    invalidateCaches();
    
    PTCacheHelper.removeFromCache(pt);
    
    updateContentAvail(def, false);
    return result;
  }

  /**
   * Returns null both when no link matches and when loading fails; failures are logged. Passing a
   * null content handler id selects the tool's link of that type that has no handler.
   */
  public ProxyLink loadLinkByType(Id proxyToolId, String linkType, Id contentHandlerId)
  {
    try
    {
      ProxyLink link = ProxyLinkDAO.get().load_by_type(proxyToolId, linkType, contentHandlerId);

      return link;
    }
    catch (PersistenceException pe)
    {
      LOG.logError("Failed to load proxy link by linktype", pe);
    }

    return null;
  }

  /**
   * Sets the click-through requirement and message, storing a null message as an empty string.
   * Returns false only on PersistenceRuntimeException.
   */
  public boolean editUserAckSettings(boolean userAckRequired, String userAckMsgText, Id ptId)
  {
    try
    {
      ProxyTool pt = loadToolById(ptId);
      pt.setClickReqInd(userAckRequired);

      if (userAckMsgText == null)
      {
        userAckMsgText = "";
      }
      pt.setClickThroughMessage(userAckMsgText);
      ProxyToolDAO.get().persist(pt);

      PTCacheHelper.updateCache(pt);
    }
    catch (PersistenceRuntimeException e)
    {
      LOG.logError("Failed to save proxy tool - user acknowledgement message", e);
      return false;
    }
    return true;
  }

  /**
   * Persists the given tool and updates its cache entry, so cached reads match the database.
   */
  public void updateTool(ProxyTool pt)
  {
    ProxyToolDAO.get().persist(pt);

    PTCacheHelper.updateCache(pt);
  }

  /**
   * Updates content availability for each handle of the definition's handlers through the DAO. A
   * null or empty handler list does nothing.
   */
  private void updateContentAvail(ProxyToolDef def, boolean avail)
  {
    List<ContentHandler> allContentHandlers = def.getContentHandlers();
    if (allContentHandlers != null && allContentHandlers.size() > 0)
    {
      Iterator<ContentHandler> chs = allContentHandlers.iterator();
      while (chs.hasNext())
      {
        ContentHandler ch = chs.next();
        String handle = ch.getHandle();

        ProxyToolDAO.get().updateContentAvailabilityForHandle(handle, avail);
      }
    }
  }

  /**
   * Returns null for a null id and "doesnotexists" when the tool cannot be loaded. The active flag
   * is checked first, so a tool with active false and available true reports "inactive".
   */
  public String getState(Id ptId)
  {
    if (ptId == null)
    {
      return null;
    }

    ProxyTool pt = loadToolById(ptId);
    if(pt == null)
    {
      return "doesnotexists";
    }

    if (pt.getActiveInd() == false)
    {
      return "inactive";
    }

    if (pt.getAvailableInd())
    {
      return "available";
    }

    return "unavailable";
  }

}
