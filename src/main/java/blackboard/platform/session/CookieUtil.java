package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for cookie actions.
 */
@PublicAPI
public class CookieUtil
{
  public static final String TOMCAT_SESSION_COOKIE_NAME = "JSESSIONID";
  
  /**
   * Removes the given named cookie from the given request.
   * 
   * This method can remove multiple cookies.
   * 
   * @param request The request object.
   * @param response The response object.
   * @param cookieName The name of the cookie to remove.
   */
  public static void removeCookie( HttpServletRequest request, HttpServletResponse response, String cookieName )
  {
    // The name is matched case-sensitively here, so cookies whose names differ only in case are
    // left in place.
    Set<Cookie> cookies = getCookies( request, cookieName, true );
    for ( Cookie c : cookies )
    {
      // Browsers delete a cookie only when path and domain match the original. A request cookie
      // usually carries neither, so the path falls back to "/", and the domain is set only if one
      // is present.
      Cookie resetCookie = new Cookie( c.getName(), "" );
      String path = c.getPath();
      if ( ( path == null ) || ( path.length() == 0 ) )
      {
        path = "/";
      }
      resetCookie.setPath( path );
      String domain = c.getDomain();
      if ( ( domain != null ) && ( domain.length() > 0 ) )
      {
        resetCookie.setDomain( domain );
      }
      // A max age of 0 tells the browser to delete the cookie at once.
      resetCookie.setMaxAge( 0 );
      response.addCookie( resetCookie );
    }
  }

  /**
   * This method will determine whether a cookie with the given name and value is present in the
   * request.
   * 
   * @param request The servlet request.
   * @param name The name of the cookie to search for.
   * @param value The value of the cookie.
   * @param matchValueCase Whether the value check should be case sensitive or not.
   * @return True if a cookie with the given name and value is present.
   */
  public static final boolean isCookiePresent( HttpServletRequest request, String name, String value, boolean matchValueCase )
  {
    // Both arguments are required. A null name or value is rejected here, before any cookie is
    // examined.
    if ( name == null || value == null )
    {
      throw new IllegalArgumentException( "name=" + name + "; value=" + value );
    }

    Set<Cookie> cookies = getCookies( request, name, false );

    for ( Cookie cookie : cookies )
    {
      // Cookies with a null value never match, because the call is made on the non-null search
      // value.
      if ( ( matchValueCase && value.equals( cookie.getValue() ) ) || ( !matchValueCase && value.equalsIgnoreCase( cookie.getValue() ) ) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Get a set of cookies from the given request by the given name.
   * 
   * The resulting set may be empty if no matching cookie can be found, or if the
   * request contains no cookies at all.
   * 
   * @param request The servlet request.
   * @param cookieName The name of the cookie to search for.
   * @param sensitiveName Whether to search by the name's exact case or not.
   * @return Set of cookies matching the given name.  This set is never null.
   */
  public static Set<Cookie> getCookies( HttpServletRequest request, String cookieName, boolean sensitiveName )
  {
    Cookie[] cookies = request.getCookies();
    
    if ( null == cookies )
    {
      // Returns an immutable empty set when the request has no cookies at all. Callers must not
      // add to the result.
      return Collections.emptySet();
    }

    // For a case-insensitive search, both sides are lowercased with the default locale. cookieName
    // must not be null.
    String searchName = ( sensitiveName ? cookieName : cookieName.toLowerCase() );
    Set<Cookie> result = new HashSet<Cookie>();
    for ( Cookie cookie : cookies )
    {
      String thisName = ( sensitiveName ? cookie.getName() : cookie.getName().toLowerCase() );
      if ( searchName.equals( thisName ) )
      {
        result.add( cookie );
      }
    }
    return result;
  } 
  
  /**
   * Find the first cookie from the given request by the given name.
   * 
   * The resulting cookie may be null if no matching cookie can be found, or if the
   * request contains no cookies at all.
   * 
   * @param request The servlet request.
   * @param cookieName The name of the cookie to search for.
   * @param sensitiveName Whether to search by the name's exact case or not.
   * @return The first cookie from the request matching the given name, may be null
   *         if no cookies can be found.
   */
  public static Cookie getCookie( HttpServletRequest request, String cookieName, boolean sensitiveName )
  {
    Set<Cookie> cookies = getCookies( request, cookieName, sensitiveName );
    if ( cookies.isEmpty() )
    {
      return null;
    }
    // The result is a HashSet, so with several matching cookies it is undefined which one is
    // "first".
    return cookies.iterator().next(); 
  }

}
