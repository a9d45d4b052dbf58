/*
 * Builds the context entries for a reporting request by reading ids from request parameters,
 * loading the matching report definition, report, publication, set and bundle, and a report type
 * looked up by name, then adding each id and loaded object as a named entry. resolveKeys runs six
 * loaders in a fixed order against one shared list. Each id-based loader parses its string with
 * the persistence manager; if parsing or loading fails, the error is logged at info level and
 * skipped, so later loaders still run. The definition, report, publication and set loaders also
 * attach a resolver built from the loaded object to the current context. The three entitlement
 * methods return empty constants inherited from the interface.
 */
package blackboard.platform.reporting;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.service.ReportBundleManagerFactory;
import blackboard.platform.reporting.service.ReportDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportPublicationDbLoader;
import blackboard.platform.reporting.service.ReportSetManagerFactory;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.reporting.util.ReportDefEntitlementResolver;
import blackboard.platform.reporting.util.ReportDefinitionResolver;
import blackboard.platform.reporting.util.ReportPublicationResolver;
import blackboard.platform.reporting.util.ReportResolver;
import blackboard.platform.reporting.util.ReportSetResolver;
import blackboard.platform.reporting.util.SystemWorkContextEntitlementResolver;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.Resolver;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets the report definition, report, report publication, and report set into a report context.
 *
 */
public class ReportingContextHandler implements ContextHandler
{
    @Override
    public List<ContextEntry> resolveKeys(HttpServletRequest request, BbPersistenceManager bpm)
    {
        // Entries appear in load order, with the id before the object for each kind, and the list
        // stays empty when no recognised parameter is present.
        List<ContextEntry> entries = new LinkedList<ContextEntry>();

        // Definitions load first, and this loader always attaches the report-definition
        // entitlement resolver. Outside the caliper path it also attaches the system work context
        // resolver, even when no definition id was given.
        loadReportDefinitions(request, bpm, entries);
        loadReport(request, bpm, entries);
        loadReportPublication(request, bpm, entries);
        // Unlike the other loaders, the report type is looked up by name, with no persistence
        // manager and no try block.
        loadReportType(request, entries);
        loadReportSet(request, bpm, entries);
        loadReportBundle(request, bpm, entries);

        return entries;
    }

    /**
     * Load the report definition from the context parameter. If none found, look in the request object.
     */
    private void loadReportDefinitions(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> entries)
    {
        // add the report definition
        String pkStr = UrlUtil.getRequestParameter(request, "report_def_id"); // context parameter
        // The context parameter takes precedence. The request attribute is read only when that
        // parameter is null or empty.
        if (StringUtil.isEmpty(pkStr)) {
            pkStr = (String) request.getAttribute("report_def_id");           // request attribute
        }
        if (StringUtil.notEmpty(pkStr)) {
            // Catching Exception covers both a malformed id string from generateId and a
            // PersistenceException from the load. Both are logged, and control returns to
            // resolveKeys for the next loader.
            try {
                Id id = bpm.generateId(ReportDefinition.DATA_TYPE, pkStr);
                loadReportDefinition(id, entries);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logInfo("Error loading report definition from context parameter: " + pkStr, e);
            }
        }

        // Attached whether or not a definition id was present or loaded successfully.
        Resolver.attachResolverToContext(new ReportDefEntitlementResolver());
        attachSystemWorkContextEntitlementResolver(request);
    }

    private void attachSystemWorkContextEntitlementResolver(HttpServletRequest request)
    {    
        // register the system work context resolver everywhere except under /webapps/caliper
        String contextPath = request.getContextPath();
        // This is a plain prefix match, so a path such as /webapps/caliperx is also excluded. The
        // method is called from both the definition and type loaders, so when a known report_type
        // is given the resolver is attached a second time.
        if (!contextPath.startsWith("/webapps/caliper")) {
            Resolver.attachResolverToContext(new SystemWorkContextEntitlementResolver(null));
        }
    }

    /**
     * Load the report definition represented by the specified Id.
     * @throws PersistenceException
     */
    protected void loadReportDefinition(Id id, List<ContextEntry> entries) throws PersistenceException
    {
        // The id entry goes in before loadById runs, so it stays in the list even when the load
        // throws. The resolver is attached only after both entries are added and the load
        // succeeded.
        entries.add(new ContextEntry("report_def_id", id));

        ReportDefinition def = ReportDefinitionDbLoader.Default.getInstance().loadById(id);
        entries.add(new ContextEntry("report_def_obj", def));

        Resolver.attachResolverToContext(new ReportDefinitionResolver(def));
    }

    /**
     * Load the report represented by the specified Id.
     */
    private void loadReport(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> entries)
    {
        // Only the context parameter is read. Unlike definitions, there is no request-attribute
        // fallback.
        String pkStr = UrlUtil.getRequestParameter(request, "report_id");

        if (StringUtil.notEmpty(pkStr)) {
            try {
                Id id = bpm.generateId(Report.DATA_TYPE, pkStr);
                loadReport(id, entries);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logInfo("Error loading report from context parameter: " + pkStr, e);
            }
        }
    }


