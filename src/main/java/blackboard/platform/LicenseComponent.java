package blackboard.platform;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;

import java.util.Optional;

/**
 * Specifies the components that a License Key can be specified for.
 * 
 * This class lists all the available licensing components.
 */
@PublicAPI
public enum LicenseComponent
{
  BASIC_LEARNING("basic.learning"),

  BASIC_PLATFORM("basic.platform"),

  BUILDING_BLOCKS("building.blocks"),

  COLLAB_SERVER("collab.server"),

  COMMERCIAL_BRANDING("commercial.branding"),

  ENTERPRISE_COMMUNITY("enterprise.community"),

  /**
   * The increment is added to _handlerOrder, so this component sorts at -1, ahead of the default
   * of 0.
   */
  ENTERPRISE_CONTENT_SYSTEM("enterprise.contentsystem", -1),

  ENTERPRISE_LEARNING("enterprise.learning"),

  ENTERPRISE_PLATFORM("enterprise.platform"),

  ENTERPRISE_PORTAL("enterprise.portal"),

  ENTERPRISE_OUTCOMES("enterprise.outcomes"),

  OUTCOMES_ASSESSMENT("enterprise.outcomes_assessment"),

  INTEGRATION_APIS("integration.apis"),

  INTERNAL_DEVELOPER("internal.developer", 2),

  OBSERVER_MANAGEMENT("observer.management"),

  SECURITY_SSL("security.ssl"),

  STANDALONE_PORTAL("standalone.portal", 1),

  SYSTEM_REPORTING("system.reporting"),

  USER_PROFILE_MANAGEMENT("user.profile.management"),

  /**
   * Use to indicate whether the Virtual Installations system will be used.
   */
  VIRTUAL_INSTALLATIONS("virtual.installations"),

  WEB_EMAIL("web.email"),
  WEBEQ("webeq"),

  K12("market.k12"),
  PRO("market.pro"),
  INTL("market.intl"),
  NAHE("market.nahe"),

  SAAS_ALL("saas.all"),
  SAAS_MARKET_K12("saas.market.k12"),
  SAAS_MOOC("saas.mooc"),
  SAAS_MOOC_UNUSED("saas.mooc.unused"),

  /**
   * The generic market component ID.
   */
  UNKNOWN_HISTORIC("market"),

  /**
   * The fallback returned by fromExternalString for ids it does not recognise.
   */
  UNKNOWN("");

  private final String _id;

  /**
   * This is used to influence a specific ordering for handling specific types of license
   * components. It should start at zero and increase if needed.
   */
  private int _handlerOrder = 0;
  /**
   * A null value means not yet looked up. An empty Optional caches the fact that no license was
   * found.
   */
  private volatile Optional<License> _license = null;

  LicenseComponent(String id)
  {
    this(id, 0);
  }

  LicenseComponent(String id, int increment)
  {
    _id = id;
    // _handlerOrder starts at 0, so the handler order equals the increment.
    _handlerOrder += increment;
  }

  /**
   * Gets the license component ID used for this component. It is used to look up license
   * information.
   * 
   * @return The license component ID.
   */
  public String getId()
  {
    return _id;
  }

  /**
   * Returns an integer that can be used to enforce a particular ordering of handlers when a feature
   * area can have multiple handlers.
   */
  public int getHandlerOrder()
  {
    return _handlerOrder;
  }

  /**
   * Uses the cached license, which may be null.
   */
  public boolean isAvailable()
  {
    return LicenseManagerFactory.getInstance().isLicensed(getLicense());
  }

  public void checkAvailability()
  {
    LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(this);
  }

  /**
   * Get the {@link License} for this {@link LicenseComponent}.
   * 
   * @return The {@link License}, or <code>null</code> if no license was found for this component.
   */
  public License getLicense()
  {
    // Double-checked locking on the volatile field, so the lookup runs at most once per component.
    if (_license == null)
    {
      synchronized (this)
      {
        if (_license == null)
        {
          try
          {
            _license =
                Optional.ofNullable(LicenseManagerFactory.getInstance().lookupLicense(getId()));
          }
          catch (LicenseNotFoundException e)
          {
            // No license for this component; cache that as empty
            _license = Optional.empty();
          }
        }
      }
    }

    return _license.orElse(null);
  }

  /**
   * If the given component name has no corresponding value, then we return UNKNOWN and create an
   * error entry in the log.
   */
  public static LicenseComponent fromExternalString(String componentName)
  {
    // An exact match on the id. A null name matches nothing and gives UNKNOWN.
    for (LicenseComponent component : values())
    {
      if (component.getId().equals(componentName))
      {
        return component;
      }
    }

    LogServiceFactory.getInstance().logError(
        "Unknown license component: " + componentName);
    return UNKNOWN;
  }
}
