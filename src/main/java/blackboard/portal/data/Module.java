package blackboard.portal.data;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;

/**
 * Attribute keys used here must match the names in ModuleDef, since those strings are the
 * persisted attribute names.
 */
public class Module extends BbObject
{

    private static final long serialVersionUID = 8730971876823661695L;
    public static final DataType DATA_TYPE = new DataType(Module.class);

    public static final String RESOURCE_BUNDLE = "module";

    /**
     * Bit flags combined in the AvailabilityMask attribute; each needs its own bit, so a new
     * constant must use 0x4 and up.
     */
    private static enum AvailabilityMask
    {
        COURSE(0x1), 
        ORG(0x2);
        
        private int _value;
        
        private AvailabilityMask(int value)
        {
            _value = value;
        }
        
        public int getValue()
        {
            return _value;
        }
    }
    
    /**
     * default constructor
     */
    public Module()
    {
        // Every attribute gets an initial value so the getSafe accessors and persistence find each
        // key present.
        _bbAttributes.setBoolean("AdminInd", true);
        _bbAttributes.setBoolean("AllowPersonalization", true);

        _bbAttributes.setBoolean("DeletableInd", true);
        _bbAttributes.setString("Description", "");
        _bbAttributes.setString("ShortName", "");
        _bbAttributes.setBbEnum("TextFormat", blackboard.base.FormattedText.Type.HTML);

        _bbAttributes.setBoolean("DetachableInd", false);
        // Stored under DisplayTitleInd but read and written as the hide title flag, so true hides
        // the title.
        _bbAttributes.setBoolean("DisplayTitleInd", false);
        _bbAttributes.setBoolean("EnabledInd", false);
        _bbAttributes.setString("ExtRef", null);
        _bbAttributes.setBoolean("InstallAvailable", true);
        _bbAttributes.setString("ModuleTypeExtRef", null);
        _bbAttributes.setId("PlugInId", Id.UNSET_ID);              
        _bbAttributes.setString("Title", "");
        _bbAttributes.setInteger("SortPriority", 0);
        _bbAttributes.setBoolean("UserAddableInd", false);

        _bbAttributes.setBbObject("PortalExtraInfo");

        _bbAttributes.setBoolean("ManageableInd", true);

        _bbAttributes.setBoolean("AsyncInd", false);
        _bbAttributes.setBoolean("AllowAsyncInd", true);
        // Zero means available in neither courses nor orgs until a setter adds a bit.
        _bbAttributes.setInteger("AvailabilityMask", 0);

        _bbAttributes.setObject("ModuleDisplayCriteria");
    }

    /**
     * Get the plug-in id associated with the Module.
     * 
     * @return plugin id
     */
    public Id getPlugInId()
    {
        return _bbAttributes.getSafeId("PlugInId");
    }

    /** 
     * Set the plug in id associated with the module.
     * @param strPlugInId
     */
    public void setPlugInId(Id strPlugInId)
    {
        _bbAttributes.setId("PlugInId", strPlugInId);
    }

    /**
     * Get the extRef associated with the module. The extRef for a module is typically used to distinguish it from other modules 
     * that use the same plugin. Typically, the extRef values are set when an instance of a plugin 
     * (e.g. a module) is added.
     * 
     * @return the plug-in extRef
     */
    public String getExtRef()
    {
        return _bbAttributes.getSafeString("ExtRef");
    }

    /**
     * Set the extRef associated with the module
     * 
     * @param sExtRef The extRef to be set.
     */
    public void setExtRef(String sExtRef)
    {
        _bbAttributes.setString("ExtRef", sExtRef);
    }

    /**
     * Get the moduleTypeExtRef associated with the module (e.g. the moduleTypeExtRef of the module 
     * type this module belongs to)
     * 
     * @return the module type extRef
     */
    public String getModuleTypeExtRef()
    {
        return _bbAttributes.getSafeString("ModuleTypeExtRef");
    }

    /**
     * Set the moduleTypeExtRef associated with the module 
     * 
     * @param sModuleTypeExtRef The moduleTypeExtRef to be set.
     */
    public void setModuleTypeExtRef(String sModuleTypeExtRef)
    {
        _bbAttributes.setString("ModuleTypeExtRef", sModuleTypeExtRef);
    }

