package blackboard.platform.deployment.service;

import blackboard.platform.extension.ExtensionUtil;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Finds the ResponseManager registered for a response store (e.g. "Caliper") as the extension
 * "blackboard.platform.&lt;store&gt;ResponseManager".
 */
public class ResponseManagerFactory
{
  private ResponseManagerFactory()
  {
  }

  public static ResponseManager getInstance(String store)
  {
    // Must match the id built in InternalResponseManagerFactory, because one registered extension
    // serves both.
    String id = ExtensionUtil.getUniqueIdentifier("blackboard.platform", store + "ResponseManager");
    return (ResponseManager) ExtensionRegistryFactory.getInstance().getExtension(id);
  }
}
