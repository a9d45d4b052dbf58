package blackboard.util.resolver;

import blackboard.data.navigation.NavigationItem;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves <code>@X@nav.bridge@X@</code> to the <code>nav_bridge</code> parameters of the request,
 * so links keep the navigation bridges they were reached through.
 */
public class NavigationResolver implements ResolverComponent
{
  private static final String PARAM = "nav_bridge";

  private final HttpServletRequest _request;

  public NavigationResolver( HttpServletRequest request )
  {
    _request = request;
  }

  public String[] getKeys()
  {
    return new String[] { "nav" };
  }

  public String resolve( String method, String[] attributes )
  {
    // Other methods, or no request, leave the variable as written.
    if ( !"bridge".equalsIgnoreCase( method ) || _request == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    String[] values = _request.getParameterValues( PARAM );
    // Without any nav_bridge parameter the result is an empty string, so the variable is replaced
    // by nothing rather than left.
    for ( int i = 0; values != null && i < values.length; i++ )
    {
      // Values are encoded and joined by '&': values a and b give "nav_bridge=a&nav_bridge=b".
      sb.append( i == 0 ? "" : "&" ).append( PARAM ).append( '=' ).append( encode( values[ i ] ) );
    }
    return sb.toString();
  }

  /**
   * Appends <code>nav_bridge=&lt;handle&gt;</code> of the bridge to a query string being built.
   * @param multipleNavBridges whether earlier bridges were appended already (the caller joins them)
   */
  public static void appendNavBridgeParameters( StringBuilder sb, NavigationItem bridge, boolean multipleNavBridges )
  {
    sb.append( PARAM ).append( '=' ).append( encode( bridge.getInternalHandle() ) );
  }

  private static String encode( String value )
  {
    // Form encoding in UTF-8: a space becomes '+', '&' becomes "%26".
    return URLEncoder.encode( value, StandardCharsets.UTF_8 );
  }
}
