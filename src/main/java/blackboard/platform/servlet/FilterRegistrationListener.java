package blackboard.platform.servlet;

import blackboard.platform.config.ConfigurationServiceFactory;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This listener registers the Bb servlet filters programmatically when the
 * context is initialized. Some filters are only registered depending on a
 * configuration property or the context path.
 *
 */
public class FilterRegistrationListener implements ServletContextListener
{

  @Override
  public void contextInitialized( ServletContextEvent sce )
  {
    // These are helpers used by the rest of the filters
    registerFilter( sce, "RequestClassParamFilter", RequestClassParamFilter.class, "/*" );
    registerFilter( sce, "RequestSecurityFilter", RequestSecurityFilter.class, "/*" );
    // The property is parsed by Boolean.valueOf, so a missing or non-"true" value leaves the
    // filter unregistered.
    if ( Boolean.valueOf( ConfigurationServiceFactory.getInstance().getBbProperty( "bbconfig.cloud.router.enabled" ) ) )
      registerFilter( sce, "CloudSessionFilter", CloudSessionFilter.class, "/*" );
    registerFilter( sce, "RequestSessionFilter", RequestSessionFilter.class, "/*" );

    // Filters
    registerFilter( sce, "ContentIsolationFilter", ContentIsolationFilter.class, "/*" );
    registerFilter( sce, "XssInputValidationFilter", XssInputValidationFilter.class, "/*" );
    registerFilter( sce, "InvalidXmlServletFilter", InvalidXmlServletFilter.class, "/*" );
    registerFilter( sce, "XssServletFilter", XssServletFilter.class, "/*" );
    registerFilter( sce, "ContentTypeFilter", ContentTypeFilter.class, "/*" );

    // Context dependent filters
    registerFilter( sce, "B2ContextFilter", B2ContextFilter.class, "/*" );
    registerFilter( sce, "DevNonceFilter", DevNonceFilter.class, "/*" );

    // The root context may report its path as "" or "/", so both are checked.
    if( sce.getServletContext().getContextPath().equals( "/" ) || sce.getServletContext().getContextPath().equals( "" ) )
    {
    	registerFilter( sce, "WebDAVResponseFilter", WebDAVResponseFilter.class, "/" );
    }
  }

  private void registerFilter( ServletContextEvent sce, String name, Class<? extends Filter> c, String pattern )
  {
    FilterRegistration.Dynamic rsf = sce.getServletContext().addFilter( name, c );
    // A null dispatcher set means REQUEST only; false places the mapping before any mappings
    // declared in web.xml.
    rsf.addMappingForUrlPatterns( null, false, pattern );
  }

  @Override
  public void contextDestroyed( ServletContextEvent sce )
  {
    // Nothing to clean up.
  }

}
