package blackboard.portal.servlet;

import blackboard.platform.LicenseComponent;

/**
 * Portal-wide settings.
 */
public class PortalConfig
{
  /**
   * The class has only static members and is never instantiated.
   */
  private PortalConfig()
  {
  }

  /**
   * True when the licence includes the community portal, whose modules are chosen per role.
   */
  public static boolean isDynamicPortal()
  {
    // Asks the licence on every call; nothing is cached here.
    return LicenseComponent.ENTERPRISE_PORTAL.isAvailable();
  }
}
