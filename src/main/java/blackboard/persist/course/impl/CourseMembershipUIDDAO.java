package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembershipUID;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.util.UuidFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 * Holds the batch UID assigned to each course membership, creating one when it is first asked for.
 */
public class CourseMembershipUIDDAO extends SimpleDAO<CourseMembershipUID>
{
  public CourseMembershipUIDDAO()
  {
    super(CourseMembershipUID.class);
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * memoize builds the DAO once on the first get() and hands back that same instance afterwards.
   */
  private static final Supplier<CourseMembershipUIDDAO> DAO_SUPPLIER = Suppliers
      .memoize(new Supplier<CourseMembershipUIDDAO>()
      {
        @Override
        public CourseMembershipUIDDAO get()
        {
          return new CourseMembershipUIDDAO();
        }
      });

  public static CourseMembershipUIDDAO get()
  {
    return DAO_SUPPLIER.get();
  }

  /**
   * Delete the CourseMembershipUID for the given course membership Id
   */
  public void deleteByMembershipId(Id membershipId)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    // Deletes every UID row tied to the membership; if there is none, nothing is deleted.
    query.getCriteria().add(query.getCriteria().equal("courseMembershipId", membershipId));
    getDAOSupport().delete(query);
  }

  /**
   * Loads a course membership uid by its associated course membership ID.
   *
   * @param courseMembershipId
   *          ID of the course membership
   * @return a course membership uid for the given ID
   * @throws PersistenceException
   *           if an unexpected error occurs during persistence
   * @throws KeyNotFoundException
   *           if any unexpected error occurs a course membership uid with the given id does not exist and we couldn't create it
   */
  public CourseMembershipUID loadByMembershipId(Id courseMembershipId) throws PersistenceException
  {
    // Defaults to creating a UID when none exists, so this overload throws KeyNotFoundException
    // only if the membership itself is missing.
    return loadByMembershipId(courseMembershipId, true);
  }

  /**
   * Loads a course membership uid by its associated course membership ID. If it does not already exist we will create one.
   *
   * @param courseMembershipId
   *          ID of the course membership
   * @param createIfNotExist
   *          if true auto generate BatchUID if membership exist otherwise throw KeyNotFoundException
   * @return a course membership uid for the given ID
   * @throws PersistenceException
   *           if an unexpected error occurs during persistence
   * @throws KeyNotFoundException
   *           if any unexpected error occurs a course membership uid with the given id does not exist and we couldn't create it
   */
  public CourseMembershipUID loadByMembershipId(Id courseMembershipId, boolean createIfNotExist) throws PersistenceException,
      KeyNotFoundException
  {
    return loadByMembershipId(courseMembershipId, createIfNotExist, false);
  }

  /**
   * Loads a course membership uid by its associated course membership ID. If it does not already exist we will create one.
   *
   * @param courseMembershipId
   *          ID of the course membership
   * @param createIfNotExist
   *          if true auto generate BatchUID if membership exist otherwise throw KeyNotFoundException
   * @param ignoreRowStatus
   *          For example if true, a course enrollment which has been removed will be still get a BatchUID assigned
   * @return a course membership uid for the given ID
   * @throws PersistenceException
   *           if an unexpected error occurs during persistence
   * @throws KeyNotFoundException
   *           if any unexpected error occurs a course membership uid with the given id does not exist and we couldn't create it
   */
  public CourseMembershipUID loadByMembershipId(Id courseMembershipId, boolean createIfNotExist, boolean ignoreRowStatus)
      throws PersistenceException, KeyNotFoundException
  {
    try
    {
      // The DAO reports a missing row as KeyNotFoundException, and that is what triggers creation
      // below.
      return loadCourseMembershipUID(courseMembershipId);
    }
    catch(KeyNotFoundException e)
    {
      if(createIfNotExist)
      {
        // Two callers racing here can both reach creation for the same membership.
        return createCourseMembershipUID(courseMembershipId, ignoreRowStatus);
      }
      else
      {
        throw e;
      }
    }
  }

  private CourseMembershipUID loadCourseMembershipUID(Id courseMembershipId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "cmuid");
    query.addWhere("courseMembershipId", courseMembershipId);
    return getDAOSupport().load(query);
  }

  private CourseMembershipUID createCourseMembershipUID(Id membershipId, boolean ignoreRowStatus) throws KeyNotFoundException,
      PersistenceException
  {
    // This will throw KeyNotFoundException if there is no such membership
    if(ignoreRowStatus)
    {
      // Both branches only check that the membership exists and throw KeyNotFoundException if it
      // does not; the loaded object is not used.
      CourseMembershipDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(membershipId);
    }
    else
    {
      CourseMembershipDbLoader.Default.getInstance().loadById(membershipId);
    }

    CourseMembershipUID membershipUID = new CourseMembershipUID();
    // A newly generated UUID becomes the batch UID.
    membershipUID.setBatchUID(UuidFactory.createUuid());
    membershipUID.setCourseMembershipId(membershipId);

    persist(membershipUID);

    // Reloads after persist so the caller gets the stored row, including its generated id; this
    // goes through the create-if-missing path again.
    return loadByMembershipId(membershipId);
  }
}
