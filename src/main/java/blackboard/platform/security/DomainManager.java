/*
 * Declares the operations on administrative domains. These cover loading, saving and removing
 * domains, and listing them with administrator counts. They also cover assigning users to domains
 * in system roles and reading those assignments back. Finally, they resolve the system roles a
 * user effectively holds for an object through the domains that contain it, and recompute domain
 * collections of one type.
 */
package blackboard.platform.security;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Administrative domains: named collections of courses, users, tabs and modules, each with the
 * users who administer them in given system roles.
 */
public interface DomainManager
{
  public List<Domain> getDomains(boolean excludeManual) throws PersistenceException;

  public List<DomainStatistics> getDomainStatistics(boolean excludeManual) throws PersistenceException;

  /**
   * This overload takes the fields as strings and returns the saved domain; the next overload
   * saves an already built Domain.
   */
  public Domain saveDomain(String pk, String name, String batchUid, String description) throws PersistenceException;

  public void saveDomain(Domain domain) throws PersistenceException;

  public void removeDomain(Domain domain) throws PersistenceException;

  public void removeDomains(String[] ids) throws PersistenceException;

  public Domain getDomain(String id) throws PersistenceException;

  public boolean domainExists(String batchUid) throws PersistenceException;

  public Domain getDomainByBatchUid(String batchUid) throws PersistenceException;

  public Domain getDefaultDomain() throws PersistenceException;

  /**
   * Administrators are assigned by usernames or by a User, with either a plain list of role ids or
   * a primary role plus secondary ones; the last form matches DomainAdminView's split into primary
   * and secondary roles.
   */
  public void saveDomainAdminView(String domainPk, String[] usernames, String[] roleIds) throws PersistenceException;

  public void saveDomainAdminView(String domainPk, User user, String[] roleIds) throws PersistenceException;

  public void saveDomainAdminView(String domainPk, String[] usernames, String primaryRoleId, String[] secondaryRoleIds) throws PersistenceException;

  public List<DomainAdminView> getDomainAdminViewList(String domainId) throws PersistenceException;

  public DomainAdminView getDomainAdminView(String username, String domainPk) throws PersistenceException;

  public int getAdministeredDomainCount(Id userId) throws PersistenceException;

  public List<SystemRole> getDefaultDomainRolesForUser(String username) throws PersistenceException;

  public void setDefaultDomainRolesForUserListToContext(List<User> users) throws PersistenceException;

  /**
   * Unlike its neighbours, this method declares no PersistenceException, so callers get no checked
   * database failure from it.
   */
  public List<SystemRole> getCachedDefaultDomainRoles(User user);

  public List<DomainAdmin> getUserDomainAdmins(Id userId) throws PersistenceException;

  public List<DomainAdmin> getUserDomainAdmins(Id userId, boolean isManual) throws PersistenceException;

  /**
   * Removing administrators can also fail validation, as well as persistence.
   */
  public void removeDomainAdmins(String domainPk, String[] ids) throws PersistenceException, ValidationException;

  public List<Domain> getDomainsForSystemRole(SystemRole sr) throws PersistenceException;

  public List<Domain> getDomainsForObject(Identifiable obj) throws PersistenceException;

  /**
   * The first overload starts from a user id; the second starts from that user's DomainAdmin rows,
   * such as those returned by getUserDomainAdmins.
   */
  public List<SystemRole> getEffectiveRoles(Id userId, Identifiable obj) throws PersistenceException;

  public List<SystemRole> getEffectiveRoles(List<DomainAdmin> admins, Identifiable obj) throws PersistenceException;

  /**
   * This takes one collection type across domains, whereas Domain.calculateCollections handles
   * every type of a single domain.
   */
  public void calculateCollections(DomainCollection.Type type) throws PersistenceException;
}
