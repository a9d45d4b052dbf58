/*
 * Covers three parts of the LTI integration. The first test saves an approved domain configuration
 * and a system placement, reloads both, and builds signed launch parameters from the placement's
 * URL. The second sets up a course, a student, an LTI content link and a gradable column. It then
 * sends an LTI 1.1 replace-result request through CallbackConnection, which hands it to the
 * outcome handler in the same process instead of over HTTP, and reads the score back. The third
 * writes an LTI 2 tool proxy, message and placement with SQL, points a content handler and a
 * content item at them, and sets the context to that course and content. It then checks how the
 * launcher fills in a custom parameter.
 */
package blackboard.platform.blti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.blti.outcomes.provider.HttpOutcomesConnection;
import blackboard.blti.outcomes.provider.POXOutcomesRequest;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.data.blti.BasicLTIPlacement;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.lti.GradableContentSourcedIdResolver;
import blackboard.platform.gradebook2.lti.LTI11GradableContentRequestHandler;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthMessage;

import org.junit.Test;

/**
 * A tool provider's domain configuration and a placement are saved and read back, the
 * launcher builds the signed LTI launch parameters, and an LTI 1.1 outcome callback grades a column.
 */
public class BasicLTITest
{
  @Test
  public void domainAndPlacementAreSavedAndLaunchIsSigned() throws Exception
  {
    TestProgram.start();
    // A nanoTime domain keeps loadByDomain from matching a configuration left by an earlier run.
    String domain = "tool" + System.nanoTime() + ".test";
    BasicLTIDomainConfigManager configs = BasicLTIDomainConfigManagerFactory.getInstance();
    BasicLTIDomainConfig config = configs.generateNewDefaultConfig();
    config.setStatus(BasicLTIDomainConfig.Status.Approved);
    BasicLTIDomainHost host = new BasicLTIDomainHost();
    host.setDomain(domain);
    config.setPrimaryHost(host);
    configs.save(config);
    assertEquals(config.getId(), configs.loadByDomain(domain).getId());

    BasicLTIPlacement placement = new BasicLTIPlacement();
    placement.setName("Quiz tool");
    // A unique handle, because the placement is read back by handle.
    placement.setHandle("quiz" + System.nanoTime());
    placement.setType(BasicLTIPlacement.Type.System);
    placement.setUrl("http://" + domain + "/launch");
    placement.setBasicLTIDomainConfigId(config.getId());
    placement.setAvailable(true);
    BasicLTIPlacementManager.Factory.getInstance().saveSystemPlacement(placement);
    BasicLTIPlacement loaded = BasicLTIPlacementManager.Factory.getInstance().loadByHandle(placement.getHandle());
    assertEquals("Quiz tool", loaded.getName());
    assertEquals(config.getId(), loaded.getBasicLTIDomainConfigId());

    // The arguments are the launch URL, consumer key, secret and resource link id. Only the
    // presence of a signature is checked, not its value.
    Map<String, String> params = new BasicLTILauncher(loaded.getUrl(), "key", "secret", "link-1")
        .addResourceLinkInformation("Quiz", "A quiz").prepareParameters();
    assertEquals("link-1", params.get("resource_link_id"));
    assertEquals("key", params.get("oauth_consumer_key"));
    assertTrue(params.get("oauth_signature") != null && !params.get("oauth_signature").isEmpty());
  }

