/*
 * Persister contract that saves Link records, deletes one by id, and runs two course-wide cleanups
 * that each return an int. Every operation has a form that takes the caller's JDBC Connection and
 * one that does not. Default.getInstance looks the implementation up in the database persistence
 * manager under TYPE.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Link;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Contract of {@link blackboard.persist.content.impl.LinkDbPersisterImpl}.
 */
public interface LinkDbPersister extends Persister
{
  public static final String TYPE = "LinkDbPersister";

  public void persist(Link link) throws ValidationException, PersistenceException;

  public void persist(Link link, Connection con) throws ValidationException, PersistenceException;

  public void deleteById(Id linkId) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id linkId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The course cleanups take a course id and declare only PersistenceException, unlike deleteById,
   * which also declares KeyNotFoundException.
   */
  public int deleteCourseLinkLoopsByCourseId( Id courseId ) throws PersistenceException;

  public int deleteCourseLinkLoopsByCourseId( Id courseId, Connection con ) throws PersistenceException;

  public int deleteSelfReferringCourseLinksByCourseId( Id courseId ) throws PersistenceException;

  public int deleteSelfReferringCourseLinksByCourseId( Id courseId, Connection con ) throws PersistenceException;

  public static final class Default
  {
    public static LinkDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (LinkDbPersister)pm.getPersister(TYPE);
    }
  }
}
