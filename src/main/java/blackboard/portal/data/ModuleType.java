/*
 * Describes one kind of portal module: its external reference, title, handler class name, JSP
 * directory and view, edit and admin page names. It also holds creatable and enabled flags, the
 * owning plug-in id and a web-app context. All values live in the inherited attribute map with
 * constructor defaults. getTitle picks its bundle by plug-in: a localized plug-in resolves the
 * stored title in its own "common" bundle, and anything else falls back to the "module_type"
 * bundle.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;

public class ModuleType
    extends BbObject
{

    private static final long serialVersionUID = -9055281532342956594L;

    public static final DataType DATA_TYPE = new DataType(ModuleType.class);

    public ModuleType()
    {
        // Every string starts null except ClassName. Both flags start false and the plug-in id
        // starts unset, which sends getTitle to the module_type bundle.
        _bbAttributes.setString("ExtRef", null);
        _bbAttributes.setString("Title", null);
        // A type keeps this handler class name unless setClassName replaces it.
        _bbAttributes.setString("ClassName", "blackboard.portal.servlet.JspModuleClass");
        _bbAttributes.setString("JspDir", null);
        _bbAttributes.setString("ViewJsp", null);
        _bbAttributes.setString("EditJsp", null);
        _bbAttributes.setString("AdminJsp", null);
        _bbAttributes.setBoolean("UICreatableInd", false);
        _bbAttributes.setBoolean("EnabledInd", false);
        _bbAttributes.setId("PlugInId", Id.UNSET_ID);
        _bbAttributes.setString("WebappContext", null);
    }

    public String getExtRef()
    {
        return _bbAttributes.getSafeString("ExtRef");
    }

    public void setExtRef(final String strExtRef)
    {
        _bbAttributes.setString("ExtRef", strExtRef);
    }

    public Id getPlugInId()
    {
        return _bbAttributes.getSafeId("PlugInId");
    }
    
    public void setPlugInId(final Id id)
    {
        _bbAttributes.setId("PlugInId", id);
    }

    public String getPersistentTitle()
    {
        // The raw stored title, which both branches of getTitle use as the lookup key.
        return _bbAttributes.getSafeString("Title");
    }

    public String getTitle()
    {
	    Id plugInId = this.getPlugInId();
		// Only a type tied to a plug-in can use that plug-in's bundle. An unset id skips the
		// plug-in manager entirely.
		if (plugInId != Id.UNSET_ID)
		{
		     PlugInManager plgMgr = PlugInManagerFactory.getInstance();
		
		    //is this plugin localized?
		    if (plgMgr.isPlugInLocalized(plugInId))
		        return LocalizationUtil.getBundleString("common", this.getPersistentTitle(), plugInId);
		}

    	// Reached when there is no plug-in or the plug-in is not localized.
    	return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle());
    }

    public void setTitle(final String strTitle)
    {
        _bbAttributes.setString("Title", strTitle);
    }
    
    public String getClassName()
    {
        return _bbAttributes.getSafeString("ClassName");
    }

    public void setClassName(final String strClass)
    {
        _bbAttributes.setString("ClassName", strClass);
    }

    public String getJspDir()
    {
        return _bbAttributes.getSafeString("JspDir");
    }

    public void setJspDir(final String strJspDir)
    {
        _bbAttributes.setString("JspDir", strJspDir);
    }

    public String getViewJsp()
    {
        return _bbAttributes.getSafeString("ViewJsp");
    }

    public void setViewJsp(final String strViewJsp)
    {
        _bbAttributes.setString("ViewJsp", strViewJsp);
    }

    public String getEditJsp()
    {
        return _bbAttributes.getSafeString("EditJsp");
    }

    public void setEditJsp(final String strEditJsp)
    {
        _bbAttributes.setString("EditJsp", strEditJsp);
    }

    public String getAdminJsp()
    {
        return _bbAttributes.getSafeString("AdminJsp");
    }

    public void setAdminJsp(final String strAdminJsp)
    {
        _bbAttributes.setString("AdminJsp", strAdminJsp);
    }

    /**
     * Both flags are stored and returned as given. Nothing in this class acts on them.
     */
    public boolean getUICreatableInd()
    {
        return _bbAttributes.getSafeBoolean("UICreatableInd");
    }

    public void setUICreatableInd(final boolean bUICreatableInd)
    {
        _bbAttributes.setBoolean("UICreatableInd", bUICreatableInd);
    }

    public boolean getEnabledInd()
    {
        return _bbAttributes.getSafeBoolean("EnabledInd");
    }

    public void setEnabledInd(final boolean bVal)
    {
        _bbAttributes.setBoolean("EnabledInd", bVal);
    }

    public String getWebappContext()
    {
        // Stored alongside the JSP names. It starts null until setWebappContext is called.
        return _bbAttributes.getSafeString("WebappContext");
    }

    public void setWebappContext(String value)
    {
        _bbAttributes.setString("WebappContext", value);
    }

    public DataType getDataType()
    {
        return DATA_TYPE;
    }
    
    /**
     * Bundle name for titles of types that have no localized plug-in.
     */
    public static final String RESOURCE_BUNDLE = "module_type";    
}
