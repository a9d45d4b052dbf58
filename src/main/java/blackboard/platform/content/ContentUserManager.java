package blackboard.platform.content;

import blackboard.db.Transaction;
import blackboard.persist.Id;

import java.util.Set;

/**
 * Manages visibility data for all content users.
 *
 */
public interface ContentUserManager 
{

  /**
   * Get the ids of hidden content items.
   * 
   * @param membershipId
   * @param parentId optional parent to return only immediate children of this folder (e.g. module content page.)
   * @return Set of ids of hidden items.
   */
  Set<Id> getHiddenContentItems(Id membershipId, Id parentId);
  
  /**
   * Set the user's visibility of a single content item.
   * @param membershipId
   * @param contentId
   * @param isVisible
   */
  @Transaction
  void setItemVisibility(Id membershipId, Id contentId, boolean isVisible);
}
