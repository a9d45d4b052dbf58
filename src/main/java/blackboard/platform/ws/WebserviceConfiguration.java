/*
 * Static facade the SOAP layer uses to read web service settings. Deployed services live in a
 * concurrent name-keyed map that registerService fills and deregisterService empties. Most other
 * lookups go straight to the WsServiceManager from WsServiceManagerFactory on each call, so
 * nothing stored is cached here. Two values come from the system registry: whether unknown clients
 * are allowed, and the session secret behind getMac, which creates and saves a secret when none
 * exists.
 */
package blackboard.platform.ws;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.log.LogService;
import blackboard.platform.security.EntitlementList;
import blackboard.util.UuidFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * The web service settings as the SOAP layer reads them: the deployed services (registered by
 * name), and the stored services, clients, filters and entitlements read through
 * {@link WsServiceManager}.
 */
public class WebserviceConfiguration
{
  private static final String SESSION_SECRET = "webservices_session_secret";
  private static final String ALLOW_UNKNOWN_CLIENTS = "webservices_allow_unknown_clients";

  /**
   * Keyed by PerService.getName; a ConcurrentHashMap lets services register while requests read,
   * and it rejects null keys and values.
   */
  private static final Map<String, PerService> SERVICES = new ConcurrentHashMap<String, PerService>();

  private WebserviceConfiguration()
  {
  }

  private static WsServiceManager mgr()
  {
    return WsServiceManagerFactory.getInstance();
  }

  /**
   * Register a deployed service under its name.
   */
  public static void registerService(PerService service)
  {
    // A second service with the same name replaces the first.
    SERVICES.put(service.getName(), service);
  }

  public static void deregisterService(String name)
  {
    SERVICES.remove(name);
  }

  /**
   * @return the deployed service of the name, or null.
   */
  public static PerService getService(String name)
  {
    // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a null
    // key.
    return null == name ? null : SERVICES.get(name);
  }

  /**
   * Called after a configuration change. Nothing read from the manager is kept here (each call
   * reads the stored settings), so there is nothing to drop.
   */
  public static void clearLastChange()
  {
  }

  public static boolean isWebserviceActive(String name)
  {
    PerService service = getService(name);
    // A deployed service's own active field wins. Only when no service is registered under the
    // name does the stored flag decide, and a name known to neither is inactive.
    if (null != service)
    {
      return service.active;
    }
    WsService stored = mgr().getServiceByName(name);
    return null != stored && stored.getActiveFlag();
  }

  public static Hashtable<String, PerService.RestrictionType> getRestrictedOperations(String name)
  {
    return mgr().getRestrictedOperations(name);
  }

  public static List<IpFilter> getIpFilters(String name)
  {
    return mgr().getIpFilters(name);
  }

  public static List<IpFilter> getIpFilters(String name, String clientVendorId, String clientProgramId)
  {
    // name is not used: these filters depend only on the client's vendor and program ids.
    return mgr().getClientIpFilters(clientVendorId, clientProgramId);
  }

  public static PerService.LogType getLogType(String name)
  {
    WsService stored = mgr().getServiceByName(name);
    // A missing service or logging type gives None; for example, a stored service with type
    // INDIVIDUAL maps to LogType.Individual.
    if (null == stored || null == stored.getLoggingType())
    {
      return PerService.LogType.None;
    }
    switch (stored.getLoggingType())
    {
      case COMMON:
        return PerService.LogType.Common;
      case INDIVIDUAL:
        return PerService.LogType.Individual;
      default:
        return PerService.LogType.None;
    }
  }

  public static LogService.Verbosity getLogLevel(String name)
  {
    WsService stored = mgr().getServiceByName(name);
    // A missing service or level, or any level not listed below, falls back to ERROR.
    if (null == stored || null == stored.getLoggingLevel())
    {
      return LogService.Verbosity.ERROR;
    }
    switch (stored.getLoggingLevel())
    {
      case DEBUG:
        return LogService.Verbosity.DEBUG;
      case INFORMATION:
        return LogService.Verbosity.INFORMATION;
      case WARNING:
        return LogService.Verbosity.WARNING;
      default:
        return LogService.Verbosity.ERROR;
    }
  }

