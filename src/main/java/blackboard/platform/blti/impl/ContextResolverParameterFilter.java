package blackboard.platform.blti.impl;

import blackboard.util.resolver.LTI2Resolver;

import java.util.Map;

/**
 * Resolves the value in custom parameters with found context substitution values.
 */
public class ContextResolverParameterFilter extends AbstractLTIFilter
{
  @Override
  public void filterParameters(String url, Map<String, String> bltiParameters, Map<String, String> customParameters)
  {
    LTI2Resolver lti2Resolver = new LTI2Resolver();
    for (Map.Entry<String, String> param : customParameters.entrySet())
    {
      param.setValue(lti2Resolver.resolve(param.getValue()));
    }
  }

}
