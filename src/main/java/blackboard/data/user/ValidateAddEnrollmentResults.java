package blackboard.data.user;

import java.util.ArrayList;
import java.util.List;

/**
 * Java class to store the results of ValidateAddEnrollments
 *
 */
public class ValidateAddEnrollmentResults {
  //list of users who are not enrolled and users don't exist
  private List<String> nonExistentUsers = new ArrayList<String>();
  //list of users who already enrolled
  private List<String> userAlreadyEnrolledUsers = new ArrayList<String>();
  //list of users who doesn't belong in the user directory of current user
  private List<String> nonDomainUsers = new ArrayList<String>();
  //list of users who are with 'Observer'role, not available any more
  private List<String> observerUsers = new ArrayList<String>();
  //list of users who are admin(system role), can not be enrolled to the course
  private List<String> adminUsers = new ArrayList<String>();
  //list of eligible users
  private List<String> eligibleUsers = new ArrayList<String>();

  /**
   * Getters return the live list, so callers adding to it change this result directly; the fields
   * start empty, never null, unless a setter stores null.
   */
  public List<String> getNonExistentUsers() {
    return nonExistentUsers;
  }
  /**
   * The given list is stored as is, not copied, so later changes by the caller show through here.
   */
  public void setNonExistentUsers(List<String> nonExistentUsers) {
    this.nonExistentUsers = nonExistentUsers;
  }
  public List<String> getUserAlreadyEnrolledUsers() {
    return userAlreadyEnrolledUsers;
  }
  /**
   * Stored by reference; the caller keeps sharing this list with the result.
   */
  public void setUserAlreadyEnrolledUsers( List<String> userAlreadyEnrolledUsers) {
    this.userAlreadyEnrolledUsers = userAlreadyEnrolledUsers;
  }
  public List<String> getNonDomainUsers() {
    return nonDomainUsers;
  }
  public void setNonDomainUsers(List<String> nonDomainUsers) {
    this.nonDomainUsers = nonDomainUsers;
  }
  public List<String> getObserverUsers() {
    return observerUsers;
  }
  public void setObserverUsers(List<String> observerUsers) {
    this.observerUsers = observerUsers;
  }
  public List<String> getAdminUsers() {
    return adminUsers;
  }
  public void setAdminUsers(List<String> adminUsers) {
    this.adminUsers = adminUsers;
  }
  public List<String> getEligibleUsers() {
    return eligibleUsers;
  }
  /**
   * Stored by reference like the other setters, so whoever built the list can still change it.
   */
  public void setEligibleUsers(List<String> eligibleUsers) {
    this.eligibleUsers = eligibleUsers;
  }


}
