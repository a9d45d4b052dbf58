package blackboard.persist.navigation.impl;

import static blackboard.data.navigation.CourseToolSettings.translate;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.PortfolioToolsUtil;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.navigation.CourseToolSettings.CourseSettingsAttribute;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationApplicationSetting;
import blackboard.data.navigation.NavigationApplicationSetting.SettingType;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettings.NodeLockOverrideProfile;
import blackboard.data.navigation.ToolSettings.SettingsAttribute;
import blackboard.data.navigation.ToolSettingsException;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.navigation.CourseContentHandlersDbLoader;
import blackboard.persist.navigation.CourseContentHandlersDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbLoader;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationApplicationDbPersister;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.contentsystem.service.ContentSystemSettings;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext.LockProfile;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManager;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.ContentHandlerSetting;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.impl.ContentHandlerSettingNodeAffiliateModule;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;
import blackboard.util.filter.ItemFilterManager;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads and saves tool settings at three levels: system (root node), institutional hierarchy node,
 * and course. A node's effective value comes from reconciling its own stored value with the system
 * one, so a locked system value wins unless the node holds a lock override.
 */
public class ToolSettingsManagerImpl implements ToolSettingsManager
{
    /**
     * These four managers are static and set lazily by the first constructor call. Every instance
     * after that shares them, and the null checks keep later constructions from replacing them.
     */
    private static NodeAffiliateManager<NavigationApplicationSetting> _appAffiliateManager = null;
    private static NodeAffiliateManagerEx<NavigationApplicationSetting> _appAffiliateManagerEx = null;
    private static NodeAffiliateManager<ContentHandlerSetting> _chAffiliateManager = null;
    private static NodeAffiliateManagerEx<ContentHandlerSetting> _chAffiliateManagerEx = null;


    /**
     * Each null check is separate, so a manager left null by an earlier call is retried on the
     * next construction without recreating the others.
     */
    public ToolSettingsManagerImpl()
    {
        if (null == _appAffiliateManager)
        {
            _appAffiliateManager = NodeManagerExFactory.getAffiliateManager(new NavigationApplicationSettingsNodeAffiliateModule());
        }
        if (null == _appAffiliateManagerEx)
        {
            _appAffiliateManagerEx = NodeManagerExFactory.getAffiliateManagerEx(new NavigationApplicationSettingsNodeAffiliateModule());
        }
        if (null == _chAffiliateManager)
        {
            _chAffiliateManager = NodeManagerExFactory.getAffiliateManager(new ContentHandlerSettingNodeAffiliateModule());
        }
        if (null == _chAffiliateManagerEx)
        {
            _chAffiliateManagerEx = NodeManagerExFactory.getAffiliateManagerEx(new ContentHandlerSettingNodeAffiliateModule());
        }
    }

