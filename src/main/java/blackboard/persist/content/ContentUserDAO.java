/*
 * Data-access object for ContentUser rows, each linking a course membership to a content item. It
 * builds on SimpleDAO, whose getDAOSupport() supplies both the table map and the load calls. One
 * method reads the row for a single membership and content pair. The other joins to the content
 * table to list the hidden rows under one parent item for one member.
 */
package blackboard.persist.content;

import blackboard.data.content.ContentUser;
import blackboard.data.content.ContentUserDef;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * Reads and saves which content items are hidden from which course members.
 */
public class ContentUserDAO extends SimpleDAO<ContentUser>
{
  public ContentUserDAO()
  {
    super(ContentUser.class);
  }

  public ContentUser loadByMembershipAndContentId(Id membershipId, Id contentId) throws KeyNotFoundException
  {
    // The two where conditions together name one membership and content pair, and the load call
    // declares KeyNotFoundException.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(ContentUserDef.MEMBERSHIP_ID, membershipId);
    q.addWhere(ContentUserDef.CONTENT_ID, contentId);
    return getDAOSupport().load(q);
  }

  /**
   * The items under the parent content item that are hidden from the member.
   */
  public List<ContentUser> loadHiddenByMembershipIdAndParentContentId(Id membershipId, Id parentId)
  {
    SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "cu");
    q.setSingleObject(true);
    // The inner join aliased c matches the content map's id column to the row's content id. Rows
    // whose content item has no match drop out, and the ParentId filter below can then test the
    // content item's parent.
    q.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id", ContentUserDef.CONTENT_ID, false);
    Criteria criteria = q.getCriteria();
    criteria.add(criteria.createBuilder("cu").equal(ContentUserDef.MEMBERSHIP_ID, membershipId));
    criteria.add(criteria.createBuilder("cu").equal(ContentUserDef.HIDDEN, true));
    criteria.add(criteria.createBuilder("c").equal("ParentId", parentId));
    return getDAOSupport().loadList(q);
  }
}
