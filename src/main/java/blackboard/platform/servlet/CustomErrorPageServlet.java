/*
 * Error-page servlet that forwards 404, 403 and 500 errors to matching JSPs in the
 * /webapps/blackboard context. It binds the platform context for the request and purges it
 * afterwards. GET and POST are handled identically.
 */
package blackboard.platform.servlet;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomErrorPageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String ERROR_WEBAPP = "/webapps/blackboard";
	private static final Map<Integer,String> ERROR_JSP_MAP = new HashMap<Integer, String>();
	static {
		ERROR_JSP_MAP.put(404, "/webapis/ui/404.jsp");
		ERROR_JSP_MAP.put(403, "/webapis/ui/403.jsp");
		ERROR_JSP_MAP.put(500, "/webapis/ui/500.jsp");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		ContextManager cm = ContextManagerFactory.getInstance();
		try {
		    cm.setContext(req);
		    Integer statusCode = (Integer)req.getAttribute("javax.servlet.error.status_code");
		    // A status code that is not in the map, or a missing status attribute, yields null
		    // here and falls through to the plain-text message.
		    String jsp = ERROR_JSP_MAP.get(statusCode);
		    if (StringUtil.notEmpty(jsp)) {
			    // getContext returns null when the target context is unavailable or cross-context
			    // access is restricted, and the message below is then written instead.
			    ServletContext ctx = req.getServletContext().getContext(ERROR_WEBAPP);
			    if (null != ctx) {
				    ctx.getRequestDispatcher(jsp).forward(req, resp);
				    return;
					}
				}
			String msg = "A custom error-page handler was specified for error code %d but no JSP has been configured";
			resp.getWriter().println(String.format(msg,statusCode));
		} finally {
			// Runs after the forward, after the fallback message, and on any exception, so the
			// context set above is always cleared.
			cm.purgeContext();
		}
	}

}
