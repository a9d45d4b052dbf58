/*
 * Declares the menu-building operations for design templates rather than courses. Each create
 * method takes a template uid string instead of a course Id and returns a DesignTemplateCourseToc.
 * The remaining methods load, remove, reposition, rename and persist entries, and fetch an entry's
 * NavigationApplication. Unlike the course menu contract, there is no course-link entry, no
 * availability toggle and no entry point.
 */
package blackboard.platform.coursemenu;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.data.navigation.DesignTemplateCourseTocItem;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Contract of {@link blackboard.platform.coursemenu.impl.DesignTemplateCourseTocManagerImpl}.
 */
public interface DesignTemplateCourseTocManager
{
  public DesignTemplateCourseToc createContentArea(String templateUid, String name, boolean enabled) throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc createDivider(String templateUid) throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc createExternalLink(String templateUid, String name, boolean enabled, String url) throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc createModulePage(String templateUid, String name, boolean enabled) throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc createBlankPage(String templateUid, String name, boolean enabled) throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc createSubHeader(String templateUid, String name) throws ValidationException, PersistenceException;

  public DesignTemplateCourseToc createToolLink(String templateUid, String name, boolean enabled, String toolId) throws ValidationException, PersistenceException;

  /**
   * loadToc takes a String id while removeToc takes an Id. loadTocs and loadTocItems take the
   * typed DesignTemplate.TemplateUid, not the plain String that the create methods take.
   */
  public DesignTemplateCourseToc loadToc(String tocId) throws PersistenceException;

  public List<DesignTemplateCourseToc> loadTocs(DesignTemplate.TemplateUid templateUid) throws PersistenceException;

  public List<DesignTemplateCourseTocItem> loadTocItems(DesignTemplate.TemplateUid templateUid) throws PersistenceException;

  public void removeToc(Id tocId) throws PersistenceException;

  /**
   * Like the course-level reposition, this names the item by a String id, carries a timestamp and
   * declares the broad Exception besides ConcurrentModificationException.
   */
  public void repositionDesignTemplateCourseToc(String itemId, int newPosition, long timestamp) throws ConcurrentModificationException, Exception;

  /**
   * Besides PersistenceException, this declares the unchecked IllegalArgumentException.
   */
  public NavigationApplication getApplicaton(DesignTemplateCourseToc toc) throws PersistenceException, IllegalArgumentException;

  public void persistToc(DesignTemplateCourseToc toc) throws PersistenceException, ValidationException;

  public void rename(String tocId, String name) throws ValidationException, PersistenceException;
}
