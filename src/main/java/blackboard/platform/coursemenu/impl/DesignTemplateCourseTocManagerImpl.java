/*
 * Creates, loads, renames, reorders and deletes the menu entries of a course design template. Each
 * create method fills a new DesignTemplateCourseToc with the template uid, a target type and the
 * fields that type needs, then hands it to persistToc and returns that same instance. The class
 * keeps no state of its own: every method fetches the default loader or persister when it is
 * called. Content areas are the only entries checked for duplicate names, both when created and
 * when renamed. isDuplicateContentArea matches the requested name against the bundle text looked
 * up from each existing content area's label.
 */
package blackboard.platform.coursemenu.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.data.navigation.DesignTemplateCourseTocItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.DuplicateNameException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.DesignTemplateCourseTocDbLoader;
import blackboard.persist.navigation.DesignTemplateCourseTocDbPersister;
import blackboard.persist.navigation.NavigationApplicationDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.coursemenu.DesignTemplateCourseTocManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.HostUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class DesignTemplateCourseTocManagerImpl implements DesignTemplateCourseTocManager
{

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createContentArea(java.lang.String, java.lang.String, boolean)
     */
    public DesignTemplateCourseToc createContentArea(String templateUid, String name, boolean enabled)
            throws ValidationException, PersistenceException
    {
        // The duplicate check runs before anything is built or written, so a rejected name leaves
        // the template unchanged.
        if (isDuplicateContentArea(templateUid, name))
        {
            throw new DuplicateNameException("duplicate name: " + name);
        }
        
        DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
        toc.setTemplateUid(templateUid);
        toc.setTargetType(DesignTemplateCourseToc.Target.CONTENT);
        // Content areas and blank pages both use the internal handle "content". They differ only
        // in target type and content handler.
        toc.setInternalHandle("content");
        toc.setLabel(name);
        toc.setIsEnabled(enabled);
        toc.setLaunchInNewWindow(false);
        persistToc(toc);
        return toc;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createDivider(java.lang.String)
     */
    public DesignTemplateCourseToc createDivider(String templateUid) throws ValidationException, PersistenceException
    {
        DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
        toc.setTemplateUid(templateUid);
        toc.setTargetType(DesignTemplateCourseToc.Target.DIVIDER);
        // The label is built from the clock in milliseconds, so each divider gets a distinct label
        // unless two are created in the same millisecond. Dividers set no enabled or new-window
        // flag, so they keep whatever the constructor sets.
        toc.setLabel("divider_" + System.currentTimeMillis());
        persistToc(toc);
        return toc;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createExternalLink(java.lang.String, java.lang.String, boolean, java.lang.String)
     */
    public DesignTemplateCourseToc createExternalLink(String templateUid, String name, boolean enabled, String url)
            throws ValidationException, PersistenceException
    {
        DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
        toc.setTemplateUid(templateUid);
        toc.setTargetType(DesignTemplateCourseToc.Target.URL);
        toc.setUrl(url);
        toc.setLabel(name);
        toc.setIsEnabled(enabled);
        // The new-window flag is the inverse of HostUtil.canBeOpenedInFrame. A URL that cannot be
        // shown in a frame opens in a new window, and any other URL opens in place.
        toc.setLaunchInNewWindow((!HostUtil.canBeOpenedInFrame(url)));
        persistToc(toc);
        return toc;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createModulePage(java.lang.String, java.lang.String, boolean)
     */
    public DesignTemplateCourseToc createModulePage(String templateUid, String name, boolean enabled)
            throws ValidationException, PersistenceException
    {
        DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
        toc.setTemplateUid(templateUid);
        toc.setTargetType(DesignTemplateCourseToc.Target.MODULE);
        toc.setLabel(name);
        toc.setIsEnabled(enabled);
        toc.setLaunchInNewWindow(false);
        persistToc(toc);
        return toc;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createBlankPage(java.lang.String, java.lang.String, boolean)
     */
    public DesignTemplateCourseToc createBlankPage(String templateUid, String name, boolean enabled)
            throws ValidationException, PersistenceException
    {
        DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
        toc.setTemplateUid(templateUid);
        toc.setTargetType(DesignTemplateCourseToc.Target.CONTENT_ITEM);
        // A blank page uses target CONTENT_ITEM with the blank-page content handler, unlike a
        // content area's plain CONTENT target.
        toc.setContentHandler(ContentHandlerInfo.BlankPage.getHandle());
        toc.setInternalHandle("content");
        toc.setLabel(name);
        toc.setIsEnabled(enabled);
        toc.setLaunchInNewWindow(false);
        persistToc(toc);
        return toc;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createSubHeader(java.lang.String, java.lang.String)
     */
    public DesignTemplateCourseToc createSubHeader(String templateUid, String name) throws ValidationException,
            PersistenceException
    {
        DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
        toc.setTemplateUid(templateUid);
        // Sub-headers, like dividers, set no enabled or new-window flag.
        toc.setTargetType(DesignTemplateCourseToc.Target.SUBHEADER);
        toc.setLabel(name);
        persistToc(toc);
        return toc;
    }
	
	/* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#createToolLink(java.lang.String, java.lang.String, boolean, java.lang.String)
     */
    public DesignTemplateCourseToc createToolLink(String templateUid, String name, boolean enabled, String toolId)
    		throws ValidationException, PersistenceException
    {
    	DesignTemplateCourseToc toc = new DesignTemplateCourseToc();
    	toc.setTemplateUid(templateUid);
    	toc.setLabel(name);
    	toc.setIsEnabled(enabled);
    	toc.setTargetType(DesignTemplateCourseToc.Target.APPLICATION);
    	
    	// toolId is turned into an Id of the navigation-application data type. The application
    	// loaded by that Id then leads to its COURSE_ENTRY navigation item.
    	Id toolPk1 = Id.generateId(NavigationApplication.DATA_TYPE, toolId);
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        NavigationApplication app = appLoader.loadById(toolPk1);
        NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
        NavigationItem navItem = navItemLoader.loadByApplicationAndComponentType(app.getApplication(), NavigationItem.ComponentType.COURSE_ENTRY);
    	// The entry stores only the navigation item's internal handle. getApplicaton later follows
    	// the same path in reverse: handle, then navigation item, then application.
    	toc.setInternalHandle(navItem.getInternalHandle());

    	persistToc(toc);
    	return toc;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#loadToc(java.lang.String)
     */
    public DesignTemplateCourseToc loadToc(String tocId) throws PersistenceException
    {
        DesignTemplateCourseTocDbLoader dtLoader = DesignTemplateCourseTocDbLoader.Default.getInstance();
        // The string id is wrapped as an Id of the toc data type before the lookup.
        return dtLoader.loadById(Id.generateId(DesignTemplateCourseToc.DATA_TYPE, tocId));
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#loadTocs(blackboard.data.navigation.DesignTemplate.TemplateUid)
     */
    public List<DesignTemplateCourseToc> loadTocs(DesignTemplate.TemplateUid templateUid) throws PersistenceException
    {
        DesignTemplateCourseTocDbLoader dtLoader = DesignTemplateCourseTocDbLoader.Default.getInstance();
        // The loader receives the raw uid string taken out of the TemplateUid wrapper.
        return dtLoader.loadByTemplateUid(templateUid.getTemplateUid());
    }
    
    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#loadTocItems(blackboard.data.navigation.DesignTemplate.TemplateUid)
     */
    public List<DesignTemplateCourseTocItem> loadTocItems(DesignTemplate.TemplateUid templateUid) throws PersistenceException
    {
        DesignTemplateCourseTocDbLoader dtLoader = DesignTemplateCourseTocDbLoader.Default.getInstance();
        List<DesignTemplateCourseToc> tocs = dtLoader.loadByTemplateUid(templateUid.getTemplateUid());
        // The entries are loaded the same way as in loadTocs and then wrapped one by one by
        // getItems.
        return getItems(tocs);
    }

	/* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#removeToc(blackboard.persist.Id)
     */
    public void removeToc(Id tocId) throws PersistenceException
    {
        DesignTemplateCourseTocDbPersister persister = DesignTemplateCourseTocDbPersister.Default.getInstance();
        persister.deleteById((tocId));
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#repositionDesignTemplateCourseToc(java.lang.String, int, long)
     */
    public void repositionDesignTemplateCourseToc(String itemId, int newPosition, long timestamp)
            throws ConcurrentModificationException, Exception
    {
        // the timestamp is not checked

        DesignTemplateCourseTocDbPersister persister = DesignTemplateCourseTocDbPersister.Default.getInstance();
        // The new position goes straight to the persister. This method adds no check of its own on
        // the id or the position.
        persister.reposition(Id.generateId(DesignTemplateCourseToc.DATA_TYPE, itemId), newPosition);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#getApplicaton(blackboard.data.navigation.DesignTemplateCourseToc)
     */
    public NavigationApplication getApplicaton(DesignTemplateCourseToc toc) throws PersistenceException, IllegalArgumentException
    {
        // Only application entries carry an internal handle that leads to a navigation
        // application. Any other target type is rejected before any database lookup.
        if(!toc.getTargetType().equals(DesignTemplateCourseToc.Target.APPLICATION)){
            throw new IllegalArgumentException("toc's target type must be APPLICATION");
        }
        
        NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
        
        NavigationItem navItem = navItemLoader.loadByInternalHandle(toc.getInternalHandle());
        
        NavigationApplicationDbLoader appLoader = NavigationApplicationDbLoader.Default.getInstance();
        // The application is loaded by the navigation item's application value, not by the Id used
        // in createToolLink.
        NavigationApplication app = appLoader.loadByApplication(navItem.getApplication());
        
        return app;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#persistToc(blackboard.data.navigation.DesignTemplateCourseToc)
     */
    public void persistToc(DesignTemplateCourseToc toc) throws PersistenceException, ValidationException
    {
        DesignTemplateCourseTocDbPersister persister = DesignTemplateCourseTocDbPersister.Default.getInstance();
        // Every create method and rename write through this one method, so a change here affects
        // all of them.
        persister.persist(toc);
    }
    
    /**
     * Returns a new list holding one item per entry, in the loader's order. Null or empty input
     * gives an empty list rather than null.
     */
    private static List<DesignTemplateCourseTocItem> getItems(List<DesignTemplateCourseToc> tocs)
    {
        List<DesignTemplateCourseTocItem> tocItemList = new ArrayList<DesignTemplateCourseTocItem>();
        
        if (tocs == null || tocs.isEmpty())
        {
            return tocItemList;
        }
        
        for (DesignTemplateCourseToc toc : tocs)
        {
            tocItemList.add(new DesignTemplateCourseTocItem(toc));
        }
        return tocItemList;
    }
    
    private boolean isDuplicateContentArea(String templateUid, String name) throws PersistenceException
    {
        // Stored labels are treated as keys into this bundle. The requested name is compared with
        // the resulting text, not with the raw label.
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("design_template_item");
        DesignTemplateCourseTocDbLoader dtLoader = DesignTemplateCourseTocDbLoader.Default.getInstance();
        List<DesignTemplateCourseToc> tocList = dtLoader.loadByTemplateUid(templateUid);
        for (DesignTemplateCourseToc toc : tocList)
        {
            // The comparison uses String.equals, so it is exact and case-sensitive. Entries of any
            // other target type are ignored even if their text matches.
            if (toc.getTargetType().equals(DesignTemplateCourseToc.Target.CONTENT) &&
                    name.equals(bundle.getString(toc.getLabel())))
            {
                // The first match ends the scan; later entries are not examined.
                return true;
            }
        }
        
        return false;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.coursemenu.DesignTemplateCourseTocManager#rename(java.lang.String, java.lang.String)
     */
    public void rename(String tocId, String name) throws ValidationException, PersistenceException
    {
        DesignTemplateCourseToc toc = loadToc(tocId);
        // A name equal to the current raw label skips the duplicate check entirely. Any other name
        // is checked only when the entry is a content area.
        if (!name.equals(toc.getLabel()))
        {
            // if changing the label on a content area, then check for duplicate names
            if (toc.getTargetType().equals(DesignTemplateCourseToc.Target.CONTENT))
            {
                if (isDuplicateContentArea(toc.getTemplateUid(), name))
                {
                    throw new DuplicateNameException("duplicate name: " + name);
                }
            }
        }
        
        // The label is set and persisted even when it is unchanged.
        toc.setLabel(name);
        persistToc(toc);
    }
}
