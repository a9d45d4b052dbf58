/*
 * Reads queued task rows through the shared QueueTaskDbMap mapping. Each lookup builds its own
 * SimpleSelectQuery with equality, IN or case-insensitive LIKE filters and hands it to the
 * inherited loadObject or loadList. Every list lookup except loadByStatus orders by creation date;
 * loadWaitingByTitle passes false to that ordering flag where the others pass true. loadAll and
 * loadAllLight drop the CLOB columns from a clone of the map. loadByStatus selects only primary
 * keys and returns Ids instead of tasks.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class QueueTaskDbLoaderImpl
        extends NewBaseDbLoader<QueueTask>
        implements QueueTaskDbLoader
{

   @Override
   public final QueueTask loadById(Id id)
           throws KeyNotFoundException, PersistenceException
   {
      // Filters on the literal "id" mapping, which reads pk1, so a single row is expected for
      // loadObject.
      SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addWhere("id", id);

      return super.loadObject(query, null);
   }

   @Override
   public List<QueueTask> loadByEntryNodeAndStatus(String strNodeName,
                                                   QueueTask.Status status)
           throws KeyNotFoundException, PersistenceException
   {
      SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addWhere(QueueTaskDbMap.ENTRYNODE_ATTRNAME, strNodeName);
      query.addWhere(QueueTaskDbMap.STATUS_ATTRNAME, status);
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, true);

      return super.loadList(query, null);
   }

   @Override
   public List<QueueTask> loadByProcessingNodeAndStatus(String strNodeName,
                                                        QueueTask.Status status)
           throws PersistenceException
   {
      SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addWhere(QueueTaskDbMap.PROCESSNODE_ATTRNAME, strNodeName);
      query.addWhere(QueueTaskDbMap.STATUS_ATTRNAME, status);
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, true);

      return super.loadList(query, null);
   }

   @Override
   public List<QueueTask> loadAllLight()
           throws KeyNotFoundException, PersistenceException
   {
      // Mappings are removed from a clone, not from MAP, because MAP is a static shared by every
      // other method here and by the persister. Dropping Arguments and Results keeps both CLOB
      // columns out of this query.
      DbObjectMap lightMap =
              (DbObjectMap) QueueTaskDbMap.MAP.clone();
      lightMap.removeMapping(QueueTaskDbMap.ARGS_ATTRNAME);
      lightMap.removeMapping(QueueTaskDbMap.RESULTS_ATTRNAME);

      SimpleSelectQuery query = new SimpleSelectQuery(lightMap);
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, true);

      return super.loadList(query, null);
   }

   @Override
   public List<Id> loadByStatus(QueueTask.Status status)
           throws PersistenceException
   {
      // The filtered map limits the select to the id mapping, so each row carries only the key
      // that the row handler below reads as column 1.
      FilteredDbObjectMap filteredMap =
              new FilteredDbObjectMap(QueueTaskDbMap.MAP, new String[]{"id"});

      SimpleSelectQuery query = new SimpleSelectQuery(filteredMap);
      query.addWhere(QueueTaskDbMap.STATUS_ATTRNAME, status);
      // Only the primary key is selected; turn each row into a task Id
      query.setRowHandler(new RowHandler()
      {
         @Override
         public Object processRow(SelectQuery selectQuery, ResultSet rst)
                 throws SQLException, PersistenceException
         {
            // The handler's return value becomes the list element, which is why this lookup yields
            // Ids built from the numeric key and not loaded tasks.
            return Id.generateId(QueueTask.DATA_TYPE, rst.getLong(1));
         }
      });

      // QueryLoader is used here instead of super.loadList because the row handler produces Ids,
      // not QueueTask objects.
      return new QueryLoader<>().loadList(this, query, null);
   }

   @Override
   public List<QueueTask> loadByType(String typeCode)
           throws KeyNotFoundException, PersistenceException
   {
      SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, true);
      query.addWhere(QueueTaskDbMap.TYPE_ATTRNAME, typeCode);

      return super.loadList(query, null);
   }

   @Override
   public List<QueueTask> loadByStatusAndType(QueueTask.Status[] statuses,
                                              String typeCode)
           throws KeyNotFoundException, PersistenceException
   {
      SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, true);

      // Criteria is used directly because several statuses need an IN condition, which addWhere's
      // single-value filter does not express.
      Criteria criteria = query.getCriteria();
      criteria.add(criteria.equal(QueueTaskDbMap.TYPE_ATTRNAME, typeCode));
      // The cast passes the status array itself as the list of IN values.
      criteria.add(criteria.in(QueueTaskDbMap.STATUS_ATTRNAME, (Object[])statuses));

      return super.loadList(query, null);
   }

   @Override
   public List<QueueTask> loadWaitingByTitle(String strTitle)
           throws KeyNotFoundException, PersistenceException
   {
      SimpleSelectQuery query = new SimpleSelectQuery(QueueTaskDbMap.MAP);

      // False here, against true in the other list lookups, reverses the creation-date ordering
      // for the title search.
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, false);
      // Only tasks in the WAITING status are considered before the case-insensitive title match is
      // applied.
      query.addWhere(QueueTaskDbMap.STATUS_ATTRNAME, QueueTask.Status.WAITING);
      query.addCaseInsensitiveLikeWhere(QueueTaskDbMap.TITLE_ATTRNAME, strTitle);

      return super.loadList(query, null);
   }

   @Override
   public List<QueueTask> loadAll()
           throws KeyNotFoundException, PersistenceException
   {
      // Only Results is removed here, so unlike loadAllLight the Arguments column is still loaded.
      DbObjectMap lightMap =
              (DbObjectMap) QueueTaskDbMap.MAP.clone();
      lightMap.removeMapping(QueueTaskDbMap.RESULTS_ATTRNAME);

      SimpleSelectQuery query = new SimpleSelectQuery(lightMap);
      query.addOrderBy(QueueTaskDbMap.CREATEDDATE_ATTRNAME, true);
      return super.loadList(query, null);
   }
}
