/*
 * Loads conference owners, which are not read on their own but taken from conferences: every
 * lookup fetches Conference objects and returns the owner each one carries. The lookups by id,
 * course and group ask ConferenceDbLoader for one conference and take its owner. loadByOwnerType
 * runs its own select over the conference map instead, reduced to the key columns and narrowed by
 * which of CourseId and GroupId are null. Each overload without a Connection passes null to its
 * Connection form.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.data.discussionboard.ConferenceOwner.OwnerType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ConferenceOwnerDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

/**
 * The Database implementation of the class that loads Conference Owners,
 * which are courses, groups, and the system.
 *
 */
@Deprecated
@SuppressWarnings("deprecation")
public class ConferenceOwnerDbLoaderImpl extends NewBaseDbLoader<Conference>
                                         implements ConferenceOwnerDbLoader
{
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public ConferenceOwner loadById(Id id) throws KeyNotFoundException,
                                                PersistenceException
  {
    return loadById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadById(blackboard.persist.Id,java.sql.Connection)
   */
  @Override
  public ConferenceOwner loadById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Unfortunately, to load a ConferenceOwner you need to go
    // and get the Conference first
    ConferenceDbLoader loader = ConferenceDbLoader.Default.getInstance();

    // The id given here is a conference id, not an owner id, and the owner is read from the loaded
    // conference.
    Conference conf = loader.loadById(id, con);

    return conf.getOwner();
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadByCourseId(blackboard.persist.Id) 
   */
  @Override
  public ConferenceOwner loadByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null);
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadByCourseId(blackboard.persist.Id,java.sql.Connection) 
   */
  @Override
  public ConferenceOwner loadByCourseId(Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Unfortunately, to load a ConferenceOwner you need to go
    // and get the Conference first
    ConferenceDbLoader loader = ConferenceDbLoader.Default.getInstance();

    // A single conference is loaded for the course, so a single owner comes back.
    Conference conference = loader.loadByCourseId(courseId, con);

    return conference.getOwner();
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadByGroupId(blackboard.persist.Id) 
   */
  @Override
  public ConferenceOwner loadByGroupId(Id groupId)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByGroupId(groupId, null);
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadByGroupId(blackboard.persist.Id,java.sql.Connection) 
   */
  @Override
  public ConferenceOwner loadByGroupId(Id groupId, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Unfortunately, to load a ConferenceOwner you need to go
    // and get the Conference first
    ConferenceDbLoader loader = ConferenceDbLoader.Default.getInstance();

    // Same pattern as the course lookup, keyed by the group.
    Conference conference = loader.loadByGroupId(groupId, con);

    return conference.getOwner();
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadByOwnerType(blackboard.data.discussionboard.ConferenceOwner.OwnerType) 
   */
  @Override
  public List<ConferenceOwner> loadByOwnerType(OwnerType owner_type)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByOwnerType(owner_type, null);
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceOwnerDbLoader#loadByOwnerType(blackboard.data.discussionboard.ConferenceOwner.OwnerType,java.sql.Connection) 
   */
  @Override
  public List<ConferenceOwner> loadByOwnerType(OwnerType owner_type, Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<Conference> list = null;
    // we only want the fields needed to set an id into a 
    // conference owner object.
    FilteredDbObjectMap filteredMap = new FilteredDbObjectMap(ConferenceDbMap.MAP, 
      new String[] {"id", "CourseId",
                    "GroupId", "Position"});
    // The select reads only id, CourseId, GroupId and Position, so the conferences loaded here are
    // partial and serve only to build owners.
    SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);

    // COURSE owners need a course and no group, for example a row with CourseId set and GroupId
    // null. GROUP owners need only a group, whether or not a course is set, and SYSTEM owners have
    // neither. All three sort by Position, so the owners follow conference order.
    if(OwnerType.COURSE.equals(owner_type))
    {
      query.addNotNullWhere("CourseId");
      query.addNullWhere("GroupId");
      query.addOrderBy("Position");     
    }
    else if (OwnerType.GROUP.equals(owner_type))
    {
      query.addNotNullWhere("GroupId");
      query.addOrderBy("Position");
    }
    else if(OwnerType.SYSTEM.equals(owner_type))
    {
      query.addNullWhere("CourseId");
      query.addNullWhere("GroupId");
      query.addOrderBy("Position");     
    }
    else // any other owner type
    {
      // Any type other than these three fails with KeyNotFoundException instead of returning an
      // empty list.
      throw new KeyNotFoundException("Conference owners of type = \""+owner_type.toExternalString() + "\" cannot be found");
    }
    // The base loader runs the query on con and returns the partial conferences.
    list = super.loadList(query, con);
    return createOwnerListFromConferenceList(list);
  }
  
  /**
   * Keeps the input order; an empty conference list gives an empty owner list.
   */
  private List<ConferenceOwner> createOwnerListFromConferenceList(List<Conference> list)
  {
    List<ConferenceOwner> result = new BbList<ConferenceOwner>();
    for(Iterator<Conference> iter = list.iterator(); iter.hasNext();)
    {
      result.add(iter.next().getOwner());
    }
    return result;
  }
}
