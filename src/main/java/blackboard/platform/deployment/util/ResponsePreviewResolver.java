/*
 * Resolver component under the "response" key that returns localized placeholder text for the
 * courseName, instructorNames, courseOrgRole and portalRoles methods, so previews show sample
 * values without any response. Any other method returns null, and an exception from the bundle
 * lookup is rethrown wrapped in a NestedRuntimeException.
 */
package blackboard.platform.deployment.util;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.resolver.ResolverComponent;

public class ResponsePreviewResolver implements ResolverComponent{
  @Override
  public String[] getKeys()
  {
    return new String[]{"response"};
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    String value = null;

    try
    {
      // Method names match case-insensitively; each branch reads its own preview key from the
      // clp_instrument_core bundle.
      if ("courseName".equalsIgnoreCase(method))
      {         
        value = LocalizationUtil.getSafeBundleString("clp_instrument_core", String.valueOf("deployment.messages.email.course.name.preview"));
      }
      else if ("instructorNames".equalsIgnoreCase(method))
      {
        value = LocalizationUtil.getSafeBundleString("clp_instrument_core", String.valueOf("deployment.messages.email.instructor.names.preview"));
      }
      else if ("courseOrgRole".equalsIgnoreCase(method))
      {
        value = LocalizationUtil.getSafeBundleString("clp_instrument_core", String.valueOf("deployment.messages.email.course.org.role.preview"));
      }
      else if ("portalRoles".equalsIgnoreCase(method))
      {
        value = LocalizationUtil.getSafeBundleString("clp_instrument_core", String.valueOf("deployment.messages.email.portal.roles.preview"));
      }
    }
    catch (Exception exception)
    {
      throw new NestedRuntimeException(exception);
    }

    return value;
  }
}
