/*
 * Loads and deletes parameter rows by the id of the message they belong to. LTIMessageDAO calls
 * the loader to attach parameters to each message it loads by resource handler.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIMessageParameter;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIMessageParameterDAO extends SimpleDAO<LTIMessageParameter>
{
  public static final IFactory<LTIMessageParameterDAO> Factory = SingletonFactory.getFactory(new LTIMessageParameterDAO());

  private LTIMessageParameterDAO()
  {
    super(LTIMessageParameter.class);
  }

  public List<LTIMessageParameter> loadByMessageId(Id messageId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("messageId", messageId);
    return getDAOSupport().loadList(query);
  }

  /**
   * Clears all parameters of one message with a single delete query.
   */
  public void deleteByMessageId(Id messageId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("messageId", messageId);
    getDAOSupport().execute(query);
  }
}
