package blackboard.platform.ws;

import blackboard.persist.Id;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.log.LogService;
import blackboard.platform.security.PluginPermissionDef;

import java.security.Permissions;
import java.util.Hashtable;
import java.util.List;

/**
 * Everything that a service (web or plugin) needs to know about itself and how to maintain it. 
 *
 */
public class PerService
{
  public String name;
  /**
   * serviceName is separate from the display name in name.
   */
  public String serviceName; // serviceNamespace

  /*
   * Custom properties for the LTI SOAP proxy service
   */
  public String ltiName;
  public String ltiNamespace;
  public String ltiVersion;

  public String pathToJar;

  public String wsdlUrlOverride;
  public boolean isDeleteable = false;

  /**
   * Whether the service is active
   */
  public boolean active;

  /**
   * All of the operations of this service
   */
  public List<OperationIdentifier> allOperations;

  /**
   * How access to an operation is restricted
   */
  public enum RestrictionType
  {
    Block,
    AllowAny,
    AllowDefault,
    AllowToolOnly

  }

  /**
   * A Hashtable, so null operation names and null restrictions are rejected.
   */
  public Hashtable<String, RestrictionType> restrictedOperations;
  public RestrictionType defaultRestrict;

  /**
   * These are the global filters applied to all vendor applications
   */
  public List<IpFilter> ipFilters;

  /**
   * Filters per client program, keyed by vendor and program id
   */
  private Hashtable<ClientProgramKey, List<IpFilter>> vendorFilters = null;

  public boolean isDiscoverable;

  public Permissions permissions;

  public List<PluginPermissionDef> permissionDefs;

  public enum LogType
  {
    None,
    Common,
    Individual
  }

  public LogType logging;

  public LogService.Verbosity verbosity;

  private String description;

  private Id id;

  private AxisControlInterface controller;

  public ClassLoader classloader;

  /*
   * Access to vendorFilters is synched
   */
  public synchronized List<IpFilter> getVendorFilters(String clientVendorId, String clientProgramId)
  {
    // Null until the first addVendorFilter. Null is returned both then and for an unknown client
    // program.
    if(vendorFilters == null)
    {
      return null;
    }
    ClientProgramKey key = new ClientProgramKey(clientVendorId, clientProgramId);
    return vendorFilters.get(key);
  }

  public synchronized void addVendorFilter(String clientVendorId, String clientProgramId, List<IpFilter> filters)
  {
    if(vendorFilters == null)
    {
      // Created lazily under the same lock that guards reads.
      vendorFilters = new Hashtable<ClientProgramKey, List<IpFilter>>();
    }
    ClientProgramKey key = new ClientProgramKey(clientVendorId, clientProgramId);
    // A later call for the same vendor and program replaces the earlier list. A null list is
    // rejected by Hashtable.
    vendorFilters.put(key, filters);
  }


  public String getDescription()
  {
    // Never returns null: an unset description reads as "".
    if(description == null)
    {
      return "";
    }
    return description;
  }

  public void setDescription(String descr)
  {
    this.description = descr;
  }

  public void setController(AxisControlInterface cont)
  {
    controller = cont;
  }

  public AxisControlInterface getController()
  {
    return controller;
  }

  public Id getId()
  {
    return id;
  }

  public void setId(Id i)
  {
    id = i;
  }

  /**
   * Display name of the service; see also getServiceName
   * 
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  public String getServiceName()
  {
    return serviceName;
  }
}
