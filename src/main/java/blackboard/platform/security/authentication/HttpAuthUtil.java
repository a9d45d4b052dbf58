package blackboard.platform.security.authentication;

import blackboard.data.course.CourseUtil;
import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.LocaleUtil;
import blackboard.util.StringUtil;
import blackboard.util.URLUTF8Encoder;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class that implements HTTP-auth specific routines
 */
public class HttpAuthUtil
{
  private static final String DEFAULT_LOGOUT_URI = "/";
  
  /**
   * Matches ids shaped like "_123_1": an underscore, digits, an underscore, digits, with nothing
   * else around them.
   */
  protected static final Pattern PK_ID_EXTERNAL_STRING = Pattern.compile("_[0-9]+_[0-9]+");
  public static final int TOTAL_PARTS_OF_UPLOADED_FILE_URL = 7;
  
  /**
   * Returns the current user, or null if none.
   * @return User
   */
  public static User getCurrentUser()
  {
    // Stays null when no context is set or lookup fails, so callers must treat null as "not logged
    // in".
    User currentUser = null;
    try
    {
      ContextManager ctxMgr = ContextManagerFactory.getInstance();
      Context ctx = ctxMgr.getContext();
      currentUser = ctx.getUser();
    }
    /* If not set, leave userId as null */
    catch (UnsetContextException uce) { }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("Unexpected error", e);
    }
    
