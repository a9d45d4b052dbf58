package blackboard.platform.contentsystem.manager;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.CSResourceLink;
import blackboard.platform.contentsystem.data.CSResourceLinkWrapper;
import blackboard.platform.contentsystem.data.Resource;

import java.util.Collection;
import java.util.List;

/**
 * The ResourceLinkManager methods are used to maintain the link
 * relationship between a resource file and an entity to which the
 * resource is "attached" (i.e. announcements, table of contents
 * entries, etc.).
 */
public interface ResourceLinkManager
{
  /**
   * A filesystem Resource property code that indicates whether the resource is linked.
   * This property code indicates whether the resource has one or more "linked" entries
   * in resource_links registry table. Such a property allows a user to determine the
   * number of times a resource is used without accessing the resource_links entries.
   * It is created on demand for a file or folder. A ResourcePropertyTypeOption for this
   * property must exist in order for it to be added to a resource.
   */
  public static final String LINKED_PROPERTY = "linked";

  /**
   * Reconcile the linked property with the existence of a resource in the table.
   *
   * @param path
   */
  void reconcileLinkedProperty(String path);

  /**
   * Reconcile the linked property with the existence of resources in the table.
   *
   * @param paths The resource paths.
   */
  void reconcileLinkedProperty(Collection<String> paths);

  /**
   * Returns whether or not the given parent resource contains link(s) to other resources.
   *
   * @param parent The parent resource.
   * @return True if the parent contains link(s)
   */
  boolean containsLinkedResources(Resource parent);

  /**
   * Returns true if the resource is linked otherwise false.
   *
   * @param path Resource path.
   * @return True if the resource is linked otherwise false.
   */
  boolean isLinked(String path);

  /**
   * Add the "linked" property to the given resource.
   *
   * @param path The resource path.
   */
  void addLinkedProperty(String path);

  /**
   * Loads link resources by search.
   *
   * @param search The search.
   * @return The resource links.
   */
  List<CSResourceLink> loadBySearch(ResourceLinkSearch search);

  /**
   * Attempt to remove the file at the specified path.  A file is removed if
   * there is no resource links referencing the file.
   *
   * @param path
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  void removeFileIfNoLinkExists(String path) throws KeyNotFoundException, PersistenceException;

  /**
   * Registers the BbML resource link for the given resource id and parent id.  The link type is reference by default.
   *
   * @param resourceId The resource id.
   * @param parentId The parent id.
   * @param path The resource path.
   */
  void registerResourceLink(Id resourceId, Id parentId, String path);

  /**
   * Registers the resource link for the given resource id, parent id and link storage type.
   *
   * @param resourceId The resource id.
   * @param parentId The parent id.
   * @param path The resource path.
   * @param linkStorageType The link storage type for the resource.
   */
  void registerResourceLink(Id resourceId, Id parentId, String path, CSResourceLink.StorageType linkStorageType);

  /**
   * Registers the BbML resource links for the given resource id and parent id.
   *
   * @param resourceId - the resource id
   * @param parentId - the parent id
   * @param formattedText - the formatted text that contains resource links
   * @return the list of CS RESOURCE URLs of linked vtbe files.
   */
  List<String> registerEmbeddedResourceLinks(Id resourceId, Id parentId, FormattedText formattedText);

  /**
   * Registers BbML resource links that have attachments without alt text.  These are from CS file names and
   * attachment download links.
   *
   * @param resourceId - the resource id
   * @param parentId - the parent id
   * @param formattedText - the formatted text that contains resource links
   */
  void registerParentOfEmbeddedHtmlResourceLinksWithoutAltProp(Id resourceId, Id parentId, FormattedText formattedText);

  /**
   * Unregister the resource link for a given parent and resource path.
   *
   * @param parentId the parent id
   * @param path The resource path.
   */
  void unregisterResourceLink(Id parentId, String path);

  /**
   * Unregister all resource links for a given parent id and course id.
   *
   * @param parentId the parent id
   * @param courseId the course id
   */
  void unregisterResourceLinks(Id parentId, Id courseId);

  /**
   * Update the parent id of a resource link.
   *
   * @param resourceId the source parent id of the link for update
   * @param parentId resource id of the target resource link
   */
  void updateParentIdOfResourceLink(Id resourceId, Id parentId);

  /**
   * Update the parent id of a list of resource links.
   *
   * newParentId's link type = base location.
   *
   * @param resourceId
   * @param courseId
   * @param newParentId
   */
  void updateParentIdOfResourceLinks(Id resourceId, Id courseId, Id newParentId);

  /**
   * Get list of resource links for a given parent id.
   *
   * @param id resource id of the target resource link
   * @return list of IResourceLink objects
   */
  List<CSResourceLinkWrapper> getResourceLinks(String id);

  /**
   * Return list of resource links by courseId & unique parentId.
   *
   * @param courseId - external id of course
   * @param parentId - external id of resource
   * @return - results
   */
  List<CSResourceLink> getResourceLinksByCourseIdAndParentId(Id courseId, Id parentId);

  /**
   * Load a resource link by ID.
   *
   * @param resourceId The resource link's ID.
   * @return The ResourceLink.
   * @throws KeyNotFoundException
   */
  CSResourceLink loadResourceLinkById(String resourceId) throws KeyNotFoundException;

  /** Find whether Resource has any resource links
   *  @param path - resource path
   *  @return true - if resource has at least one resource link
   */
  boolean isResourceLinked(String path);

  /**
   * Constructs a list of resources which are linked to a given course and also resources based at the given locations.
   *
   * @param search includes courseId (mandatory), locations and onlyWithAttributes
   * @return List of Resources linked to given course and linked to given locations
   */
  List<Resource> loadLinkedResourcesBySearch(CourseLinkedResourceSearch search);

  /** Compares two strings for links to files in the content system.  Any links found in the
   *  older text vaule that are no longer present in the new text value are removed from the
   *  database.
   * @param existingText old text
   * @param updatedText new text
   * @param parentId parent location
   * @param isEmbedded
   * @throws Exception
   */
  void removeOldResourceLinks(FormattedText existingText, FormattedText updatedText, Id parentId, boolean isEmbedded) 
      throws Exception;

  /**
   * Loads all Course objects that contain linked resources (ResourceLinks) to a single resource/file.  The
   * name of the resource, by way of its location, is required to find the list of linked courses.
   *
   * @param sLocation - parameter containing the name of the file to find
   * @return list of Course objects that contain links to the given resource location.
   * @exception PersistenceException thrown
   */
  List<Course> getLinkingCoursesByLocation(String sLocation)
    throws PersistenceException;

  /**
   * Check that course has a (non-child) resource link for a given Resource and if not, make a new link.
   */
  public void assertCourseResourceLink(Resource basicFilesystemResource, Course course)
    throws PersistenceException, KeyNotFoundException;
}
