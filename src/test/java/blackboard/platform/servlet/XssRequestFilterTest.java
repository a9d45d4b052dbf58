/*
 * Runs an echo servlet in an embedded Tomcat and sends it GET and multipart POST requests under
 * sessions of different system roles, to see what request-side XSS filtering hands to servlet
 * code. The GET handler prints the parameter through each request accessor, the query string and
 * the raw value from XSSUtil.getUnfilteredParameter. The POST handler parses the upload through
 * the file system service and prints the note field filtered and raw, plus the stored file's text.
 * Before the server starts, rows are inserted that grant XSS_ENTITLEMENT to the role stored as
 * 'H', which sets the trusted run apart from the untrusted one.
 */
package blackboard.platform.servlet;

import static org.junit.Assert.assertEquals;

import blackboard.data.user.User;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserPersistenceTest;
import blackboard.platform.TestProgram;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.util.XSSUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Requests through the web filters: the XSS request wrapper filters parameters, the parameter map,
 * the query string and multipart text fields for an untrusted user, keeps the raw values, and
 * uploaded HTML pages go through the XSS filter unless the user holds content.trustedcontent.MODIFY.
 */
public class XssRequestFilterTest
{
  /**
   * FILTERED is this input without the script element and the onmouseover attribute; the b and i
   * markup survive.
   */
  private static final String INPUT = "<b>hi</b><script>alert(1)</script><i onmouseover=\"x()\">there</i>";
  private static final String FILTERED = "<b>hi</b><i>there</i>";
  /**
   * For an untrusted upload only <p>page</p> is left of this page.
   */
  private static final String PAGE = "<p>page</p><script>steal()</script>";

