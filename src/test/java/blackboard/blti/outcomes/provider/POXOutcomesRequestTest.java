/*
 * Starts an HTTP server on the loopback address that parses each outcomes request it receives and
 * answers with a success or failure POX response, chosen by the sourcedId. The test then sends a
 * replace-result and a delete-result through an HttpOutcomesConnection. The handler stores the
 * last body and Authorization header in atomic references, which the test thread reads after send
 * returns. The first send checks the signed payload, and the second checks that a failure response
 * is raised as a POXFailureException.
 */
package blackboard.blti.outcomes.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.blti.outcomes.consumer.POXRequest;
import blackboard.blti.outcomes.templates.OutcomeTemplate;
import blackboard.blti.outcomes.templates.OutcomesTemplates;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * An outgoing LTI 1.1 outcomes request is signed, sent to a tool consumer on this machine
 * and its POX response is read.
 */
public class POXOutcomesRequestTest
{
  @Test
  public void replaceResultIsSentSignedAndFailureIsReported() throws Exception
  {
    final AtomicReference<String> body = new AtomicReference<String>();
    final AtomicReference<String> auth = new AtomicReference<String>();
    // Port 0 lets the system pick a free port, which server.getAddress() reports when the URL is
    // built; a backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/outcomes", exchange -> {
      String pox = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
      body.set(pox);
      auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
      try
      {
        POXRequest request = new POXRequest(pox);
        // Only this sourcedId counts as known; any other, such as "other" in the delete request
        // below, gets the failure template with a description.
        boolean known = "bbgc1gi2".equals(request.getSourcedID());
        OutcomeTemplate response = known ? OutcomesTemplates.get().getSuccessResponseTemplate()
                                         : OutcomesTemplates.get().getFailureResponseTemplate();
        response.set("operation", request.getOperation().toPoxName());
        response.set("messageRefIdentifier", request.getMessageIdentifier());
        response.set("description", known ? "" : "unknown sourcedId");
        byte[] out = response.toString().getBytes(StandardCharsets.UTF_8);
        // The length is the exact byte count of the UTF-8 body, so the client reads a fixed-length
        // response.
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody())
        {
          os.write(out);
        }
      }
      catch (Exception e)
      {
        // A length of -1 sends no body, so a request that cannot be parsed gets a 500 rather than
        // a POX response.
        exchange.sendResponseHeaders(500, -1);
      }
    });
    server.start();
    try
    {
      String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/outcomes";
      HttpOutcomesConnection connection = new HttpOutcomesConnection(url, "key", "secret");

      POXOutcomesRequest.newReplaceResult("bbgc1gi2", 0.85).send(connection);
      POXRequest sent = new POXRequest(body.get());
      assertEquals("bbgc1gi2", sent.getSourcedID());
      assertEquals(0.85, sent.getScore(), 0.0001);
      assertEquals(POXRequest.Operation.ReplaceResult, sent.getOperation());
      // The header must carry both a body hash and a signature, so the body is covered by the
      // signature and not just the URL.
      assertTrue(auth.get().contains("oauth_body_hash") && auth.get().contains("oauth_signature"));

      try
      {
        POXOutcomesRequest.newDeleteResult("other").send(connection);
        fail("a failure response must be raised");
      }
      catch (POXFailureException e)
      {
        assertEquals(POXResponse.Status.FAILURE, e.getStatus());
      }
    }
    finally
    {
      // Stops with no delay so the port is freed at once, even when an assertion failed.
      server.stop(0);
    }
  }
}