    return currentUser;
  }
  
  
  /**
   * Checks the HTTP headers to see if this is a "preview" request, i.e. one carrying
   * either the "X-Purpose: preview" or the "X-Moz: prefetch" header.
   *
   * @param request the HTTP Request 
   * @return true if this is a preview request
   */
  public static boolean isPreviewRequest(HttpServletRequest request)
  {
    if ("preview".equalsIgnoreCase(request.getHeader("X-Purpose")))
    {
      return true;
    }

    if ("prefetch".equalsIgnoreCase(request.getHeader("X-Moz")))
    {
      return true;
    }

    return false;
  }

  /**
   * Send a login redirection to the browser, using the most convenient way
   * of obtaining the URL from the HTTP servlet request.
   * @param request
   * @param response
   * @throws IOException
   */
  public static void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    sendLoginRedirect(request, response, null);
  }

  /**
   * Send a login redirection to the browser, using the most convenient way
   * of obtaining the URL from the HTTP servlet request.
   * @param request
   * @param response
   * @param action
   * @throws IOException
   */
  public static void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response, String action) throws IOException
  {
    StringBuilder targetLoc = new StringBuilder("/webapps/login/");

    if (StringUtil.notEmpty(action))
    {
      targetLoc.append("?action=").append(action);
    }

    // add redirect to NEW_LOC
    String newLoc = request.getParameter("new_loc");

    // An explicit new_loc parameter is kept as the login page's own parameter, so nothing is
    // appended here; only when it is absent is the current URI rebuilt and passed on.
    if (StringUtil.isEmpty(newLoc))
    {
      // A forwarded request keeps the URI the client asked for in this attribute; prefer it over
      // getRequestURI(), which would name the forward target.
      newLoc = (String)request.getAttribute("javax.servlet.forward.request_uri");
    
      if (StringUtil.isEmpty(newLoc))
      {
        newLoc = request.getRequestURI();
        if (StringUtil.isEmpty(newLoc)) newLoc = "";
      }

      String queryStr = request.getQueryString();

      if (StringUtil.notEmpty(queryStr))
      {
          newLoc = (newLoc + "?" + queryStr).trim();
      }
      
      // add the new loc
      targetLoc.append(targetLoc.indexOf("?") == -1 ? "?" : "&").append("new_loc=").append(
                       URLUTF8Encoder.encode(newLoc));
    }

    String targetUrl = UrlUtil.calculateFullUrl(request, targetLoc.toString());
    sendRedirect(request, response, targetUrl);
  }

  /**
   * Send a logout redirection to the browser, using the most convenient way
   * of obtaining the URL from the HTTP servlet request.
   * @param request
   * @param response
   * @throws IOException
   */
  public static void sendLogoutRedirect(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String authType = HttpAuthManager.getAuthType();

    // External auth modules get a notice asking the user to close the browser
    // instead of a redirect.
    if(StringUtil.notEmpty(authType)) {
      // External auth modules end the session elsewhere, so a redirect back into the application
      // is replaced by a notice to close the browser.
      if(HttpAuthConfig.getModule(authType) instanceof ExternalAuthModule) {
        sendBrowserCloseNotice(response);
        return;
      }
    }

    try
    {
      sendRedirect(request, response, DEFAULT_LOGOUT_URI);
    }
    catch(IllegalStateException ise) {
      final String failMsg = "Blackboard logout redirection aborted because redirect already" +
        " existed, likely due to custom authentication";
      LogServiceFactory.getInstance().logDebug(failMsg, ise);
    }
  }

  /**
   * Send a new loc redirection to the browser, using the most convenient way
   * of obtaining the URL from the HTTP servlet request.
   * @param request The client's request
   * @param response The server's response
   * @throws IOException
   */
  public static void sendNewLocRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // add redirect to NEW_LOC
    String newLoc = request.getParameter("new_loc");
    String targetLoc = null;

    if (StringUtil.notEmpty(newLoc))
    {
      String encodedPercent = "%25";
      // A "%25" means the value was encoded twice; decoding once more turns "%252F" into "%2F",
      // unless the decoded URL itself carries disable_promiscuous_decodes with a value.
      boolean isDoubleEncoded = newLoc.contains(encodedPercent);

      if(isDoubleEncoded)
      {
        String doubleDecodedUrl = URLUTF8Encoder.decode(newLoc);
        String disableParam = blackboard.util.UrlUtil.getRequestParameter(doubleDecodedUrl, "disable_promiscuous_decodes");

        if (disableParam == null || disableParam.length() == 0)
        {
          newLoc = doubleDecodedUrl;
        }
      }
      
      // Filtering runs after the optional extra decode, so it sees the form that will actually be
      // redirected to.
      String filteredURL = XSSUtil.filterURL(newLoc);
      // The third argument is false only for discussion forum uploaded file links, so those paths
      // reach calculateFullUrl with different handling.
      targetLoc = UrlUtil.calculateFullUrl(request, filteredURL, 
          !isDiscussionForumThreadMessageUploadedFileLink(filteredURL));
    }

    // Validate user has a session before performing redirect
    HttpAuthManager authMgr = new HttpAuthManager(request, response);
    // No redirect is sent without a valid session; the response is then left untouched by this
    // method.
    if(authMgr.validateSession())
    {
      sendRedirect(request, response, targetLoc);
    }
  }
  
  /**
   * Checks whether the URL is a discussion forum uploaded file URL, i.e.
   * /courses/1/{courseId}/db/{pkId}/{file}.
   *
   * @param url
   * @return true if it's an uploaded file URL; false otherwise
   */
  private static boolean isDiscussionForumThreadMessageUploadedFileLink(String url)
  {
    // A leading "/" yields an empty first element, so "/courses/1/c/db/_1_1/f" splits into exactly
    // 7 parts with "courses" at index 1.
    String[] parts = url.split("/");
    
    // Any other count, such as a file name containing "/" or a trailing extra segment, is not
    // treated as an uploaded file link.
    if (parts.length != TOTAL_PARTS_OF_UPLOADED_FILE_URL)
    {
      return false;
    }
    
    return parts[1].equals("courses") && parts[2].equals("1") &&
           CourseUtil.isValidCourseId(parts[3]) && 
           parts[4].equals("db") &&
           PK_ID_EXTERNAL_STRING.matcher(parts[5]).matches();
  }

  /**
   * Sends a new location redirect to a suitable landing page. The targetLoc should
   * not be url encoded. If the request carries no cookies, an HTML page that
   * redirects via script is written instead of a redirect header.
   * @param request
   * @param response
   * @param targetLoc
   * @throws IOException
   */
  public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String targetLoc)
    throws IOException
  {
    // An empty target falls back to the Ultra landing page when Ultra is enabled, otherwise to the
    // default tab.
    if( StringUtil.isEmpty(targetLoc) )
    {
      if (UltraUiManager.Factory.getInstance().isUltraUiEnabled())
      {
        targetLoc = "/ultra";
      }
      else
      {
        targetLoc = FramesetUtil.getDefaultTabUrl();
      }
      targetLoc = UrlUtil.calculateFullUrl(request, targetLoc);
    }

    // check if cookies are enabled
    Cookie[] cookie_jar = request.getCookies();

    // With no cookies at all a redirect header would loop the browser through login, so an HTML
    // page is written that tests cookies in script and sends the user to nocookies.jsp if they
    // cannot be set.
    if (cookie_jar == null)
    {
      // cookie's are disabled, so don't try sending a response header

      // get the PrintWriter object and tell it we're generating html
      PrintWriter out = response.getWriter();

      // Set before content is printed so the page is served as HTML.
      response.setContentType("text/html");

      // get the service bundle
      BbResourceBundle bundle = getBundle();

      String redirectMsg = bundle.getString("utility.http.auth.redirect");
      String waitMsg = bundle.getString("utility.http.auth.wait");
      String clickMsg = bundle.getString("utility.http.auth.click");

      // generate the HTML
      StringBuilder sbHtmlTag = new StringBuilder();
      sbHtmlTag.append("<HTML ");
      sbHtmlTag.append("dir='");
      sbHtmlTag.append(LocaleUtil.isLeftToRight() ? "ltr" : "rtl");
      sbHtmlTag.append("'>");

      out.println(sbHtmlTag + "<HEAD>");
      out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">");
      out.println("<script language=\"Javascript\">");
      out.println("  cookie_name = \"cookies_enabled\";");
      out.println("  document.cookie=cookie_name+\"=yes\";");
      out.println("  if (!document.cookie) {");
      out.println("    document.location.href=\"/webapps/login/nocookies.jsp\";");
      out.println("  }");
      out.println("  document.cookie=cookie_name+\"yes;expires=Thu, 01-Jan-1970 00:00:01 GMT\";");
      out.println("</script>");
      out.println("<SCRIPT language=\"Javascript\"><!--");
      // targetLoc can come from a request parameter, so it is escaped for the JavaScript string
      // here and for the HTML attribute below.
      out.println("document.location.replace('" + escapeJavaScriptString(targetLoc) + "');");
      out.println("//--></SCRIPT></HEAD>");
      out.println("<BODY BGCOLOR='#FFFFFF' LINK='#000000' ALINK='#000000'>");
      out.println("<br><br><br><br><div style=\"text-align: center;\"><hr width='350' height='5'><br>");
      out.println("<strong>" + redirectMsg + "</strong>");
      out.println("<p><strong>" + waitMsg + "</strong><br><br><hr width='350' height='5'>");
      out.println("<br><A HREF=\"" + escapeHtmlAttribute(targetLoc) + "\"><strong>" + clickMsg + "</strong></A></div>");
      out.println("</BODY></HTML>");
    }
    else
    {
      // Throws IllegalStateException if the response was already committed; sendLogoutRedirect
      // relies on catching that.
      response.sendRedirect(targetLoc);
    }
  }

  /**
   * Sends a Browser Close Notice message to the user's browser.
   * This is used to notify the user that it should close 
   * the existing Blackboard session (browser window).
   * 
   * This is only used by sendLogoutRedirect() when an
   * external auth module is configured.
   */
  private static void sendBrowserCloseNotice(HttpServletResponse response) throws IOException
  {
    // get the PrintWriter object and tell it we're generating html
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();

    // generate the HTML
    out.println("<HTML><HEAD>");
    out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">");
    out.println("<TITLE>Browser Close Notice</TITLE>");
    out.println("</HEAD>");
    out.println("<BODY BGCOLOR='#FFFFFF' LINK='#000000' ALINK='#000000'>");
    out.println("<br><br><br><br><div style=\"text-align: center;\"><hr width='350' height='5'><br>");
    out.println("<strong>You have been logged out.&nbsp;&nbsp;Please close your browser to ensure that another user cannot enter your Blackboard session.</strong></div>");
    out.println("</BODY></HTML>");
  }

  /**
   * Encodes a value for use inside a quoted JavaScript string literal.
   */
  private static String escapeJavaScriptString(String value)
  {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' ||
          c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029')
      {
        sb.append(String.format("\\u%04x", (int) c));
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Encodes a value for use inside a double-quoted HTML attribute.
   */
  private static String escapeHtmlAttribute(String value)
  {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // Both quote kinds are encoded so the value cannot leave the attribute whichever quote
      // delimits it.
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Gets the bundle for this package.
   */
  private static BbResourceBundle getBundle()
  {
    String locale = LocaleManagerFactory.getInstance().getLocale().getLocale();
    return BundleManagerFactory.getInstance().getBundle("security", locale);
  }
  /**
   * Performs validation that a UserName is a match with the session established.
   * Checks that the required userName matches the user in the context.
   * @param UserName The user name that is needed for this request.
   * @return true if it validates, false otherwise
   */
  public static boolean validateUserByName(String UserName)
  {

    // get the current user
    User currentUser = getCurrentUser();
    if (currentUser != null) 
    {
      String currentUserName = currentUser.getUserName();
      // Require that the actual logged in user is the user name passed in.
      boolean sameUser = UserName.equals(currentUserName);
      if (!sameUser)
      {
        // A mismatch is audited, since it means a request named a different user than the
        // session's.
        LogServiceFactory.getInstance().logAudit("Actual user " + currentUserName + " pretended to be " + UserName);
      }
      return sameUser;
    }
    else
    {
      return false;
    }
  }
}
