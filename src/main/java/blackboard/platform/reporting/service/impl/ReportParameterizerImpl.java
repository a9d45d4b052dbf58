/*
 * Builds parameterized reports from the parameter list that the report provider returns for a
 * definition. createBasic adds each parameter with no value. parameterize adds the caller's values
 * and flags them as user-provided, then lets the registered parameter-handler extensions and
 * finally the definition's own custom handler adjust the result, in that order. buildParameterMap
 * turns servlet request parameters into the name-value map that parameterize expects.
 * loadParameterHandler creates the custom handler through the report package's class loader.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ParameterHandler;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;
import blackboard.platform.reporting.service.ReportParameterizer;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReportParameterizerImpl implements ReportParameterizer
{
    /**
     * Each parameter is added without a value and no handler is attached, so the report carries
     * only the definition's parameter list.
     */
    public ParameterizedReport createBasic(ReportDefinition def) throws ReportingException
    {
        ReportProvider provider = ReportProviderFactory.getInstance();
        List<ParameterInfo> params = provider.getParameters(def);
        ReportParameters parameters = new ReportParameters();
        
        for (ParameterInfo param: params) {
            parameters.add(param);
        }
        
        return new ParameterizedReport(def, parameters, null);
    }
    @SuppressWarnings("rawtypes")
    public ParameterizedReport parameterize(ReportDefinition def, Map<String,Object> values) throws ReportingException
    {
        // A null map is replaced by an empty one so that containsKey works and handlers receive a
        // non-null map; every parameter then takes the valueless branch.
        if (values == null) {
            values = new HashMap<String,Object>();
        }
        
        ReportProvider provider = ReportProviderFactory.getInstance();
        List<ParameterInfo> params = provider.getParameters(def);
        ReportParameters parameters = new ReportParameters();
        
        for (ParameterInfo param: params) {
            // The decision rests on whether the key is present, so a key mapped to null still adds
            // a null value and counts as user-provided.
            if (values.containsKey(param.getName())) {
                parameters.add(param, values.get(param.getName()));
                parameters.setUserProvided(param.getName(), true);
            } else {
                parameters.add(param);
            }  
        }
        
        // Extension handlers run before the definition's custom handler, so the custom handler
        // sees their changes and can override them.
        ExtensionRegistry registry = ExtensionRegistryFactory.getInstance();
        @SuppressWarnings("unchecked")
        Collection<ParameterHandler> handlers = registry.getExtensions("blackboard.platform.parameterHandler");
        for (ParameterHandler handler: handlers) {
            handler.setParameters(parameters, values);
        }
               
        ParameterHandler handler = loadParameterHandler(def);
        if (handler != null) {
            handler.setParameters(parameters, values);
        }
        
        // The custom handler, or null when none is configured or it failed to load, stays attached
        // to the returned report.
        return new ParameterizedReport(def, parameters, handler);
    }
    
    /**
     * Helper to convert a valueList type query seen in request parameters into a plain old
     * name-value pair for submission to our report parameterization API.
     */
    public Map<String, Object> buildParameterMap(HttpServletRequest request)
    {
      Map<String,Object> map = new HashMap<String,Object>();
      
      @SuppressWarnings("unchecked")
      Map<String,String[]> paramMap = request.getParameterMap();
      for (Map. Entry<String,String[]> entry: paramMap.entrySet()) {
           
          String key = entry.getKey();
          String[] values = entry.getValue();
          
          // A name with one value maps to that string, and a name with several values maps to one
          // joined string. A name whose value array is empty adds no entry.
          if (values.length == 1) {
           
              map.put(key, values[0]);   
          
          } else if (values.length > 1) {
              
              // multiple values are joined into a single value-list string
              String concatenatedValueList = ValueListConcatenationUtils.concatenate(values);
              map.put(key, concatenatedValueList);
          }
      }
      
      return map;
    }
    private ParameterHandler loadParameterHandler(ReportDefinition def)
    {
        ParameterHandler handler = null;
        // When no custom handler is named, null is returned and no class is loaded.
        if ((def.getCustomParameterHandler() != null)) {
            try {
                ReportPackage pkg = ReportPackageManagerFactory.getInstance().getPackage(def.getPackageName());
                // The class is resolved through the report package's own class loader, because the
                // handler class lives with the package rather than with this service.
                Class<?> clazz = pkg.getClassLoader().loadClass(def.getCustomParameterHandler());
                handler = (ParameterHandler)clazz.newInstance();
            }
            catch (Exception e) {
                // A failure to find the package, load or cast the class, or instantiate it is only
                // logged at debug level and yields null, so parameterize proceeds without a custom
                // handler.
                LogServiceFactory.getInstance().logDebug(e.getMessage(), e);
            }
        }
        return handler;
    }
}
