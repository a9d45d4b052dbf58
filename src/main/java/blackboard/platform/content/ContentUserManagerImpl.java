/*
 * Implements per-membership visibility of content items on top of ContentUserDAO. Reads return the
 * hidden items as a set of content ids. Writes load the ContentUser record for a membership and
 * content pair, or create one, then set its hidden flag and persist it.
 */
package blackboard.platform.content;

import blackboard.data.content.ContentUser;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.content.ContentUserDAO;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default business logic for ContentUserManager
 */
public class ContentUserManagerImpl implements ContentUserManager 
{
  @Override
  public Set<Id> getHiddenContentItems(Id membershipId, Id parentId)
  {
    // An invalid membership id gives an empty set without calling the DAO, rather than an error.
    if (!Id.isValid(membershipId)) {
      return Collections.emptySet();
    }
    ContentUserDAO dao = new ContentUserDAO();
    List<ContentUser> hiddenContent = dao.loadHiddenByMembershipIdAndParentContentId(membershipId, parentId);
    Set<Id> result = new HashSet<Id>();
    for (ContentUser content : hiddenContent) {
      result.add(content.getContentId());
    }
    return result;
  }
  
  @Override
  public void setItemVisibility(Id membershipId, Id contentId, boolean isVisible)
  {
    if (!Id.isValid(membershipId)) {
      throw new IllegalArgumentException("Invalid membershipId: " + membershipId);
    }
    if (!Id.isValid(contentId)) {
      throw new IllegalArgumentException("Invalid contentId: " + contentId);
    }
    ContentUserDAO dao = new ContentUserDAO();

    ContentUser cu = null;
    try {
      cu = dao.loadByMembershipAndContentId(membershipId, contentId);
    } catch (KeyNotFoundException e) {
      // When no record exists yet for this pair, a new one is started, so the first change creates
      // the row.
      cu = new ContentUser(contentId, membershipId);
    }

    // Hidden is stored as the inverse of visible; for example, isVisible false stores hidden true.
    cu.setHidden(!isVisible);
    dao.persist(cu);
  }
}
