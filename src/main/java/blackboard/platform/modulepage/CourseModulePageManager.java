/*
 * Creating, deleting and editing pages are marked @Transaction, while the three lookups are not. A
 * page can be created from either kind of owner. It can be found or deleted by content id, by
 * course menu entry id or by tab id.
 */
package blackboard.platform.modulepage;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.navigation.CourseToc;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Creates, edits and removes module pages of courses: a modules tab reached from a content item or course menu entry.
 */
public interface CourseModulePageManager
{
  /**
   * One createPage overload per owner type, matching the two public constructors of
   * CourseModulePage.
   */
  @Transaction
  CourseModulePage createPage(Content content, boolean isPersonalizable) throws PersistenceException, ValidationException;

  @Transaction
  CourseModulePage createPage(CourseToc toc, boolean isPersonalizable) throws PersistenceException, ValidationException;

  @Transaction
  void deletePageByContentId(Id contentId) throws PersistenceException;

  @Transaction
  void deletePageByCourseTocId(Id courseTocId) throws PersistenceException;

  @Transaction
  void deletePageByTabId(Id tabId) throws PersistenceException;

  @Transaction
  void editPageProperties(CourseModulePage cmp) throws PersistenceException, ValidationException;

  CourseModulePage getPageByContentId(Id contentId) throws PersistenceException;

  CourseModulePage getPageByCourseTocId(Id courseTocId) throws PersistenceException;

  CourseModulePage getPageByTabId(Id tabId) throws PersistenceException;
}
