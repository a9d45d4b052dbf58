/*
 * Runs the web-service manager through one pass using a single timestamped name. It registers a
 * service and finds it again by name, then adds a client for that service and finds it in the
 * configuration. It saves and reloads a session keyed by the same name, and checks that the MAC of
 * one input is the same on two calls.
 */
package blackboard.platform.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import blackboard.platform.TestProgram;
import blackboard.platform.log.LogService;

import java.util.Calendar;

import org.junit.Test;

public class WsServiceManagerTest
{
  @Test
  public void serviceIsRegisteredClientAllowedAndSessionMade() throws Exception
  {
    TestProgram.start();
    WsServiceManager mgr = WsServiceManagerFactory.getInstance();
    // Names of their own, so the test runs again on a database that keeps an earlier run's rows.
    String name = "Services.Test" + System.currentTimeMillis();
    PerService service = new PerService();
    service.name = name;
    service.serviceName = name;
    service.active = true;
    service.logging = PerService.LogType.None;
    service.verbosity = LogService.Verbosity.ERROR;
    WsService saved = mgr.createService(service);
    // The lookup by name must give back the service that createService saved, compared by id.
    assertEquals(saved.getId(), mgr.getServiceByName(name).getId());

    mgr.addClient("vendor", name, "secret", "services test client", true);
    assertNotNull(WebserviceConfiguration.getClientByName("vendor", name));

    WsSession session = new WsSession();
    session.setSessionId(name);
    session.setLastModified(Calendar.getInstance());
    session.setExpiryTime(Calendar.getInstance());
    mgr.saveSession(session);
    assertNotNull(mgr.loadSession(name));
    assertEquals(WebserviceConfiguration.getMac("x"), WebserviceConfiguration.getMac("x"));
  }
}
