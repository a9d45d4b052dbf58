/*
 * Maps one deployment_contact row to a deployment id and a user id, and loads the User for that id
 * lazily, caching it in a transient field. setUserId and getUser share that cache: changing the id
 * drops the cached user, so the next getUser loads the matching one.
 */
package blackboard.platform.deployment;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.user.UserDbLoader;

/**
 * A user told about the start and reminders of a deployment.
 */
@Table("deployment_contact")
public class DeploymentContact extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(DeploymentContact.class);

  @Column(value = "deployment_pk1", def = "deploymentId")
  @RefersTo(Deployment.class)
  private Id _deploymentId;

  @Column(value = "users_pk1", def = "userId")
  @RefersTo(User.class)
  private Id _userId;

  /**
   * Transient, so Java serialization leaves it out and getUser loads it again after
   * deserialization.
   */
  private transient User _user;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
    // Without this reset, getUser would keep returning the user of the previous id.
    _user = null;
  }

  /**
   * The contact's user, loaded on first use.
   */
  public User getUser()
  {
    // With a null user id nothing is loaded and null is returned.
    if (_user == null && _userId != null)
    {
      try
      {
        _user = UserDbLoader.Default.getInstance().loadById(_userId);
      }
      catch (KeyNotFoundException e)
      {
        // A missing user returns null without caching anything, so the next call queries again.
        return null;
      }
      catch (PersistenceException e)
      {
        // Other persistence failures become an unchecked IllegalStateException, so getUser
        // declares no checked exceptions.
        throw new IllegalStateException(e);
      }
    }
    return _user;
  }
}
