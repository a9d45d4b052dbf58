/*
 * Keeps report parameters added by name and resolves report_param variables by looking up the
 * method among them. getContextInstance returns the first instance already attached to the current
 * context, or creates and attaches one, so callers in that context share one map.
 */
package blackboard.util.resolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves <code>@X@report_param.&lt;name&gt;@X@</code> to the raw report parameters recorded while
 * a report request is mapped. One instance is kept per context.
 */
public class ReportParameterResolver implements ResolverComponent
{
  private final Map<String, String> _parameters = new HashMap<String, String>();

  public static ReportParameterResolver getContextInstance()
  {
    List<ResolverComponent> components = Resolver.retrieveResolversFromContext();
    if ( components != null )
    {
      for ( ResolverComponent component : components )
      {
        if ( component instanceof ReportParameterResolver )
        {
          return (ReportParameterResolver) component;
        }
      }
    }
    ReportParameterResolver resolver = new ReportParameterResolver();
    Resolver.attachResolverToContext( resolver );
    return resolver;
  }

  public void addParameter( String name, String value )
  {
    // A repeated name replaces the earlier value.
    _parameters.put( name, value );
  }

  public String[] getKeys()
  {
    return new String[] { "report_param" };
  }

  public String resolve( String method, String[] attributes )
  {
    // The lookup is case-sensitive, and an unknown name gives null, which leaves the variable
    // unchanged.
    return _parameters.get( method );
  }
}
