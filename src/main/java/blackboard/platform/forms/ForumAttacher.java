package blackboard.platform.forms;

import blackboard.base.IFactory;
import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.rest.content.ContentDetailOwner;
import blackboard.platform.rest.content.ContentHandlerException;

/**
 * Interface for attaching forums to some other content
 *
 */
public interface ForumAttacher
{
  /**
   * The extension point name is this module plus ".forumAttacher", giving
   * "blackboard.platform.forumAttacher".
   */
  final String EXTENSION_POINT_MODULE = "blackboard.platform";
  final String EXTENSION_POINT = EXTENSION_POINT_MODULE + ".forumAttacher";
  
  /**
   * Implementations are looked up through the extension factory for this point; the true flag is
   * passed as the factory's option and its meaning lies with ExtensionIFactory.
   */
  final public IFactory<ForumAttacher> Factory = ExtensionIFactory.getFactory(ForumAttacher.class, EXTENSION_POINT, true);
  
  /**
   * Creates an attachment between the forum and the given content.
   */
  Id attachForum(Id forumId, Link.ReferrerType referrerType, ContentDetailOwner contentOwner) throws ValidationException, PersistenceException,ContentHandlerException;
  
  /**
   * Dettach a forum from some content.
   */
  void dettachForum(Id referrerId, Link.ReferrerType referrerType, ContentDetailOwner contentOwner) throws ValidationException, KeyNotFoundException, PersistenceException, ContentHandlerException;
  
  /**
   * Updates the forum attachment information of an item
   */
  void updateForum(Id forumId, Link.ReferrerType referrerType, ContentDetailOwner contentOwner) throws ValidationException, KeyNotFoundException, PersistenceException, ContentHandlerException;
  
  /**
   * Removes a forum
   */
  void removeForum(Id referrerId, Link.ReferrerType referrerType) throws ValidationException, KeyNotFoundException, PersistenceException, ContentHandlerException;
}
