package blackboard.platform.blti;

import blackboard.data.blti.BasicLTIDomainConfig;
import blackboard.data.course.Course;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;

import java.util.List;

/**
 * Load, save, delete and status changes for tool provider domain configs.
 */
public interface BasicLTIDomainConfigManager
{

  /**
   * Load a basic LTI object by id
   *
   * @param domainId
   * @return
   * @throws KeyNotFoundException
   */
  BasicLTIDomainConfig loadById(Id domainId) throws KeyNotFoundException;

  /**
   * Load a basic LTI object by domain
   *
   * @param domain
   * @return
   * @throws KeyNotFoundException
   */
  BasicLTIDomainConfig loadByDomain(String domain) throws KeyNotFoundException;

  /**
   * Return all basic LTI domain configs. This loading is very heavy and should
   * be done sparingly.
   *
   * @return all domain configs
   */
  List<BasicLTIDomainConfig> loadAll();

  /**
   * Return all basic LTI domain configs and populate the counts.
   * 
   * This loading is very heavy and should be done sparingly.
   *
   * @return all domain configs
   */
  List<BasicLTIDomainConfig> loadAllWithCounts();

  /**
   * Find the courses associated to the specified domain id.
   *
   * @return List of Course objects associated to this domain.
   */
  List<Course> loadAssociatedCoursesById(Id domainId);

  /**
   * Delete the specified domain config.
   *
   * @param domainId
   */
  void deleteById(Id domainId);

  /**
   * Delete the specified domain configs.
   *
   * @param domainIds
   */
  @Transaction
  void deleteByIds(List<Id> domainIds);

  /**
   * Saves a basic lti domain config object. It determines whether to persist or
   * modify the object as per the given object.
   *
   * @param domain
   */
  @Transaction
  void save(BasicLTIDomainConfig domain);

  /**
   * Set the specified tool providers to the given status
   * 
   * @param domainIds
   * @param status
   */
  void setStatus(List<Id> domainIds, BasicLTIDomainConfig.Status status);
  
  /**
   * Generate a domain config initialized with default values
   * 
   * @return new link config
   */
  BasicLTIDomainConfig generateNewDefaultConfig();
  
  /**
   * Checks if the domain exists.  If not, generate one with default values.
   *
   * @return new link config
   */
  BasicLTIDomainConfig ensureDomainConfig(String domain);
  
  /**
   * Load basic LTI object by associated tool proxy id
   * 
   * @param proxyId
   * @return domain config
   * @throws KeyNotFoundException
   */
  BasicLTIDomainConfig loadByToolProxyId(Id proxyId) throws KeyNotFoundException;
}
