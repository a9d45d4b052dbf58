package blackboard.portal.servlet;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.plugin.PlugInModuleFilter;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleDisplayCriteria;
import blackboard.portal.data.ModuleLayout;
import blackboard.portal.data.ModuleType;
import blackboard.util.CalendarUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for rendering a Portal module. Holds the module, its type and
 * its layout, and decides whether the module should be displayed.
 */
public abstract class ModuleClass
{
    private ModuleLayout _moduleLayout = null;
    private Module _module = null;
    private ModuleType _moduleType = null;

    public ModuleLayout getModuleLayout()
    {
        return _moduleLayout;
    }

    public void setModuleLayout(ModuleLayout moduleLayout)
    {
        _moduleLayout = moduleLayout;
    }

    public Module getModule()
    {
        return _module;
    }

    public void setModule(Module module)
    {
        _module = module;
    }

    public ModuleType getModuleType()
    {
        return _moduleType;
    }

    public void setModuleType(ModuleType moduleType)
    {
        _moduleType = moduleType;
    }

    /**
     * A module is personalizable only when its type has a non-empty edit JSP and the module allows
     * personalization. The module type and module must both be set first.
     */
    public boolean isPersonalizable()
    {
        ModuleType mt = getModuleType();
        Module m = getModule();
        return !mt.getEditJsp().equals("") && m.getAllowPersonalization();
    }

    /**
     * Render the module.
     * @throws IOException
     * @throws ServletException
     */
    public abstract void displayModuleBody(ServletContext ctx,
        ServletRequest req, ServletResponse res) throws IOException,
        ServletException;

    /**
     * Writes out a "Please wait" message while the module is loading;
     * does nothing by default.
     * @throws IOException 
     */
    public void displayPleaseWait(ServletContext ctx, ServletRequest req, ServletResponse res, String tabId) throws IOException
    {
    }

    /**
     * Returns a String containing the JavaScript which would otherwise be written to
     * the response in displayPleaseWait().
     * @throws IOException 
     */
    public String getPleaseWait(ServletContext ctx, HttpServletRequest req, HttpServletResponse res, String tabId) throws IOException
    {
        return "";
    }

    /**
     * Get the output of the processing of a Portal Module.
     * @throws IOException
     * @throws ServletException
     */
    public abstract String getModuleBody(ServletContext ctx,
        HttpServletRequest req, HttpServletResponse res) throws IOException,
        ServletException;

    /**
     * @return true if the module should be shown.
     */
    @SuppressWarnings("deprecation")
	public boolean shouldDisplay()
    {
        // Any registered plug-in filter can hide the module, and the first one that does settles
        // the answer. Plug-in filters are checked before the module's display dates.
        Collection<PlugInModuleFilter> pFilters = ExtensionRegistryFactory.getInstance().getExtensions(
            "blackboard.platform.pluginModuleFilter", true);
        Iterator<PlugInModuleFilter> itr = pFilters.iterator();
        while (itr.hasNext())
        {
            PlugInModuleFilter pFilter = itr.next();
            if (pFilter.shouldHideModule(_moduleLayout, _module, _moduleType))
                return false;
        }
        ModuleDisplayCriteria mdc = _module.getModuleDisplayCriteria();
        // A module with no display criteria has no date window and is always shown once the
        // plug-in filters pass.
        if (mdc == null)
            return true;
        return CalendarUtil.isCurrentInDateRange(mdc.getStartDate(), mdc.getEndDate());
    }
}