  public static class EchoServlet extends HttpServlet
  {
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
      // Five lines in a fixed order: getParameter, getParameterValues, getParameterMap,
      // getQueryString, then the unfiltered value; the GET assertion matches them one to one.
      res.getWriter().print( String.join( "\n", req.getParameter( "p" ), req.getParameterValues( "p" )[ 0 ],
                                          req.getParameterMap().get( "p" )[ 0 ], req.getQueryString(),
                                          XSSUtil.getUnfilteredParameter( req, "p" ) ) );
    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
      // The note comes from the parsed multipart request, and the file is read back as it was
      // saved after the upload.
      MultipartRequest mr = FileSystemServiceFactory.getInstance().processUpload( req );
      File page = mr.getFileFromParameterName( "upload" );
      res.getWriter().print( String.join( "\n", mr.getParameter( "note" ), XSSUtil.getUnfilteredParameter( mr, "note" ),
                                          new String( Files.readAllBytes( page.toPath() ), StandardCharsets.UTF_8 ).trim() ) );
    }
  }

  /**
   * Creates a user with the role, authenticates a new session for it and returns a ready Cookie
   * header value.
   */
  private static String sessionOf( User.SystemRole role ) throws Exception
  {
    User user = UserPersistenceTest.newUser( "xss-test-" + System.nanoTime(), role );
    BbSession session = BbSessionManagerServiceExFactory.getInstance().createSession();
    BbSessionManagerServiceExFactory.getInstance().authenticateSession( user, session );
    return RequestSessionFilter.SESSION_COOKIE + "=" + session.getBbSessionIdMd5();
  }

  /**
   * Any non-2xx answer throws here with an IOException and fails the test.
   */
  private static String read( HttpURLConnection con ) throws IOException
  {
    try ( InputStream in = con.getInputStream() )
    {
      return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
    }
  }

  /**
   * Two parts under boundary sep: the note text field with INPUT first, then page.html holding
   * PAGE, closed by --sep-- and CRLF.
   */
  private static String upload( int port, String cookie ) throws IOException
  {
    return post( port, cookie, "--sep\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n" + INPUT + "\r\n"
                               + "--sep\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"page.html\"\r\n\r\n" + PAGE
                               + "\r\n--sep--\r\n" );
  }

  private static String post( int port, String cookie, String body ) throws IOException
  {
    HttpURLConnection con = (HttpURLConnection) new URL( "http://localhost:" + port + "/app/echo" ).openConnection();
    con.setRequestProperty( "Cookie", cookie );
    con.setRequestMethod( "POST" );
    con.setDoOutput( true );
    // The boundary here must match the sep that the callers write into their bodies.
    con.setRequestProperty( "Content-Type", "multipart/form-data; boundary=sep" );
    try ( OutputStream out = con.getOutputStream() )
    {
      out.write( body.getBytes( StandardCharsets.UTF_8 ) );
    }
    return read( con );
  }

  @Test
  public void untrustedInputIsFilteredAndTheRawValuesStay() throws Exception
  {
    TestProgram.start();
    // content.trustedcontent.MODIFY held by the system support role
    new JdbcQueryHelper( "INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label) SELECT nextval('entitlement_seq'), ?, 'Course', ?"
                         + " WHERE NOT EXISTS (SELECT 1 FROM entitlement WHERE entitlement_uid = ?)" )
        .setParameters( XSSUtil.XSS_ENTITLEMENT, XSSUtil.XSS_ENTITLEMENT, XSSUtil.XSS_ENTITLEMENT ).executeUpdate();
    // Both inserts check NOT EXISTS first, so repeated runs leave a single entitlement row and a
    // single role grant.
    new JdbcQueryHelper( "INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid) SELECT nextval('system_roles_entitlement_seq'), 'H', ?"
                         + " WHERE NOT EXISTS (SELECT 1 FROM system_roles_entitlement WHERE system_role = 'H' AND entitlement_uid = ?)" )
        .setParameters( XSSUtil.XSS_ENTITLEMENT, XSSUtil.XSS_ENTITLEMENT ).executeUpdate();

    File base = Files.createTempDirectory( "xss-tomcat" ).toFile();
    new File( base, "webapp" ).mkdirs();
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir( base.getPath() );
    tomcat.setPort( 0 );
    tomcat.setAddDefaultWebXmlToWebapp( false );
    // No default web.xml is added, so the echo servlet is mapped by hand below.
    Context app = tomcat.addWebapp( "/app", new File( base, "webapp" ).getAbsolutePath() );
    Tomcat.addServlet( app, "echo", new EchoServlet() );
    app.addServletMappingDecoded( "/echo", "echo" );
    tomcat.getConnector();
    tomcat.start();
    try
    {
      int port = tomcat.getConnector().getLocalPort();
      String untrusted = sessionOf( User.SystemRole.USER );
      String query = "p=" + URLEncoder.encode( INPUT, "UTF-8" );
      HttpURLConnection con = (HttpURLConnection) new URL( "http://localhost:" + port + "/app/echo?" + query ).openConnection();
      con.setRequestProperty( "Cookie", untrusted );
      // All three filtered accessors give FILTERED, the query string is rebuilt from the filtered
      // value, and only the unfiltered call returns INPUT.
      assertEquals( String.join( "\n", FILTERED, FILTERED, FILTERED, "p=" + URLEncoder.encode( FILTERED, "UTF-8" ), INPUT ),
                    read( con ) );

      // For the untrusted user the note is filtered with its raw form kept and the page loses its
      // script; for the support role all three come back unchanged.
      assertEquals( String.join( "\n", FILTERED, INPUT, "<p>page</p>" ), upload( port, untrusted ) );
      assertEquals( String.join( "\n", INPUT, INPUT, PAGE ), upload( port, sessionOf( User.SystemRole.SYSTEM_SUPPORT ) ) );

      // a text field last, longer than the 10k output buffer, and the body ends right after "--sep--"
      String note = "note ".repeat( 5000 ).trim();
      // 5000 copies of "note " are 25000 characters, 24999 after trim. The note has no markup, so
      // its filtered and raw forms are equal.
      assertEquals( String.join( "\n", note, note, "<p>page</p>" ),
                    post( port, untrusted, "--sep\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"page.html\"\r\n\r\n"
                                           + PAGE + "\r\n--sep\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n" + note + "\r\n--sep--" ) );
    }
    finally
    {
      tomcat.stop();
      tomcat.destroy();
    }
  }
}