  public static boolean getAllowUnknownClients()
  {
    return SystemRegistryUtil.getBoolean(ALLOW_UNKNOWN_CLIENTS, false);
  }

  public static WsClient getClientByName(String vendorId, String programId)
  {
    return mgr().getClientByName(vendorId, programId);
  }

  public static WsClient getWsClient(Id clientId)
  {
    return null == clientId ? null : mgr().getClientById(clientId);
  }

  public static EntitlementList getToolEntitlements(String vendorId, String programId)
  {
    WsClient client = getClientByName(vendorId, programId);
    // An unknown client gets an empty EntitlementList rather than null.
    return null == client ? new EntitlementList() : toList(mgr().loadToolEntitlements(client.getId()));
  }

  public static EntitlementList getTicketEntitlements(String vendorId, String programId)
  {
    WsClient client = getClientByName(vendorId, programId);
    return null == client ? new EntitlementList() : toList(mgr().loadTicketEntitlements(client.getId()));
  }

  public static EntitlementList getPluginToolEntitlements(Id pluginId)
  {
    return toList(mgr().loadPluginToolEntitlements(pluginId));
  }

  private static EntitlementList toList(Collection<WsToolEntitlements> ents)
  {
    List<String> uids = new ArrayList<String>();
    // Keeps each entitlement's uid in the order the collection yields them; an empty collection
    // gives a list built from an empty array.
    for (WsToolEntitlements ent : ents)
    {
      uids.add(ent.getEntitlementUid());
    }
    return new EntitlementList(uids.toArray(new String[uids.size()]));
  }

  /**
   * @param methods "service:operation" names of deployed operations.
   * @return the entitlements these operations require, or null if none of them is known.
   */
  public static String[] convertMethodsToEntitlements(String[] methods)
  {
    // The LinkedHashSet drops entitlements shared by several operations while keeping first-seen
    // order.
    Set<String> ents = new LinkedHashSet<String>();
    // found separates no known operation (null result) from known operations that need nothing
    // (empty array).
    boolean found = false;
    for (String method : methods)
    {
      int colon = method.indexOf(':');
      // A method with no colon, or whose part before the colon names no deployed service, is
      // skipped; for example, "svc:op" looks up service "svc" and operation "op".
      PerService service = colon < 0 ? null : getService(method.substring(0, colon));
      if (null == service || null == service.allOperations)
      {
        continue;
      }
      for (OperationIdentifier op : service.allOperations)
      {
        // Every operation with a matching name counts, so operations that share a name add all
        // their entitlements.
        if (method.substring(colon + 1).equals(op.name))
        {
          found = true;
          if (null != op.requiredEntitlements)
          {
            ents.addAll(java.util.Arrays.asList(op.requiredEntitlements));
          }
        }
      }
    }
    return found ? ents.toArray(new String[ents.size()]) : null;
  }

  /**
   * @return the HMAC (SHA-1, hex) of the data under the session secret, made on first use.
   */
  public static String getMac(String data)
  {
    String secret = SystemRegistryUtil.getString(SESSION_SECRET, null);
    // With no stored secret, a new UUID becomes the secret and is passed to the manager's
    // setSessionSecret before this call uses it.
    if (null == secret || secret.isEmpty())
    {
      secret = UuidFactory.createUuid();
      mgr().setSessionSecret(secret);
    }
    try
    {
      // Key and data are both encoded as UTF-8, and the 20-byte SHA-1 digest comes back as 40
      // lowercase hex characters.
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Hex.encodeHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e)
    {
      // Any failure to get or initialize the MAC becomes an unchecked IllegalStateException, so
      // callers need not declare it.
      throw new IllegalStateException("Unable to sign web service data", e);
    }
  }
}
