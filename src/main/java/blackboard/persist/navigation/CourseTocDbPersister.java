/*
 * Defines write access to course table-of-contents entries: saving a CourseToc, and deleting by
 * entry id or by course. Each operation has a second form that takes a caller-supplied Connection.
 * The factory that supplies implementations is reachable under two field names.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

public interface CourseTocDbPersister extends Persister
{
	public static final String TYPE = "CourseTocDbPersister";

	public static final DbPersisterFactory<CourseTocDbPersister> Default = DbPersisterFactory.newInstance(CourseTocDbPersister.class, TYPE);
	/**
	 * Holds the same factory object as Default, so code using either name gets identical
	 * behaviour.
	 */
	public static final DbPersisterFactory<CourseTocDbPersister> Default_2 = Default;

	public void persist(CourseToc courseToc) throws ValidationException, PersistenceException;

	public void persist(CourseToc courseToc, Connection c) throws ValidationException, PersistenceException;

	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

	public void deleteById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

	public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

	public void deleteByCourseId(Id courseId, Connection c) throws KeyNotFoundException, PersistenceException;
}
