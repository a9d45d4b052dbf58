package blackboard.platform.contentsystem.service;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.manager.DocumentManager;
import blackboard.platform.contentsystem.manager.PlugInDocumentManager;
import blackboard.platform.contentsystem.manager.SearchManager;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;

/**
 * ContentSystem Service
 *
 */
@PublicAPI
public interface ContentSystemService extends CorePlatformService, SingletonService
{

    public static final String DISABLE_CS_CONVERSION = "disable_cs_conversion";
    /**
     * Shared by URL checks in other classes; changing it alters which links count as content
     * system links.
     */
    public static final String WEBDAV_CONTEXT = "bbcswebdav";
    /**
     * Servlet path form of the context, with the leading separator.
     */
    public static final String WEBDAV_SERVLET_PATH = "/" + WEBDAV_CONTEXT;
    public static final String CS_FILE_SEPARATOR = "/";

    /**
     * Returns the document manager.
     * 
     * @return document manager
     */
    public DocumentManager getDocumentManager();

    /**
     * Returns a security manager for the content system service.
     * 
     * @return SecurityManager for the content system
     */
    public blackboard.platform.contentsystem.manager.SecurityManager getSecurityManager();
    
    /**
     * Returns the search manager
     * @return
     */
    public SearchManager getSearchManager();
    
    /**
     * Returns the plug-in document manager
     * @return
     */
    public PlugInDocumentManager getPlugInDocumentManager();
    
    /**
     * Returns the session document manager
     * @return
     */
    public SessionDocumentManager getSessionDocumentManager();
}
