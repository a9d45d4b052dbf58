package blackboard.platform.install;

import java.util.List;

/**
 * The install and upgrade history of the system.
 */
public interface SystemHistoryManager
{
  /**
   * @return the entries, newest first (the last one is the first install); no entitlement is checked
   */
  List<SystemHistoryEntry> getSystemHistoryNoEntitlementCheck();
}