    /**
     * Load the report represented by the specified Id.
     */
    protected void loadReport(Id reportId, List<ContextEntry> entries) throws PersistenceException
    {
        entries.add(new ContextEntry("report_id", reportId));

        Report report = ReportDbLoader.Default.getInstance().loadById(reportId);
        entries.add(new ContextEntry("report_obj", report));

        Resolver.attachResolverToContext(new ReportResolver(report));
    }

    /**
     * Load the report publication represented by the specified Id.
     */
    private void loadReportPublication(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> entries)
    {
        String pkStr = UrlUtil.getRequestParameter(request, "report_pub_id");

        if (StringUtil.notEmpty(pkStr)) {
            try {
                Id id = bpm.generateId(ReportPublication.DATA_TYPE, pkStr);
                loadReportPublication(id, entries);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logInfo("Error loading report from context parameter: " + pkStr, e);
            }
        }
    }

    /**
     * Load the report publication represented by the specified Id.
     * @throws PersistenceException
     */
    protected void loadReportPublication(Id reportPubId, List<ContextEntry> entries) throws PersistenceException
    {
        // As with reports, the id entry survives a failed load, but the object entry and resolver
        // are added only when the load succeeds.
        entries.add(new ContextEntry("report_pub_id", reportPubId));

        ReportPublication reportPublication = ReportPublicationDbLoader.Default.getInstance().loadById(reportPubId);
        entries.add(new ContextEntry("report_pub_obj", reportPublication));

        Resolver.attachResolverToContext(new ReportPublicationResolver(reportPublication));

    }

    /**
     * Load the report type represented by the specified name.
     */
    protected void loadReportType(HttpServletRequest request, List<ContextEntry> entries)
    {
        // Reads the raw servlet parameter rather than using UrlUtil, and only null is filtered, so
        // an empty string still goes to the manager lookup.
        String typeName = request.getParameter("report_type");
        if (typeName != null) {
            ReportType type = ReportTypeManagerFactory.getInstance().getReportType(typeName);
            // An unknown name adds no entry and attaches no resolver. A match adds the type and
            // re-attaches the system work context resolver under the same caliper path check.
            if (type != null) {
                entries.add(new ContextEntry("report_type_obj", type));

                attachSystemWorkContextEntitlementResolver(request);     
            }
        }
    }

    /**
     * Load the report set represented by the specified Id.
     */
    private void loadReportSet(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> entries)
    {
        String pkStr = UrlUtil.getRequestParameter(request, "report_set_id");

        if (StringUtil.notEmpty(pkStr)) {
            try {
                Id id = bpm.generateId(ReportSet.DATA_TYPE, pkStr);
                loadReportSet(id, entries);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logInfo("Error loading report set from context parameter: " + pkStr, e);
            }
        }
    }

    /**
     * Load the report set represented by the specified Id.
     */
    protected void loadReportSet(Id reportSetId, List<ContextEntry> entries)
    {
        // Report sets load through a manager rather than a DbLoader, and this overload declares no
        // checked exception. The caller's catch still handles runtime failures.
        entries.add(new ContextEntry("report_set_id", reportSetId));

        ReportSet reportSet = ReportSetManagerFactory.getInstance().loadById(reportSetId);
        entries.add(new ContextEntry("report_set_obj", reportSet));
        
        Resolver.attachResolverToContext(new ReportSetResolver(reportSet));
        
    }

    /**
     * Load the report bundle represented by the specified Id.
     */
    private void loadReportBundle(HttpServletRequest request, BbPersistenceManager bpm, List<ContextEntry> entries)
    {
        String pkStr = UrlUtil.getRequestParameter(request, "report_bundle_id");

        if (StringUtil.notEmpty(pkStr)) {
            try {
                Id id = bpm.generateId(ReportBundle.DATA_TYPE, pkStr);
                loadReportBundle(id, entries);
            } catch (Exception e) {
                LogServiceFactory.getInstance().logInfo("Error loading report bundle from context parameter: " + pkStr, e);
            }
        }
    }

    /**
     * Load the report bundle represented by the specified Id.
     */
    protected void loadReportBundle(Id reportBundleId, List<ContextEntry> entries)
    {
        // Bundles get id and object entries, but no resolver is attached to the context.
        entries.add(new ContextEntry("report_bundle_id", reportBundleId));

        ReportBundle reportBundle = ReportBundleManagerFactory.getInstance().loadById(reportBundleId);
        entries.add(new ContextEntry("report_bundle_obj", reportBundle));

    }

    /**
     * {@inheritDoc}
     */
    public Entitlements getEffectiveEntitlements(Context ctx)
    {
        // Returns shared empty constants, so this handler contributes no entitlements or security
        // contexts of its own.
        return EMPTY_ENTITLEMENTS;
    }

    /**
     * {@inheritDoc}
     */
    public List<SecurityContext> getSecurityContexts(Context ctx)
    {
        return EMPTY_SECURITY_CONTEXTS;
    }

    /**
     * {@inheritDoc}
     */
    public Entitlements getRestrictedEntitlements(Context ctx)
    {
        return EMPTY_RESTRICTED_ENTITLEMENTS;
    }

}
