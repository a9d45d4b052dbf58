package blackboard.util.resolver;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * LTI2Resolver.
 * This class needs to parse / rewrite the following variables:
 *    $ToolConsumerProfile.url
 *    $ToolProxy.url
 *    $ToolProxyBinding.url
 *    $LtiLink.url
 *    $Result.url
 * Any other string is handed to the default resolver.
 *
 */
public class LTI2Resolver
{
  private final Map<String, ResolverComponent> _resolverComponents;
  private Resolver _defaultResolver = Resolver.getDefaultResolver();

  /**
   * Constructs a new LTI2Resolver, and registers the LTI services component to the default resolver.
   */
  public LTI2Resolver()
  {
    // The LTI services component must be registered before the map is read, so that the map
    // contains its keys.
    registerLTI2Components();
    // The default resolver's component map is shared, so this lookup also sees other registered
    // components.
    _resolverComponents = _defaultResolver.getResolverComponents();
  }

  private void registerLTI2Components()
  {
    _defaultResolver.registerResolverComponent(new LTIServicesResolver());
  }

  /**
   * Resolves the template variables
   *
   * @param original The original string that contains the template variables.
   * @return The transformed string.
   */
  public String resolve(String original)
  {
    StringBuffer sb = new StringBuffer(original.length() * 2);
    // Only a string that starts with "$" is treated as an LTI variable. Anything else goes to the
    // default resolver.
    if (original.indexOf("$") ==0)
    {
      // simple variable substitution
      if (StringUtils.countMatches(original, "$") > 1)
      {
        // more than one variable is left unchanged
        return original;
      }
      rewriteVariable(original, sb);
      return sb.toString();
    }
    // otherwise work with the default resolver...
    return _defaultResolver.resolve(original);
  }

  /**
   * Rewrites a $Object.method variable, using the ResolverComponents to get the following LTI2
   * variables:
   * <ul>
   * <li>toolconsumerprofile.url: This variable is an URL for an HTTP GET to obtain the Tool Consumer Profile.</li>
   * <li>toolproxy.url: This variable is an URL for HTTP POST to register a tool proxy to the tool consumer.</li>
   * <li>toolproxybinding.url: This variable is the URL for an HTTP PUT to bind a tool proxy to this context.</li>
   * <li>ltilink.url: This variable is the URL for a ToolSettings against this course resource</li>
   * <li>result.url: This variable is the URL for the result service</li>
   * </ul>
   *
   */
  private void rewriteVariable(String original, StringBuffer sb)
  {
    // Matches the whole string from the leading "$", so the loop runs at most once.
    Pattern p = Pattern.compile("(?:^\\$.*)");
    Matcher m = p.matcher(original);

    while (m.find())
    {
      String strOrigGroup = m.group();

      String insidePart = strOrigGroup.trim().substring(1);

      String objName, methodName = "";
      int firstDot = insidePart.indexOf(".");
      // A leading dot (firstDot == 0) or no dot leaves methodName empty and treats the whole
      // remainder as the object name.
      if (firstDot > 0)
      {
        objName = insidePart.substring(0, firstDot);
        methodName = insidePart.substring(firstDot + 1);
      }
      else
      {
        objName = insidePart;
      }

      // the array of attributes passed to the component is: [NS, OBJECT] - ie ['LTI-2p0', 'ToolProxy']
      String[] attrs = new String[]
      { "LTI-2p0", objName };

      // Looked up by the lowercased object name. The original case is kept in attrs[1], which the
      // services resolver matches exactly.
      ResolverComponent ec = _resolverComponents.get(objName.toLowerCase());
      String replaceValue = null;

      if (ec != null)
      {
        replaceValue = ec.resolve(methodName, attrs);
      }

      if (replaceValue != null)
      {
        // Quoted so that "$" or "\" in the value is not read as a group reference.
        replaceValue = Matcher.quoteReplacement(replaceValue);
        m.appendReplacement(sb, replaceValue);
      }
      else
      {
        // The object can not be found and make sure the same string put back.
        m.appendReplacement(sb, Matcher.quoteReplacement(strOrigGroup));
      }
    }
    m.appendTail(sb);
  }
}
