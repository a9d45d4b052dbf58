/*
 * Keeps course message migration records insert-only: persist accepts only new records that pass
 * isOnlyOneRelationalIdSet, update always throws, and loadByCourseId lists a course's records.
 * Instances come only from get, since the constructor is private, and each call returns a new DAO.
 */
package blackboard.data.message.dao;

import blackboard.data.message.domain.CourseMessageMigration;
import blackboard.persist.Id;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class CourseMessageMigrationDAO extends SimpleDAO<CourseMessageMigration>
{
  private CourseMessageMigrationDAO()
  {
    super(CourseMessageMigration.class, null);
  }

  public List<CourseMessageMigration> loadByCourseId(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    return getDAOSupport().loadList(q);
  }

  @Override
  public void persist(CourseMessageMigration messageMigration) throws PersistenceRuntimeException
  {
    // Rejects a record that would need an update rather than an insert before any other check, so
    // persist cannot rewrite an existing row.
    if (!PersistUtil.willRequireInsert(messageMigration.getId()))
    {
      throw new UnsupportedOperationException("Course Message Migration record cannot be updated. "
          + messageMigration.getId().toExternalString());
    }
    // Checked before super.persist, so an invalid record throws without anything being written.
    if(!messageMigration.isOnlyOneRelationalIdSet())
    {
      throw new IllegalStateException("Course Message Migration record cannot have more than one relational id set.  " +
      		"Migration record represents one flat file record migrated to one relational object.");
    }
    super.persist(messageMigration);
  }

  @Override
  public void update(CourseMessageMigration messageMigration) throws PersistenceRuntimeException
  {
    throw new UnsupportedOperationException("Course Message Migration record cannot be updated. "
        + messageMigration.getId().toExternalString());
  }

  public static CourseMessageMigrationDAO get()
  {
    return new CourseMessageMigrationDAO();
  }

}
