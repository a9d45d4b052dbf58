package blackboard.platform.gradebook2.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * DAO for the score_provider rows that tools register for their gradebook columns.
 */
public class ScoreProviderDAO extends SimpleDAO<ScoreProvider>
{
  /**
   * Each call builds a new DAO; no instance is shared.
   */
  public static ScoreProviderDAO get()
  {
    return new ScoreProviderDAO();
  }

  private ScoreProviderDAO()
  {
    super(ScoreProvider.class);
  }

  /**
   * @return the provider with this handle, or null when there is none
   */
  public ScoreProvider getByHandle(String handle)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("handle", handle);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Providers that no plug-in owns (the built-in ones).
   */
  public List<ScoreProvider> getAllWithNullPluginId()
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    // An IS NULL test is used because in SQL an equality comparison with NULL never matches.
    c.add(c.createBuilder().isNull("pluginId"));
    return getDAOSupport().loadList(q);
  }
}
