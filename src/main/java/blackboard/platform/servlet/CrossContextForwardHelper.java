package blackboard.platform.servlet;

import blackboard.platform.log.LogServiceFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class for supporting "forward" and "include" between cross-context
 * <p>
 * webapp1 A_FORWARDER.jsp: redirectRequest(request, response,
 * /webapp2/TARGET.jsp) webapp2 TARGET.jsp: &lt;% .... %&gt;
 * </p>
 * <p>
 * webapp1 A_INCLUTER.jsp: &lt;% .... RequestDispatcher rd =
 * request.getServletContext().getContext("/webapp2/SHARED.jsp").getRequestDispatcher("/SHARED.jsp");
 * rd.include(request, response); %&gt; webapp2 SHARED.jsp: &lt;% .... %&gt;
 * </p>
 */
public class CrossContextForwardHelper
{
  private CrossContextForwardHelper()
  {
    // only use static methods here
  }

  /**
   * Forward the cross-context URI request
   *
   * @return true if the context was able to be forwarded, false otherwise
   */
  public static boolean forward(String forwardUri, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    // always "true", so forwarding is skipped
    String alwaysUseCrossContextServlet = "true";
    // Because the string is fixed to "true", this always returns false and the dispatch code below
    // never runs. Callers must always be ready to fall back to a redirect.
    if (alwaysUseCrossContextServlet.equalsIgnoreCase("true")) {
      // force a failed forward so the caller can perform a redirect
      return false;
    }

    RequestDispatcher rd = null;

    try {
      URI uri = new URI(forwardUri);
      String path = uri.getPath();
      String query = uri.getRawQuery();
      // The raw query is appended so the forwarded request keeps its parameters without decoding
      // them again.
      if (query != null) {
        // need to include for forward'ed request parameters
        path = path + "?" + query;
      }

      // get the servlet context for the cross context URI
      final ServletContext sc = request.getServletContext().getContext(path);

      // strip the context path from the path, this will be different
      // for the forward/include RequestDispatch
      if (sc != null) {
        // The dispatcher wants a path relative to the target context, so the context prefix is cut
        // off. For "/webapp2/TARGET.jsp" in context "/webapp2", that leaves "/TARGET.jsp".
        rd = sc.getRequestDispatcher(path.substring(sc.getContextPath().length()));
      }
    } catch (URISyntaxException use) {
      LogServiceFactory.getInstance().logInfo("Unable to get request dispatcher for URI: " + forwardUri +
          ". Falling back to redirect.", use);
    }
    catch (RuntimeException re) {
      LogServiceFactory.getInstance().logInfo("Unable to get request dispatcher for URI: " + forwardUri +
          ". Falling back to redirect.", re);
    }

    // if we did not find the forwarding ServletContext, let the caller
    // handle GET/POST specific details
    if (rd != null) {
      // Exceptions thrown while forwarding are not caught here and reach the caller.
      rd.forward(request, response);
      return true;
    }
    return false;
  }
}