    /* ********************************************************************************** *
     *                             System Level Tool Settings                             *
     * ********************************************************************************** */
    /**
     * {@inheritDoc}
     */
    public Map<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>> loadAllToolSettings(boolean excludeUnmodifiable) throws PersistenceException
    {
        Map<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>> result = new HashMap<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>>();
        for (ToolSettings.Type type : ToolSettings.Type.values())
        {
            result.put(type, loadAllToolSettings(type, excludeUnmodifiable));
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<ToolSettings> loadAllToolSettings(ToolSettings.Type type, boolean excludeUnmodifiable) throws PersistenceException
    {
        // A null type is rejected here. If it reached the comparison below, it would fall through
        // to the system-level branch instead.
        if (null == type)
            throw new IllegalArgumentException("Type must be specified");

        // Content handlers are stored apart from navigation applications, so they take their own
        // loader. Passing a null course means no per-course filtering is applied.
        if (ToolSettings.Type.ContentHandler == type)
            return loadAllContentHandlerSettings(excludeUnmodifiable, null);
        else 
            return new ArrayList<ToolSettings>(loadAllSystemLevelToolSettings(type, excludeUnmodifiable));
    }

    /**
     * {@inheritDoc}
     */
    public ToolSettings loadToolSettings(ToolSettings.Type type, String identifier) throws PersistenceException, ToolSettingsException
    {
        // For content handlers, identifier is the handle
        if (ToolSettings.Type.ContentHandler == type)
            return loadContentHandlerSystemSettings(identifier);

        // A missing application raises ToolSettingsException(NotFound). An application that does
        // not support the given type raises UnsupportedTypeForTool.
        NavigationApplication app = loadApplication(identifier, type);
        ToolSettings toolSettings = new ToolSettings(app, type);
        // Portfolio tools are reported as LockedOff while portfolio is disabled, whatever their
        // stored availability is.
        if (PortfolioToolsUtil.isPortfolioToolAndPortfolioIsDisabled(app.getApplication()))
        {
            toolSettings.getToolEnabledSetting().setAvailability(ToolSettings.Availability.LockedOff);
        }
        return toolSettings;
    }


    /* ********************************************************************************** *
     *                           Node Hierarchy Based Tool Settings                       *
     * ********************************************************************************** */
    /**
     * {@inheritDoc}
     */
    public Map<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>> loadAllToolSettings(Id nodeId, boolean excludeUnmodifiable, boolean doHeavyLoad) throws PersistenceException
    {
        Map<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>> result = new HashMap<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>>();
        for (ToolSettings.Type type : ToolSettings.Type.values())
        {
            // System tools are never node-scoped. They are skipped here because the per-type
            // overload throws for System.
            if (ToolSettings.Type.System != type)
                result.put(type, loadAllToolSettings(nodeId, type, excludeUnmodifiable, doHeavyLoad));
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<ToolSettings> loadAllToolSettings(Id nodeId, ToolSettings.Type type, boolean excludeUnmodifiable, boolean doHeavyLoad) throws PersistenceException
    {
        if (!Id.isValidPkId(nodeId))
            throw new IllegalArgumentException("Cannot load settings due to invalid nodeId: " + nodeId);
        // Only Course, Organization and ContentHandler can carry node-level values. System is a
        // root-only concept.
        if ((null == type) || (ToolSettings.Type.System == type))
            throw new IllegalArgumentException("One of the supported types, Course, Organization or ContentHandler, must be provided");

        if (ToolSettings.Type.ContentHandler == type)
            return loadAllContentHandlerSettingsForNode(nodeId, excludeUnmodifiable, null, doHeavyLoad);

        List<ToolSettings> systemSettingsList = loadAllSystemLevelToolSettings(type, excludeUnmodifiable);

        // At the root node, or when the hierarchy service is unavailable, the system values are
        // the node values, so reconciliation is skipped.
        if (NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) || 
            !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // No need to apply additional reconciliation logic - just return system level settings
            return systemSettingsList;
        }

        List<ContextualizedNodeAffiliate<NavigationApplicationSetting>> rawNodeSettings = null;
        // The heavy load is chosen by the caller. Both branches return the same element type, so
        // the rest of the method does not depend on which one ran.
        if (doHeavyLoad)
            rawNodeSettings = _appAffiliateManager.loadHeavyContextualizedAffiliates(nodeId,
                                                                                    translateToAssociatedObjectType(type));
        else
            rawNodeSettings = _appAffiliateManager.loadContextualizedAffiliates(nodeId,
                                                                                translateToAssociatedObjectType(type));

        // This map is keyed by tool identifier. A tool with no node record gets null in the loop
        // below, and that null triggers healing in createNodeToolSettings.
        Map<String,ToolSettings> nodeSettingsMap = ToolSettingsUtil.convertToToolSettings(rawNodeSettings).get(type);
        // The result keeps the system list's order and size, one entry per system tool.
        List<ToolSettings> result = new ArrayList<ToolSettings>(systemSettingsList.size());

        // Reconcile node level settings with system level one
        for (ToolSettings systemSettings : systemSettingsList)
        {
            // When certain checks are implemented in place to prevent certain settings from being
            // overridden, it implies that data with existing overrides might have been promoted,
            // which can lead to potential sanitation need. Therefore, if not applicable or 
            // previously cleared (a conandrum case), settings at the node level need to be
            // corrected to prevent other actions from failing. This implies it should only
            // sanitize if node settings are not populated.
            result.add(createNodeToolSettings(systemSettings,
                                              nodeSettingsMap.get(systemSettings.getIdentifier()),
                                              nodeId));
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<ToolSettings> loadAllPluginToolSettings(Id pluginId) throws PersistenceException
    {
        // Rejected before any load so that an invalid id never reaches the loaders.
        if (!Id.isValidPkId(pluginId))
            throw new IllegalArgumentException("Cannot load settings due to invalid pluginId: " + pluginId);
        List<ToolSettings> toolSettings = new ArrayList<ToolSettings>();

        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        List<NavigationApplication> applications = appLoader.loadByPluginId(pluginId);

        for (NavigationApplication application : applications)
        {
            // An application can be of several kinds at once, so it may add up to three entries,
            // one for each type it supports.
            if (application.isSystemTool())
                toolSettings.add(new ToolSettings(application, ToolSettings.Type.System));
            if (application.isCourseTool())
                toolSettings.add(new ToolSettings(application, ToolSettings.Type.Course));
            if (application.isOrgTool())
                toolSettings.add(new ToolSettings(application, ToolSettings.Type.Organization));
        }

        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
        List<ContentHandler> contentHandlers = contentHandlerLoader.loadByPluginId(pluginId);

        for (ContentHandler ch : contentHandlers)
        {
            toolSettings.add(new ToolSettings(ch));
        }

        return toolSettings;
    }

    /**
     * {@inheritDoc}
     */
    public ToolSettings loadToolSettings(Id nodeId, ToolSettings.Type type, String identifier) throws PersistenceException, ToolSettingsException
    {
        // The checks match loadAllToolSettings for a node: a valid pk id is required and System is
        // rejected.
        if (!Id.isValidPkId(nodeId))
            throw new IllegalArgumentException("Cannot load settings due to invalid nodeId: " + nodeId);
        if ((null == type) || (ToolSettings.Type.System == type))
            throw new IllegalArgumentException("One of the supported types, Course, Organization or ContentHandler, must be provided");

        if (ToolSettings.Type.ContentHandler == type)
            return loadContentHandlerSettings(nodeId, identifier);

        ToolSettings systemSettings = loadToolSettings(type, identifier);

        if (NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) || 
            !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // No need to apply additional reconciliation logic - just return system level settings
            return systemSettings;
        }

        // This returns null when the node has no stored values for the application.
        // createNodeToolSettings then heals the node and uses the system values.
        ToolSettings nodeSettings = loadNodeLevelSettings(nodeId, type, systemSettings.getApplication());
        return createNodeToolSettings(systemSettings, nodeSettings, nodeId);
    }

    /**
     * {@inheritDoc}
     */
    public List<CourseToolSettings> loadAllCourseToolSettings(Id courseId, CourseToolSettings.CourseToolType courseToolType, boolean availableOnly) throws PersistenceException
    {
        // The course's primary node, not the course itself, supplies the parent settings.
        // Organizations read Organization-type tools instead of Course-type.
        Course course = CourseManagerFactory.getInstance().getCourse(courseId);

        // Hold onto the final result
        List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();

        // Even for a request involving ContentHandler data load, the following operation
        // will be performed to maintain data sanitation consistency.
        if ((null == courseToolType) || (CourseToolSettings.CourseToolType.Application == courseToolType))
        {
            // For original tools, 3 sets of data are needed: parent settings, course settings and possibly 
            // course roster settings (but for roster later since it is not yet implemented)
            List<ToolSettings> parentSettingsList = loadAllToolSettings(ToolSettingsUtil.getPrimaryNodeId(course, true),
                                                                        getToolSettingsType(!course.isOrganization()),
                                                                        true, false);
            List<CourseNavigationApplication> courseApps =
                CourseNavigationApplicationDbLoader.Default.getInstance().loadByCourseId(courseId);

            // Turn it into a simpler map structure to allow faster lookup
            Map<String,CourseNavigationApplication> courseAppMap = new HashMap<String,CourseNavigationApplication>();
            for (CourseNavigationApplication courseApp : courseApps)
            {
                courseAppMap.put(courseApp.getApplication(), courseApp);
            }

            // Now, start combining the three data sets
            for (ToolSettings parentSettings : parentSettingsList)
            {
                String identifier = parentSettings.getIdentifier();
                CourseNavigationApplication courseApp = courseAppMap.get(identifier);
                CourseToolSettings courseSettings = createCourseToolSettings(courseId, courseApp, parentSettings);
                // With availableOnly set, tools whose reconciled enabled setting is unavailable
                // are dropped. The null check guards against a null from createCourseToolSettings.
                if ((courseSettings != null) && (!availableOnly || (availableOnly && courseSettings.getToolEnabledSetting().isAvailable())))
                    result.add(courseSettings);
            }
        }

        // A null courseToolType means both application and content handler settings are returned,
        // with applications first.
        if ((null == courseToolType) || (CourseToolSettings.CourseToolType.ContentHandler == courseToolType))
        {
            // Add the result for retrieving content handler settings
            result.addAll(loadAllCourseContentHandlerSettings(course, availableOnly));
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public CourseToolSettings loadCourseToolSettings(Id courseId, 
            String identifier, CourseToolSettings.CourseToolType courseToolType) throws PersistenceException, ToolSettingsException
    {
        // Every argument is required here, unlike the list loader, which takes a null tool type to
        // mean all types.
        if (!Id.isValidPkId(courseId) || StringUtil.isEmpty(identifier) || (null == courseToolType))
            throw new IllegalArgumentException("Valid values must be provided for all arguments");

        Course course = CourseManagerFactory.getInstance().getCourse(courseId);

        if (CourseToolSettings.CourseToolType.ContentHandler == courseToolType)
            return loadCourseContentHandlerSettings(course, identifier);

        ToolSettings parentSettings =
            loadToolSettings(ToolSettingsUtil.getPrimaryNodeId(course, true), getToolSettingsType(!course.isOrganization()), identifier);

        CourseNavigationApplication courseApp = null;
        try
        {
            // A missing course row is tolerated here. createCourseToolSettings inserts it from the
            // parent settings and then reloads it.
            courseApp = CourseNavigationApplicationDbLoader.Default.getInstance().
                            loadByCourseIdAndApplication(courseId, identifier);
        }
        catch (KeyNotFoundException e)
        {
            // Do nothing - course app will be null in this case, plus data sanitation will occur in next step
        }

        return createCourseToolSettings(courseId, courseApp, parentSettings);
    }


    /* ********************************************************************************** *
     *                                 Save Tool Settings                                 *
     * ********************************************************************************** */
    /**
     * {@inheritDoc}
     */
    public void saveSystemToolSettings(String identifier, Boolean enabled, Boolean guestAllowed, Boolean observerAllowed) throws PersistenceException
    {
        // At least one of the three values must be non-null. A null argument leaves that setting
        // unchanged.
        if ((null == enabled) && (null == guestAllowed) && (null == observerAllowed))
            throw new IllegalArgumentException("Valid value should be provided for at least one of settings");

        // The "admin" tool can never be changed through this method. filterUnmodifiables also
        // excludes it from listings.
        if (identifier.equals("admin"))
            throw new IllegalArgumentException("Specified tool is not modifiable");

        // Obtain the system tool to save
        NavigationApplication systemApp =
            NavigationApplicationDbLoader.Default.getInstance().loadByApplication(identifier);
        if (null != enabled)
        {
            systemApp.setSystemEnabledStatus(enabled);
        }
        // A guest or observer value is silently ignored for tools that cannot allow that access.
        // It is not treated as an error.
        if ((null != guestAllowed) && systemApp.getCanAllowGuest())
        {
            systemApp.setSystemGuestAccessEnabled(guestAllowed);
        }
        if ((null != observerAllowed) && systemApp.getCanAllowObserver())
        {
            systemApp.setSystemObserverAccessEnabled(observerAllowed);
        }
        // Save
        try
        {
            NavigationApplicationDbPersister.Default.getInstance().persist(systemApp);
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void saveToolSettings(ToolSettings.Type type, String identifier, ToolSettings.Availability enabled, 
                                 Boolean guestAllowed, Boolean observerAllowed) throws PersistenceException, ToolSettingsException
    {
        if ((null == enabled) && (null == guestAllowed) && (null == observerAllowed))
            throw new IllegalArgumentException("Valid value should be provided for at least one of settings");
        // System settings go through saveSystemToolSettings, because that method writes the
        // system-level fields rather than the course or organization ones.
        if (ToolSettings.Type.System == type)
            throw new IllegalArgumentException("For System type settings, use saveSystemToolSettings method");

        if (ToolSettings.Type.ContentHandler == type)
        {
            // Content handlers have only an availability setting, so guestAllowed and
            // observerAllowed are ignored for this type.
            saveContentHandlerRootSetting(identifier, enabled);
            return;
        }

        // Hold onto which setting is changed so that it can be later used to clear the node lock overrides
        // across node hierarchy, if necessary. It is done this way due to the way NavigationApplicationSettings
        // module is set up with respect to it being context sensitive to application.
        List<NavigationApplicationSetting.SettingType> settingTypesBeingChanged = Lists.newArrayList();

        NavigationApplication systemApp = loadApplication(identifier, type);
        if (null != enabled)
        {
            settingTypesBeingChanged.add(SettingType.TOOL);
            if (ToolSettings.Type.Course == type)
            {
                systemApp.setCourseEnabledStatus(enabled);
                // For group tools, the group flag follows the computed enabled state rather than
                // the raw Availability value passed in.
                if (systemApp.isGroupTool())
                    systemApp.setCourseGroupEnabled(systemApp.isCourseEnabled());
            }
            else // Organization
            {
                systemApp.setOrgEnabledStatus(enabled);
                if (systemApp.isGroupTool())
                    systemApp.setOrgGroupEnabled(systemApp.isOrgEnabled());
            }
        }
        // A guest value on a tool that cannot allow guests is skipped, so no override clearing is
        // recorded for it.
        if ((null != guestAllowed) && systemApp.getCanAllowGuest())
        {
            settingTypesBeingChanged.add(SettingType.GUEST);
            if (ToolSettings.Type.Course == type)
            {
                systemApp.setCourseGuestAccessEnabled(guestAllowed);
                if (systemApp.isGroupTool())
                    systemApp.setCourseGroupGuestAccessEnabled(guestAllowed);
            }
            else // Organization
            {
                systemApp.setOrgGuestAccessEnabled(guestAllowed);
                if (systemApp.isGroupTool())
                    systemApp.setOrgGroupGuestAccessEnabled(guestAllowed);
            }
        }
        if ((null != observerAllowed) && systemApp.getCanAllowObserver())
        {
            settingTypesBeingChanged.add(SettingType.OBSERVER);
            if (ToolSettings.Type.Course == type)
            {
                systemApp.setCourseObserverAccessEnabled(observerAllowed);
                if (systemApp.isGroupTool())
                    systemApp.setCourseGroupObserverAccessEnabled(observerAllowed);
            }
            else // Organization
            {
                systemApp.setOrgObserverAccessEnabled(observerAllowed);
                if (systemApp.isGroupTool())
                    systemApp.setOrgGroupObserverAccessEnabled(observerAllowed);
            }
        }
        // Save
        try
        {
            NavigationApplicationDbPersister.Default.getInstance().persist(systemApp);
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }

        // After a root-level save, lock overrides anywhere below the root for the changed settings
        // are removed, so the new root value is enforced again. Without the hierarchy there is
        // nothing to clear.
        if (NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // Clear node locks created on lower levels
            Id rootNodeId = NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId();
            for (SettingType settingType : settingTypesBeingChanged)
            {
                String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(identifier, settingType);
                // The last argument is false here. The clear-all walk below passes true for the
                // same call.
                _appAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(rootNodeId, affiliateIdentifier, translateToAssociatedObjectType(type), false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clearNodeLockOverridesInNodeHierarchy(Id nodeId) throws ToolSettingsException, PersistenceException
    {
        if (!Id.isValidPkId(nodeId))
            throw new IllegalArgumentException("Cannot clear node lock overrides for node with invalid nodeId: " + nodeId);

        if (!NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
            throw new ToolSettingsException(new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));

        // The check uses the content handler manager even for navigation tools. If that manager
        // reports no override in the branch, nothing is cleared for any type.
        if (!_chAffiliateManagerEx.nodeHasNodeLockOverrideInBranch(nodeId))
            return;

        // Only modifiable tools are walked. The light load is used because only identifiers and
        // types are read.
        Map<blackboard.data.navigation.ToolSettings.Type, List<ToolSettings>> allNodeTools = loadAllToolSettings(nodeId, true, false);

        for (List<ToolSettings> toolList : allNodeTools.values())
        {
            for (ToolSettings tool : toolList)
            {
                ToolSettings.Type toolType = tool.getType();
                String toolIdentifier = tool.getIdentifier();

                if (ToolSettings.Type.ContentHandler == toolType)
                {
                    // For content handlers, each will have only one setting, just availability
                    String affiliateIdentifier = ContentHandlerSetting.generateAffiliateIdentifier(toolIdentifier);
                    // A content handler has one affiliate per handle, with no object type, so null
                    // is passed.
                    _chAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId, affiliateIdentifier, null, true);
                }
                else
                {
                    // Every setting type is cleared, including guest and observer for tools that
                    // do not support them.
                    for (SettingType settingType : SettingType.values())
                    {
                        String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(toolIdentifier, settingType);
                        _appAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId, affiliateIdentifier, translateToAssociatedObjectType(toolType), true);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void saveToolSettings(Id nodeId, 
                                 ToolSettings.Type type, String identifier, ToolSettings.Availability enabled, 
                                 Boolean guestAllowed, Boolean observerAllowed) throws PersistenceException, ToolSettingsException
    {
        // A plain save never overrides an ancestor's lock. Use the seven-argument overload with
        // isNodeLockOverride set to do that.
        saveToolSettings(nodeId, type, identifier, enabled, guestAllowed, observerAllowed, false);
    }

    /**
     * {@inheritDoc}
     */
    public void saveToolSettings(Id nodeId, 
            ToolSettings.Type type, String identifier, ToolSettings.Availability enabled, 
            Boolean guestAllowed, Boolean observerAllowed, boolean isNodeLockOverride) throws PersistenceException, ToolSettingsException
    {
        if (!Id.isValidPkId(nodeId))
            throw new IllegalArgumentException("Cannot save settings for node with invalid nodeId: " + nodeId);
        if ((null == enabled) && (null == guestAllowed) && (null == observerAllowed))
            throw new IllegalArgumentException("Valid value should be provided for at least one of the settings");
        if (ToolSettings.Type.System == type)
            throw new IllegalArgumentException("System type settings cannot be overridden by nodes");

        boolean isRootNode = NodeManagerFactory.getHierarchyManager().isRootNode(nodeId);
        // A non-root id cannot be resolved without the hierarchy service. Root saves still work,
        // because they become system-level saves.
        if (!isRootNode && !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // If the specified node identifier does not correspond to root node but institutional
            // hierarchy service is not yet available, then it cannot be determined which node
            // the passed in value intended to point to, therefore, throw an exception.
            // Note that if it is looking for root node, then it should be coming through other
            // methods that intend to save settings at the root node level.
            throw new ToolSettingsException(
                    new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        // The root has no ancestor to override, so an override request there is rejected. A plain
        // save is routed to the type-level save, which also clears overrides below.
        if (isRootNode)
        {
            // If this is the root node, just save it at its system level
            if (isNodeLockOverride)
                throw new ToolSettingsException("Action not applicable: cannot override tool settings at the root node level.");

            saveToolSettings(type, identifier, enabled, guestAllowed, observerAllowed);
            return;
        }

        // Load its current settings and its parent's settings for validation on the API level - to help account for
        // admin users potentially resetting the node locks on successive calls to the same node or descendant node.
        // For validation purposes, part or whole of the settings may need to be sanitized or corrected. For example,
        // if the passed in setting is the same as the node's current setting value then there is no sense assessing
        // lock override state since no new setting is being saved.
        List<ToolSettings> parentSettingsForNodeLockCheck = null;
        // Loaded in both branches. In the override branch it is one of the two levels checked for
        // locks; in the plain branch it is what the values are validated against.
        ToolSettings systemLevelSettings = loadToolSettings(type, identifier);
        if (isNodeLockOverride)
        {
            // If this is a node lock override, then validate against its parent's settings
            Node currentNode = NodeManagerFactory.getHierarchyManager().loadNodeById(nodeId);
            // The parent node's effective value is loaded so that a lock at either the system
            // level or the parent counts as something to override.
            ToolSettings parentNodeSettings = loadToolSettings(currentNode.getParentId(), type, identifier);

            // In node lock override, the settings do not need to be respected and can be overridden.
            parentSettingsForNodeLockCheck = Lists.newArrayList(systemLevelSettings, parentNodeSettings);
        }
        else
        {
            // Else, load currently applicable settings at the target node to apply validations
            ToolSettings currentNodeSettings = loadToolSettings(nodeId, type, identifier);

            // For settings that are locked at the node level but the node lock is not allowed to be overridden, prevent
            // the save operation from proceeding as the lock cannot be changed unless it is a node lock override.
            // Set the settings to be validated per type to null if it will not be saved
            Boolean enabledToValidate = ((null == enabled) || currentNodeSettings.getToolEnabledSetting().getNodeLockOverrideProfile().isOverrideDescendant()) ? null : Boolean.TRUE;
            // A setting whose current node already holds an override, on itself or from an
            // ancestor, is not validated, so an earlier override can be re-saved.
            // enabledToValidate is only a non-null marker (TRUE), since validateForSave only tests
            // for null.
            Boolean guestAllowedToValidate = ((null == guestAllowed) || currentNodeSettings.getGuestAllowedSetting().getNodeLockOverrideProfile().isOverrideDescendant()) ? null : guestAllowed;
            Boolean observerAllowedToValidate = ((null == observerAllowed) || currentNodeSettings.getObserverAllowedSetting().getNodeLockOverrideProfile().isOverrideDescendant()) ? null : observerAllowed;

            // Validate the passed in settings to disallow attempts to change parent node locks if not allowed
            validateForSave(enabledToValidate, guestAllowedToValidate, observerAllowedToValidate, systemLevelSettings);
        }

        // If this is an override to the node lock of the parent tool availability setting and there is no explicit lock enabled by
        // the parent, then only clear the lock of descendants onward. If explicitly locked for the parent, then attempt to
        // override that lock at its own level. Do the same for settings GUEST and OBSERVER
        boolean overrideNodeLockOnEnabledSetting = isNodeLockOverride && 
                nodeLockExistInToolSettings(NavigationApplicationSetting.SettingType.TOOL, parentSettingsForNodeLockCheck);

        // For content handlers only the enabled flag is saved. guestAllowed and observerAllowed
        // are dropped.
        if (ToolSettings.Type.ContentHandler == type)
        {
            // For content handler, there is only 'availability' setting applicable
            saveContentHandlerNodeSetting(nodeId, identifier, enabled, overrideNodeLockOnEnabledSetting);
            return;
        }

        boolean isCourse = (type == ToolSettings.Type.Course);

        if (null != enabled)
        {
            saveToolNodeSetting(identifier, enabled, SettingType.TOOL, nodeId, isCourse, overrideNodeLockOnEnabledSetting);
        }
        if (null != guestAllowed)
        {
            // Each setting type works out separately whether an ancestor locked it, so one save
            // can override the guest lock while saving the tool value normally.
            boolean overrideNodeLockOnGuestSetting = isNodeLockOverride && 
                    nodeLockExistInToolSettings(NavigationApplicationSetting.SettingType.GUEST, parentSettingsForNodeLockCheck);
            // The Boolean is turned into an Availability, because node affiliates store
            // availability rather than booleans.
            ToolSettings.Availability guestAvailability = ToolSettingsUtil.convertToGuestObserverAccessAvailability(guestAllowed);
            saveToolNodeSetting(identifier, guestAvailability, SettingType.GUEST, nodeId, isCourse, overrideNodeLockOnGuestSetting);
        }
        if (null != observerAllowed)
        {
            boolean overrideNodeLockOnObserverSetting = isNodeLockOverride &&
                    nodeLockExistInToolSettings(NavigationApplicationSetting.SettingType.OBSERVER, parentSettingsForNodeLockCheck);
            ToolSettings.Availability observerAvailability = ToolSettingsUtil.convertToGuestObserverAccessAvailability(observerAllowed);
            saveToolNodeSetting(identifier, observerAvailability, SettingType.OBSERVER, nodeId, isCourse, overrideNodeLockOnObserverSetting);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void saveCourseApplicationSettings(Id courseId, String application, Boolean available,
                    Boolean guestAllowed, Boolean observerAllowed, Boolean isVisible) throws PersistenceException, ToolSettingsException
    {
        if (!Id.isValidPkId(courseId))
            throw new IllegalArgumentException("Valid courseId must be provided");
        if ((null == available) && (null == guestAllowed) && (null == observerAllowed) && (null == isVisible))
            throw new IllegalArgumentException("Valid value should be provided for at least one of settings");

        // If the course row is missing, this load creates it, so the update below always has a row
        // to modify.
        CourseToolSettings courseSettings = loadCourseToolSettings(courseId, application, CourseToolSettings.CourseToolType.Application);
        // This throws when a value is given for a setting locked at the parent level. Visibility
        // is not checked because it has no lock.
        validateForSave(available, guestAllowed, observerAllowed, courseSettings);

        // Update settings
        CourseNavigationApplication courseApp = courseSettings.getCourseApplication();
        if (null != available)
        {
            courseApp.setIsEnabled(available);
        }
        if (null != guestAllowed)
        {
            courseApp.setAllowGuests(guestAllowed);
        }
        if (null != observerAllowed)
        {
            courseApp.setAllowObservers(observerAllowed);
        }
        if (null != isVisible)
        {
            courseApp.setIsVisible(isVisible);
        }

        try
        {
            // Save
            CourseNavigationApplicationDbPersister.Default.getInstance().persist(courseApp);
    
            // Save affects to the course nav item object
            if (courseApp.getIsEnabled() && (null != available))
            {
                try
                {
                    CourseNavigationItemDbPersister itemPersister = CourseNavigationItemDbPersister.Default.getInstance();
                    itemPersister.updateByCourseIdAndApplication(courseId, application, courseApp.getIsEnabled());
                }
                catch (PersistenceException pe)
                {
                    // A missing course navigation item is expected when the course has no module
                    // page yet, so only that cause is swallowed.
                    if ((pe.getCause() != null) && (pe.getCause() instanceof KeyNotFoundException))
                    {
                        /**
                         * ignore the exception when the course item record does not exist, reasons include but
                         * not limited to only the course navigation application record exists but no course
                         * module page yet.
                         */
                    }
                    else
                    {
                        throw pe;
                    }
                }
            }
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void saveCourseContentHandlerSettings(Id courseId, String handle, boolean isAvailable) throws PersistenceException, ToolSettingsException
    {
        // Check if not allowed to override first
        CourseToolSettings courseSettings = loadCourseToolSettings(courseId, handle, CourseToolSettings.CourseToolType.ContentHandler);
        // A course cannot change a content handler that a higher level locked. The course record
        // is left unchanged.
        if (courseSettings.getToolEnabledSetting().isLocked())
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.CannotOverrideLockedSetting,
                    "Content handler's availability setting locked at higher level cannot be overridden at course level");

        // Update settings
        CourseContentHandler courseContentHandler = courseSettings.getCourseContentHandler();
        courseContentHandler.setIsAvailable(isAvailable);

        // Save
        try
        {
            CourseContentHandlersDbPersister.Default.getInstance().persist(courseContentHandler);
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * These predicates divide one mixed request into bulk updates by tool type and target
     * availability. A setting whose type is System matches none of them and is ignored.
     */
    private static final Predicate<SimpleToolSettings> AVAILABLE_COURSE_TOOLS = 
        new Predicate<SimpleToolSettings>()
        {
            @Override
            public boolean apply(final SimpleToolSettings value)
            {
                final ToolSettings.Type type = value.getType();
                return type == ToolSettings.Type.Course && value.isAvailable();
            }
        };

    private static final Predicate<SimpleToolSettings> NOT_AVAILABLE_COURSE_TOOLS = 
        new Predicate<SimpleToolSettings>()
        {
            @Override
            public boolean apply(final SimpleToolSettings setting)
            {
                final ToolSettings.Type type = setting.getType();
                return type == ToolSettings.Type.Course && !setting.isAvailable();
            }
        };


    private static final Predicate<SimpleToolSettings> AVAILABLE_ORG_TOOLS = 
        new Predicate<SimpleToolSettings>()
        {
            @Override
            public boolean apply(final SimpleToolSettings value)
            {
                final ToolSettings.Type type = value.getType();
                return type == ToolSettings.Type.Organization && value.isAvailable();
            }
        };

    private static final Predicate<SimpleToolSettings> NOT_AVAILABLE_ORG_TOOLS = 
        new Predicate<SimpleToolSettings>()
        {
            @Override
            public boolean apply(final SimpleToolSettings setting)
            {
                final ToolSettings.Type type = setting.getType();
                return type == ToolSettings.Type.Organization && !setting.isAvailable();
            }
        };


    private static final Predicate<SimpleToolSettings> AVAILABLE_CONTENT_HNDLRS = 
        new Predicate<SimpleToolSettings>()
        {
            @Override
            public boolean apply(final SimpleToolSettings setting)
            {
                final ToolSettings.Type type = setting.getType();
                return type == ToolSettings.Type.ContentHandler && setting.isAvailable();
            }
        };

    private static final Predicate<SimpleToolSettings> NOT_AVAILABLE_CONTENT_HNDLRS = 
        new Predicate<SimpleToolSettings>()
        {
            @Override
            public boolean apply(final SimpleToolSettings setting)
            {
                final ToolSettings.Type type = setting.getType();
                return type == ToolSettings.Type.ContentHandler && !setting.isAvailable();
            }
        };

    /**
     * Navigation tools and content handlers both take their identifier from getToolIdentifier, so
     * one function serves all six groups.
     */
    private static final Function<SimpleToolSettings, String> GET_TOOL_HANDLER_STR =
        new Function<SimpleToolSettings, String>()
        {
            @Override
            public String apply(final SimpleToolSettings setting)
            {
               return setting.getToolIdentifier();
            }
        };

    /**
     * Updates several tool settings.
     *
     * @param settings The tool settings to update.
     * @throws PersistenceException on database error.
     */
    public void updateCourseToolSettingsAvailability(List<ToolSettingsManager.SimpleToolSettings> settings) throws PersistenceException
    {
        // A null node id removes the node filter from the queries, so the update applies to every
        // course.
        updateCourseToolsAvailability(null, settings);
    }

    private void updateCourseToolsAvailability(Id nodeId, List<ToolSettingsManager.SimpleToolSettings> settings)
    throws PersistenceException
    {
        // An empty or null list is rejected rather than treated as a no-op.
        if (CollectionUtils.isEmpty(settings))
        {
            throw new IllegalArgumentException("There must be at least one setting to update.");
        }

        // old Tools
        Collection<SimpleToolSettings> courseToolsToAvail = 
            Collections2.filter(settings, AVAILABLE_COURSE_TOOLS);

        // Four separate queries run, one per org-or-course and available-or-not pair. Each query
        // is skipped when its handle list is empty.
        runUpdateCourseToolAvailQuery(nodeId, false, true,
                Collections2.transform(courseToolsToAvail, GET_TOOL_HANDLER_STR));

        Collection<SimpleToolSettings> orgToolsToAvail =
            Collections2.filter(settings, AVAILABLE_ORG_TOOLS);

        runUpdateCourseToolAvailQuery(nodeId, true, true,
                Collections2.transform(orgToolsToAvail, GET_TOOL_HANDLER_STR));

        Collection<SimpleToolSettings> courseToolsToNotAvail =
            Collections2.filter(settings, NOT_AVAILABLE_COURSE_TOOLS);

        runUpdateCourseToolAvailQuery(nodeId, false, false,
                Collections2.transform(courseToolsToNotAvail, GET_TOOL_HANDLER_STR));

        Collection<SimpleToolSettings> orgToolsToNotAvail =
            Collections2.filter(settings, NOT_AVAILABLE_ORG_TOOLS);

        runUpdateCourseToolAvailQuery(nodeId, true, false,
                Collections2.transform(orgToolsToNotAvail, GET_TOOL_HANDLER_STR));


        // The course navigation cache is flushed only when a tool row may have changed. Content
        // handler updates below do not flush it.
        if (CollectionUtils.notEmpty(courseToolsToAvail)    ||
                CollectionUtils.notEmpty(orgToolsToAvail)   ||
                CollectionUtils.notEmpty(courseToolsToNotAvail) ||
                CollectionUtils.notEmpty(orgToolsToNotAvail) )
        {
            NavigationCache.getInstance().flushAllCourseNavApps();
        }

        // content handlers
        Collection<SimpleToolSettings> contentHandlersToUpdate = 
            Collections2.filter(settings, AVAILABLE_CONTENT_HNDLRS);

        runUpdateCourseContentHandlerAvailQuery(nodeId, true,
                Collections2.transform(contentHandlersToUpdate, GET_TOOL_HANDLER_STR));

        contentHandlersToUpdate = Collections2.filter(settings, NOT_AVAILABLE_CONTENT_HNDLRS);

        runUpdateCourseContentHandlerAvailQuery(nodeId, false,
                Collections2.transform(contentHandlersToUpdate, GET_TOOL_HANDLER_STR));
    }

    private void runUpdateCourseToolAvailQuery(Id nodeId, boolean isOrg, boolean isAvailable, Collection<String> toolHandles)
    throws PersistenceException
    {
        // Run query if there are handles
        if (CollectionUtils.notEmpty(toolHandles))
        {
            final ExternalModificationQuery addAllInQuery = 
                ExternalQueryFactory.getInstance().loadModify(
                "core/tools_db_specific/mass.update.course.tools.availability");
            // The service level code here depends only on isOrg: "C" for organizations and "F" for
            // courses.
            addAllInQuery.setValue("service_level", new StringWrapper(isOrg ? "C" : "F", false));
            addAllInQuery.setValue("availability", new StringWrapper(isAvailable ? "Y" : "N", false));
            addAllInQuery.setVariable("application_handles", buildInClause(toolHandles));
            // filterByNode is false for a null node id, which leaves the update unrestricted
            // across all courses.
            addAllInQuery.setVariable("filterByNode", Id.isValid(nodeId));
            addAllInQuery.setValue("node_id", nodeId);
            addAllInQuery.run();
        }
    }

    private void runUpdateCourseContentHandlerAvailQuery(Id nodeId, boolean isAvailable, Collection<String> toolHandles)
    throws PersistenceException
    {
        // Run query if there are handles
        if (CollectionUtils.notEmpty(toolHandles))
        {
            final ExternalModificationQuery addAllInQuery = 
                ExternalQueryFactory.getInstance().loadModify(
                "core/tools/mass.update.course.content_handlers.availability");
            addAllInQuery.setValue("availability", new StringWrapper(isAvailable ? "Y" : "N", false));
            addAllInQuery.setVariable("content_handler_handles", buildInClause(toolHandles));
            addAllInQuery.setVariable("filterByNode", Id.isValid(nodeId));
            addAllInQuery.setValue("node_id", nodeId);
            addAllInQuery.run();
        }
    }

    // joins quoted strings (handles) by ',' to be included in IN clause of query
    private static final Joiner IN_CLAUSE_JOINER = Joiner.on("','").skipNulls();
    /**
     * Example: handles a and b'c give 'a','b''c'. Null handles are dropped by the joiner, and an
     * empty input gives '', an IN list holding only the empty string.
     */
    private String buildInClause(Collection<String> strings)
    {
        List<String> escaped = new ArrayList<String>(strings.size());
        for (String s : strings)
        {
            // Double embedded quotes so each handle stays a single SQL literal
            escaped.add(null == s ? null : s.replace("'", "''"));
        }
        // The joiner puts quotes only between items, so the outer quotes are added here.
        return new StringBuilder("'").append(IN_CLAUSE_JOINER.join(escaped)).append("'").toString();
    }

    /**
     * {@inheritDoc}
     */
    public void updateCourseToolSettingsAvailability(Id nodeId, List<SimpleToolSettings> settings)
    throws PersistenceException, ToolSettingsException
    {
        if (!Id.isValidPkId(nodeId))
            throw new IllegalArgumentException("Cannot update settings for node with invalid nodeId: " + nodeId);

        boolean isRootNode = NodeManagerFactory.getHierarchyManager().isRootNode(nodeId);
        if (!isRootNode && !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            throw new ToolSettingsException(
                    new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        // Root-node updates drop the node filter and so reach every course, not only those under
        // the root.
        if (isRootNode)
        {
            updateCourseToolsAvailability(null, settings);
        }
        else
        {
            updateCourseToolsAvailability(nodeId, settings);
        }
    }


    /* ********************************************************************************** *
     *                                 Private Methods                                    *
     * ********************************************************************************** */
    /**
     * Loads all system level tool settings of the specified type.
     *
     * @param type Type of tools to load.
     * @param excludeUnmodifiable Whether to exclude tools that cannot be modified.
     * @return List of tool settings.
     * @throws PersistenceException
     */
    private List<ToolSettings> loadAllSystemLevelToolSettings(ToolSettings.Type type, boolean excludeUnmodifiable) throws PersistenceException
    {
        List<NavigationApplication> applications = loadApplications(type, excludeUnmodifiable);
        // An unlicensed type or an empty load both return an immutable empty list, so callers must
        // copy it before adding to it.
        if (CollectionUtils.isEmpty(applications))
            return Collections.<ToolSettings>emptyList();

        // Turn it into just the tool settings without including any node level settings
        List<ToolSettings> appSettings = new ArrayList<ToolSettings>();
        for (NavigationApplication application : applications)
        {
            appSettings.add(new ToolSettings(application, type));
        }
        return appSettings;
    }

    /**
     * Loads settings of all node level settings for the specified application.
     * 
     * @param id Node identifier.
     * @param type Type of tools.
     * @param application Application for which to retrieve the settings.
     * @return Tool settings at node level, if any; otherwise, null.
     * @throws PersistenceException
     */
    private ToolSettings loadNodeLevelSettings(Id id, ToolSettings.Type type, NavigationApplication application) throws PersistenceException
    {
        List<ContextualizedNodeAffiliate<NavigationApplicationSetting>> rawSettings =
            new ArrayList<ContextualizedNodeAffiliate<NavigationApplicationSetting>>();

        for (SettingType settingType : SettingType.values())
        {
            String affiliateIdentifier = NavigationApplicationSetting.generateAffiliateIdentifier(application.getApplication(), settingType);

            // Applicable only for tools that support them
            if (((application.getCanAllowGuest() || (settingType != SettingType.GUEST))) &&
                (application.getCanAllowObserver() || (settingType != SettingType.OBSERVER)))
            {
                ContextualizedNodeAffiliate<NavigationApplicationSetting> rawSetting =
                        _appAffiliateManager.loadContextualizedAffiliate(id, affiliateIdentifier, translateToAssociatedObjectType(type));
                if (null != rawSetting)
                    rawSettings.add(rawSetting);
            }
        }
        // Null means the node has no stored values for this application, and callers heal the node
        // in that case.
        if (rawSettings.isEmpty())
            return null;

        Map<String, ToolSettings> toolSettingsMap = ToolSettingsUtil.convertToToolSettings(rawSettings).get(type);
        if (!toolSettingsMap.isEmpty())
            return toolSettingsMap.get(application.getApplication());

        return null;
    }

    /**
     * Loads the set of applications depending on the specified type argument.
     * 
     * @param type
     * @param excludeUnmodifiable Whether to exclude tool settings that cannot be modified.
     * @return List of all navigation application settings 
     * @throws PersistenceException
     */
    private List<NavigationApplication> loadApplications(ToolSettings.Type type, boolean excludeUnmodifiable) throws PersistenceException
    {
        LicenseManager licenseManager = LicenseManagerFactory.getInstance();

        // Organization tools are listed only when some community or portal license is present.
        // Without one, the result is empty, not an error.
        if ((type == ToolSettings.Type.Organization) &&
            !licenseManager.isLicensed(LicenseComponent.ENTERPRISE_COMMUNITY) &&
            !licenseManager.isLicensed(LicenseComponent.ENTERPRISE_PORTAL) &&
            !licenseManager.isLicensed(LicenseComponent.STANDALONE_PORTAL))
        {
            return Collections.emptyList();
        }
        if ((type == ToolSettings.Type.Course) &&
            !licenseManager.isLicensed(LicenseComponent.BASIC_LEARNING) &&
            !licenseManager.isLicensed(LicenseComponent.ENTERPRISE_LEARNING))
        {
            return Collections.emptyList();
        }

        List<NavigationApplication> applications = new ArrayList<NavigationApplication>();
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
    
        // The switch has no default branch, so a null type would throw when the switch is
        // evaluated.
        switch (type)
        {
            case Course:
                applications.addAll(appLoader.loadByTypeAndFilter(NavigationApplicationDbLoader.Type.COURSE, NavigationApplicationDbLoader.Filter.ALL));
                break;
            case Organization:
                applications.addAll(appLoader.loadByTypeAndFilter(NavigationApplicationDbLoader.Type.ORG, NavigationApplicationDbLoader.Filter.ALL));
                break;
            case System:
                applications.addAll(appLoader.loadByTypeAndFilter(NavigationApplicationDbLoader.Type.SYSTEM, NavigationApplicationDbLoader.Filter.ALL));
                break;
            case ContentHandler:
                return Collections.emptyList();    // Content handler is not of admin tool type to return empty list
        }

        // The registered item filter runs before the module's own portfolio and admin exclusions.
        if (excludeUnmodifiable)
        {
            applications = ItemFilterManager.filterItems("blackboard.platform.navigationApplicationFilter", applications);
            applications = filterUnmodifiables(applications);
        }

        return applications;
    }

    /**
     * Loads the application for the specified identifier.
     * 
     * @param application Identifier of the application to load.
     * @param type ToolSettings type.
     * @return NavigationApplication object.
     * @throws PersistenceException
     * @throws ToolSettingsException
     */
    private NavigationApplication loadApplication(String application, ToolSettings.Type type) 
            throws PersistenceException, ToolSettingsException
    {
        if (type == ToolSettings.Type.ContentHandler)
            throw new IllegalArgumentException("Content handlers are not supported by this method");

        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        NavigationApplication app = null;
        try
        {
            app = appLoader.loadByApplication(application);
        }
        catch (KeyNotFoundException e)
        {
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.NotFound,
                    "Tool with the specified identifier ("+application+") is not found");
        }

        if (!isSupportedForType(app, type))
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.UnsupportedTypeForTool);

        return app;
    }

    /**
     * Filters unmodifiable tools from the input list.
     * 
     * @param applications Input list of applications.
     * @return Filtered list of applications (Portfolio-dependent tools from the list if not installed)
     */
    private List<NavigationApplication> filterUnmodifiables(List<NavigationApplication> applications)
    {
        // Portfolio availability is read once for the whole list rather than once per application.
        boolean isPortfolioAvailable = ContentSystemSettings.Tool.Portfolio.isAvailable();
        boolean modifiable = true;
        List<NavigationApplication> result = new ArrayList<NavigationApplication>(applications.size());

        for (NavigationApplication app : applications)
        {
            modifiable = isPortfolioAvailable ||
                         !PortfolioToolsUtil.isPortolioDependentCourseTools(app.getApplication());
            // The admin tool is always treated as unmodifiable, which matches the guard in
            // saveSystemToolSettings.
            modifiable = modifiable && (!app.getApplication().equals("admin"));
            if (modifiable)
                result.add(app);
        }

        return result;
    }

    /**
     * Loads content handler settings.
     * 
     * @param excludeUnmodifiable Whether to exclude tool settings that cannot be modified.
     * @return List of content handlers.
     * @throws PersistenceException
     */
    private List<ToolSettings> loadAllContentHandlerSettings(boolean excludeUnmodifiable, Course course) throws PersistenceException
    {
        List<ToolSettings> result = new ArrayList<ToolSettings>();

        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance();
        VirtualInstallation vi = ContextManagerFactory.getInstance().getContext().getVirtualInstallation();
        Set<Id> availableInCourse = null;
        // Per-course filtering applies only when unmodifiable tools are excluded and a course is
        // given.
        if (excludeUnmodifiable && (null != course))
        {
            // Obtain the full set of content handlers available in the course, if any, first to aid in 
            // further filtering in the loop below.
            List<ContentHandler> availableContentHandlers = contentHandlerLoader.loadSystemAvailableByCourse(course, null);
            // An empty course result leaves the set null, and a null set means no course
            // filtering, not "exclude everything".
            if (!availableContentHandlers.isEmpty())
            {
                availableInCourse = new HashSet<Id>(availableContentHandlers.size());
                for (ContentHandler contentHandler : availableContentHandlers)
                {
                    availableInCourse.add(contentHandler.getId());
                }
            }
        }

        try
        {
            // Only handlers of the current virtual installation from the request context are
            // loaded.
            List<ContentHandler> contentHandlers = contentHandlerLoader.loadAll(vi);
            for (ContentHandler contentHandler : contentHandlers)
            {
                if (!excludeUnmodifiable)
                    result.add(new ToolSettings(contentHandler));
                else if (isContentHandlerConfigurable(contentHandler) &&
                         ((null == availableInCourse) || availableInCourse.contains(contentHandler.getId())))
                {
                    result.add(new ToolSettings(contentHandler));
                }
            }
            return result;
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Loads settings for the specified content handler at the system level (root node).
     * 
     * @param handle Content handler's handle
     * @return ToolSettings object.
     * @throws KeyNotFoundException, PersistenceException
     */
    private ToolSettings loadContentHandlerSystemSettings(String handle) throws KeyNotFoundException, PersistenceException
    {
        ContentHandler contentHandler = ContentHandlerDbLoader.Default.getInstance().loadByHandle(handle);
        ToolSettings settings = new ToolSettings(contentHandler);
        // The stored availability is kept in the handler record but reported as LockedOff while
        // the handler is not configurable.
        if (!isContentHandlerConfigurable(contentHandler))
        {
            // Does not allow being modified; lock off as a result
            settings.getToolEnabledSetting().setAvailability(ToolSettings.Availability.LockedOff);
        }
        return settings;
    }

    private List<ToolSettings> loadAllContentHandlerSettingsForNode(Id nodeId, boolean excludeUnmodifiable, Course course, boolean doHeavyLoad) throws PersistenceException
    {
        // First load all system settings (root level), then apply node level sanitation logic on top
        List<ToolSettings> settingsList = loadAllContentHandlerSettings(excludeUnmodifiable, course);

        if (NodeManagerFactory.getHierarchyManager().isRootNode(nodeId) || 
                        !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // No need to apply additional reconciliation logic - just return system level settings
            return settingsList;
        }

        // Content handler affiliates have no object type, so null is passed.
        List<ContextualizedNodeAffiliate<ContentHandlerSetting>> rawNodeSettingsList = null;
        if (doHeavyLoad)
            rawNodeSettingsList = _chAffiliateManager.loadHeavyContextualizedAffiliates(nodeId, null);
        else
            rawNodeSettingsList = _chAffiliateManager.loadContextualizedAffiliates(nodeId, null);

        // Convert the setting list for a map
        Map<String,ToolSettings.SettingsAttribute> nodeSettingsAttributeMap =
            new HashMap<String,ToolSettings.SettingsAttribute>();
        for (ContextualizedNodeAffiliate<ContentHandlerSetting> rawSetting : rawNodeSettingsList)
        {
            ToolSettings.Availability availability = ToolSettingsUtil.convertToContentHandlerAvailability(rawSetting);
            NodeAffiliateContext context = rawSetting.getContext();
            ToolSettings.SettingsAttribute sa = new ToolSettings.SettingsAttribute(availability, context.getNodeId());
            sa.setNode(rawSetting.getNode());
            sa.setNodeLockOverrideProfile(new ToolSettings.NodeLockOverrideProfile(context));
            // Map keys are handles, the same identifiers the system settings use.
            nodeSettingsAttributeMap.put(rawSetting.getNodeAffiliate().getHandle(), sa);
        }

        ArrayList<ToolSettings> applicableSettings = new ArrayList<ToolSettings>();
        for (ToolSettings systemSettings : settingsList)
        {
            String settingIdentifier = systemSettings.getIdentifier();
            applicableSettings.add(reconcileContentHandlerSettings(systemSettings,
                                                              nodeSettingsAttributeMap.get(settingIdentifier),
                                                              nodeId));
            // Leave only the entries not matched above in the map
            nodeSettingsAttributeMap.remove(settingIdentifier);
        }

        // If a course was provided then it indicates that this is being called from a course context.
        // Furthermore, if there are already remaining entries in the node settings map then 
        // those node-level locks may now become enforceable. So need to take all the remaining
        // list and append to the settingsList if not already included.
        if (null != course)
        {
            ContentHandlerDbLoader chLoader = ContentHandlerDbLoader.Default.getInstance();
            for (Map.Entry<String, SettingsAttribute> entry : nodeSettingsAttributeMap.entrySet())
            {
                String settingIdentifier = entry.getKey();
                SettingsAttribute setting = entry.getValue();
                if (setting.getNodeLockOverrideProfile().isOverrideOrDescendant())
                {
                    // Look up the associated tool to see if it is available at the course level
                    ContentHandler ch = chLoader.loadByHandle(settingIdentifier);
                    String associatedToolIdentifier = ch.getApplication();
                    ToolSettings.SettingsAttribute toolSettingsAttr =
                        loadCourseToolSettingsAttribute(associatedToolIdentifier, course.getId());
                    // Skip the entry if its associated tool is unavailable in the course
                    if ((null == toolSettingsAttr) || toolSettingsAttr.isAvailable())
                        applicableSettings.add(new ToolSettings(ch, setting));
                }
            }
        }
        return applicableSettings;
    }

    private ToolSettings reconcileContentHandlerSettings(ToolSettings systemToolSetting,
                                                    ToolSettings.SettingsAttribute nodeSettingAttribute,
                                                    Id nodeId) throws PersistenceException
    {
        // When certain checks are implemented in place to prevent certain settings from being
        // overridden, it implies that data with existing overrides might have been promoted,
        // which can lead to potential sanitation need. Therefore, if not applicable or 
        // previously cleared (a conandrum case), settings at the node level need to be
        // corrected to prevent other actions from failing. This implies it should only
        // sanitize if node settings are not populated.
        if (null == nodeSettingAttribute)
        {
            healNodeSettings(systemToolSetting, nodeId);
            nodeSettingAttribute = new ToolSettings.SettingsAttribute(
                                        systemToolSetting.getToolEnabledSetting().getAvailability(), nodeId);
        }

        // Check system level lock status here
        if (systemToolSetting.getToolEnabledSetting().getAvailability().isLocked() && 
            !nodeSettingAttribute.getNodeLockOverrideProfile().isOverrideOrDescendant())
        {
            return systemToolSetting;
        }
        return new ToolSettings(systemToolSetting.getContentHandler(), nodeSettingAttribute);
    }

    /**
     * Loads hierarchical settings for the specified content hndlr.
     * 
     * @param nodeId Node to load by.
     * @param handle Handle of the content handler
     * @return ToolSettings object.
     * @throws KeyNotFoundException, PersistenceException
     */
    private ToolSettings loadContentHandlerSettings(Id nodeId, String handle) throws KeyNotFoundException, PersistenceException
    {
        ToolSettings systemSettings = loadContentHandlerSystemSettings(handle);

        if ((NodeManagerFactory.getHierarchyManager().isRootNode(nodeId)) ||
            !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // No need to apply additional reconciliation logic - just return system level settings
            return systemSettings;
        }

        ContextualizedNodeAffiliate<ContentHandlerSetting> nodeSetting =
                        _chAffiliateManager.loadContextualizedAffiliate(nodeId, ContentHandlerSetting.generateAffiliateIdentifier(handle), null);
        ToolSettings.SettingsAttribute nodeContentHandlerEnabled = null;
        if (nodeSetting != null)
        {
            ToolSettings.Availability availability = ToolSettingsUtil.convertToContentHandlerAvailability(nodeSetting);
            NodeAffiliateContext context = nodeSetting.getContext();
            nodeContentHandlerEnabled = new ToolSettings.SettingsAttribute(availability, context.getNodeId());
            nodeContentHandlerEnabled.setNodeLockOverrideProfile(new NodeLockOverrideProfile(context));
        }

        return reconcileContentHandlerSettings(systemSettings, nodeContentHandlerEnabled, nodeId);
    }

    /**
     * Passing the course lets override-only node entries through and applies per-course handler
     * filtering.
     */
    private List<CourseToolSettings> loadAllCourseContentHandlerSettings(Course course, boolean availableOnly) throws PersistenceException
    {
        List<ToolSettings> parentSettingsList = loadAllContentHandlerSettingsForNode(ToolSettingsUtil.getPrimaryNodeId(course, true), true, course, false);

        List<CourseContentHandler> courseContentHandlers =
            CourseContentHandlersDbLoader.Default.getInstance().loadByCourseId(course.getId());
        HashMap<Id,CourseContentHandler> courseContentHandlerMap = new HashMap<Id,CourseContentHandler>();
        for (CourseContentHandler courseHandler : courseContentHandlers)
        {
            // Keyed by content handler id. For duplicate rows the last one wins.
            courseContentHandlerMap.put(courseHandler.getContentHandlerId(), courseHandler);
        }

        List<CourseToolSettings> result = new ArrayList<CourseToolSettings>();
        for (ToolSettings parentSettings : parentSettingsList)
        {
            ContentHandler contentHandler = parentSettings.getContentHandler();
            CourseToolSettings settings = createCourseContentHandlerSettings(course,
                    courseContentHandlerMap.get(contentHandler.getId()), parentSettings);
            if (availableOnly)
            {
                if (settings.getToolEnabledSetting().isAvailable())
                    result.add(settings);
            }
            else
                result.add(settings);
        }
        return result;
    }

    private CourseToolSettings loadCourseContentHandlerSettings(Course course, String handle) throws PersistenceException
    {
        ToolSettings parentSettings =
                loadContentHandlerSettings(ToolSettingsUtil.getPrimaryNodeId(course, true), handle);
        CourseContentHandler courseContentHandler = null;
        try
        {
            courseContentHandler = CourseContentHandlersDbLoader.Default.getInstance().
                            loadByHandleAndCourseId(handle, course.getId());
        }
        catch (KeyNotFoundException e)
        {
            // Do nothing - course app will be null in this case, plus data sanitation will occur in next step
        }

        return createCourseContentHandlerSettings(course, courseContentHandler, parentSettings);
    }

    /**
     * Checks whether the specified content handler is configurable under normal circumstances.
     * 
     * @param contentHandler ContentHandler object in question
     * @return True if it can be configured; otherwise, false.
     * @throws PersistenceException
     */
    private boolean isContentHandlerConfigurable(ContentHandler contentHandler) throws PersistenceException
    {
        // Determine whether the content handler's dependency is satisfied
        if (Id.isValid(contentHandler.getPlugInId()))
        {
            PlugIn p = PlugInManagerFactory.getInstance().getPlugIn(contentHandler.getPlugInId());
            // A plugin that is not available makes the handler unconfigurable. A null plugin
            // lookup does not.
            if ((p != null) &&
                !(p.getStatus().equals(PlugIn.Status.AVAILABLE)))
            {
                return false;
            }
        }
        else if (Id.isValid(contentHandler.getProxyToolId()))
        {
            ProxyTool p = ProxyToolManagerFactory.getInstance().loadToolById(contentHandler.getProxyToolId());
            if ((p != null) &&
                !(ProxyToolUtil.getInstance().proxyToolAvailable(p)))
            {
                return false;
            }
        }

        // A content handler tied to a tool is configurable only if that tool itself is enabled
        String app = contentHandler.getApplication();
        // A handler with no associated tool skips this check.
        if (StringUtil.notEmpty(app))
        {
            NavigationApplication na = NavigationApplicationDbLoader.Default.getInstance().loadByApplication(app);
            if (na.isDisabled())
                return false;
        }

        // The content handler must also pass the registered content handler filters
        List<ContentHandler> chs = new ArrayList<ContentHandler>();
        chs.add(contentHandler);
        // The filter may drop the handler or return null, and either result counts as
        // unconfigurable.
        chs = ItemFilterManager.filterItems("blackboard.platform.contentHandlerFilter", chs);
        if (chs != null && chs.size() != 0)
        {
            return true;
        }

        return false;
    }

    private void saveContentHandlerRootSetting(String handle, ToolSettings.Availability availability) 
        throws PersistenceException
    {
        if (null == availability)
            throw new IllegalArgumentException("Valid availability value to set must be provided");

        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance(); 
        ContentHandler contentHandler = contentHandlerLoader.loadByHandle(handle);

        ToolSettings.Availability currentAvail = contentHandler.getAvailability();
        // Equal availability is a no-op: nothing is persisted and node overrides are not cleared.
        if (currentAvail != availability)
        {
            // Handle clearing of node locks, if any
            if (NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
            {
                String affiliateIdentifier = ContentHandlerSetting.generateAffiliateIdentifier(handle);
                Id rootNodeId = NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId();
                
                _chAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(rootNodeId, affiliateIdentifier, null, false);
            }

            // Now save the changes
            contentHandler.setAvailability(availability);
            try
            {
                ContentHandlerDbPersister.Default.getInstance().persist(contentHandler);
            }
            catch (ValidationException e)
            {
                throw new PersistenceException(e);
            }
        }
    }

    private void saveContentHandlerNodeSetting(Id nodeId, String handle, 
                    ToolSettings.Availability availability, boolean isLockOverride) 
                    throws PersistenceException, ToolSettingsException
    {
        if (null == availability)
            throw new IllegalArgumentException("Valid availability value to set must be provided");

        ContentHandlerDbLoader contentHandlerLoader = ContentHandlerDbLoader.Default.getInstance(); 
        ContentHandler contentHandler = contentHandlerLoader.loadByHandle(handle);

        // A handler that cannot be configured cannot have an ancestor lock overridden. Plain saves
        // still go ahead.
        if (isLockOverride && !isContentHandlerConfigurable(contentHandler))
        {
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.CannotOverrideLockedSetting,
                "Cannot override setting that is not meant to be configurable: ["+handle+"]");
        }

        try
        {
            // Add a new settings or modify existing one
            ContentHandlerSetting newSetting = new ContentHandlerSetting(handle, null, availability);

            ContextualizedNodeAffiliate<ContentHandlerSetting> loadedContextualizedSetting = null;
            // Override saves read the value ignoring locks. Plain saves read the enforced value,
            // so a save under an ancestor lock goes to the manager, which may throw.
            if (isLockOverride)
                loadedContextualizedSetting = _chAffiliateManagerEx.loadContextualizedAffiliateLockInsensitive(
                    nodeId, newSetting.getAffiliateIdentifier(), newSetting.getApplicableNodeObjectType());
            else
                loadedContextualizedSetting = _chAffiliateManager.loadContextualizedAffiliate(
                    nodeId, newSetting.getAffiliateIdentifier(), newSetting.getApplicableNodeObjectType());

            // An existing record is updated only when it is stored on this exact node. An
            // inherited value gets a new record on this node.
            if ((null != loadedContextualizedSetting) && loadedContextualizedSetting.getContext().getNodeId().equals(nodeId))
            {
                ContentHandlerSetting loadedSetting = loadedContextualizedSetting.getNodeAffiliate();
                loadedSetting.setAvailability(availability);
                // The stored lock flag comes from whether the given availability is a locked one.
                _chAffiliateManagerEx.save(loadedSetting, new LockProfile(availability.isLocked()), nodeId, isLockOverride);
            }
            else
                _chAffiliateManagerEx.save(newSetting, new LockProfile(availability.isLocked()), nodeId, isLockOverride);

            // Clear node locks created on lower levels
            _chAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId, newSetting.getAffiliateIdentifier(), null, false);
        }
        catch (InstitutionalHierarchyException e)
        {
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.CannotOverrideLockedSetting,
                    "Cannot override setting locked at higher level of hierarchy: ["+handle+"]", e);
        }
    }

    private CourseToolSettings createCourseToolSettings(Id courseId, CourseNavigationApplication courseApp, 
                                                        ToolSettings parentSettings) throws PersistenceException
    {
        // Only a case when app is null - perform the necessary data sanitation to add it in
        if (null == courseApp)
        {
            // The course row is inserted from the parent settings and then reloaded. The reload
            // may still throw KeyNotFoundException if the insert did not produce the row.
            healCourseToolSettings(courseId, parentSettings);
            courseApp = CourseNavigationApplicationDbLoader.Default.getInstance().
                            loadByCourseIdAndApplication(courseId, parentSettings.getIdentifier());
        }
        ToolSettings.SettingsAttribute toolEnabledSetting = reconcileSettings(
                                                        parentSettings.getToolEnabledSetting(),
                                                        null != courseApp ? translate(courseApp.getIsEnabled()) : null);
        ToolSettings.SettingsAttribute guestAllowedSetting = reconcileSettings(
                                                        parentSettings.getGuestAllowedSetting(),
                                                        null != courseApp ? translate(courseApp.getAllowGuests()) : null);
        ToolSettings.SettingsAttribute observerAllowedSetting = reconcileSettings(
                                                        parentSettings.getObserverAllowedSetting(),
                                                        null != courseApp ? translate(courseApp.getAllowObservers()) : null);

        CourseToolSettings courseSettings = new CourseToolSettings(courseId,
                                                                   parentSettings.getApplication(), 
                                                                   courseApp,
                                                                   toolEnabledSetting, 
                                                                   guestAllowedSetting,
                                                                   observerAllowedSetting);
        return courseSettings;
    }

    private CourseToolSettings createCourseContentHandlerSettings(Course course,
            CourseContentHandler courseContentHandler, ToolSettings parentSettings) throws PersistenceException
    {
        // Only a case when app is null - perform the necessary data sanitation to add it in
        if (null == courseContentHandler)
        {
            // The repair fills in every handler for the course, not only this one, before the
            // single row is reloaded.
            healCourseContentHandlerSettings(course);
            // Load it now ...
            courseContentHandler = CourseContentHandlersDbLoader.Default.getInstance().
                            loadByHandleAndCourseId(parentSettings.getIdentifier(), course.getId());
        }

        ContentHandler contentHandler = parentSettings.getContentHandler();
        // If the associated tool is unavailable in the course, its setting replaces the handler's
        // own course value.
        ToolSettings.SettingsAttribute toolEnabledSetting =
            loadCourseToolSettingsAttribute(contentHandler.getApplication(), course.getId());
        if (null == toolEnabledSetting)
        {
            toolEnabledSetting = reconcileSettings(
                    parentSettings.getToolEnabledSetting(),
                    translate(courseContentHandler.getIsAvailable()));
        }

        return new CourseToolSettings(course,
                                      contentHandler,
                                      courseContentHandler, 
                                      toolEnabledSetting);
    }

    /**
     * Gets the course specific tool settings to determine if the specified tool setting is 
     * available at the course level.
     * 
     * @param application Tool identifier.
     * @param courseId Course Id
     * @return SettingsAttribute object or null if there is no applicable course tool setting available.
     * @throws PersistenceException
     */
    private SettingsAttribute loadCourseToolSettingsAttribute(String application, Id courseId) throws PersistenceException
    {
        // Null means the associated tool imposes no restriction at the course level
        ToolSettings.SettingsAttribute toolEnabledSetting = null;

        if (StringUtil.notEmpty(application))
        {
            try
            {
                CourseToolSettings appSettings = loadCourseToolSettings(courseId, application, 
                                                    CourseToolSettings.CourseToolType.Application);
                if (!appSettings.getToolEnabledSetting().isAvailable())
                    toolEnabledSetting = appSettings.getToolEnabledSetting();
            }
            catch (ToolSettingsException e)
            {
                // The associated tool cannot be loaded for this course, so treat it as
                // locked off at the root node.
                toolEnabledSetting = new ToolSettings.SettingsAttribute(ToolSettings.Availability.LockedOff,
                                    NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId());
            }
        }
        return toolEnabledSetting;
    }

    private ToolSettings createNodeToolSettings(ToolSettings systemSettings, ToolSettings nodeSettings, Id nodeId)
            throws PersistenceException
    {
        if (nodeSettings == null)
        {
            // Null node level setting means it needs to be corrected
            healNodeSettings(systemSettings, nodeId);
            nodeSettings = new ToolSettings(
                systemSettings.getApplication(),
                systemSettings.getType(),
                new ToolSettings.SettingsAttribute(systemSettings.getToolEnabledSetting().getAvailability(), nodeId),
                new ToolSettings.SettingsAttribute(systemSettings.getGuestAllowedSetting().getAvailability(), nodeId),
                new ToolSettings.SettingsAttribute(systemSettings.getObserverAllowedSetting().getAvailability(), nodeId)
                );
        }

        ToolSettings.SettingsAttribute toolEnabledSetting = 
            reconcileSettings(systemSettings.getToolEnabledSetting(), nodeSettings.getToolEnabledSetting());
        ToolSettings.SettingsAttribute guestAllowedSetting = 
            reconcileSettings(systemSettings.getGuestAllowedSetting(), nodeSettings.getGuestAllowedSetting());
        ToolSettings.SettingsAttribute observerAllowedSetting = 
            reconcileSettings(systemSettings.getObserverAllowedSetting(), nodeSettings.getObserverAllowedSetting());

        return new ToolSettings(systemSettings.getApplication(),
                        systemSettings.getType(),
                        toolEnabledSetting, 
                        guestAllowedSetting,
                        observerAllowedSetting);
    }

    private void healCourseContentHandlerSettings(Course course) throws PersistenceException
    {
        CourseContentHandlersDbPersister.Default.getInstance().populateCourseContentHandlers(course);
    }

    private void healCourseToolSettings(Id courseId, ToolSettings parentSettings) throws PersistenceException
    {
        CourseNavigationApplication courseApp = new CourseNavigationApplication();
        courseApp.setApplication(parentSettings.getIdentifier());
        courseApp.setCourseId(courseId);
        courseApp.setIsEnabled(new CourseSettingsAttribute(parentSettings.getToolEnabledSetting()).isAvailable());
        courseApp.setAllowGuests(new CourseSettingsAttribute(parentSettings.getGuestAllowedSetting()).isAvailable());
        courseApp.setAllowObservers(new CourseSettingsAttribute(parentSettings.getObserverAllowedSetting()).isAvailable());

        try
        {
            CourseNavigationApplicationDbPersister.Default.getInstance().persist(courseApp);
        }
        catch (ValidationException e)
        {
            throw new PersistenceException(e);
        }
    }

    private void healNodeSettings(ToolSettings systemSetting, Id nodeId) throws PersistenceException
    {
        // A null application marks the settings as a content handler's.
        if (systemSetting.getApplication() != null)
        {
            List<NavigationApplicationSetting> nodeSettings = ToolSettingsUtil.buildToolSettingsBundle(systemSetting);
            for (NavigationApplicationSetting settings : nodeSettings)
            {
                _appAffiliateManager.introduceAffiliate(settings, nodeId);
            }
        }
        else // content handler
        {
            ContentHandlerSetting nodeSettings = ContentHandlerSetting.getInstance(systemSetting);
            _chAffiliateManager.introduceAffiliate(nodeSettings, nodeId);
        }
    }

    private ToolSettings.SettingsAttribute reconcileSettings(ToolSettings.SettingsAttribute parentSetting,
                                                    ToolSettings.SettingsAttribute childSetting)
    {
        // Check locked status from parent
        if (parentSetting.getAvailability().isLocked() && 
            !childSetting.getNodeLockOverrideProfile().isOverrideOrDescendant())
        {
            return parentSetting;
        }
        return childSetting;
    }

    private boolean nodeLockExistInToolSettings(SettingType settingTypeToCheck, List<ToolSettings> toolSettings)
    {
        // A null or empty list, as in a plain save, means no lock exists.
        if (CollectionUtils.notEmpty(toolSettings))
        {
            for (ToolSettings parentSetting : toolSettings)
            {
                switch (settingTypeToCheck)
                {
                case TOOL:
                    if (parentSetting.getToolEnabledSetting().isLocked())
                        return true;
                    break;
                case GUEST:
                    // Guest and observer locks count only where the setting applies to the tool.
                    if (parentSetting.getGuestAllowedSetting().isApplicable() && 
                        parentSetting.getGuestAllowedSetting().isLocked())
                        return true;
                    break;
                case OBSERVER:
                    if (parentSetting.getObserverAllowedSetting().isApplicable() && 
                        parentSetting.getObserverAllowedSetting().isLocked())
                        return true;
                    break;
                }
            }
        }
        return false;
    }

    private void validateForSave(Boolean enabled, Boolean guestAllowed, Boolean observerAllowed,
                                 ToolSettings parentSettings) throws ToolSettingsException
    {
        // Every locked setting is collected before throwing, so the message names them all, for
        // example "enabled,guest".
        boolean canOverride = true;
        StringBuilder lockedSettings = new StringBuilder();
        if ((null != enabled) && parentSettings.getToolEnabledSetting().isLocked())
        {
            lockedSettings.append("enabled");
            canOverride = false;
        }
        if ((null != guestAllowed) && parentSettings.getGuestAllowedSetting().isApplicable() && 
            parentSettings.getGuestAllowedSetting().isLocked())
        {
            lockedSettings.append(canOverride ? "" : ",").append("guest");
            canOverride = false;
        }
        if ((null != observerAllowed) && parentSettings.getObserverAllowedSetting().isApplicable() &&
            parentSettings.getObserverAllowedSetting().isLocked())
        {
            lockedSettings.append(canOverride ? "" : ",").append("observer");
            canOverride = false;
        }

        if (!canOverride)
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.CannotOverrideLockedSetting,
                    parentSettings.getIdentifier() + 
                    " [" + lockedSettings.toString() + "] setting(s) are locked at higher level therefore cannot be overridden.");
    }

    private void saveToolNodeSetting(String application, ToolSettings.Availability availability, 
                    NavigationApplicationSetting.SettingType settingType, 
                    Id nodeId, boolean isCourse, boolean isLockOverride) 
                    throws PersistenceException, ToolSettingsException
    {
        try
        {
            // Add a new settings or modify existing one
            NavigationApplicationSetting newSetting = new NavigationApplicationSetting(application, settingType, availability, isCourse);

            ContextualizedNodeAffiliate<NavigationApplicationSetting> loadedContextualizedSetting = null;
            if (isLockOverride)
                // Load lock (node tree-level) overridable setting to see to whether a setting exists that can be overridden
                loadedContextualizedSetting = _appAffiliateManagerEx.loadContextualizedAffiliateLockInsensitive(
                                                            nodeId, newSetting.getAffiliateIdentifier(), 
                                                            newSetting.getApplicableNodeObjectType());
            else
                // Load enforceable (ancestor path-level) lock setting to see if a setting exists that cannot be overridden
                loadedContextualizedSetting = _appAffiliateManager.loadContextualizedAffiliate(
                                                            nodeId, newSetting.getAffiliateIdentifier(), 
                                                            newSetting.getApplicableNodeObjectType());

            // As for content handlers, only a record stored on this node is updated. Otherwise a
            // new record is created here.
            if ((null != loadedContextualizedSetting) && loadedContextualizedSetting.getContext().getNodeId().equals(nodeId))
            {
                NavigationApplicationSetting loadedSetting = loadedContextualizedSetting.getNodeAffiliate();
                loadedSetting.setEnabled(availability);
                _appAffiliateManagerEx.save(loadedSetting, new LockProfile(availability.isLocked()), nodeId, isLockOverride);
            }
            else
                _appAffiliateManagerEx.save(newSetting, new LockProfile(availability.isLocked()), nodeId, isLockOverride);

            // Clear node locks created on lower levels
            _appAffiliateManagerEx.clearNodeLockOverrideInNodeHierarchy(nodeId, newSetting.getAffiliateIdentifier(), 
                    newSetting.getApplicableNodeObjectType(), false);
        }
        catch (InstitutionalHierarchyException e)
        {
            throw new ToolSettingsException(ToolSettingsException.ErrorKey.CannotOverrideLockedSetting,
                    "Cannot override setting locked at higher level of hierarchy: ["+application+"]", e);
        }
    }

    /**
     * Checks whether the application is of supported type.
     * 
     * @param application NavigationApplication object to check.
     * @param type Type of tool of application referred for.
     * @return True if it is supported; otherwise, false.
     */
    private static boolean isSupportedForType(NavigationApplication application, ToolSettings.Type type)
    {
        // ContentHandler reaches the return false below. loadApplication rejects that type
        // earlier.
        switch (type)
        {
            case Course:
                return application.isCourseTool();
            case Organization:
                return application.isOrgTool();
            case System:
                return application.isSystemTool();
        }
        return false;
    }

    private static AssociatedObjectType translateToAssociatedObjectType(ToolSettings.Type type)
    {
        // Every type other than Course maps to Organization, so callers must filter out System and
        // ContentHandler first.
        return (type == ToolSettings.Type.Course) ? AssociatedObjectType.Course : AssociatedObjectType.Organization;    
    }
    
    private static ToolSettings.Type getToolSettingsType(boolean isCourse)
    {
        return isCourse ? ToolSettings.Type.Course : ToolSettings.Type.Organization;    
    }

    /**
     * {@inheritDoc}
     */
    public void clearToolSettingNodeLockOverride(Id nodeId, ToolSettings.Type type, String identifier,
                    boolean clearAvailabilityOverride, boolean clearGuestAllowedOverride,
                    boolean clearObserverAllowedOverride) throws PersistenceException, ToolSettingsException
    {
        if (!Id.isValidPkId(nodeId))
            throw new IllegalArgumentException("Cannot clear node lock override settings for node with invalid nodeId: " + nodeId);
        // For content handlers only the availability override exists, so a request without it
        // clears nothing and is rejected.
        if ((!clearAvailabilityOverride && !clearGuestAllowedOverride && !clearObserverAllowedOverride) || 
            (!clearAvailabilityOverride && (type == ToolSettings.Type.ContentHandler)))
            throw new IllegalArgumentException("Must specify at least one setting to clear");
        if (ToolSettings.Type.System == type)
            throw new IllegalArgumentException("System type settings cannot be node locked, therefore, nothing to clear");

        boolean isRootNode = NodeManagerFactory.getHierarchyManager().isRootNode(nodeId);
        if (!isRootNode && !NodeManagerFactory.getHierarchyManager().isInstitutionalHierarchyAvailable())
        {
            // If the specified node identifier does not correspond to root node but institutional
            // hierarchy service is not yet available, then it cannot be determined which node
            // the passed in value intended to point to, therefore, throw an exception.
            // Note that if it is looking for root node, then it should be coming through other
            // methods that intend to save settings at the root node level.
            throw new ToolSettingsException(
                            new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.HierarchyUnavailable));
        }

        if (isRootNode)
            throw new ToolSettingsException("Node lock overrides cannot exist at the root node, therefore, nothing to clear",
                    new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.InvalidUseOfRootNode));

        // Load tool settings just to see what is its current lock override setting
        ToolSettings toolSettings = loadToolSettings(nodeId, type, identifier);

        switch (type)
        {
        case Course:
        case Organization:
            for (NavigationApplicationSetting.SettingType settingType : NavigationApplicationSetting.SettingType.values())
            {
                switch (settingType)
                {
                case TOOL:
                    // Each setting type is cleared only when requested and when the node actually
                    // holds an override. The continue skips to the next setting type.
                    if (!clearAvailabilityOverride || 
                        !toolSettings.getToolEnabledSetting().getNodeLockOverrideProfile().isOverride())
                        continue;
                    break;
                case GUEST:
                    if (!clearGuestAllowedOverride ||
                        !toolSettings.getGuestAllowedSetting().getNodeLockOverrideProfile().isOverride())
                        continue;
                    break;
                case OBSERVER:
                    if (!clearObserverAllowedOverride ||
                        !toolSettings.getObserverAllowedSetting().getNodeLockOverrideProfile().isOverride())
                        continue;
                    break;
                }

                String toolId = toolSettings.getApplication().getApplication();
                String affiliateIdentifier =
                        NavigationApplicationSetting.generateAffiliateIdentifier(toolId, settingType);
    
                // Clear node lock override
                _appAffiliateManagerEx.clearNodeLockOverride(nodeId, affiliateIdentifier,
                                                            translateToAssociatedObjectType(type));
            }
            break;
        case ContentHandler:
            // For content handler, only the enabled setting is modifiable
            if (toolSettings.getToolEnabledSetting().getNodeLockOverrideProfile().isOverride())
            {
                String toolId = toolSettings.getContentHandler().getHandle();
                String affiliateIdentifier = ContentHandlerSetting.generateAffiliateIdentifier(toolId);
    
                // Clear node lock override
                _chAffiliateManagerEx.clearNodeLockOverride(nodeId, affiliateIdentifier, null);
            }
            break;
        }
    }

}