  @Test
  public void outcomeCallbackWritesGradeToColumn() throws Exception
  {
    TestProgram.start();
    // Global LTI grading is turned on before the callback is sent.
    BasicLTIGlobalSettingsManagerFactory.getInstance().setGradingEnabled(true);
    String domain = "grader" + System.nanoTime() + ".test";
    BasicLTIDomainConfigManager configs = BasicLTIDomainConfigManagerFactory.getInstance();
    BasicLTIDomainConfig config = configs.generateNewDefaultConfig();
    config.setStatus(BasicLTIDomainConfig.Status.Approved);
    // The key and secret match the pair the callback connection signs with below.
    config.setKey("gkey");
    config.setSecret("gsecret");
    BasicLTIDomainHost host = new BasicLTIDomainHost();
    host.setDomain(domain);
    config.setPrimaryHost(host);
    configs.save(config);

    String suffix = "LTI" + System.nanoTime();
    Course course = new Course();
    course.setCourseId(suffix);
    course.setBatchUid(suffix);
    course.setTitle("Graded tool " + suffix);
    CourseDbPersister.Default.getInstance().persist(course);
    User user = new User();
    user.setUserName("s" + suffix);
    user.setBatchUid("s" + suffix);
    user.setGivenName("Student");
    user.setFamilyName("Tester");
    UserDbPersister.Default.getInstance().persist(user);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(course.getId());
    cm.setUserId(user.getId());
    cm.setRole(CourseMembership.Role.STUDENT);
    // The membership id is one half of the sourced id built below.
    CourseMembershipDbPersister.Default.getInstance().persist(cm);

    BasicLTIContent link = new BasicLTIContent();
    link.setCourseId(course.getId());
    link.setTitle("Graded quiz");
    link.setContentHandler(ContentHandlerInfo.BasicLTI.getHandle());
    link.setUrl("http://" + domain + "/launch");
    ContentDbPersister.Default.getInstance().persist(link);
    GradableItem column = new GradableItem();
    column.setCourseId(course.getId());
    column.setTitle(link.getTitle());
    column.setPoints(10);
    // The column is tied to the link and names the LTI handle as its score provider, which
    // connects the outcome to this column.
    column.setCourseContentId(link.getId());
    column.setScoreProviderHandle(ContentHandlerInfo.BasicLTI.getHandle());
    column.setVisibleToStudents(true);
    column.setVisibleInBook(true);
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItem(column);

    // Combines the membership and the column into the id that the outcome request names.
    String sourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), column.getId());
    // A result of 0.8 on a column worth 10 points should be stored as 8.0, checked within 0.0001.
    POXOutcomesRequest.newReplaceResult(sourcedId, 0.8)
        .send(new CallbackConnection("http://lms.test/outcomes", "gkey", "gsecret"));
    assertEquals(8.0, GradebookManagerFactory.getAttemptManager().getAttempts(column.getId(), cm.getId()).get(0).getScore(), 0.0001);
  }

  @Test
  public void launchResolvesContextVariablesOfCustomParameters() throws Exception
  {
    TestProgram.start();
    String suffix = "CTX" + System.nanoTime();
    Course course = new Course();
    course.setCourseId(suffix);
    course.setBatchUid(suffix);
    course.setTitle("LTI 2 tool " + suffix);
    CourseDbPersister.Default.getInstance().persist(course);
    // an LTI 2 tool proxy, its launch message and a content handler placement on that message
    new JdbcQueryHelper("with tp as (insert into lti_tool_proxy (pk1, tool_proxy_guid)"
        + " values (nextval('lti_tool_proxy_seq'), ?) returning pk1), m as (insert into lti_message (pk1, lti_tool_proxy_pk1)"
        + " select nextval('lti_message_seq'), pk1 from tp returning pk1) insert into blti_placement (pk1, handle, type, url,"
        + " lti_message_pk1, available_ind, content_handler_handle) select nextval('blti_placement_seq'), ?, 'content_handler',"
        + " 'http://tool.test/launch', pk1, 'Y', ? from m")
        .setString(1, "guid-" + suffix).setString(2, suffix).setString(3, "resource/x-" + suffix).executeUpdate();
    // Reads back, by handle, the placement the SQL inserted.
    BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByHandle(suffix);
    ContentHandler handler = new ContentHandler();
    handler.setName("LTI 2 tool");
    handler.setHandle("resource/x-" + suffix);
    handler.setBasicLTIPlacementId(placement.getId());
    ContentHandlerDbPersister.Default.getInstance().persist(handler);
    Content link = new Content();
    link.setCourseId(course.getId());
    link.setTitle("Tool link");
    // The content item uses the new handler's handle, so it resolves through the handler to the
    // LTI 2 placement.
    link.setContentHandler(handler.getHandle());
    ContentDbPersister.Default.getInstance().persist(link);

    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Keeps the current virtual host and user, puts the course and the content item into the
    // context, and leaves the other argument null.
    ContextManagerFactory.getInstance().setContext(ctx.getVirtualHost().getId(), course.getId(), ctx.getUserId(), null,
        link.getId());
    // The custom parameter's value is the variable $ToolProxyBinding.url; the test reads it back
    // under the key custom_binding.
    Map<String, String> params = new BasicLTILauncher(placement.getUrl(), "key", "secret", "link-2")
        .addCustomToolParameters(Collections.singletonMap("binding", "$ToolProxyBinding.url")).prepareParameters();
    // The actual value is used as the failure message. The expected ending contains the course's
    // external id, so the binding URL has to come from the course in the context.
    assertTrue(params.get("custom_binding"),
        params.get("custom_binding").endsWith("/learn/api/v1/lti/external/toolsettings/toolbinding/" + course.getId().toExternalString()));
  }

  /** Hands the signed outcome request to the callback handler as the outcomes servlet would. */
  private static class CallbackConnection extends HttpOutcomesConnection
  {
    CallbackConnection(String url, String key, String secret)
    {
      super(url, key, secret);
    }

    /**
     * Plays the outcomes servlet in the same process: builds a request proxy that serves the body
     * and OAuth header, and a response proxy that captures the output. It runs the LTI 1.1 handler
     * with both and returns what the handler wrote as the response body.
     */
    @Override
    protected String send(OAuthMessage message, byte[] body) throws IOException
    {
      // The Authorization header is taken from the signed message, so the handler sees the
      // signature the connection produced.
      String auth = message.getAuthorizationHeader(null);
      ByteArrayInputStream in = new ByteArrayInputStream(body);
      // Serves the request body byte by byte. isFinished turns true once no bytes remain, and the
      // stream always reports itself ready.
      ServletInputStream stream = new ServletInputStream()
      {
        public int read()
        {
          return in.read();
        }

        public boolean isFinished()
        {
          return in.available() == 0;
        }

        public boolean isReady()
        {
          return true;
        }

        public void setReadListener(ReadListener listener)
        {
        }
      };
      // Answers only the request methods listed; any other method returns null. getRequestURL
      // returns the connection's _url. getHeaders gives the signed header only for Authorization,
      // matched without regard to case, and an empty list for any other name.
      HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName())
          {
            case "getInputStream" -> stream;
            case "getCharacterEncoding" -> "UTF-8";
            case "getMethod" -> "POST";
            case "getRequestURL" -> new StringBuffer(_url);
            case "getHeaders" -> Collections.enumeration("Authorization".equalsIgnoreCase((String) args[0])
                ? Collections.singletonList(auth) : Collections.emptyList());
            case "getHeaderNames" -> Collections.enumeration(Collections.singletonList("Authorization"));
            case "getParameterMap" -> Collections.emptyMap();
            default -> null;
          });
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out);
      // Only getWriter returns something, the writer over the StringWriter; every other response
      // method returns null.
      HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { HttpServletResponse.class },
          (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
      new LTI11GradableContentRequestHandler(new GradableContentSourcedIdResolver(), request, response).handle();
      // Pushes any pending output into the StringWriter before its text is read.
      writer.flush();
      return out.toString();
    }
  }
}
