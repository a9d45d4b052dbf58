package blackboard.portal.data;

import blackboard.data.BbObjectDef;

/**
 * Definitions of persistable Module attributes. 
 */
public interface ModuleDef extends BbObjectDef
{

    /**
     * Whether this is an admin module.
     */
    String ADMIN_IND = "AdminInd";

    /**
     * Whether the tool is allowed to be rendered asynchronously.
     */
    String ALLOW_ASYNC_IND = "AllowAsyncInd";

    /**
     * Flag indicating whether personalization of this module is allowed or disallowed. 
     * If it's true, this module is allowed to personalized. 
     */
    String ALLOW_PERSONALIZATION = "AllowPersonalization";

    /**
     * Flag to indicate whether this module is available in courses or organizations.
     */
    String AVAILABILITY_MASK = "AvailabilityMask";
    
    /**
     * Whether this portlet ignores ajax requests.
     */
    String ASYNC_IND = "AsyncInd";

    /**
     * Whether this module can be deleted.
     */
    String DELETABLE_IND = "DeletableInd";

    /**
     * A brief description.
     */
    String DESCRIPTION = "Description";

    /**
     * Whether this module can be detached.. 
     */
    String DETACHABLE_IND = "DetachableInd";

    /**
     * which decides whether the title is to be hidden.
     */
    String HIDE_TITLE_IND = "DisplayTitleInd";

    /**
     * Whether this module is enabled.
     */
    String ENABLED_IND = "EnabledInd";

    /**
     * External reference distinguishing modules that use the same plug-in.
     */
    String EXT_REF = "ExtRef";

    /**
     * Whether the module is available for installation.
     */
    String INSTALL_AVAILABLE = "InstallAvailable";

    /**
     * The display criteria object for this module.
     */
    String MODULE_DISPLAY_CRITERIA = "ModuleDisplayCriteria";

    /**
     * External reference of the module type this module belongs to.
     */
    String MODULE_TYPE_EXT_REF = "ModuleTypeExtRef";

    /**
     * Id of the plug-in associated with the module.
     */
    String PLUG_IN_ID = "PlugInId";

    /**
     * Information about the portlet's visibility on the portal pages.
     */
    String PORTAL_EXTRA_INFO = "PortalExtraInfo";

    /**
     * This indicates the priority of the tool in relation to other tools
     */
    String SORT_PRIORITY = "SortPriority";

    /**
     * The text's format type.
     */
    String TEXT_FORMAT = "TextFormat";

    /**
     * Title of the module.
     */
    String TITLE = "Title";

    /**
     * Whether this module is addable by user or not.. 
     */
    String USER_ADDABLE_IND = "UserAddableInd";

    /**
     * Shortname for the module
     */
    String SHORT_NAME = "ShortName";

    /**
     * indicates whether the module can appear on the manage portlets page 
     */
    String MANAGEABLE_IND = "ManageableInd";
}
