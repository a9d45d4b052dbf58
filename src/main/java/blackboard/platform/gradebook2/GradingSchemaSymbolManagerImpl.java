/*
 * Loads one grading schema symbol by primary key through the symbol DAO, running the full
 * gradebook access check before any data access.
 */
package blackboard.platform.gradebook2;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.impl.GradingSchemeSymbolDAO;
import blackboard.platform.security.authentication.BbSecurityException;

/**
 * Basic implementation of {@link GradingSchemaSymbolManager}.
 */
public class GradingSchemaSymbolManagerImpl implements GradingSchemaSymbolManager
{
  @Override
  public GradingSchemaSymbol getGradingSchema(Id id) throws KeyNotFoundException, PersistenceRuntimeException,
      BbSecurityException
  {
    // This check comes first, so no symbol is loaded unless the access check returns normally.
    GradebookSecurityUtil.checkFullGradebookAccess(true);
    
    GradingSchemeSymbolDAO dao = GradingSchemeSymbolDAO.get();
    
    return dao.loadById(id);
  }

}
