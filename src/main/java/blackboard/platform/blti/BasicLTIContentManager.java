package blackboard.platform.blti;

import blackboard.data.ValidationException;
import blackboard.data.blti.BasicLTIContent;
import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.data.content.Content;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Storage and loading of LTI content links, their credentials and gradable items.
 */
public interface BasicLTIContentManager
{

  /**
   * Parse the basic LTI XML string into a basic LTI content Java object
   * 
   * @param xml
   * @return
   */
  BasicLTIContent parseFromXML(String xml);

  /**
   * Parse the basic LTI XML document into a basic LTI content Java object
   * 
   * @param doc
   * @return
   */
  BasicLTIContent parseFromXML(Document doc);
  
  /**
   * Load a basic LTI object by id
   * 
   * @param contentId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  BasicLTIContent loadById(Id contentId) throws KeyNotFoundException, PersistenceException;
  
 /**
  * Load link credentials for link
  * 
  * @param contentId
  * @return
  * @throws KeyNotFoundException
  * @throws PersistenceException
  */
  BasicLTILinkCredential loadCredentialsForLink(Id contentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Delete link credentials for link
   * 
   * @param contentId
   */
  void deleteCredentialsForLink(Id contentId);
  
  /**
   * Delete gradable item.
   *
   * @param gradableItemId
   */
  void deleteGradableItem(Id gradableItemId);

  /**
   * Retrieve if we should manage gradable item for this link
   * 
   * @param content
   * @return 
   */
  boolean isGradableLink(Content content);

  /**
   * Return an array of basic lti content objects by course id.  This is actually heavy loading, but still 
   * simpler than creating a dedicated light version.
   * 
   * @param courseId
   * @return
   */
  List<BasicLTIContent> loadHeavyByCourseId(Id courseId);
  
  /**
   * Return an filtered array of basic lti content objects by course id. This is
   * heavy loading.
   *
   * null can be passed for the domain to load all
   *
   * @param courseId
   * @param domain
   * @return
   */
  List<BasicLTIContent> loadByCourseIdAndDomain(Id courseId, String domain);
  
  /**
   * Return the number of basic LTI links in the given course for the given domain.
   * 
   * @param courseId
   * @param domain
   * @return count
   */
  int loadCountByCourseIdAndDomain(Id courseId, String domain);

  /**
   * Saves a basic lti content object, and optionally credentials.. It determines whether to
   * persist or modify the object as per the given object.
   * @param content
   * @param credential - Optional.  Pass null if not updating credentials.
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  void save(BasicLTIContent content, BasicLTILinkCredential credential) throws PersistenceException, ValidationException;

  /**
   * Saves a basic lti content object, and optionally gradable item and credentials. It determines
   * whether to persist or modify the object as per the given object.
   * @param content
   * @param credential - Optional.  Pass null if not updating credentials.
   * @param gradableItem - Optional.  Pass null if not updating gradable item.
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  void save(BasicLTIContent content, BasicLTILinkCredential credential, GradableItem gradableItem)
      throws PersistenceException, ValidationException;

  /**
   * Saves a credential on its own, without the content save or gradable item that save performs.
   */
  void saveCredentials(BasicLTILinkCredential credential);

  @Transaction
  void saveCredentials(Id contentId, String userId, BasicLTILinkCredential credential);

  // Whether the given credential is for one of the domain configs on the associated tool provider
  boolean hasCredentials(BasicLTIDomainConfig domainConfig, BasicLTILinkCredential credential);
  
  /**
   * Tells whether the content may be launched for the given external context id.
   */
  boolean isLaunchable(Id contentId, String externalContextId);

  /**
   * @param domainConfig
   * @return email address, or null if it is only an id.
   */
  String getSupportEmailForApproval(BasicLTIDomainConfig domainConfig, Id contentId)
      throws PersistenceException;
}
