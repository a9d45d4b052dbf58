/*
 * Resolves LTI 2.0 service URL variables for the current content item. It follows the context's
 * content handler through its LTI placement and message to the tool proxy GUID, then checks the
 * variable form and maps the object name to a full service URL.
 */
package blackboard.util.resolver;

import blackboard.data.blti.BasicLTIPlacement;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.blti.LTIMessageDAO;
import blackboard.platform.blti.BasicLTIPlacementManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

/**
 * LTIServicesResolver.
 * This class needs to parse / rewrite the following variables:
 *    $ToolConsumerProfile.url
 *    $ToolProxy.url
 *    $ToolProxyBinding.url
 *    $LtiLink.url
 *    $Result.url
 */
public class LTIServicesResolver implements ResolverComponent
{

  /**
   * LTI2Resolver looks components up by the lower-cased object name.
   */
  private static final String[] DEFAULT_KEYS = new String[]
  {
      "ToolConsumerProfile".toLowerCase(),
      "ToolProxy".toLowerCase(),
      "ToolProxyBinding".toLowerCase(),
      "LtiLink".toLowerCase(),
      "Result" };

  private final String[] _keys = DEFAULT_KEYS;

  @Override
  public String[] getKeys()
  {
    return _keys;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // Both ids come from the current request context, so a content item and a course must be in
    // context.
    String contentId = ContextManagerFactory.getInstance().getContext().getContentId().toExternalString();
    String contextId = ContextManagerFactory.getInstance().getContext().getCourseId().getExternalString();
    String toolProxyGuid = null;

    // for finding link, and toolproxy's guid
    try
    {
      String contentHandler = ContextManagerFactory.getInstance().getContext().getContent().getContentHandler();

      // These loads run before the form check, so a failed load throws even for variables that
      // would return null.
      BasicLTIPlacement placement = BasicLTIPlacementManager.Factory.getInstance().loadByContentHandle(contentHandler);

      Id messageId = placement.getLtiMessageId();
      toolProxyGuid = LTIMessageDAO.Factory.getInstance().loadById(messageId).getToolProxy().getToolProxyGuid();

      // short-circuit checks to see if the variables were of the right form
      if (!isLTICustomUrlVariable(method, attributes))
      {
        // A null result makes LTI2Resolver put the original variable text back.
        return null;
      }

      // map the object name to its service URL
      String objectName = attributes[1];
      // Matching is case-sensitive on the object name as written; for example, $ToolProxy.url
      // arrives as attributes LTI-2p0 and ToolProxy with method url, and yields the toolproxy path
      // ending in the GUID.
      switch (objectName)
      {
        case "ToolConsumerProfile":
          return (UrlUtil.calculateFullUrl("/learn/api/v1/lti/profile"));
        case "ToolProxy":
          return (UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/toolsettings/toolproxy/" + toolProxyGuid));
        case "ToolProxyBinding":
          return (UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/toolsettings/toolbinding/" + contextId));
        case "LtiLink":
          return (UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/toolsettings/link/" + contentId));
        case "Result":
            return (UrlUtil.calculateFullUrl("/learn/api/v1/lti/external/result/{sourcedId}"));
      }
      // if it fails to match, just return the name
      return objectName;
    }
    catch (PersistenceException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  private boolean isLTICustomUrlVariable(String method, String[] attributes)
  {
    // True only if there are at least two attributes, the first is LTI-2p0 in any case, the second
    // is non-empty, and the method is url or custom.url.
    return ((attributes != null)
        && (attributes.length > 1)
        && attributes[0].equalsIgnoreCase("LTI-2p0")
        && StringUtil.notEmpty(attributes[1]) && (method.equalsIgnoreCase("url") || (method.equalsIgnoreCase("custom.url"))));
  }
}