    /**
     * Get the information about the portlet's visibility on the various portal pages.
     * 
     * @return BbPortalExtraInfo
     */
    public PortalExtraInfo getPortalExtraInfo()
    {
        return (PortalExtraInfo) _bbAttributes.getBbObject("PortalExtraInfo");
    }

    /**
     * Set the portlet's visibility on the various portal pages.
     * 
     * @param portalExtraInfo PortalExtraInfo
     */
    public void setPortalExtraInfo(PortalExtraInfo portalExtraInfo)
    {
        _bbAttributes.setBbObject("PortalExtraInfo", portalExtraInfo);
    }

    /**
     * @return Whether or not this module is enabled.
     */
    public boolean getEnabledInd()
    {
        return _bbAttributes.getSafeBoolean("EnabledInd");
    }

    /**
     * @return Whether display title to be hidden.
     */
    public boolean getHideTitleInd()
    {
        return _bbAttributes.getSafeBoolean("DisplayTitleInd");
    }

    /** 
     * Set to true if the module needs to be enabled.
     * @param bEnabledInd
     */
    public void setEnabledInd(boolean bEnabledInd)
    {
        _bbAttributes.setBoolean("EnabledInd", bEnabledInd);
    }

    /**
     *  user addable
     *  @return Whether or not this module is user addable.
     */
    public boolean getUserAddableInd()
    {
        return _bbAttributes.getSafeBoolean("UserAddableInd");
    }

    /**
     *  Set to true if this module needs to be User addable.
     * @param bUserAddableInd
     */
    public void setUserAddableInd(boolean bUserAddableInd)
    {
        _bbAttributes.setBoolean("UserAddableInd", bUserAddableInd);
    }

    /**
     * Whether this module can be deleted.
     * @return boolean indicating if deleteable
     */
    public boolean getDeletableInd()
    {
        return _bbAttributes.getSafeBoolean("DeletableInd");
    }

    /**
     *  Set to true if this module is deletable
     * @param bDeletableInd
     */
    public void setDeletableInd(boolean bDeletableInd)
    {
        _bbAttributes.setBoolean("DeletableInd", bDeletableInd);
    }

    /**
     *  Whether this module is detachable.
     * @return boolean indicating if this module is detachable
     */
    public boolean getDetachableInd()
    {
        return _bbAttributes.getSafeBoolean("DetachableInd");
    }

    /**
     *  Set to true if this module is detachable
     * @param bDetachableInd
     */
    public void setDetachableInd(boolean bDetachableInd)
    {
        _bbAttributes.setBoolean("DetachableInd", bDetachableInd);
    }

    /**
     * Checks if the module is available for installation
     * @return boolean indicating the installation flag
     */
    public boolean getInstallAvailable()
    {
        return _bbAttributes.getSafeBoolean("InstallAvailable");
    }

    /**
     *  Set to true if the module is available for installation
     * @param bInstallAvailable
     */
    public void setInstallAvailable(boolean bInstallAvailable)
    {
        _bbAttributes.setBoolean("InstallAvailable", bInstallAvailable);
    }

    /**
     *  Whether this is an admin module. 
     * @return Whether or not this is an admin module.
     */
    public boolean getAdminInd()
    {
        return _bbAttributes.getSafeBoolean("AdminInd");
    }

    /**
     *  Set to true if this is an admin module
     * @param bAdminInd
     */
    public void setAdminInd(boolean bAdminInd)
    {
        _bbAttributes.setBoolean("AdminInd", bAdminInd);
    }

    /**
     *  persistent title.
     *  @return The title of the module, not using a language pack to look it up
     */
    public String getPersistentTitle()
    {
        return _bbAttributes.getSafeString("Title");
    }

    /**
     * Returns translated (if available) title of module
     * @return The title of the module translated to the current locale
     */
    public String getTitle()
    {
        // Localized plug-ins look the title up in the plug-in's own bundle; all others use the module bundle.
        Id plugInId = getPlugInId();
        // The reference comparison works only because an unset Id is the shared Id.UNSET_ID
        // instance; an equal but distinct unset Id would reach the plug-in lookup.
        if ( plugInId != Id.UNSET_ID )
        {
            PlugInManager plgMgr = PlugInManagerFactory.getInstance();
            if ( plgMgr.isPlugInLocalized( plugInId ) )
                return LocalizationUtil.getBundleString( "common", getPersistentTitle(), plugInId );
        }
        String persistentTitle = getPersistentTitle();
        // Otherwise the stored title is a key into the module bundle.
        return LocalizationUtil.getBundleString( RESOURCE_BUNDLE, persistentTitle );
    }

