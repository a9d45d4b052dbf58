package blackboard.util.resolver;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces template variables by the values of the registered components. A variable is
 * <code>@X@key.method@X@</code> or, in the new form, <code>[__key.method__]</code>; attributes may
 * follow the method, separated by ':' (<code>@X@key.method:a:b@X@</code>). A variable that no
 * component resolves stays as it is.
 */
@PublicAPI
public class Resolver
{
  private static final Pattern PATTERN_OLD = Pattern.compile( "@X@(.+?)@X@" );
  public static final Pattern PATTERN_NEW = Pattern.compile( "\\[__(.+?)__\\]" );

  /**
   * The class name prefix keeps this context attribute apart from others.
   */
  private static final String CONTEXT_RESOLVERS = Resolver.class.getName() + ".components";

  private final Map<String, ResolverComponent> _components = new LinkedHashMap<String, ResolverComponent>();

  /**
   * @return a resolver with no components
   */
  public static Resolver getBaseResolver()
  {
    return new Resolver();
  }

  /**
   * @return a resolver with the components attached to the current context
   */
  public static Resolver getDefaultResolver()
  {
    Resolver resolver = getBaseResolver();
    // The list is read now; components attached to the context later do not reach this resolver.
    List<ResolverComponent> components = retrieveResolversFromContext();
    if ( components != null )
    {
      for ( ResolverComponent c : components )
      {
        // A later component of the same key replaces an earlier one, so the one attached last
        // wins.
        resolver.registerResolverComponent( c );
      }
    }
    return resolver;
  }

  public static String defaultResolving( String s )
  {
    return getDefaultResolver().resolve( s );
  }

  public static void attachResolverToContext( ResolverComponent component )
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // The context holds this list and it is added to in place. Attaching the same component twice
    // keeps two entries.
    List<ResolverComponent> components = retrieveResolversFromContext();
    if ( components == null )
    {
      components = new ArrayList<ResolverComponent>();
      ctx.setAttribute( CONTEXT_RESOLVERS, components );
    }
    components.add( component );
  }

  @SuppressWarnings( "unchecked" )
  public static List<ResolverComponent> retrieveResolversFromContext()
  {
    // Null when nothing was attached in this context.
    return (List<ResolverComponent>) ContextManagerFactory.getInstance().getContext().getAttribute( CONTEXT_RESOLVERS );
  }

  public static void removeResolversFromContext()
  {
    ContextManagerFactory.getInstance().getContext().removeAttribute( CONTEXT_RESOLVERS );
  }

  /**
   * Registers the component for each of its keys; a later component of a key replaces an earlier one.
   */
  public void registerResolverComponent( ResolverComponent component )
  {
    for ( String key : component.getKeys() )
    {
      // Keys are lower-cased here and at lookup, so "Course" and "course" are one key.
      _components.put( key.toLowerCase(), component );
    }
  }

  /**
   * @return the registered components by (lower-case) key; live, so later registrations show
   */
  public Map<String, ResolverComponent> getResolverComponents()
  {
    return _components;
  }

  public String resolve( String s )
  {
    return resolve( s, false, false );
  }

  /**
   * @param newForm whether the variables are in the new form <code>[__key.method__]</code>
   */
  public String resolve( String s, boolean newForm )
  {
    return resolve( s, newForm, false );
  }

  /**
   * @param urlEncode whether the values are URL encoded (UTF-8)
   */
  public String resolve( String s, boolean newForm, boolean urlEncode )
  {
    if ( s == null )
    {
      return null;
    }
    Matcher m = ( newForm ? PATTERN_NEW : PATTERN_OLD ).matcher( s );
    StringBuffer sb = new StringBuffer();
    while ( m.find() )
    {
      String value = resolveVariable( m.group( 1 ) );
      if ( value != null && urlEncode )
      {
        // Only resolved values are encoded; a variable left as written keeps its own text.
        value = encode( value );
      }
      // quoteReplacement keeps '$' and '\' in values literal; without it they would be read as
      // group references.
      m.appendReplacement( sb, Matcher.quoteReplacement( value != null ? value : m.group() ) );
    }
    m.appendTail( sb );
    return sb.toString();
  }

  private String resolveVariable( String body )
  {
    // "course.pk_string:a:b" gives method "pk_string" and attributes "a" and "b". Trailing empty
    // parts are dropped, so "a.b:" has no attributes.
    String[] parts = body.split( ":" );
    // The first dot divides key from method, so "a.b.c" has key "a" and method "b.c".
    int dot = parts[ 0 ].indexOf( '.' );
    if ( dot < 0 )
    {
      // Without a dot no component can match, so the variable stays as written.
      return null;
    }
    ResolverComponent c = _components.get( parts[ 0 ].substring( 0, dot ).toLowerCase() );
    if ( c == null )
    {
      return null;
    }
    String[] attributes = new String[ parts.length - 1 ];
    System.arraycopy( parts, 1, attributes, 0, attributes.length );
    return c.resolve( parts[ 0 ].substring( dot + 1 ), attributes );
  }

  private static String encode( String value )
  {
    try
    {
      // Every Java platform supports UTF-8, so the exception below does not occur.
      return URLEncoder.encode( value, "UTF-8" );
    }
    catch ( UnsupportedEncodingException e )
    {
      throw new IllegalStateException( e );
    }
  }
}
