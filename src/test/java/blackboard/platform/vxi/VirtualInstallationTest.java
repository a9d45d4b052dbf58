/*
 * Checks two things about virtual installations once the test program has started. First, the
 * default virtual host belongs to the first installation listed, and a context set from a host
 * name alone names that host with an installation reported as remote. Second, counting hosts by
 * installation id matches the manager's own list of hosts for that installation.
 */
package blackboard.platform.vxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import org.junit.Test;

/**
 * The default virtual host of bb_instance, and the host-name-only context the launcher falls
 * back to (the -V context itself is checked by ApplicationLauncherTest).
 */
public class VirtualInstallationTest
{
  @Test
  public void defaultHostAndHostNameOnlyContext() throws Exception
  {
    TestProgram.start();
    VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();
    VirtualHost host = vMgr.getDefaultVirtualHost();
    // The first installation the manager lists is the one the default host is expected to point
    // to.
    VirtualInstallation vi = vMgr.getAllVirtualInstallations().get( 0 );
    assertEquals( vi.getId(), host.getVirtualInstallationId() );

    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    // A host-name-only context is set on a thread without one, as the launcher does.
    cMgr.purgeContext();
    try
    {
      Context ctx = cMgr.setContext( "other.host" );
      assertEquals( "other.host", ctx.getVirtualHost().getHostname() );
      assertTrue( ctx.getVirtualInstallation().getIsRemote() );
    }
    finally
    {
      // Purging in the finally block leaves the thread without a context even when an assertion
      // fails.
      cMgr.purgeContext();
    }
  }

  @Test
  public void hostsOfAnInstallationListedOnce() throws Exception
  {
    TestProgram.start();
    VirtualInstallationManager vMgr = VirtualInstallationManagerFactory.getInstance();
    VirtualInstallation vi = vMgr.getAllVirtualInstallations().get( 0 );
    int hosts = 0;
    for ( VirtualHost host : vMgr.getAllVirtualHosts() )
    {
      // For example, if two hosts carry this installation's id, the count is 2, and the manager's
      // list for the installation must also hold exactly 2, so a host listed twice or left out
      // fails.
      hosts += vi.getId().equals( host.getVirtualInstallationId() ) ? 1 : 0;
    }
    assertEquals( hosts, vMgr.getVirtualHostsByVirtualInstallation( vi ).size() );
  }
}
