package blackboard.platform.contentsystem.service;

import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.ResourceURL;

public class ResourceLinkUtil
{

  public ResourceLinkUtil() { }

  /**
   * Gets the XID for ResourceLink
   *
   * @param link - CSResourceLink
   *
   * @return the resource link's XID
   */
  public static String getLinkXid(CSResourceLink link)
  {
    String resourceId = link.getResourceId();
    // Drops the last "-" segment, so a permanent id carrying a version yields the bare resource id
    // before the link's own version is appended.
    resourceId = ResourceUtil.getResourceIdFromPermanentId(resourceId);
    int version = link.getResourceVersion();
    String xid = "xid-" + resourceId;
    // Versions of zero or below are left off, e.g. id "123_1" with version 2 gives "xid-123_1-2",
    // and with version 0 gives "xid-123_1".
    if (version > 0)
    {
      xid = xid + "-" + version;
    }
    return xid;
  }

  /**
   * Returns full resource XID without the _xy- elements given a ResourceURL object
   *
   * @param link - A ResourceURL object
   *
   * @return a resource's XID
   */
  public static String getLinkXid(ResourceURL link)
  {
    String resourceId = link.getPermanentId();
    // Same rule as the CSResourceLink overload, but the version comes from the URL's link version
    // rather than from the permanent id.
    resourceId = ResourceUtil.getResourceIdFromPermanentId(resourceId);
    int version = link.getLinkResourceVersion();
    String xid = "xid-" + resourceId;
    if (version > 0)
    {
      xid = xid + "-" + version;
    }
    return xid;
  }
}
