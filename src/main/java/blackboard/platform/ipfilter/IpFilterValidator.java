package blackboard.platform.ipfilter;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.IpFilterUtil;

/**
 * API for site users to check IP address filters.
 */
@PublicAPI
public class IpFilterValidator
{
  /**
   * Checks the IpFilters for the current Context IP Address.
   * 
   * @return True if filters validate otherwise False.
   */
  public static boolean checkAddress()
  {
    // With no context or no course, the address passes without any filter being checked.
    boolean validated = true;	
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if ((null != ctx) && (null != ctx.getCourse()))
    {
      // Only the global course or organization filters are checked here, not filters set for one
      // course.
      validated = checkAddress(ctx.getIPAddress(),
          ctx.getCourse().isOrganization());
    }
    return validated;
  }
  
  /**
   * @param ipAddress
   *          The IP address to validate
   * @param isOrg
   *          Indicator for Organization filters
   * @return True if filters validate otherwise False.
   */
  public static boolean checkAddress(String ipAddress, boolean isOrg)
    throws IllegalArgumentException 
  {
    // Delegates to IpFilterUtil using the global filters for the course type or the organization
    // type.
    boolean validated = IpFilterUtil.checkFilters(ipAddress, IpFilterManager.Factory.getInstance().getCourseOrgGlobalFilters(isOrg));
    return validated;
  }
}
