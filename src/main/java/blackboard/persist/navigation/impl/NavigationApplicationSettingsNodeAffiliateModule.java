/*
 * Exposes navigation application settings to the institutional hierarchy as the "TOOLS" affiliate
 * type. Every read and write goes through one NavigationApplicationSettingDAO, keyed by node
 * affiliate context id. save stamps the context id before persisting. delete removes rows by
 * context and application, and update copies only the enabled flag to every setting found for the
 * given contexts. getAllAffiliates expands course and organization tool settings into individual
 * settings, and getActionControlBarInfo builds the filter menu links for a node's tool page.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.NavigationApplicationSetting;
import blackboard.data.navigation.ToolSettings;
import blackboard.data.navigation.ToolSettingsUtil;
import blackboard.persist.Id;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Node Affiliate Module Implementation for Navigation Application Settings for manage tools
 */
public class NavigationApplicationSettingsNodeAffiliateModule implements NodeAffiliateModule<NavigationApplicationSetting>
{
    /**
     * Already carries a query string, so getActionControlBarInfo appends its parameters with "&".
     */
    public static final String VIEW_NODE_TOOL_URL = "/webapps/blackboard/execute/admin/tools/nodesettings?dispatch=viewNodeToolsSettings";
    private NavigationApplicationSettingDAO _dao = new NavigationApplicationSettingDAO();

    @Override
    public void delete(NavigationApplicationSetting setting)
    {
        // Deletes by node context and application rather than by the setting's own id, so every
        // row matching that pair is removed.
        _dao.deleteByContextAndApplication(setting.getNodeContextId(), setting.getApplication());
    }

    @Override
    public NavigationApplicationSetting get(NodeAffiliateContext context)
    {
        // Returns null when no setting exists for the context, because the DAO turns
        // KeyNotFoundException into null.
        NavigationApplicationSetting settings = _dao.loadByContextId(context.getId());
        return settings;
    }

    @Override
    public List<NavigationApplicationSetting> get(List<NodeAffiliateContext> contexts)
    {
        // A null or empty list returns a new empty list without running the IN query.
        if (CollectionUtils.isEmpty(contexts))
        {
            return new ArrayList<NavigationApplicationSetting>();
        }
        
        // Gathers the context ids so that all settings load in a single IN query on
        // nodeAffiliateContextId.
        List<Id> ids = new ArrayList<Id>();
        for (NodeAffiliateContext context : contexts)
        {
            ids.add(context.getId());
        }

        return _dao.loadByContextIds(ids);
    }

    @Override
    public String getAffiliateTypeIdentifier()
    {
        // Also used as moduleIdentifier in the filter menu links.
        return "TOOLS";
    }

    @Override
    public String getAffiliateTypeLabel()
    {
        return LocalizationUtil.getBundleString("institutional_hierarchy", "manage.page.tab.tools");
    }

    @Override
    public String getAffiliateTypeDescription()
    {

        return LocalizationUtil.getBundleString("institutional_hierarchy", "manage.page.tab.tools.description");
    }

    @Override
    public NavigationApplicationSetting save(NavigationApplicationSetting setting, NodeAffiliateContext context, boolean isNew)
    {

        // The context id is overwritten for both new and existing settings before persisting.
        setting.setNodeContextId(context.getId());
        if (isNew)
        {
            // When isNew is true, the id is cleared, so persist receives the setting without an
            // id.
            setting.setId(null);
        }
        _dao.persist(setting);
        return setting;
    }

    @Override
    public String getAffiliateUrl()
    {

        // A shorter path than VIEW_NODE_TOOL_URL, with no "/webapps/blackboard" prefix and no
        // dispatch parameter.
        return "/execute/admin/tools/nodesettings";
    }

    @Override
    public List<NavigationApplicationSetting> getAllAffiliates() throws Exception
    {
        // Course tool settings come first, followed by organization ones. Each ToolSettings may
        // expand into several settings through buildToolSettingsBundle.
        List<ToolSettings> toolSettings = ToolSettingsManagerFactory.getInstance().loadAllToolSettings(ToolSettings.Type.Course, false);
        toolSettings.addAll(ToolSettingsManagerFactory.getInstance().loadAllToolSettings(ToolSettings.Type.Organization, false));
        ArrayList<NavigationApplicationSetting> affiliates = new ArrayList<NavigationApplicationSetting>();
        for (ToolSettings settings : toolSettings)
        {
            affiliates.addAll(ToolSettingsUtil.buildToolSettingsBundle(settings));
        }
        return affiliates;
    }

    @Override
    public ActionControlBarInfo getActionControlBarInfo(String nodeId)
    {
        final String moduleIdentifier = getAffiliateTypeIdentifier();
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tool_links");
        // For nodeId "n1", the prefix ends with "&nodeId=n1&moduleIdentifier=TOOLS&filterBy=", and
        // each menu item appends "All" or an enum name such as "Course".
        String hrefPrefix = VIEW_NODE_TOOL_URL + "&nodeId=" + nodeId + "&moduleIdentifier=" + moduleIdentifier + "&filterBy=";
        List<ActionControlBarInfo.ActionMenuInfo> menuItems = new ArrayList<ActionControlBarInfo.ActionMenuInfo>();
        // The menu holds four entries in a fixed order: all, content handlers, course,
        // organization.
        menuItems.add(new ActionControlBarInfo.ActionMenuInfo(bundle.getString("manage.tools.filter.all"), hrefPrefix + "All"));
        menuItems.add(new ActionControlBarInfo.ActionMenuInfo(bundle.getString("manage.tools.filter.content"), hrefPrefix + ToolSettings.Type.ContentHandler.name()));
        menuItems.add(new ActionControlBarInfo.ActionMenuInfo(bundle.getString("manage.tools.filter.course"), hrefPrefix + ToolSettings.Type.Course.name()));
        menuItems.add(new ActionControlBarInfo.ActionMenuInfo(bundle.getString("manage.tools.filter.organization"), hrefPrefix + ToolSettings.Type.Organization.name()));
        String menuTitle = bundle.getString("manage.tools.filter.filterby");
        return new ActionControlBarInfo(menuTitle, menuItems);
    }

    @Override
    public void update(NavigationApplicationSetting affiliate, List<Id> contextIds)
    {
        // Copies only the enabled flag from affiliate onto each setting loaded for the contexts,
        // persisting them one at a time.
        for (NavigationApplicationSetting setting : _dao.loadByContextIds(contextIds))
        {
            setting.setEnabled(affiliate.isEnabled());
            _dao.persist(setting);
        }
    }

    private static final String AFFILIATE_TYPE = "TOOLS";
}
