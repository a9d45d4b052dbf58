/*
 * Runs an embedded Tomcat on a free port with one probe servlet, so requests pass through the
 * filters that the classpath's web fragments install, and checks two context-handler effects from
 * behind them. A request with forum_id must find the saved forum in the context. A request with
 * ws_session makes the servlet restore that web-service session on the thread, save a call context
 * for the test service and call an entitlement-checked method through WebServiceWrapper. A tool
 * login must be granted, while a session made from a ticket that holds only another entitlement
 * must be refused.
 */
package blackboard.platform.context;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.log.LogService;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.ws.AxisHelpers;
import blackboard.platform.ws.PerService;
import blackboard.platform.ws.SessionVO;
import blackboard.platform.ws.WebServiceWrapper;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WebserviceContext;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.platform.ws.anns.AuthenticatedMethod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the library's web filters (its web fragment in Tomcat): the context handlers on
 * blackboard.platform.contextHandler put a forum named by forum_id in the context, and give a
 * web-service client's tool entitlements and its ticket's restriction to an entitlement check.
 */
public class ContextHandlersTest
{
  /**
   * Used both by the PerService registered in the second test and by the context the servlet
   * saves, so the wrapped call is matched to that registration; the two uses must stay equal.
   */
  private static final String SERVICE = "ContextHandlers.Test";

  public interface UserLister
  {
    /**
     * The wrapped call demands system.user.VIEW; the test grants it to the client as a tool
     * entitlement and gives the ticket only system.user.CREATE.
     */
    @AuthenticatedMethod( entitlements = { "system.user.VIEW" }, checkEntitlement = true )
    String listUsers();
  }

  public static class UserListerImpl implements UserLister
  {
    public String listUsers()
    {
      return "granted";
    }
  }

  /** Behind the filters: answers the id of the context's forum, or makes a web-service call as the SOAP layer does. */
  public static class ProbeServlet extends HttpServlet
  {
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
      String answer;
      // A request without a ws_session parameter takes the forum probe; any value takes the
      // web-service call.
      if ( req.getParameter( "ws_session" ) == null )
      {
        Forum forum = (Forum) ContextManagerFactory.getInstance().getContext().getAttribute( "forum" );
        // A missing attribute answers the text no forum, so a failed lookup shows up in the
        // assertion rather than as an exception.
        answer = null == forum ? "no forum" : forum.getId().toExternalString();
      }
      else
      {
        // Both are saved before the wrapped call is made, so that call runs with this request's
        // session and with SERVICE as its service.
        WebserviceContext.saveSessionIdOnThread( req.getParameter( "ws_session" ) );
        AxisHelpers.saveContext( SERVICE, "listUsers", "127.0.0.1", "https", null );
        try
        {
          answer = ( (UserLister) WebServiceWrapper.newInstance( new UserListerImpl() ) ).listUsers();
        }
        catch ( RuntimeException e )
        {
          // A refused call comes back as a RuntimeException whose message becomes the response
          // body, which the second test checks by its first nine characters.
          answer = e.getMessage();
        }
      }
      res.getWriter().print( answer );
    }
  }

  private static Tomcat _tomcat;

  @BeforeClass
  public static void startWebApp() throws Exception
  {
    TestProgram.start();
    File base = Files.createTempDirectory( "context-tomcat" ).toFile();
    new File( base, "webapp" ).mkdirs();
    _tomcat = new Tomcat();
    _tomcat.setBaseDir( base.getPath() );
    // Port 0 lets the system pick a free port; get reads the bound port back from the connector.
    _tomcat.setPort( 0 );
    _tomcat.setAddDefaultWebXmlToWebapp( false );
    org.apache.catalina.Context app = _tomcat.addWebapp( "/app", new File( base, "webapp" ).getAbsolutePath() );
    Tomcat.addServlet( app, "probe", new ProbeServlet() );
    app.addServletMappingDecoded( "/probe", "probe" );
    // Called before start so the server has a connector to listen on; Tomcat creates its default
    // connector on this first call.
    _tomcat.getConnector();
    _tomcat.start();
  }

  @AfterClass
  public static void stopWebApp() throws Exception
  {
    _tomcat.stop();
    _tomcat.destroy();
  }

  private static String get( String query ) throws IOException
  {
    URL url = new URL( "http://localhost:" + _tomcat.getConnector().getLocalPort() + "/app/probe?" + query );
    try ( InputStream in = url.openStream() )
    {
      return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
    }
  }

  @Test
  public void forumIdOfARequestPutsTheForumInTheContext() throws Exception
  {
    TestProgram.start();
    Conference conference = new Conference();
    // A course id made from the clock, e.g. a nanoTime of 12345678901234 gives 678901234, so each
    // run saves its board under a different course.
    conference.setCourseId( Id.generateId( Course.DATA_TYPE, System.nanoTime() % 1000000000L ) );
    conference.setTitle( "Context board" );
    conference.setIsAvailable( true );
    ConferenceManagerFactory.getInstance().save( conference );
    Forum forum = new Forum();
    forum.setConferenceId( conference.getId() );
    forum.setTitle( "Context forum" );
    ForumManagerFactory.getInstance().save( forum );

    // The servlet answers the external id of the forum it found in the context, so equality shows
    // the handler loaded this very forum.
    assertEquals( forum.getId().toExternalString(), get( "forum_id=" + forum.getId().toExternalString() ) );
  }

  @Test
  public void toolEntitlementGrantsAndTicketEntitlementsRestrict() throws Exception
  {
    TestProgram.start();
    WsServiceManager mgr = WsServiceManagerFactory.getInstance();
    // The clock suffix makes the vendor and program pair new on each run.
    String program = "program" + System.nanoTime();
    mgr.addClient( "vendor", program, "secret", "context handlers test client", true );
    WsClient client = mgr.getClientByName( "vendor", program );
    mgr.registerEntitlements( client.getId(), new String[] { "system.user.VIEW" }, WsToolEntitlements.UsageType.Tool );
    mgr.registerEntitlements( client.getId(), new String[] { "system.user.CREATE" }, WsToolEntitlements.UsageType.Ticket );
    PerService service = new PerService();
    service.name = SERVICE;
    service.serviceName = SERVICE;
    service.active = true;
    service.defaultRestrict = PerService.RestrictionType.AllowAny;
    service.logging = PerService.LogType.None;
    service.verbosity = LogService.Verbosity.ERROR;
    WebserviceConfiguration.registerService( service );

    // the client logs in as a tool: no user, its tool entitlement grants the check
    SessionVO tool = new SessionVO();
    // Fills tool with the session that the request then names by its unique id.
    ProxyToolUtil.getInstance().loginTool( client.getId(), "secret", tool );
    assertEquals( "granted", get( "ws_session=" + tool.getUniqueId() ) );

    // a session made from a ticket of the administrator (who holds system.user.VIEW) for the same
    // client, as the login by ticket makes it: the ticket's entitlements restrict the check
    SessionVO ticket = mgr.validateInboundTicket( mgr.generateInboundTicket() );
    ticket.setClientVendorId( "vendor" );
    ticket.setClientProgramId( program );
    ticket.setCreatedFromTicket( true );
    // Extended so the session is still live when the request arrives.
    ticket.extendLifetime( 300L );
    // [WSFW004] is nine characters long, so the prefix of the refusal message is compared exactly.
    assertEquals( "[WSFW004]", get( "ws_session=" + ticket.getUniqueId() ).substring( 0, 9 ) );
  }
}
