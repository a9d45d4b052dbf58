package blackboard.platform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class WebFiltersTest
{
  /** The plainest web application: the filter registration, the listeners and the error servlet. */
  private static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">\n"
      + "  <listener><listener-class>blackboard.platform.servlet.FilterRegistrationListener</listener-class></listener>\n"
      + "  <listener><listener-class>blackboard.platform.servlet.BbIntrospectorCleanupListener</listener-class></listener>\n"
      + "  <listener><listener-class>blackboard.platform.servlet.LoggingHttpSessionAttributeListener</listener-class></listener>\n"
      + "  <servlet><servlet-name>error</servlet-name>"
      + "<servlet-class>blackboard.platform.servlet.CustomErrorPageServlet</servlet-class></servlet>\n"
      + "  <servlet-mapping><servlet-name>error</servlet-name><url-pattern>/error</url-pattern></servlet-mapping>\n"
      + "  <error-page><error-code>404</error-code><location>/error</location></error-page>\n"
      + "</web-app>\n";

  @Test
  public void requestPassesTheFiltersAndTheErrorServletAnswers() throws Exception
  {
    TestProgram.start();
    File base = Files.createTempDirectory("users-tomcat").toFile();
    File webInf = new File(base, "webapp/WEB-INF");
    webInf.mkdirs();
    Files.write(new File(webInf, "web.xml").toPath(), WEB_XML.getBytes(StandardCharsets.UTF_8));

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    tomcat.setPort(0);
    tomcat.setAddDefaultWebXmlToWebapp(false);
    tomcat.addWebapp("/app", new File(base, "webapp").getAbsolutePath());
    tomcat.getConnector();
    tomcat.start();
    try
    {
      int port = tomcat.getConnector().getLocalPort();
      // A logged-in user's session, sent back by its cookie.
      String name = "web-test-" + System.nanoTime();
      User user = new User();
      user.setUserName(name);
      user.setBatchUid(name);
      user.setGivenName("Grace");
      user.setFamilyName("Hopper");
      UserDbPersister.Default.getInstance().persist(user);
      BbSessionManagerServiceEx mgr = BbSessionManagerServiceExFactory.getInstance();
      BbSession session = mgr.createSession();
      mgr.authenticateSession(user, session);

      // Filters are mapped for REQUEST dispatches, so a request served by a servlet passes them.
      HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/app/error").openConnection();
      con.setRequestProperty("Cookie", RequestSessionFilter.SESSION_COOKIE + "=" + session.getBbSessionIdMd5());
      assertEquals(200, con.getResponseCode());
      assertEquals("nosniff", con.getHeaderField("X-Content-Type-Options"));
      assertTrue(String.valueOf(con.getHeaderFields().get("Set-Cookie")).contains(RequestSessionFilter.SESSION_COOKIE));
      con = (HttpURLConnection) new URL("http://localhost:" + port + "/app/nothing/here").openConnection();
      assertEquals(404, con.getResponseCode());
      try (InputStream in = con.getErrorStream())
      {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("custom error-page handler was specified for error code 404"));
      }
    }
    finally
    {
      tomcat.stop();
      tomcat.destroy();
    }
  }
}
