package blackboard.platform.proxytool;

import blackboard.platform.proxytool.dao.ProxyToolExportVO;

/**
 * A proxy tool server seen before (kept under knownProxyServers) but not registered here.
 */
public class KnownProxyServer extends ProxyToolExportVO
{
  /**
   * Only vendor and program decide equality, so the copy equals its locator.
   */
  public KnownProxyServer(ProxyToolExportVO locator)
  {
    setBaseUrl(locator.getBaseUrl());
    setRegistrationUrl(locator.getRegistrationUrl());
    setVendor(locator.getVendor());
    setProgram(locator.getProgram());
    setVersion(locator.getVersion());
    // Copies the list reference, so both objects share the same handles list.
    setContentHandles(locator.getContentHandles());
  }
}
