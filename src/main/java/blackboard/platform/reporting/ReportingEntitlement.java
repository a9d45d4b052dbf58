package blackboard.platform.reporting;

import blackboard.persist.Id;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementResolverFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Enum of entitlements required for accessing reporting system functionality.
 */
public enum ReportingEntitlement
    implements IEntitlement
{
    // //////////////////////////
    // userReportDefEntitlements
    //
    /**
     * The ViewSystemReportDefs.
     */
    ViewSystemReportDefs("system.admin.report.definition.VIEW", false),

    /**
     * The CreateSystemReportDefs.
     */
    CreateSystemReportDefs("system.admin.report.definition.CREATE", false),

    /**
     * The ModifySystemReportDefs.
     */
    ModifySystemReportDefs("system.admin.report.definition.MODIFY", false),

    /**
     * The DeleteSystemReportDefs.
     */
    DeleteSystemReportDefs("system.admin.report.definition.DELETE", false),

    /**
     * The ModifySystemReportDefsProperties.
     */
    ModifySystemReportDefsProperties("system.admin.report.definition.properties.MODIFY", false),

    // /////////////////////
    // userReportEntitlements
    //
    /**
     * The ViewSystemReports.
     */
    ViewSystemReports("system.statistics.report.VIEW", false),

    /**
     * The ExecuteUserActivityOverviewReport.
     */
    ExecuteUserActivityOverviewReport("user.activity.statistics.report.EXECUTE", false),

    /**
     * The ModifyReportSchedule.
     */
    ModifyReportSchedule("system.admin.report.schedule.MODIFY", false),

    // ///////////////////////
    // userBrandEntitlements
    //
    /**
     * The ViewSystemBrands.
     */
    ViewSystemBrands("system.admin.report.brand.VIEW", false),

    /**
     * The CreateSystemBrands.
     */
    CreateSystemBrands("system.admin.report.brand.CREATE", false),

    /**
     * The ModifySystemBrands.
     */
    ModifySystemBrands("system.admin.report.brand.MODIFY", false),

    /**
     * The DeleteSystemBrands.
     */
    DeleteSystemBrands("system.admin.report.brand.DELETE", false),

    // ///////////////////////////
    // userReportMgrEntitlements
    //
    /**
     * The ViewStoredReportsAdmin.
     */
    ViewStoredReportsAdmin("system.report.VIEW", false),

    // ///////////////////////////
    // userReportDefCourseEntitlements
    //
    /**
     * The ExecuteReports.
     */
    ExecuteReports("@X@reportDefEntitlement.context@X@.report.EXECUTE"),
    
    /**
     * The CreateCourseStoredReports.
     */
    CreateCourseStoredReports("@X@reportDefEntitlement.context@X@.report.CREATE"),

    // ///////////////////////////
    // userLS...ReportEntitlements
    //
    /**
     * The ViewStoredReports.
     */
    ViewStoredReports("@X@workContextEntitlement.context@X@.report.VIEW"),

    /**
     * The CreateStoredReports.
     */
    CreateStoredReports("@X@workContextEntitlement.context@X@.report.CREATE"),

    /**
     * The ModifyStoredReports.
     */
    ModifyStoredReports("@X@workContextEntitlement.context@X@.report.MODIFY"),

    /**
     * The DeleteStoredReports.
     */
    DeleteStoredReports("@X@workContextEntitlement.context@X@.report.DELETE"),

    /**
     * The ViewSecureStoredReports.
     */
    ViewSecureStoredReports("@X@workContextEntitlement.context@X@.report.secure.VIEW"),

    /**
     * The ModifySecureStoredReports.
     */
    ModifySecureStoredReports("@X@workContextEntitlement.context@X@.report.secure.MODIFY"),

    // ///////////////////////////
    // userLS...ReportBundleEntitlements
    //
    /**
     * The ViewReportBundles.
     */
    ViewReportBundles("report.bundle.VIEW", false),

    /**
     * The CreateReportBundles.
     */
    CreateReportBundles("report.bundle.CREATE", false),

    /**
     * The ModifyReportBundles.
     */
    ModifyReportBundles("report.bundle.MODIFY", false),

    /**
     * The DeleteReportBundles.
     */
    DeleteReportBundles("report.bundle.DELETE", false),

    /**
     * The ExecuteReportBundles.
     */
    ExecuteReportBundles("report.bundle.EXECUTE", false);


    private final EntitlementDelegate _delegate;

    /**
     * When false, the uid is used as written and never goes through the entitlement resolver.
     */
    private boolean _resolve = true;

    private ReportingEntitlement(String entitlementUid)
    {
        // A single-argument constant is resolved; every "@X@" placeholder constant uses this
        // constructor.
        this(entitlementUid, true);
    }

    private ReportingEntitlement(String entitlementUid, boolean resolve)
    {
        _delegate = new EntitlementDelegate(entitlementUid);
        _resolve = resolve;


    }

    /**
     * Takes the entitlement uid, and runs it through the EntitlementResolver factory. This has the effect
     * of turning "@X@" delimited entitlements into real entitlements.
     * @return The resolved entitlement.
     */
    private String getResolvedEntitlement()
    {
        String entitlement = getEntitlementUid();
        if (_resolve) {
            // A new resolver is created on each call, so the result depends on the resolvers
            // attached to the current context at call time.
            return EntitlementResolverFactory.createResolver().resolve(entitlement);
        } else {
            return entitlement;
        }
    }

    /**
     * Checks whether the current user possesses this Entitlement in the specified context.
     * 
     * @param contextId
     *            The context to check against.
     * @return true if the current user is in possession of the entitlement.
     */
    public boolean isEntitledInContext(Id contextId)
    {
        // The uid is resolved first, so an "@X@" placeholder is replaced before the context check.
        return SecurityUtil.userHasEntitlementInContext(getResolvedEntitlement(), contextId);
    }

    /**
     * Resolves the entitlement against the provided target, then performs an 'entitled in context' check.
     * 
     * @param target
     *            The target used to resolve the entitlement.
     * @param contextId
     *            The context to check against.
     * @return True if the current user is in possession of the given entitlement.
     */
    public boolean isEntitledInContext(Id target, Id contextId)
    {
    	String entitlement;
        // Only resolvable constants use the target; constants built with resolve false ignore it.
        if (_resolve)
        {
            // Use the entitlement resolver factory with the specified target.
            entitlement = EntitlementResolverFactory.createResolver(target).resolve(getEntitlementUid());
        }
        else
        {
        	entitlement = getEntitlementUid();
        }
        return SecurityUtil.userHasEntitlementInContext(entitlement, contextId);
    }

    /**
     * Checks to see whether the current user in the provided context possesses this
     * Entitlement, and throws an entitlement violation exception if not.
     * 
     * @param contextId
     *            The context to check against.
     */
    public void checkEntitlementInContext(Id contextId)
    {
        // Goes through the same resolution as isEntitledInContext; SecurityUtil throws when the
        // check fails.
        SecurityUtil.checkEntitlementInContext(getResolvedEntitlement(), contextId);
    }

    /**
     * {@inheritDoc}
     * 
     * @see blackboard.platform.security.IEntitlement#isEntitled()
     */
    @Override
    public boolean isEntitled()
    {
        return SecurityUtil.userHasEntitlement(getResolvedEntitlement());
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see blackboard.platform.security.IEntitlement#checkEntitlement()
     */
    public void checkEntitlement()
    {
        SecurityUtil.checkEntitlement(getResolvedEntitlement());
    }

    /**
     * {@inheritDoc}
     * 
     * @see blackboard.platform.security.IEntitlement#checkEntitlement(java.lang.String)
     */
    public void checkEntitlement(String errMsg)
    {
        SecurityUtil.checkEntitlement(getResolvedEntitlement(), errMsg);
    }

    /**
     * {@inheritDoc}
     * 
     * @see blackboard.platform.security.IEntitlement#getEntitlement()
     */
    public Entitlement getEntitlement()
    {
        // This returns the delegate's entitlement for the raw uid, not the resolved one.
        return _delegate.getEntitlement();
    }

    /**
     * {@inheritDoc}
     * 
     * @see blackboard.platform.security.IEntitlement#getEntitlementUid()
     */
    public String getEntitlementUid()
    {
        // This is the unresolved uid and may still hold "@X@" placeholders.
        return _delegate.getEntitlementUid();
    }
}
