/*
 * Answers entitlement questions by combining several sources. These are the current Context's
 * entitlements and its SecurityContexts, domain admin and default domain roles, institutional node
 * admin entitlements, and course or group membership roles. Most checks start denied and try each
 * source only while the earlier ones deny, so a grant from any one source ends the search;
 * observers are the exception, needing the observed user to hold the entitlement too. User and
 * membership lookups reuse what the Context already holds and use the database loaders only when
 * it does not match. Code sources are registered in, and removed from, the BbPolicy that the base
 * class's serviceInit may create; authentication is set up after base initialization.
 */
package blackboard.platform.security.impl;

import blackboard.base.InitializationException;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.GroupRole;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.security.SystemRole;
import blackboard.platform.security.authentication.HttpAuthConfig;
import blackboard.platform.security.authentication.HttpAuthManager;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: AccessManagerServiceImpl.java</p>
 * <p>Description: Entitlement check methods</p>
 *
 */

public class AccessManagerServiceImpl extends BaseAccessManagerServiceImpl
{
    /**
     * Context attribute key under which getDomainAdmins caches the user's domain admin list, so
     * later checks against the same Context skip the database lookup.
     */
    private static final String USER_ROLES = "userRoles";

    /**
     * @deprecated
     * @see blackboard.platform.security.AccessManagerService#sendLoginRedirect
     */
    public void sendLoginRedirect(HttpServletRequest req,
                                  HttpServletResponse res)
        throws IOException
    {
        // Delegates entirely to HttpAuthManager; nothing is added here.
        HttpAuthManager.sendLoginRedirect( req, res );
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
     */
    public boolean userHasEntitlement(Entitlement entitlement)
    {
        // Checks only the entitlements already gathered on the current Context, with no database
        // access; when no context is set the error is logged and access is denied rather than
        // thrown.
        try
        {
            Context context =
                ContextManagerFactory.getInstance().getContext();
            return context.getEntitlements().has(entitlement);
        }
        catch(UnsetContextException e)
        {
            _log.logError("Error in user entitlement check.", e);
            return false;
        }
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
     */
    public boolean userHasEntitlement(String entitlementUID)
    {
        // The UID is wrapped in an Entitlement and checked against the current Context's
        // entitlements in the same way.
        return userHasEntitlement(new Entitlement(entitlementUID));
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
     */
    public boolean userHasEntitlement(Entitlement entitlement, Identifiable obj)
    {
        // Starts denied; each later source is consulted only while access is still false, so the
        // first granting source ends the search.
        boolean access = false;
        try
        {
            Context context =
                ContextManagerFactory.getInstance().getContext();

            // If there is no user context then the person is not logged in, access should be false
            if(!context.hasUserContext())
            {
                // A request with no user context gets no role lookups at all.
                return false;
            }

            // Get user domain roles
            DomainManager dm = DomainManagerFactory.getInstance();
            // The domain admin list comes from the Context cache when present; getEffectiveRoles
            // narrows it to the roles that apply to obj, and any single role holding the
            // entitlement grants access.
            List<DomainAdmin> adminRoles = getDomainAdmins( context );
            List<SystemRole> roles = dm.getEffectiveRoles(adminRoles, obj);
            for (SystemRole role : roles)
            {
                access = role.getEntitlements().has(entitlement);
                if (access)
                    break;
            }
            if(!access)
            {
                // Get user node admin roles
                EntitlementList eList = new EntitlementList();
                // Node admin entitlements of this user that are tied to obj are added into the
                // fresh list, which is then tested.
                NodeManagerExFactory.getNodeAdminManager().addUserNodeAdminEntitlementsRestrictObjAssociation(obj, context.getUserId(), eList);
                access = eList.has(entitlement);
            }
            // The course membership role counts only when obj is a Course; a user with no
            // membership gets a null role and stays denied.
            if(!access && obj instanceof Course)
            {
                Entitled courseRole = getCourseRole(obj.getId(), context.getUserId());
                if(null != courseRole && courseRole.getEntitlements().has(entitlement))
                {
                    access = true;
                }
            }
            // The group membership role is the last source and counts only for Group objects; the
            // else branch returns the still-false access, the same value reached by falling
            // through.
            if(!access && obj instanceof Group)
            {
                Entitled groupRole = getGroupRole(obj.getId(), context.getUserId());
                if(null != groupRole && groupRole.getEntitlements().has(entitlement))
                {
                    access = true;
                }
                else
                {
                    return access;
                }
            }
        }
        catch(PersistenceException e)
        {
            // A persistence failure in any role lookup denies access instead of propagating.
            _log.logError("Error in user entitlement check.", e);
            return false;
        }
        return access;
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasAnyEntitlements
     */
    public boolean userHasAnyEntitlements(String[] entitlementNames)
    {
        // The names become one EntitlementList so hasAny can test them together against the
        // Context's entitlements; a single match is enough.
        Entitlements entitlements =
            new EntitlementList(entitlementNames);
            
        try
        {
            Context context =  ContextManagerFactory.getInstance().getContext();
            return context.getEntitlements().hasAny(entitlements);
        }
        catch(UnsetContextException e)
        {
            _log.logError("Error in user entitlement check.", e);
            return false;
        }
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasAllEntitlements
     */
    public boolean userHasAllEntitlements(String[] entitlementNames)
    {
        // Same as userHasAnyEntitlements except that hasAll requires every named entitlement to be
        // present.
        Entitlements entitlements =
            new EntitlementList(entitlementNames);

        try
        {
            Context context =  ContextManagerFactory.getInstance().getContext();
            return context.getEntitlements().hasAll(entitlements);
        }
        catch(UnsetContextException e)
        {
            _log.logError("Error in user entitlement check.", e);
            return false;
        }
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlementInContext(String entitlementUid, blackboard.persist.Id targetContext)
     */
    public boolean userHasEntitlementInContext(String entitlementUid, Id targetContext)
    {
        // Searches the Context's SecurityContexts whose id equals targetContext; more than one may
        // match, and the loop stops at the first that grants. Unlike userHasEntitlement, nothing
        // here catches an exception from getContext.
        boolean entitled = false;
        Context context = ContextManagerFactory.getInstance().getContext();
        Entitlement entitlement = new Entitlement(entitlementUid);

        for(SecurityContext secContext : context.getSecurityContexts())
        {
            if(secContext.getContextId().equals(targetContext))
            {
                entitled = secContext.getEntitlements().has(entitlement);
                if(entitled)
                    break;
            }
        }

        if( !entitled )
        {
            // Fallback when no matching security context grants: the context user's default domain
            // roles, found by user name.
            entitled = domainRolesHaveEntitlement( context.getUser(), entitlement );
        }

        return entitled;
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlementInContext(blackboard.platform.security.Entitlement entitlement, blackboard.persist.Id targetContext)
     */
    public boolean userHasEntitlementInContext(Entitlement entitlement, Id targetContext)
    {
        // Delegates by UID; the other overload builds a new Entitlement from it.
        return userHasEntitlementInContext(entitlement.getEntitlementUid(), targetContext);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.security.AccessManagerService#userHasAnyEntitlementInContext(blackboard.persist.Id, java.lang.String[])
     */
    public boolean userHasAnyEntitlementInContext(Id targetContext, String... entitlementUidArray)
    {
        boolean entitled = false;

        // A null array means nothing was asked for, so the answer is false before the Context is
        // touched.
        if (entitlementUidArray == null)
        {
            return entitled;
        }
        
        Context context = ContextManagerFactory.getInstance().getContext();
        Entitlements entitlements = new EntitlementList(entitlementUidArray);

        for(SecurityContext secContext : context.getSecurityContexts())
        {
            if(secContext.getContextId().equals(targetContext))
            {
                // One matching security context holding any of the UIDs is enough.
                entitled = secContext.getEntitlements().hasAny(entitlements);
                if(entitled)
                    break;
            }
        }

        if(!entitled)
        {
            // Fallback: any default domain role holding any of the UIDs.
            entitled = domainRolesHaveAnyEntitlement(context.getUser(), entitlements);
        }

        return entitled;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.security.AccessManagerService#getUserEntitlementsInContext(Id, entitlementUidArray)
     */
    public Set<String> getUserEntitlementsInContext(Id targetContext, String... entitlementUidArray)
    {
        // Returns the subset of requested UIDs the user holds, by elimination: the map holds UIDs
        // not yet matched and each grant removes one. For example, a request for a, b and c, where
        // a matching security context holds a and a domain role holds c, leaves b, so the result
        // is a and c.
        if (entitlementUidArray == null)
        {
            // A null array yields an empty immutable set.
            return Collections.emptySet();
        }

        Map<String, Entitlement> entitlements = new HashMap<String, Entitlement>();
        for (String entitlementUid : entitlementUidArray)
        {
            // Duplicate UIDs collapse into one map key, so each is checked once.
            entitlements.put(entitlementUid, new Entitlement(entitlementUid));
        }
        
        Context context = ContextManagerFactory.getInstance().getContext();

        for (SecurityContext secContext : context.getSecurityContexts())
        {
            if (secContext.getContextId().equals(targetContext))
            {
                // Iterator.remove lets matched entries be dropped while traversing without a
                // ConcurrentModificationException.
                for (Iterator<Map.Entry<String, Entitlement>> i = entitlements.entrySet().iterator(); i.hasNext();)
                {
                    if (secContext.getEntitlements().has(i.next().getValue()))
                    {
                        i.remove();
                    }
                }
            }
            // Stops scanning security contexts as soon as every requested UID has been matched.
            if (entitlements.isEmpty())
            {
                break;
            }
        }

        if (!entitlements.isEmpty())
        {
            for (Iterator<Map.Entry<String, Entitlement>> i = entitlements.entrySet().iterator(); i.hasNext();)
            {
                // Default domain roles are looked up again for each UID still unmatched.
                if (domainRolesHaveEntitlement(context.getUser(), i.next().getValue()))
                {
                    i.remove();
                }
            }
        }

        // Requested UIDs minus the unmatched ones are the granted ones; building a set also
        // collapses duplicates in the result.
        Set<String> result = new HashSet<String>(Arrays.asList(entitlementUidArray));
        result.removeAll(entitlements.keySet());
        return result;
    }
    
    /**
     * registers a code source with the appropriate permision collection.
     *
     * @param file -- the file to register
     * @param perms -- the permission collection to associate with file
     */
    public void registerCodeSource(File file, PermissionCollection perms)
    {
        // With no BbPolicy, either because code-level access control is off or because no system
        // policy existed at init, registration does nothing.
        if(_policy != null)
        {
            try
            {
                // The UNC-aware URL form is registered first. The plain file URI form is
                // registered too if its external string differs, so the permissions apply
                // whichever form the location is reported in.
                CodeSource source = getCodeSource(file, true);
                _policy.addCodeSource(source, perms);
                // Register the raw jar/path with the permissions as well.
                CodeSource rawSource = getCodeSource(file, false);
                if (!rawSource.getLocation().toExternalForm().equals(source.getLocation().toExternalForm()))
                {
                    _policy.addCodeSource(rawSource, perms);
                }
            }
            catch (IOException ioe)
            {
                // The failure is logged and swallowed; callers receive no exception.
                _log.logError(LocalizationUtil.getBundleString("security", "code.source.register.failure"));
            }
        }
    }

    /**
     * A directory becomes the code base "dir/-", which in Java policy matching covers every file
     * beneath it recursively. handleUNC chooses FileUtil.toURL over File.toURI().toURL(). With no
     * certificates, sources match by location alone.
     */
    private CodeSource getCodeSource(File file, boolean handleUNC) throws MalformedURLException
    {
        File codeBase;
        if(file.isDirectory())
            codeBase = new File(file, "-");
        else
            codeBase = file;
        URL url = handleUNC ? FileUtil.toURL(codeBase) : codeBase.toURI().toURL();
        CodeSource codeSource = new CodeSource(url, (Certificate[])null);
        return codeSource;
    }

    /**
     * deregisters a code source
     *
     * @param file
     *            -- the code source to deregister
     */
    public void removeCodeSource(File file)
    {
        if(_policy != null)
        {
            try
            {
                // getCodeSource(file) will depend on whether handleUNC is true or false
                // Possible to have to separate code sources to remove because of this.
                _policy.removeCodeSource(getCodeSource(file, true));
                // Both URL forms are removed because registration may have added both.
                _policy.removeCodeSource(getCodeSource(file, false));
            }
            catch (MalformedURLException ignore)
            {
                // Logged and ignored; if the first URL fails to build, the second removal is
                // skipped.
                _log.logError("Ignoring error removing codeSource " + file, ignore);
            }
        }
    }

    /**
     * @see blackboard.platform.security.impl.BaseAccessManagerServiceImpl#serviceInit
     */
    public void serviceInit(ConfigurationService config)
        throws InitializationException
    {
        // Base initialization must run first: it creates _log, which doAuthenticationInit uses for
        // its debug line.
        super.serviceInit(config);
        doAuthenticationInit(config);
    }

    /**
     * Initializes authentication-specific stuff.
     *
     * @param config
     * @throws InitializationException
     */
    void doAuthenticationInit(ConfigurationService config)
        throws InitializationException
    {
        _log.logDebug(getClass().getName() +
            " executing doAuthenticationInit");
        // HttpAuthConfig is initialized before HttpAuthManager, both from the same configuration.
        HttpAuthConfig.init(config);
        HttpAuthManager.init(config);
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
     */
    public boolean userHasEntitlement(Id userId, Id courseId, Entitlement entitlement)
    {
        boolean entitlementFound = false;

        // A missing or unset user id, or a null entitlement, is denied without any lookup.
        if(userId == null || !userId.isSet() || entitlement == null)
        {
            return entitlementFound;
        }

        // The course role is consulted only for a set course id; getCourseRole reuses the
        // Context's membership when it matches this course and user.
        if(null != courseId && courseId.isSet())
      {
            CourseMembership.Role courseRole = getCourseRole(courseId, userId);

            if(null != courseRole)
            {
          entitlementFound = courseRole.getEntitlements().has(entitlement);
            }
      }

      if(!entitlementFound)
      {
            // getUser returns null when the user is not found or loading fails, which denies.
            User user = getUser(userId);

            if(user == null)
            {
                return false;
            }

            entitlementFound = domainRolesHaveEntitlement(user, entitlement);

            // Reached only when the course role did not grant, so a course-role grant bypasses
            // this. For observers the result becomes an AND. The observer must hold the
            // entitlement through a domain role or the OBSERVER system role, and the observed user
            // must also hold it for the same course. A domain-role grant is withdrawn if the
            // observed user lacks it.
            if (ObserverUtil.isObserver(user)) {
                entitlementFound = (entitlementFound ||
                        User.SystemRole.OBSERVER.getEntitlements().has(entitlement)) &&
                        observedUserHasEntitlement(user.getId(), courseId, entitlement);
            }
        }
        return entitlementFound;
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasEntitlement
     */
    public boolean userHasEntitlement(User user, CourseMembership courseMembership, Entitlement entitlement)
    {
        boolean entitlementFound = false;

        // Unlike the Id-based overload, the supplied membership's role is used directly with no
        // lookup. The observer rule below applies even when that role already granted, since it
        // sits outside the fallback.
        if (user == null || !user.getId().isSet() || null == entitlement)
        {
            return false;
        }

        if (courseMembership != null)
        {
            entitlementFound = courseMembership.getRole().getEntitlements().has(entitlement);
        }

        if (!entitlementFound)
        {
            entitlementFound = domainRolesHaveEntitlement(user, entitlement);
        }

        if (ObserverUtil.isObserver(user)) {
            // With no membership, the observed user is checked with a null course id, so only the
            // observed user's domain roles, and the observer rule if they observe someone, can
            // grant.
            entitlementFound = (entitlementFound ||
                    User.SystemRole.OBSERVER.getEntitlements().has(entitlement)) &&
                    observedUserHasEntitlement(user.getId(),
                            null == courseMembership ? null : courseMembership.getCourseId(),
                            entitlement);
        }

        return entitlementFound;
    }
    /**
     * Returns whether any of the user's default domain role entitlements match.
     *
     * @param user
     * @param entitlement
     * @return
     */
    private boolean domainRolesHaveEntitlement(User user, Entitlement entitlement)
    {
        // Takes the user's default domain roles by user name and returns true at the first role
        // holding the entitlement; a persistence error is logged and counts as false.
        try
        {
            List<SystemRole> sysRoles = DomainManagerFactory.getInstance().getDefaultDomainRolesForUser(user.getUserName());
            for (SystemRole sr : sysRoles)
            {
                boolean entitled = sr.getEntitlements().has(entitlement);
                if (entitled)
                {
                    return true;
                }
            }
        }
        catch (PersistenceException e)
        {
            _log.logError("Error in getting default domain roles for user '" + user.getUserName() + "'", e);
        }
        return false;
    }

    /**
     * Same as domainRolesHaveEntitlement but a role passes if it holds any of the given
     * entitlements.
     */
    private boolean domainRolesHaveAnyEntitlement(User user, Entitlements entitlements)
    {
        try
        {
            List<SystemRole> sysRoles = DomainManagerFactory.getInstance().getDefaultDomainRolesForUser(user.getUserName());
            for (SystemRole sr : sysRoles)
            {
                boolean entitled = sr.getEntitlements().hasAny(entitlements);
                if (entitled)
                {
                    return true;
                }
            }
        }
        catch (PersistenceException e)
        {
            _log.logError("Error in getting default domain roles for user '" + user.getUserName() + "'", e);
        }

        return false;
    }

    /**
     * Returns whether the observed user's entitlements match.
     *
     * @param observerId
     * @param courseId
     * @param entitlement
     * @return
     */
    private boolean observedUserHasEntitlement(Id observerId, Id courseId, Entitlement entitlement) {
        // Only the first observed user in the loaded list is checked; none loaded means false. The
        // result comes from userHasEntitlement(User, CourseMembership, Entitlement), which applies
        // the observer rule again if the observed user is an observer too.
        List<User> observedUsers = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(observerId);

        if (null != observedUsers && !observedUsers.isEmpty())
        {
            User observedUser = observedUsers.get(0);
            CourseMembership observedUserCourseMembership = null;

            if (courseId != null)
            {
                // Load the course and pass the membership to the helper method
                try
                {
                    CourseMembershipDbLoader courseMembershipDbLoader = CourseMembershipDbLoader.Default.getInstance();
                    // No membership in the course leaves it null, so only the observed user's
                    // domain roles can grant; any other persistence error denies.
                    observedUserCourseMembership = courseMembershipDbLoader.loadByCourseAndUserId(courseId, observedUser.getId());
                }
                catch (KeyNotFoundException e) {
                    // If the observed user isn't in the course then the membership is null from above.
                }
                catch (PersistenceException e)
                {
                    _log.logError("Error loading course membership for observed user", e);
                    return false;
                }
            }

           return userHasEntitlement(observedUser, observedUserCourseMembership, entitlement);
        }

        return false;
    }


    /**
     * Get the list of domain roles belong to the user from the context
     * @param context
     * @return
     * @throws PersistenceException
     */
    @SuppressWarnings(value={"unchecked"})
    private List<DomainAdmin> getDomainAdmins( Context context ) throws PersistenceException
    {
        // Get user domain roles
        List<DomainAdmin> adminRoles = (List<DomainAdmin>)context.getAttribute(USER_ROLES);
        // Loaded and stored in the Context under USER_ROLES on first use; with no user in the
        // context, null is returned and nothing is cached.
        if( null == adminRoles && null != context.getUser() )
        {
            adminRoles = DomainManagerFactory.getInstance().getUserDomainAdmins(context.getUser().getId());
            context.setAttribute(USER_ROLES, adminRoles);
        }

        return adminRoles;
    }

    /**
     * Returns null when the user has no membership in the course or loading fails; callers treat
     * null as denied.
     */
    private CourseMembership.Role getCourseRole(Id courseId, Id userId)
    {
        CourseMembership.Role courseRole = null;
        try
        {
            Context context = ContextManagerFactory.getInstance().getContext();
            CourseMembership courseMembership = context.getCourseMembership();
            // Reuse the context membership only when it matches the requested course and user
            if(null == courseMembership || !courseId.equals(courseMembership.getCourseId()) || !userId.equals(courseMembership.getUserId()))
            {
                courseMembership = (CourseMembershipDbLoader.Default.getInstance()).loadByCourseAndUserId(courseId, userId);
            }
            courseRole = courseMembership.getRole();
        }
        catch(KeyNotFoundException e)
        {
            // swallow it
        }
        catch(PersistenceException e)
        {
            _log.logError("Error in getting course roles", e);
        }
        return courseRole;
    }

    /**
     * The context's group membership is reused only when its group id matches and the context's
     * course membership belongs to userId; otherwise it is loaded. Null is returned when there is
     * no membership or loading fails.
     */
    private GroupRole getGroupRole(Id groupId, Id userId)
    {
        GroupRole groupRole = null;
        try
        {
            Context context = ContextManagerFactory.getInstance().getContext();
            GroupMembership groupMembership = context.getGroupMembership();
            CourseMembership courseMembership = context.getCourseMembership();

            if(null == groupMembership || !groupId.equals(groupMembership.getGroupId()) || null == courseMembership || !userId.equals(courseMembership.getUserId()))
            {
                groupMembership = (GroupMembershipDbLoader.Default.getInstance()).loadByGroupAndUserId(groupId, userId);
            }

            groupRole = groupMembership.getRole();
        }
        catch(KeyNotFoundException e)
        {
            // swallow it
        }
        catch(PersistenceException e)
        {
            _log.logError("Error in getting group membership.", e);
        }
        return groupRole;
    }

    /**
     * The context's user is reused when its id matches; otherwise the user is loaded by id. Null
     * is returned when no such user exists or loading fails.
     */
    private User getUser(Id userId)
    {
        User user = null;
        try
        {
            Context context = ContextManagerFactory.getInstance().getContext();
            user = context.getUser();

            if(null == user || !user.getId().equals(userId))
            {
                user = UserDbLoader.Default.getInstance().loadById(userId);
            }
        }
        catch(KeyNotFoundException e)
        {
            // swallow it
        }
        catch(PersistenceException e)
        {
            _log.logError("Error in loading user by userId '" + userId.toExternalString() + "'", e);
        }
        return user;
    }

    /**
     * @see blackboard.platform.security.AccessManagerService#getCourseIdsWithEntitlement
     */
        public Set<Id> getCourseIdsWithEntitlement(Id userId, Entitlement entitlement)
        {
            // Only course membership roles count here, not domain roles; a bad user id or
            // entitlement, no memberships, or a load error all give an empty set.
            Set<Id> courseIds = new HashSet<Id>();
            if(userId == null || !userId.getIsSet() || entitlement == null)
            {
                return courseIds;
            }

            try
            {
                CourseMembershipDbLoader membershipLoader = CourseMembershipDbLoader.Default.getInstance();
            List<CourseMembership> members = membershipLoader.loadByUserId(userId, null, false,
                    true);
                if( null != members && members.size() > 0 )
            {
                    for(CourseMembership member : members)
                {
                        CourseMembership.Role courseRole = member.getRole();

                        // Memberships with no role are skipped.
                        if(null != courseRole && courseRole.getEntitlements().has(entitlement))
                        {
                            courseIds.add(member.getCourseId());
                        }
                    }
                }
            }
            catch(KeyNotFoundException e)
            {
                // Do nothing
            }
            catch(PersistenceException e)
            {
                _log.logError("Error in loading the list of courses with entitlement '" + entitlement.getEntitlementUid() + "' for user '" + userId.toExternalString() + "'", e);
            }

            return courseIds;
        }

    /**
     * @see blackboard.platform.security.AccessManagerService#userHasAnyEntitlementsInGroup
     */
    public boolean userHasAnyEntitlementsInGroup(Id userId, Id courseId, String[] entitlementNames)
    {
        // Tests the course membership role and then the default domain roles with hasAny; group
        // memberships and the observer rule are not consulted.
        boolean entitlementFound = false;
        Entitlements entitlement = new EntitlementList(entitlementNames);

        if (userId == null || !userId.isSet() || entitlement == null)
        {
            return entitlementFound;
        }

        if (null != courseId && courseId.isSet())
        {
            CourseMembership.Role courseRole = getCourseRole(courseId, userId);

            if (null != courseRole)
            {
                entitlementFound = courseRole.getEntitlements().hasAny(entitlement);
            }
        }

        if (!entitlementFound)
        {
            User user = getUser(userId);

            if (user == null)
            {
                return false;
            }

            entitlementFound = domainRolesHaveAnyEntitlement(user, entitlement);
        }
        return entitlementFound;
    }
}