    /**
     *  Set the title
     * @param strTitle
     */
    public void setTitle(String strTitle)
    {
        _bbAttributes.setString("Title", strTitle);
    }

    /**
     *  Descriptions (persistent desc - a convenient method to avoid making up new bundle entries for this)
     *  @return A description of this module which is not contained in a message bundle.
     *  @deprecated    Use {@link #getPersistentDescriptionFormatted()} 
     */
    @Deprecated
    public String getPersistentDescription()
    {
        return _bbAttributes.getSafeString("Description");
    }
    
    /**
     * Obtains the persistent description for this module as well as the text format of the
     * description. Note that the formatted text object always returns an empty string instead of
     * null for the text whenever the description is not set.
     * 
     * @return The description of this module object which is not contained in a message bundle,
     *     returned as a formatted text object.
     */
    public FormattedText getPersistentDescriptionFormatted()
    {
    	String desc = getPersistentDescription();
    	FormattedText.Type type = (FormattedText.Type)_bbAttributes.getBbEnum("TextFormat");
    	// An empty description is reported as smart text whatever format was stored.
    	if(StringUtil.isEmpty(desc)) type = FormattedText.Type.SMART_TEXT;
    	return new FormattedText(desc,type);
    }

    /**
     *  Returns translated (if available) description of module
     * @return The description of the module translated to the current locale
     *  @deprecated    Use {@link #getDescriptionFormatted()} 
     */
    @Deprecated
    public String getDescription()
    {
        // Same lookup as getTitle().
        Id plugInId = getPlugInId();
        if ( plugInId != Id.UNSET_ID )
        {
            PlugInManager plgMgr = PlugInManagerFactory.getInstance();
            if ( plgMgr.isPlugInLocalized( plugInId ) )
                return LocalizationUtil.getBundleString( "common", getPersistentDescription(), plugInId );
        }
        return LocalizationUtil.getBundleString( RESOURCE_BUNDLE, getPersistentDescription() ); 
    }
    
    /**
     * Obtains the description for this module as well as the text format of the description. Note
     * that the formatted text object always returns an empty string instead of null for the text 
     * whenever the description is not set.
     * 
     * @return The description of this module object, returned as a formatted text object.
     */
    public FormattedText getDescriptionFormatted()
    {
    	// The description may already be localized here, so its emptiness decides the format, not
    	// the stored text.
    	String desc = getDescription(); 
    	FormattedText.Type type = (FormattedText.Type)_bbAttributes.getBbEnum("TextFormat");
    	if(StringUtil.isEmpty(desc)) type = FormattedText.Type.SMART_TEXT;
    	return new FormattedText(desc,type);
    }

    /**
     * Set the description. (persistent desc)
     * @param strDescription The description to be set.
     * @deprecated     Use {@link #setDescription(FormattedText)} 
     */
    @Deprecated
    public void setDescription(String strDescription)
    {
        _bbAttributes.setString("Description", strDescription);
        // The plain String setter always resets the format to HTML, overwriting any format set
        // earlier.
        _bbAttributes.setBbEnum("TextFormat", FormattedText.Type.HTML);
    }

    /**
     * Set the description. (persistent desc)
     * @param description The FormattedText description to be set.
     */
     public void setDescription(FormattedText description)
    {
        // A null argument throws here before either attribute is changed.
        _bbAttributes.setString("Description", description.getText());
        _bbAttributes.setBbEnum("TextFormat", description.getType());
    }
    /**
     * @return returns the sort priority.
     */
    public int getSortPriority()
    {
        return _bbAttributes.getSafeInteger("SortPriority");
    }

    /** 
     * sets the sort priority
     * @param val
     */
    public void setSortPriority(int val)
    {
        _bbAttributes.setInteger("SortPriority", val);
    }

    /** 
     * Set whether the title is hidden
     * @param val
     */
    public void setHideTitleInd(boolean val)
    {
        _bbAttributes.setBoolean("DisplayTitleInd", val);
    }

