/*
 * Creates, edits, looks up and deletes course module pages. Each page is a course-scoped Modules
 * tab owned by either a Content item or a CourseToc entry. A Link row ties them, with the owner as
 * referrer and the tab as referred-to; lookups follow it in either direction, and deletes remove
 * owner, link and tab together. Creation persists the owner, creates the tab, sets its layout
 * family to two columns with the personalization flag, and widens both default-layout columns
 * before writing the link. The methods that write are marked @Transaction.
 */
package blackboard.platform.modulepage.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.Tab;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.CourseTocDbPersister;
import blackboard.platform.modulepage.CourseModulePage;
import blackboard.platform.modulepage.CourseModulePageManager;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.persist.LayoutDbLoader;
import blackboard.portal.persist.LayoutDbPersister;
import blackboard.portal.persist.LayoutFamilyDbLoader;
import blackboard.portal.persist.LayoutFamilyDbPersister;

import java.util.List;

public class CourseModulePageManagerImpl implements CourseModulePageManager {

  /**
   * The content is persisted first so it has an id for the link's referrer. The tab is created
   * next because the layout family and default layout are looked up by tab id.
   */
  @Override
  @Transaction
  public CourseModulePage createPage(Content content, boolean isPersonalizable) throws PersistenceException, ValidationException {
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    TabManager tabManager = TabManagerFactory.getInstance();
    LayoutFamilyDbLoader layoutFamilyLoader = LayoutFamilyDbLoader.Default.getInstance();
    LayoutFamilyDbPersister layoutFamilyPersister = LayoutFamilyDbPersister.Default.getInstance();
    contentPersister.persist(content);
    Tab t = new Tab();
    t.setCourseId(content.getCourseId());
    t.setLabel(content.getTitle());
    t.setScope(Tab.Scope.COURSE);
    t.setType(Tab.Type.MODULES);
    tabManager.createTab(t);
    // The layout family is loaded, not created, here, so it must already exist once createTab
    // returns.
    LayoutFamily lf = layoutFamilyLoader.loadByTabId(t.getId());
    lf.setCustomizableInd(isPersonalizable);
    lf.setLayoutFamilyType(LayoutFamily.Type.LAYOUT_2COL);
    layoutFamilyPersister.persist(lf);
    Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(t.getId());
    // Both columns get the same default two-column width.
    layout.setContentColumn1(Layout.DEFAULT_2_COLUMN_WIDTH);
    layout.setContentColumn2(Layout.DEFAULT_2_COLUMN_WIDTH);
    LayoutDbPersister.Default.getInstance().persist(layout);
    Link l = new Link();
    l.setIsAvailable(true);
    l.setReferredToId(t.getId());
    l.setReferredToType(Link.ReferredToType.MODULE_PAGE);
    l.setReferrerId(content.getId());
    l.setReferrerType(Link.ReferrerType.CONTENT);
    linkPersister.persist(l);
    // The returned page carries the owner, the new link, the tab id and the updated layout family.
    return new CourseModulePage(content, l, t.getId(), lf);
  }

  /**
   * Same steps as the Content overload. It differs only in the owner: the tab label comes from the
   * TOC label, the persister is Default_2 and the link's referrer type is COURSE_TOC.
   */
  @Override
  @Transaction
  public CourseModulePage createPage(CourseToc toc, boolean isPersonalizable) throws PersistenceException, ValidationException {
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    TabManager tabManager = TabManagerFactory.getInstance();
    LayoutFamilyDbLoader layoutFamilyLoader = LayoutFamilyDbLoader.Default.getInstance();
    LayoutFamilyDbPersister layoutFamilyPersister = LayoutFamilyDbPersister.Default.getInstance();
    tocPersister.persist(toc);
    Tab t = new Tab();
    t.setCourseId(toc.getCourseId());
    t.setLabel(toc.getLabel());
    t.setScope(Tab.Scope.COURSE);
    t.setType(Tab.Type.MODULES);
    tabManager.createTab(t);
    LayoutFamily lf = layoutFamilyLoader.loadByTabId(t.getId());
    lf.setCustomizableInd(isPersonalizable);
    lf.setLayoutFamilyType(LayoutFamily.Type.LAYOUT_2COL);
    layoutFamilyPersister.persist(lf);
    Layout layout = LayoutDbLoader.Default.getInstance().loadDefaultByTabId(t.getId());
    layout.setContentColumn1(Layout.DEFAULT_2_COLUMN_WIDTH);
    layout.setContentColumn2(Layout.DEFAULT_2_COLUMN_WIDTH);
    LayoutDbPersister.Default.getInstance().persist(layout);
    Link l = new Link();
    l.setIsAvailable(true);
    l.setReferredToId(t.getId());
    l.setReferredToType(Link.ReferredToType.MODULE_PAGE);
    l.setReferrerId(toc.getId());
    l.setReferrerType(Link.ReferrerType.COURSE_TOC);
    linkPersister.persist(l);
    return new CourseModulePage(toc, l, t.getId(), lf);
  }

  /**
   * Needs a CONTENT link for this id. The tab is deleted first, then the content, then the link.
   */
  @Override
  @Transaction
  public void deletePageByContentId(Id contentId) throws PersistenceException {
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    TabManager tabManager = TabManagerFactory.getInstance();
    Link l = linkLoader.loadByReferrerIdAndType(contentId, Link.ReferrerType.CONTENT);
    tabManager.deleteById(l.getReferredToId());
    contentPersister.deleteById(contentId);
    linkPersister.deleteById(l.getId());
  }

