package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * Manages schema symbol rules
 */
public interface GradingSchemaSymbolManager
{

  /** Find a grading schema symbol by primary key
   * 
   * @param id The primary key to find
   * @return Grading schema symbol that corresponds to the primary key
   * @throws KeyNotFoundException When the key could not be found
   * @throws PersistenceRuntimeException If there is any unknown problem that occurs during the operation
   */
  public GradingSchemaSymbol getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException;
}
