package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.user.UserManager;

import java.util.List;

/**
 * Observer and observee operations layered on UserManager; many methods take the observer first,
 * even when named after the observee.
 */
public interface ObserverManager extends UserManager
{
  /**
   * Associate the given observee to an observer.
   * 
   * @param aObserver
   *          the observer associating the observee to
   * @param aObservee
   *          the observee being associated to the observer
   */
  public void associateObserver(User aObserver, User aObservee);

  /**
   * Associate the given observee to an observer.
   * 
   * @param aObserver
   *          the observer associating the observee to
   * @param aObservee
   *          the observee being associated to the observer
   */
  public void associateObservee(User aObserver, User aObservee);

  /**
   * Dissociate the given observee from an observer.
   * 
   * @param aObserver
   *          the observer dissociating the observee from
   * @param aObservee
   *          the observee being dissociated
   */
  public void dissociateObservee(User aObserver, User aObservee);

  /**
   * Dissociate the given observee from an observer.
   * 
   * @param aObserver
   *          the observer dissociating the observee from
   * @param aObservee
   *          the observee being dissociated
   */
  public void dissociateObserver(User aObserver, User aObservee);

  /**
   * Dissociates ALL observees from given observer.
   * 
   * @param aObserver
   */
  public void dissociateObservee(User aObserver) throws PersistenceException;

  /**
   * Dissociates ALL observers from given observee.
   * 
   * @param aObservee
   */
  public void dissociateObserver(User aObservee);

  /**
   * Load the list of all observers in the system.
   * 
   * @return list of all the observers
   */
  public List<User> loadObservers();

  /**
   * Load the list of observees.
   * 
   * @param aRole
   * @return list of the observees
   */
  public List<ObserverType> loadObservees(ObserverType aRole);

  /**
   * Load the list of observers who have the given observee associated.
   * 
   * @param aObservee
   * 
   * @return a list of observers for this observee.
   */
  public List<ObserverType> loadObservees(User aObservee);

  /**
   * Is the user that belongs to the given Id an observer?
   * 
   * @param id
   * @return boolean
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public boolean isValidObserver(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Checks that the given user is a valid Observer.
   * 
   * @param aUser
   *          the user to check.
   * @return true if the user is an Observer, false if otherwise.
   */
  public boolean isValidObserver(User aUser);

  /**
   * Is the given User an observee?
   * 
   * @param aUser
   *          the user to check if it's a valid observee
   * @return true if the user is an observee, false if otherwise
   */
  public boolean isValidObservee(User aUser);

  /**
   * Set the person to be observed for the specified observer to the user with the given observee id.
   * 
   * @param anObserver
   * @param anObserveeId
   */
  public void setCurrentObservee(User anObserver, String anObserveeId);

  /**
   * Set the person to be observed for the specified observer to the given observee.
   * 
   * @param anObserver
   * @param anObservee
   */
  public void setCurrentObservee(User anObserver, User anObservee);

  /**
   * For given observer, find out whom he/she is currently acting on behalf of.
   * 
   * @param anObserverId
   * @return null if nobody or observee if found
   */
  public User getCurrentObservee(User anObserverId);

  /**
   * Check if the given observee is the current one set by observer.
   * 
   * @param anObservee
   * @param anObserver
   * @return the boolean of the check
   */
  public boolean isMyCurrentObservee(User anObservee, ObserverDTO anObserver);

  /**
   * Associate the given observees to an observer.
   * 
   * @param aObserver
   *          the observer associating the observees to
   * @param aObservee
   *          the observees being associated to the observer
   */
  public void associate(User aObserver, String[] aObservee);

  /**
   * Dissociate the list of given observees from an observer.
   * 
   * @param aObserver
   *          the observer.
   * @param aObservee
   *          a list of observees being dissociated
   */
  public void dissociate(User aObserver, List<String> aObservee);

  /**
   * Find all associations of valid, available observees for the given observer, and return the result in an
   * ObserverDTO list.
   * 
   * @param aObserver
   * 
   * @return an ObserverDTO list of all the associations for this observer
   */
  public List<ObserverDTO> loadAssociationsAsDTOByAvailableStatus(User aObserver);

  /**
   * Find all associations of valid observees for the given observer, and return the result in an
   * ObserverDTO list.
   * 
   * @param aObserver
   * 
   * @return an ObserverDTO list of all the associations for this observer
   */
  public List<ObserverDTO> loadAssociationsAsDTOByAllStatus(User aObserver);

  /**
   * Find all associations of valid observees for the given observer, and return the result in a
   * User list.
   * 
   * @param aObserver
   * 
   * @return a User list of all the associations for this observer
   */
  public List<User> loadAssociationsAsUserByAllStatus(User aObserver);

  /**
   * Find all associations of valid, available observees for the given observer, and return the result in a
   * User list.
   * 
   * @param aObserver
   * 
   * @return a User list of all the associations for this observer
   */
  public List<User> loadAssociationsAsUserByAvailableStatus(User aObserver);

  /**
   * This gets the id's for all the courses in which the observer can see the tool
   * 
   * @param toolHandle
   *          The tool handle
   * @param observerId
   *          The observer id
   * @return the course ids
   */
  public abstract List<Id> getCourseIdsObserversCanSeeTool(String toolHandle, Id observerId);

}
