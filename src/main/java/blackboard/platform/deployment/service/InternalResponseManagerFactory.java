package blackboard.platform.deployment.service;

import blackboard.platform.extension.ExtensionUtil;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Finds the InternalResponseManager registered for a response store (e.g. "Caliper") as the extension
 * "blackboard.platform.&lt;store&gt;ResponseManager".
 */
public class InternalResponseManagerFactory
{
  private InternalResponseManagerFactory()
  {
  }

  public static InternalResponseManager getInstance(String store)
  {
    // Builds the same id as ResponseManagerFactory, so both return the same registered extension
    // for a store. The cast here throws if that extension is only a ResponseManager.
    String id = ExtensionUtil.getUniqueIdentifier("blackboard.platform", store + "ResponseManager");
    return (InternalResponseManager) ExtensionRegistryFactory.getInstance().getExtension(id);
  }
}
