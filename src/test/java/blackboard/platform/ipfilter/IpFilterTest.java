/*
 * Tests IP filter rules for web service clients and services. Rules are given as newline-separated
 * "BLOCK" or "ALLOW" lines and are stored with a trailing "ALLOW *". A client's own rules replace
 * the global rules, and the global rules apply again once the client's rules are deleted. A
 * blocked address of a known user is recorded against the client. The last test checks that
 * WebserviceConfiguration reads back a service's and a client's rules in order. Each test that
 * sets global rules clears them again at its end.
 */
package blackboard.platform.ipfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.TestProgram;
import blackboard.platform.log.LogService;
import blackboard.platform.ws.PerService;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;

import java.util.List;

import org.junit.Test;

public class IpFilterTest
{
  @Test
  public void addressesAreAllowedAndBlockedByTheRules() throws Exception
  {
    TestProgram.start();
    IpFilterManager mgr = IpFilterManager.Factory.getInstance();
    // The nanoTime remainder keeps the generated key under 1000000 while varying it between runs.
    Id client = Id.generateId(IpFilter.DATA_TYPE, System.nanoTime() % 1000000);
    mgr.setCourseOrgGlobalFilters(false, "BLOCK 10.9.9.9");
    mgr.setFilters("BLOCK 10.1.2.3", "ws_client_pk1", client);
    assertEquals(2, mgr.getFilters("ws_client_pk1", client).size()); // the rule and the added trailing "ALLOW *"
    // custom rules replace the global ones
    assertFalse(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, null));
    assertTrue(mgr.passesFilters("10.1.2.4", false, "ws_client_pk1", client, null));
    // Passes even though the global rule blocks it, because this client has rules of its own.
    assertTrue(mgr.passesFilters("10.9.9.9", false, "ws_client_pk1", client, null));
    // a known user's blocked address is logged against the client
    Id admin = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    assertFalse(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, admin));
    // The first block record for the client counts one block, from the blocked attempt by the
    // administrator just above.
    assertEquals(1, mgr.getIpFilterBlocks("ws_client_pk1", client, false).get(0).getNumBlocksForUser());
    mgr.deleteFilters("ws_client_pk1", client);
    assertTrue(mgr.getFilters("ws_client_pk1", client).isEmpty());
    // without custom rules the global ones apply
    assertFalse(mgr.passesFilters("10.9.9.9", false, "ws_client_pk1", client, null));
    assertTrue(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, null));
    // Passing null clears the global rules, and the next line checks that none remain.
    mgr.setCourseOrgGlobalFilters(false, (String) null);
    assertTrue(mgr.getCourseOrgGlobalFilters(false).isEmpty());
  }

  @Test
  public void lowercaseWildcardAndTrailingDoubleColonRulesAreRead() throws Exception
  {
    TestProgram.start();
    IpFilterManager mgr = IpFilterManager.Factory.getInstance();
    Id client = Id.generateId(IpFilter.DATA_TYPE, System.nanoTime() % 1000000);
    mgr.setCourseOrgGlobalFilters(false, "BLOCK 10.9.9.9"); // custom rules are read only beside global ones
    // Two rules on separate lines: a lowercase x as a wildcard in the last octet, and an address
    // ending in a double colon.
    mgr.setFilters("BLOCK 10.1.2.x\nBLOCK fe80::", "ws_client_pk1", client);
    assertFalse(mgr.passesFilters("10.1.2.3", false, "ws_client_pk1", client, null));
    assertFalse(mgr.passesFilters("fe80::", false, "ws_client_pk1", client, null));
    assertTrue(mgr.passesFilters("10.1.3.3", false, "ws_client_pk1", client, null));
    mgr.deleteFilters("ws_client_pk1", client);
    mgr.setCourseOrgGlobalFilters(false, (String) null);
  }

  @Test
  public void webServiceAndClientProgramFiltersAreRead() throws Exception
  {
    TestProgram.start();
    WsServiceManager ws = WsServiceManagerFactory.getInstance();
    String name = "Filters.Test" + System.nanoTime();
    PerService service = new PerService();
    service.name = name;
    service.serviceName = name;
    service.active = true;
    service.logging = PerService.LogType.None;
    service.verbosity = LogService.Verbosity.ERROR;
    Id serviceId = ws.createService(service).getId();
    // Registers a client under "vendor", named after the service, which the client-level lookups
    // below find by that pair.
    ws.addClient("vendor", name, "secret", "filters test client", true);
    IpFilterManager mgr = IpFilterManager.Factory.getInstance();
    mgr.setFilters("BLOCK 10.1.2.3\nALLOW 10.1.2.*", "ws_service_pk1", serviceId);
    mgr.setFilters("BLOCK 10.7.7.7", "ws_client_pk1", WebserviceConfiguration.getClientByName("vendor", name).getId());

    List<IpFilter> serviceFilters = WebserviceConfiguration.getIpFilters(name);
    assertEquals(3, serviceFilters.size()); // in their order, with the added trailing "ALLOW *"
    assertEquals("10.1.2.3", serviceFilters.get(0).getStartRange());
    assertEquals("10.1.2.*", serviceFilters.get(1).getStartRange());
    List<IpFilter> clientFilters = WebserviceConfiguration.getIpFilters(name, "vendor", name);
    // The one client rule plus the added trailing "ALLOW *".
    assertEquals(2, clientFilters.size());
    assertEquals("10.7.7.7", clientFilters.get(0).getStartRange());
  }
}
