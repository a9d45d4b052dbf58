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
    PerService service = new PerService();
    service.name = "Services.Test";
    service.serviceName = "Services.Test";
    service.active = true;
    service.logging = PerService.LogType.None;
    service.verbosity = LogService.Verbosity.ERROR;
    WsService saved = mgr.createService(service);
    assertEquals(saved.getId(), mgr.getServiceByName("Services.Test").getId());

    mgr.addClient("vendor", "program", "secret", "services test client", true);
    assertNotNull(WebserviceConfiguration.getClientByName("vendor", "program"));

    WsSession session = new WsSession();
    session.setSessionId("services-test-session");
    session.setLastModified(Calendar.getInstance());
    mgr.saveSession(session);
    assertNotNull(mgr.loadSession("services-test-session"));
    assertEquals(WebserviceConfiguration.getMac("x"), WebserviceConfiguration.getMac("x"));
  }
}
