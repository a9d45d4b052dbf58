/*
 * Declares the course content operations. They cover access checks on content and course areas;
 * loading, saving, removing and repositioning content items; tracking views and setting view
 * modes. Content can also be gathered by content handler name, and files can be attached to
 * content items from local disk or from the content system. Storage failures are declared as
 * PersistenceException on most methods, and the access checks that can refuse declare
 * BbSecurityException.
 */
package blackboard.platform.coursecontent;

import blackboard.data.ValidationException;
import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.coursecontent.impl.GradableCourseContent;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.CourseContentManagerImpl}.
 */
public interface CourseContentManager
{
  /**
   * Takes only a course id; no user or membership is passed, unlike isAllowedReadonlyContentAccess
   * below, which takes the viewer and the course membership.
   */
  public boolean isAllowedToEditContentOrCourseAreas(Id courseId);

  public boolean isAllowedReadonlyContentAccess(Course course, Content content, User viewer, CourseMembership courseMembership) throws PersistenceException;

  public boolean getIsFullPathAvailable(Id contentId, Id userId) throws PersistenceException, KeyNotFoundException;

  public boolean isApplyPartialVisibilityRules(Content content, Course course, User user) throws PersistenceException, BbSecurityException;

  public Content getContent(Id contentId) throws PersistenceException;

  /**
   * Pairs the content id with a course id, unlike getContent, which loads by content id alone and
   * declares only PersistenceException.
   */
  public Content getContentIfContextUserIsAllowedToSeeIt(Id contentId, Id courseId) throws PersistenceException, BbSecurityException, Exception;

  public List<Content> getContents(Id contentId) throws PersistenceException;

  public String getContentHandler(Id contentId);

  /**
   * There are two removals: by id, or by Content with a deleteGrades flag.
   */
  public void removeContent(Id contentId) throws PersistenceException;

  public void removeContent(Content content, boolean deleteGrades) throws PersistenceException;

  /**
   * Takes the item id as a String, the new position and a timestamp, and declares
   * ConcurrentModificationException alongside a bare Exception.
   */
  public void repositionCourseContent(String itemId, int newPosition, long timestamp) throws ConcurrentModificationException, Exception;

  /**
   * Both position corrections return an int; this one takes a parent id and a content item, the
   * next only the former parent id.
   */
  public int correctChildrenPositions(Id parentId, Content content) throws PersistenceException;

  public int correctOriginalParentChildrenPositions(Id originalParentId) throws PersistenceException;

  public List<Content> getAvailableChildren(Id id, Id userId, boolean heavy) throws KeyNotFoundException, PersistenceException;

  /**
   * The four-argument overload adds a synthetic flag.
   */
  public void trackContent(Content content, Id userId, Id courseId);

  public void trackContent(Content content, Id userId, Id courseId, boolean synthetic);

  /**
   * View mode is set course-wide by course id, or from one content item with a cascade flag.
   */
  public void updateAllCourseContentItemsViewMode(Id courseId, String viewMode) throws PersistenceException;

  public void updateContentsViewMode(Id contentId, String viewMode, boolean bCascade) throws PersistenceException;

  /**
   * Gathering by handler name works with one name or a set of names, with flags to keep only
   * available items and only files; the map results are keyed by Id.
   */
  public List<GradableCourseContent> getGradableContentByContentHandlerName(Id courseId, String contentHandlerName, boolean onlyReturnAvailable) throws PersistenceException;

  public Map<Id, Content> getCourseContent(Id courseId, boolean onlyReturnAvailable, boolean onlyReturnFiles, String contentHandlerName) throws PersistenceException;

  public Map<Id, Content> getCourseContent(Id courseId, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles) throws PersistenceException;

  public Map<Id, Content> getChildrenOfCourseTocWithContentLinkTargetType( CourseToc toc, Set<String> contentHandlerNamesSet, boolean onlyReturnAvailable, boolean onlyReturnFiles) throws PersistenceException;

  /**
   * Validating the destination folder is declared on its own, throwing FileSystemException, so it
   * can run before a local file is attached there.
   */
  public void validateDestForAttachingLocalFileAsContentFile(String destinationCSFolder) throws FileSystemException;

  /**
   * Each attach method has an overload without the ContentFile.Action argument; the local-file
   * variants also take a target folder and an IDocumentManager duplicate-file handling choice.
   */
  public ContentFile addAttachedLocalFileAsContentFile(Content content, File localFile, String targetCSFolder, String fileName, String linkName, ContentFile.Action action, IDocumentManager.DuplicateFileHandling handlingMethod) throws FileSystemException, PersistenceException, ValidationException;

  public ContentFile addAttachedLocalFileAsContentFile(Content content, File localFile, String targetCSFolder, String fileName, String linkName, IDocumentManager.DuplicateFileHandling handlingMethod) throws FileSystemException, PersistenceException, ValidationException;

  public ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName, ContentFile.Action action) throws PersistenceException, ValidationException;

  public ContentFile addAttachedCSFileAsContentFile(Content content, String csFileName, String linkName) throws PersistenceException, ValidationException;

  public ContentFile updateContentFile(Content content, ContentFile contentFile, String linkName, long fileSize, ContentFile.Action action) throws PersistenceException, ValidationException;

  public List<ContentFile> loadContentFiles(Id contentId) throws PersistenceException;

  public ContentFile createContentFile(Content content, String targetFileName, String linkName, long fileSize, ContentFile.Action action, AbstractContentFile.StorageType storageType) throws PersistenceException, ValidationException;

  /**
   * This overload adds skipRegisterResourceLink to the six arguments of the one above.
   */
  public ContentFile createContentFile(Content content, String targetFileName, String linkName, long fileSize, ContentFile.Action action, AbstractContentFile.StorageType storageType, boolean skipRegisterResourceLink) throws PersistenceException, ValidationException;

  public boolean verifyAttachedCSFile(ContentFile file);

  public void validateContentInCourse() throws PersistenceException, BbSecurityException;

  public void saveCourseContent(Content courseDoc) throws PersistenceException, ValidationException;

  public Id saveContent(Content content) throws PersistenceException, ValidationException;

  public Id saveContentFile(Content content, ContentFile contentFile) throws PersistenceException, ValidationException;

  public List<Link> loadLinksByReferredToIdAndType(Id id, Link.ReferredToType type)throws KeyNotFoundException, PersistenceException;

  public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId, Link.ReferredToType referredToType, String label)throws KeyNotFoundException, PersistenceException;

  /**
   * The matching pair: one reports the result as a boolean, the other declares
   * BbSecurityException.
   */
  public boolean isCourseContentMatched(Id courseId, Id contentId) throws PersistenceException;

  public void checkCourseContentMatched(Id courseId, Id contentId) throws PersistenceException, BbSecurityException;
}
