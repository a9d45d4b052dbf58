/*
 * Loads score provider actions through the SimpleDAO mapping registered under the name
 * ScoreProviderAction. The constructor is private, and get() returns a new instance on each call.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.ScoreProviderAction;

import java.util.List;

/**
 * DAO helper for score provider actions
 */
public final class ScoreProviderActionDAO extends SimpleDAO<ScoreProviderAction>
{
  private ScoreProviderActionDAO()
  {
    super(ScoreProviderAction.class, "ScoreProviderAction");
  }

  public static ScoreProviderActionDAO get()
  {
    return new ScoreProviderActionDAO();
  }
  
  /**
   * Loads the actions of a score provider.
   * @param scoreProviderId
   * @return List<ScoreProviderAction>
   */
  public List<ScoreProviderAction> getByScoreProviderId(Id scoreProviderId) throws PersistenceRuntimeException
  {
    // Selects every action whose mapped scoreProviderId property matches the argument and returns
    // them as a list.
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("scoreProviderId", scoreProviderId);
    return getDAOSupport().loadList(q);
  }
}
