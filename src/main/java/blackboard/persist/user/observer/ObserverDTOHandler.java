package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.user.impl.BbObserverAssociation;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates DTOs in insertion order; the add methods return the live list, not a copy.
 */
public class ObserverDTOHandler
{
  private List<ObserverDTO> _observerDTOs = null;

  /**
   * Constructor
   */
  public ObserverDTOHandler()
  {
    _observerDTOs = new ArrayList<ObserverDTO>();
  }

  /**
   * Method to translate a User object into its ObserverDTO counterpart.
   * 
   * @param aUser
   * @return an ObserverDTO representing the given user
   */
  public static ObserverDTO createObserverDTO(User aUser)
  {
    // Get the row status.
    Integer rowStatus = aUser.getBbAttributes().getInteger("RowStatus");
    boolean availability = aUser.getBbAttributes().getBoolean("IsAvailable");
    String systemRole = aUser.getBbAttributes().getString("SystemRole");

    // Create the ObserverDTO for this User.
    ObserverDTO anObserverDTO = new ObserverDTO();

    anObserverDTO.setId(aUser.getId());
    anObserverDTO.setlastName(aUser.getFamilyName());
    anObserverDTO.setFirstName(aUser.getGivenName());
    anObserverDTO.setTitle(aUser.getTitle());
    anObserverDTO.setMiddleName(aUser.getMiddleName());
    anObserverDTO.setOtherName(aUser.getOtherName());
    anObserverDTO.setSuffix(aUser.getSuffix());
    anObserverDTO.setEmail(aUser.getEmailAddress());
    anObserverDTO.setUserName(aUser.getUserName());
    // Deleted and disabled are both derived from the same row status value.
    anObserverDTO.setDeleted(ObserverManagerHelper.isDeleted(rowStatus.intValue()));
    anObserverDTO.setAvailable(availability);
    anObserverDTO.setDisabled(ObserverManagerHelper.isDisabled(rowStatus.intValue()));
    // Observer and observee flags come from the system role alone, not from any existing
    // association.
    anObserverDTO.setObserver(ObserverManagerHelper.isObserver(systemRole));
    anObserverDTO.setObservee(ObserverManagerHelper.canBeObservee(systemRole));
    anObserverDTO.setLastLoginDate(aUser.getLastLoginDate());
    anObserverDTO.setNumberCourses(ObserverManagerHelper.getNumberEnrolledCourses(aUser));

    return anObserverDTO;
  }

  /**
   * Method to add a single user to the list of observers.
   * 
   * @param aUser
   * @return the result list of users
   */
  public List<ObserverDTO> add(User aUser)
  {
    _observerDTOs.add(createObserverDTO(aUser));

    return _observerDTOs;
  }

  /**
   * Method to add a list of users to the list of observers.
   * 
   * @param oUsers
   * @return the result list of users
   */
  public List<ObserverDTO> add(List<User> oUsers)
  {
    // Duplicate users are not filtered; each occurrence adds its own DTO.
    for (User aUser : oUsers)
    {
      add(aUser);
    }

    return _observerDTOs;
  }

  /**
   * A getter method for the results.
   * 
   * @return the observerDTOs
   */
  public List<ObserverDTO> getResults()
  {
    return _observerDTOs;
  }

  /**
   * Method to translate a User object, plus an observer observee association into an ObserverDTO
   * counterpart.
   * 
   * @param user
   * @param bbObserverAssociation
   * @return an ObserverDTO representing the given user
   */
  public static ObserverDTO createObserverDTO(User user, BbObserverAssociation bbObserverAssociation)
  {
    ObserverDTO observerDTO = createObserverDTO(user);

    // Set ObserverDTO disabled status to that of the given bbObserverAssociation object if
    // available
    if (bbObserverAssociation != null)
    {
      // Any non-zero association row status counts as disabled. A missing value throws while
      // unboxing.
      Integer observerAssociationRowStatus = bbObserverAssociation.getBbAttributes().getInteger("rowStatus");
      // With no association, the association-disabled flag keeps its default of false.
      observerDTO.setObserveeAssocDisabled(observerAssociationRowStatus == 0 ? false : true);
    }
    return observerDTO;
  }

}
