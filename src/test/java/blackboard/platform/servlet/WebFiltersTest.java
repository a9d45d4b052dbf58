/*
 * Starts an embedded Tomcat on a free port with two applications and sends real HTTP requests to
 * see the program's web filters at work. The /app application gets no default web.xml. The root
 * application gets only Tomcat's default servlet. The requests carry a persisted user's
 * authenticated session as a cookie, and the test checks the content-type header, the session
 * cookie, the 404 page body and a WebDAV OPTIONS answer. Tomcat is stopped and destroyed in
 * finally.
 */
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

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

public class WebFiltersTest
{
  @Test
  public void requestPassesTheFiltersAndTheErrorServletAnswers() throws Exception
  {
    TestProgram.start();
    // A fresh temporary directory on each run is Tomcat's base, so files from earlier runs are not
    // picked up.
    File base = Files.createTempDirectory("users-tomcat").toFile();
    // no web.xml of its own: the library's META-INF/web-fragment.xml declares the listeners, servlet and error pages
    new File(base, "webapp").mkdirs();

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    // Port 0 lets the system pick a free port; the actual port is read from the connector after
    // start.
    tomcat.setPort(0);
    tomcat.setAddDefaultWebXmlToWebapp(false);
    tomcat.addWebapp("/app", new File(base, "webapp").getAbsolutePath());
    // the root application, where the WebDAV filter is registered, with its default servlet
    new File(base, "root").mkdirs();
    Context root = tomcat.addWebapp("", new File(base, "root").getAbsolutePath());
    Tomcat.addServlet(root, "default", new DefaultServlet());
    root.addServletMappingDecoded("/", "default");
    // getConnector creates the default connector; without this call Tomcat would start with
    // nothing listening.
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
      // The cookie value is the session's MD5 id under the name the session filter reads.
      con.setRequestProperty("Cookie", RequestSessionFilter.SESSION_COOKIE + "=" + session.getBbSessionIdMd5());
      assertEquals(200, con.getResponseCode());
      assertEquals("nosniff", con.getHeaderField("X-Content-Type-Options"));
      assertTrue(String.valueOf(con.getHeaderFields().get("Set-Cookie")).contains(RequestSessionFilter.SESSION_COOKIE));
      con = (HttpURLConnection) new URL("http://localhost:" + port + "/app/nothing/here").openConnection();
      // HttpURLConnection throws from getInputStream on error statuses, so the 404 body is read
      // from getErrorStream.
      assertEquals(404, con.getResponseCode());
      try (InputStream in = con.getErrorStream())
      {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("custom error-page handler was specified for error code 404"));
      }

      // a WebDAV client's OPTIONS request is answered by the content system
      con = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
      con.setRequestMethod("OPTIONS");
      assertEquals(200, con.getResponseCode());
      assertEquals("1", con.getHeaderField("DAV"));
    }
    finally
    {
      tomcat.stop();
      tomcat.destroy();
    }
  }
}
