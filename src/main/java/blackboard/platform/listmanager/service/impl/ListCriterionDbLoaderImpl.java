/*
 * Loads the criteria of one list definition together with their values in a single joined query.
 * It then folds the flat rows back into one ListCriterion per id, with the values attached. Each
 * result row holds a criterion and one of its values, so a criterion with three values arrives
 * three times.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.listmanager.CriterionValue;
import blackboard.platform.listmanager.ListCriterion;
import blackboard.platform.listmanager.service.ListCriterionDbLoader;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListCriterionDbLoaderImpl extends NewBaseDbLoader<ListCriterion> implements ListCriterionDbLoader
{

  private static final String LIST_CRITERION_ALIAS = "c";
  private static final String LIST_CRITERION_VALUE_ALIAS = "v";

  public List<ListCriterion> loadByListDefinitionId(Id id, Connection conn) {
    SimpleJoinQuery query = new SimpleJoinQuery(ListCriterionMappingFactory.getMap(), LIST_CRITERION_ALIAS);
    // An inner join on value.listCriterionId = criterion.id means a criterion with no stored
    // values produces no row and is absent from the result.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CriterionValueMappingFactory.getMap(), LIST_CRITERION_VALUE_ALIAS, "listCriterionId", "id", true);
    Criteria crit = query.getCriteria();
    crit.add(crit.equal("listDefinitionId", id));
    
    try
    {
      List<List<?>> results = new QueryLoader<List<?>>().loadList(this, query, conn);
      
      Map<Id, ListCriterion> listDefMap = new HashMap<Id, ListCriterion>();
      List<ListCriterion> retList = new ArrayList<ListCriterion>();

      for(List<?> row : results)
      {
        ListCriterion thisListCrit = null;
        
        for(Object obj : row)
        {
          if(obj instanceof ListCriterion)
          {
            thisListCrit = (ListCriterion)obj;
            
            // Repeated rows for an id reuse the first instance, so values accumulate on one
            // object. For rows (5,'a') and (5,'b'), the result holds one criterion 5 with values a
            // then b, and retList keeps first-seen order.
            ListCriterion existing = listDefMap.get(thisListCrit.getId());
            if(null == existing)
            {
              listDefMap.put(thisListCrit.getId(), thisListCrit);
              retList.add(thisListCrit);
            } 
            else
            {
              thisListCrit = existing;
            }
          } 
          else if(obj instanceof CriterionValue)
          {
            CriterionValue cVal = (CriterionValue)obj;
            // Relies on the row's criterion appearing before its value, since thisListCrit is set
            // only from the criterion entry.
            thisListCrit.addValue(cVal.getValue());
          }
        }
      }
      return retList;
    }
    catch (PersistenceException e)
    {
      throw new ListManagementException("Error loading MaterializedLists", e);
    }
  }

}