    /** 
     * Allow module personalization
     * @param val
     */
    public void setAllowPersonalization(boolean val)
    {
        _bbAttributes.setBoolean("AllowPersonalization", val);
    }

    /**
     * Checks if the module is allowed to personalize
     * @return boolean indicating if the module is allowed for personalization
     */
    public boolean getAllowPersonalization()
    {
        return _bbAttributes.getSafeBoolean("AllowPersonalization");
    }

    /** 
     * short name
     * @param strShortName
     */
    public void setShortName(String strShortName)
    {
        _bbAttributes.setString("ShortName", strShortName);
    }

    /**
     * shortname
     * @return the shortname of the module
     */
    public String getShortName()
    {
        // The stored short name is used as a bundle key, so there is no raw accessor for it.
        return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, _bbAttributes.getSafeString("ShortName"));
    }

    /**
     * Can this module appear in the manage portlet page?
     * @return boolean indicating flag
     */
    public boolean getManageableInd()
    {
        return  _bbAttributes.getSafeBoolean("ManageableInd");
    }

    /**
     * Sets the flag to indicate whether this module can be managed
     * @param val boolean val
     */
    public void setManageableInd(boolean val)
    {
        _bbAttributes.setBoolean("ManageableInd", val);
    }

    /**
     * Does this portlet ignore ajax requests? 
     * @return boolean indicating if ajax requests need to be ignored
     */
    public boolean getAsyncInd()
    {
        return _bbAttributes.getSafeBoolean("AsyncInd");
    }

    /**
     * Should this portlet ignore ajax requests?
     * @param val
     */
    public void setAsyncInd(boolean val)
    {
        _bbAttributes.setBoolean("AsyncInd", val);
    }

    /**
     * Is tool allowed to be rendered asynchronously?
     * @return boolean indicating if asynch ops are allowed.
     */
    public boolean isAllowAsyncInd() 
    {
        return  _bbAttributes.getSafeBoolean("AllowAsyncInd");
    }

    /**
     * set allow async indicator
     * @param val
     */
    public void setAllowAsyncInd( boolean val )
    {
        _bbAttributes.setBoolean("AllowAsyncInd", val  );
    }
    
    /**
     * Is this module available in a course?
     * @return boolean flag indicating if it's available
     */
    public boolean getAvailableCourseInd()
    {
        // Example: mask 3 gives true for both course and org; mask 2 gives false here.
        return (_bbAttributes.getSafeInteger("AvailabilityMask") & AvailabilityMask.COURSE.getValue()) > 0;
    }
    
    /**
     * Should this module be available in a course?
     * @param val
     */
    public void setAvailableCourseInd(boolean val)
    {
        if (val)
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") | AvailabilityMask.COURSE.getValue());
        else
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") & ~AvailabilityMask.COURSE.getValue());
    }
    
    /**
     * Is this module available in an org?
     * @return boolean flag indicating if it's available
     */
    public boolean getAvailableOrgInd()
    {
        return (_bbAttributes.getSafeInteger("AvailabilityMask") & AvailabilityMask.ORG.getValue()) > 0;
    }
    
    /**
     * Should this module be available in an org?
     * @param val
     */
    public void setAvailableOrgInd(boolean val)
    {
        if (val)
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") | AvailabilityMask.ORG.getValue());
        else
            _bbAttributes.setInteger("AvailabilityMask", _bbAttributes.getSafeInteger("AvailabilityMask") & ~AvailabilityMask.ORG.getValue());
    }
    
    /**
     * Returns the modules display criteria object (for learning modules.)
     * @return The display criteria object of this module.
     */
    public ModuleDisplayCriteria getModuleDisplayCriteria()
    {
        return (ModuleDisplayCriteria)_bbAttributes.getObject("ModuleDisplayCriteria");
    }
    
    /**
     * Sets the modules display criteria object (for learning modules.)
     * @param mdc
     */
    public void setModuleDisplayCriteria(ModuleDisplayCriteria mdc)
    {
        _bbAttributes.setObject("ModuleDisplayCriteria", mdc);
    }
    
    /**
     * DataType for this Modules.
     * @return the DataType for Modules.
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

}
