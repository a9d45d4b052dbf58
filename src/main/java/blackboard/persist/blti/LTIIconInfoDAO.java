/*
 * Reads and removes icon info rows tied to one resource handler, through the instance held in
 * Factory. LTIResourceHandlerDAO uses the loader to fill each handler's icon list.
 */
package blackboard.persist.blti;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.blti.LTIIconInfo;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

public class LTIIconInfoDAO extends SimpleDAO<LTIIconInfo>
{
  private LTIIconInfoDAO()
  {
    super(LTIIconInfo.class);
  }

  public List<LTIIconInfo> loadByResourceHandlerId(Id resourceHandlerId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("resourceHandlerId", resourceHandlerId);
    return getDAOSupport().loadList(query);
  }

  /**
   * Removes all icon rows for the handler with a single delete query rather than one row at a
   * time.
   */
  public void deleteByResourceHandlerId(Id resourceHandlerId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("resourceHandlerId", resourceHandlerId);
    getDAOSupport().execute(query);
  }

  public static final IFactory<LTIIconInfoDAO> Factory = SingletonFactory.getFactory(new LTIIconInfoDAO());
}
