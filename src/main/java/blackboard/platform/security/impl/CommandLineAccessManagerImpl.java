/*
 * Permissive access manager that answers every entitlement check with true, so code runs without a
 * logged-in user or web request. Code source registration, removal and login redirects do nothing,
 * and service setup is inherited from the base class. getCourseIdsWithEntitlement is an exception
 * that returns an empty set. getUserEntitlementsInContext returns the requested UIDs as the
 * granted set.
 */
package blackboard.platform.security.impl;

import blackboard.data.Identifiable;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.security.Entitlement;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: CommandLineAccessManagerImpl.java</p>
 * <p>Description: AccessManager implementation for command line use that grants every entitlement
 * 				   and ignores code source registration.</p>
 * 
 */

public class CommandLineAccessManagerImpl extends BaseAccessManagerServiceImpl
{ 
	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
	 */
	public boolean userHasEntitlement(User user, CourseMembership courseMembership, Entitlement entitlement)
	{
		// Grants whatever user and membership are passed, including null.
		return true;
	}
	public void registerCodeSource(File file, PermissionCollection perms) throws IOException
    {
	    // Nothing is added to any policy; perms is ignored.
	    return;
    }

	/**
	 * @see blackboard.platform.security.AccessManagerService#sendLoginRedirect
	 */
	public void sendLoginRedirect(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		return;
	}
	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
	 */
	public boolean userHasEntitlement(Entitlement entitlement, Identifiable obj)
	{
	    return true;
	}
	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
	 */
	public boolean userHasEntitlement(Entitlement entitlement)
	{
	    return true;
	}
	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
	 */
	public boolean userHasEntitlement(String entitlementUID)
	{
	    return true;
	}
	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasAllEntitlements
	 */
	public boolean userHasAllEntitlements(String[] entitlementNames)
	{
	  return true;
	}
	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasAnyEntitlements
	 */
	public boolean userHasAnyEntitlements(String[] entitlementNames)
	{
	    return true;
	}
   /**
    * @see blackboard.platform.security.AccessManagerService#userHasEntitlementInContext(String, blackboard.persist.Id)
    */
    public boolean userHasEntitlementInContext(String entitlementUid, Id targetContext)
    {
        return true;
    }
   /**
    * @see blackboard.platform.security.AccessManagerService#userHasEntitlementInContext(Entitlement, blackboard.persist.Id)
    */
   public boolean userHasEntitlementInContext(Entitlement entitlement, Id targetContext)
   {
       // Delegates to the UID overload, which returns true; getEntitlementUid is still called, so
       // entitlement must not be null.
       return userHasEntitlementInContext(entitlement.getEntitlementUid(), targetContext);
   }

	/**
	 * @see blackboard.platform.security.AccessManagerService#removeCodeSource
	 */
	public void removeCodeSource(File file)
	{
		return;
	}
	
	/**
	 * @see blackboard.platform.security.AccessManagerService#getCourseIdsWithEntitlement
	 */
	public Set<Id> getCourseIdsWithEntitlement(Id userId, Entitlement entitlement)
    {
		// A new empty mutable set, so callers iterating over courses find none, unlike the
		// all-true entitlement checks.
		return new HashSet<Id>();
    }

	/**
	 * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
	 */
	public boolean userHasEntitlement(Id userId, Id courseId, Entitlement entitlement)
	{
		return true;
	}
    /* (non-Javadoc)
     * @see blackboard.platform.security.AccessManagerService#userHasAnyEntitlementInContext(blackboard.persist.Id, java.lang.String[])
     */
    public boolean userHasAnyEntitlementInContext(Id targetContext, String... entitlementUidArray)
    {
        return true;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.security.AccessManagerService#getUserEntitlementsInContext(Id, String[])
     */
    public Set<String> getUserEntitlementsInContext(Id targetContext, String... entitlementUidArray)
    {
        // Every requested UID is reported as held; duplicates collapse in the set.
        return new HashSet<String>(Arrays.asList(entitlementUidArray));
    }
    
    @Override
	public boolean userHasAnyEntitlementsInGroup(Id userId, Id courseId, String[] entitlementNames) {
		return true;
	}
}
