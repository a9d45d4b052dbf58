package blackboard.platform.listmanager.service;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Returns the member manager of a list type: the extension whose unique id is the type key
 * (for example {@code blackboard.platform.EMailMLMemberManager}).
 */
public class MaterializedListMemberManagerFactory
{
  public static MaterializedListMemberManager getInstance(String typeKey)
  {
    // The registry result is cast before the null check, so an extension of another type throws
    // ClassCastException here.
    MaterializedListMemberManager mgr = (MaterializedListMemberManager) ExtensionRegistryFactory.getInstance().getExtension(typeKey);
    // An unknown type key throws the unchecked list exception; this method never returns null.
    if (null == mgr)
    {
      throw new ListManagementException("No list member manager registered for type: " + typeKey);
    }
    return mgr;
  }
}
