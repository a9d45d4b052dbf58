/*
 * Pairs the id of the parent that holds a resource link with a flag saying whether the linked file
 * is embedded. The static factory turns a set of ids into such pairs.
 */
package blackboard.platform.rest.file.attachment;

import blackboard.persist.Id;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ParentOfResourcelink
{
  private Id _parentIdOfResourceLink;
  private boolean _isEmbedded;

  public ParentOfResourcelink(Id parentIdOfResourceLink, boolean isEmbedded)
  {
    _parentIdOfResourceLink = parentIdOfResourceLink;
    _isEmbedded = isEmbedded;
  }

  public Id getParentIdOfResourceLink()
  {
    return _parentIdOfResourceLink;
  }

  public boolean isEmbedded()
  {
    return _isEmbedded;
  }

  /**
   * Wraps each of the given ids, all with the same embedded flag.
   */
  public static List<ParentOfResourcelink> fromIds(Set<Id> ids, boolean isEmbeddedFile)
  {
    List<ParentOfResourcelink> parentOfResourceLinkList = new ArrayList<ParentOfResourcelink>();
    // A null or empty set yields an empty list, never null. The list order follows the set's
    // iteration order, so it is not fixed for an unordered set.
    if (CollectionUtils.notEmpty(ids))
    {
      for (Id id : ids)
      {
        parentOfResourceLinkList.add(new ParentOfResourcelink(id, isEmbeddedFile));
      }
    }
    return parentOfResourceLinkList;
  }
}
