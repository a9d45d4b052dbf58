/*
 * Reads ForumRegistryEntry rows with queries over ForumRegistryEntryDbMap.MAP, using the inherited
 * loadObject for a single entry and loadList for lists. Overloads without a Connection forward
 * null to their twins. The two link-id lookups go through loadOrNull, which reads a list and keeps
 * its first element instead of calling loadObject. The course-scoped lookup joins the entry to its
 * forum and that forum's conference so it can filter by course.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.impl.ConferenceDbMap;
import blackboard.persist.discussionboard.impl.ForumDbMap;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

/**
 * Loads forum_registry rows through ForumRegistryEntryDbMap.MAP.
 */
public class ForumRegistryEntryDbLoaderImpl extends NewBaseDbLoader<ForumRegistryEntry> implements ForumRegistryEntryDbLoader
{
  public final ForumRegistryEntry loadById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public final ForumRegistryEntry loadById(final Id id, final Connection con) throws KeyNotFoundException,
    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public final List<ForumRegistryEntry> loadByKey(final String key) throws KeyNotFoundException, PersistenceException
  {
    return loadByKey(key, null);
  }

  public final List<ForumRegistryEntry> loadByKey(final String key, final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    // Returns the entries with this key across all forums.
    query.addWhere("Key", key);
    return super.loadList(query, con);
  }

  public final ForumRegistryEntry loadByKeyAndForumId(final String key, final Id forumId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByKeyAndForumId(key, forumId, null);
  }

  public final ForumRegistryEntry loadByKeyAndForumId(final String key, final Id forumId, final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("Key", key);
    // Key and ForumId together identify one forum's setting, which is loaded through loadObject.
    query.addWhere("ForumId", forumId);
    return super.loadObject(query, con);
  }

  public final Registry loadRegistryByForumId(final Id forumId) throws KeyNotFoundException, PersistenceException
  {
    return loadRegistryByForumId(forumId, null);
  }

  public final Registry loadRegistryByForumId(final Id forumId, final Connection con) throws KeyNotFoundException,
    PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("ForumId", forumId);
    return new Registry(super.loadList(query, con));
  }

  /**
   * The entry with the given key (e.g. FORUM_GRADE_HANDLE) whose value is the link id, of a forum of the course; null
   * when there is none. The callers pass the key first and the link id last.
   */
  public final ForumRegistryEntry loadByLinkRefIdAndKey(final String key, final Id courseId, final String linkRefId)
    throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ForumRegistryEntryDbMap.MAP, "r");
    // Marks the join query as expecting a single object; loadOrNull still reads a list and takes
    // its first element.
    query.setSingleObject(true);
    // Joins forum f on f.id equal to the entry's ForumId, then conference c on c.id equal to
    // f.ConferenceId. CourseId is not a property of ForumRegistryEntryDbMap, so the course filter
    // below is matched on a joined map.
    query.addJoin(JoinType.Inner, ForumDbMap.MAP, "f", "id", "ForumId", false);
    query.addJoin(JoinType.Inner, ConferenceDbMap.MAP, "c", "id", "f", "ConferenceId", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder().equal("Key", key));
    // The link id is compared with the Value property, the registry_value column.
    c.add(c.createBuilder().equal("Value", linkRefId));
    c.add(c.createBuilder().equal("CourseId", courseId));
    return loadOrNull(query);
  }

  @Deprecated
  public final ForumRegistryEntry loadByLinkRefIdAndKey(final String key, final String linkRefId)
    throws PersistenceException
  {
    // Filters only on key and value, with no course scope, so if forums in several courses hold
    // the same link id this returns whichever entry comes first in the loaded list.
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("Key", key);
    query.addWhere("Value", linkRefId);
    return loadOrNull(query);
  }

  private ForumRegistryEntry loadOrNull(final SelectQuery query) throws PersistenceException
  {
    // Reads on a null connection. An empty list gives null; otherwise the first entry is returned
    // and any further matches are dropped.
    List<ForumRegistryEntry> entries = super.loadList(query, null);
    return entries.isEmpty() ? null : entries.get(0);
  }
}