  /**
   * Needs a COURSE_TOC link for this id. The order differs from the content case: TOC entry, then
   * link, then tab.
   */
  @Override
  @Transaction
  public void deletePageByCourseTocId(Id courseTocId) throws PersistenceException {
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    TabManager tabManager = TabManagerFactory.getInstance();
    Link l = linkLoader.loadByReferrerIdAndType(courseTocId, Link.ReferrerType.COURSE_TOC);
    tocPersister.deleteById(courseTocId);
    linkPersister.deleteById(l.getId());
    tabManager.deleteById(l.getReferredToId());
  }

  @Override
  @Transaction
  public void deletePageByTabId(Id tabId) throws PersistenceException {
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
    TabManager tabManager = TabManagerFactory.getInstance();
    // Takes the first MODULE_PAGE link pointing at the tab; an empty result makes get(0) throw.
    Link l = ((List<Link>)linkLoader.loadByReferredToIdAndType(tabId, Link.ReferredToType.MODULE_PAGE)).get(0);
    // Any referrer type other than CONTENT is treated as a TOC entry.
    if (l.getReferrerType() == Link.ReferrerType.CONTENT) {
      contentPersister.deleteById(l.getReferrerId());
    } else {
      tocPersister.deleteById(l.getReferrerId());
    }
    linkPersister.deleteById(l.getId());
    tabManager.deleteById(tabId);
  }

  /**
   * Persists the page's layout family first. It then saves the owner and copies its title or label
   * onto the tab so the tab name follows the owner. For an owner type outside both cases only the
   * layout family work happens.
   */
  @Override
  @Transaction
  public void editPageProperties(CourseModulePage cmp) throws PersistenceException, ValidationException {
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    CourseTocDbPersister tocPersister = CourseTocDbPersister.Default_2.getInstance();
    TabManager tabManager = TabManagerFactory.getInstance();
    Tab t = tabManager.loadById(cmp.getTabId());
    LayoutFamilyDbPersister layoutFamilyPersister = LayoutFamilyDbPersister.Default.getInstance();
    LayoutFamily layoutFamily = cmp.getLayoutFamily();
    layoutFamilyPersister.persist(layoutFamily);
    // Once personalization is turned off, the personalized layouts of the family are deleted,
    // leaving only the default.
    if(!layoutFamily.getCustomizableInd())
    {
      LayoutDbPersister.Default.getInstance().deletePersonalizedByLayoutFamilyId(layoutFamily.getId());
    }
    // The tab is reloaded by id above so only its label is changed before updateTab.
    switch (cmp.getOwnerType()) {
      case CONTENT:
        contentPersister.persist(cmp.getContent());
        t.setLabel(cmp.getContent().getTitle());
        tabManager.updateTab(t);
        break;
      case COURSE_TOC:
        tocPersister.persist(cmp.getCourseToc());
        t.setLabel(cmp.getCourseToc().getLabel());
        tabManager.updateTab(t);
        break;
    }
  }

  /**
   * Loads the content, then the CONTENT link for it, and uses the link's referred-to id as the tab
   * id for the layout family lookup.
   */
  @Override
  public CourseModulePage getPageByContentId(Id contentId) throws PersistenceException {
    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    LayoutFamilyDbLoader layoutFamilyLoader = LayoutFamilyDbLoader.Default.getInstance();
    Content c = contentLoader.loadById(contentId);
    Link l = linkLoader.loadByReferrerIdAndType(contentId, Link.ReferrerType.CONTENT);
    LayoutFamily lf = layoutFamilyLoader.loadByTabId(l.getReferredToId());
    return new CourseModulePage(c, l, l.getReferredToId(), lf);
  }

  /**
   * Mirrors the content lookup, starting from the TOC entry and its COURSE_TOC link.
   */
  @Override
  public CourseModulePage getPageByCourseTocId(Id courseTocId) throws PersistenceException {
    CourseTocDbLoader tocDbLoader = CourseTocDbLoader.Default.getInstance();
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    LayoutFamilyDbLoader layoutFamilyLoader = LayoutFamilyDbLoader.Default.getInstance();
    CourseToc toc = tocDbLoader.loadById(courseTocId);
    Link l = linkLoader.loadByReferrerIdAndType(courseTocId, Link.ReferrerType.COURSE_TOC);
    LayoutFamily lf = layoutFamilyLoader.loadByTabId(l.getReferredToId());
    return new CourseModulePage(toc, l, l.getReferredToId(), lf);
  }
  
  /**
   * Returns null when no MODULE_PAGE link points at the tab. When several do, the first one
   * decides the owner. The layout family is loaded before the links, even when null is returned.
   */
  @Override
  public CourseModulePage getPageByTabId(Id tabId) throws PersistenceException {
    CourseModulePage result = null;
    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    CourseTocDbLoader tocDbLoader = CourseTocDbLoader.Default.getInstance();
    LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
    LayoutFamilyDbLoader layoutFamilyLoader = LayoutFamilyDbLoader.Default.getInstance();
    LayoutFamily lf = layoutFamilyLoader.loadByTabId(tabId);
    List<Link> links = linkLoader.loadByReferredToIdAndType(tabId, Link.ReferredToType.MODULE_PAGE);
    
    if(links != null && links.size() > 0)
    {
      Link l = links.get(0);
    
      if (l.getReferrerType() == Link.ReferrerType.CONTENT)
      {
        Content c = contentLoader.loadById(l.getReferrerId());
        result =  new CourseModulePage(c, l, tabId, lf);
      }
      else
      {
        CourseToc toc = tocDbLoader.loadById(l.getReferrerId());
        result =  new CourseModulePage(toc, l, tabId, lf);
      }
    }
    return result;
  }

}
