/*
 * Adds a persist overload that takes a boolean, and a last-login update that returns an int. It
 * also exposes a DbPersisterFactory keyed like UserDbPersister.
 */
package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistenceException;

import java.util.Calendar;

public abstract interface UserDbPersisterEx extends UserDbPersister
{
  public static final DbPersisterFactory<UserDbPersisterEx> Default_2 = DbPersisterFactory.newInstance(UserDbPersisterEx.class, "UserDbPersister");

  public abstract void persist(User user, boolean flag)
    throws ValidationException, PersistenceException, MaxUsersLicenseLimitException;

  /**
   * Declares no checked exceptions, unlike the other persistence methods in these interfaces.
   */
  public abstract int updateLastLoginDate(Id id, Calendar date);
}
