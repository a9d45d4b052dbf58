/*
 * Declares the operations on the entries of a course's menu (CourseToc): listing and removing
 * them, and creating each kind of entry: content area, blank page, module page, tool link, course
 * link, external link, subheader and divider. It also covers changing an entry's availability,
 * position, name and course-link target, and setting the course entry point. Course-level create
 * methods take the course Id and return the new CourseToc. Most operations declare
 * PersistenceException, and many also declare ValidationException.
 */
package blackboard.platform.coursemenu;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Contract of {@link blackboard.platform.coursemenu.impl.CourseTocManagerImpl}.
 */
public interface CourseTocManager
{
  public List<CourseToc> getTocs(Id courseId) throws PersistenceException;

  public void removeToc(Id tocId) throws PersistenceException;

  public CourseToc createContentArea(Id courseId, String name, boolean enabled) throws ValidationException, PersistenceException;

  public CourseToc createBlankPage(Id courseId, String name, boolean enabled) throws ValidationException, PersistenceException;

  public CourseToc createModulePage(Id courseId, String name, boolean enabled) throws ValidationException, PersistenceException;

  /**
   * Takes the tool identifier as a separate field; the overload below takes a CourseToc built
   * beforehand instead.
   */
  public CourseToc createToolLink(Id courseId, String name, boolean enabled, String toolIdentifier) throws ValidationException, PersistenceException;

  public CourseToc createToolLink(CourseToc toc) throws ValidationException, PersistenceException;

  /**
   * The target is given as a pair of strings, an id and a type. modifyCourseLink takes the same
   * pair to retarget the existing entry named by tocId.
   */
  public CourseToc createCourseLink(Id courseId, String name, boolean enabled, String linkedToId, String linkedToType) throws ValidationException, PersistenceException;

  public void modifyCourseLink(String linkedToId, String linkedToType, Id tocId) throws ValidationException, PersistenceException;

  public String getTocAssociatedCourseLinkLocation(CourseToc toc) throws PersistenceException;

  public Link getTocAssociatedCourseLink(Id tocId) throws ValidationException, PersistenceException;

  public CourseToc createExternalLink(Id courseId, String name, boolean enabled, String url) throws ValidationException, PersistenceException;

  public CourseToc createSubHeader(Id courseId, String name) throws ValidationException, PersistenceException;

  public CourseToc createDivider(Id courseId) throws ValidationException, PersistenceException;

  public void toggleTocAvailability(CourseToc toc) throws PersistenceException, ValidationException;

  /**
   * Entries are named by String ids here and in rename, unlike the Id that removeToc takes. The
   * broad Exception clause makes callers handle any checked exception, not only
   * ConcurrentModificationException.
   */
  public void repositionCourseToc(String itemId, int newPosition, long timestamp) throws ConcurrentModificationException, Exception;

  public void updateCourseEntryPoint(Id courseId, Id entryPointCourseTocId) throws ValidationException, PersistenceException;

  public void rename(String tocId, String name) throws ValidationException, PersistenceException;

  public boolean getApplicationGuestAccessibilityInCourse(CourseToc toc) throws PersistenceException;

  public boolean getApplicationObserverAccessibilityInCourse(CourseToc toc) throws PersistenceException;

  public void persistCourseLinkToc(CourseToc toc, Link link) throws PersistenceException, ValidationException;

  /**
   * createFromContent and updateFromContent both take a Content item and return the CourseToc they
   * created or updated.
   */
  public CourseToc createFromContent(Content content) throws ValidationException, PersistenceException;

  public CourseToc updateFromContent(Content content) throws PersistenceException, ValidationException;
}
