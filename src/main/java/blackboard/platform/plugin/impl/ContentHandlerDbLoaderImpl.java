/*
 * Loads rows from the content_handlers table into ContentHandler objects, using the column mapping
 * in ContentHandlerDbMap and the loading helpers of NewBaseDbLoader. loadAll and loadByHandle also
 * attach each handler's content types through one batched ContentHandlerTypeDAO lookup. The
 * course, content id and plug-in queries return handlers without their types set. The course query
 * is hand-written SQL that keeps only available handlers whose application is enabled for the
 * course's service level and not switched off for that course.
 */
package blackboard.platform.plugin.impl;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbLoader;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ContentHandlerDbLoaderImpl extends NewBaseDbLoader<ContentHandler> implements ContentHandlerDbLoader
{


    /**
     * Shared by all instances and used only to batch-load types by handler id.
     */
    private static final ContentHandlerTypeDAO _contentHandlerTypeDao = new ContentHandlerTypeDAO();

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ContentHandler> loadAll(VirtualInstallation vi) throws PersistenceException
    {
      // Targets the database of the given virtual installation, so this method opens and releases
      // its own connection.
      BbDatabase db = BbDatabase.getInstance(vi);
      Connection conn = null;
      List<ContentHandler> list;
      try
      {
        conn = db.getConnectionManager().getConnection();
        SimpleSelectQuery ssq = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
        list = super.loadList(ssq, conn);
        addContentHandlerTypes(list);
      }
      catch(Exception e)
      {
        // Any failure, including one from the type lookup, is wrapped as PersistenceException. The
        // finally block releases the connection on success and failure alike.
        throw new PersistenceException("ContentHandlerDbLoaderImpl.loadAll()", e);
      }
      finally
      {
        db.getConnectionManager().releaseConnection(conn);
      }
      return list;

    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.plugin.ContentHandlerDbLoader#loadByHandle(java.lang.String)
     */
    public final ContentHandler loadByHandle(String handle) throws KeyNotFoundException, PersistenceException
    {
        return loadByHandle(handle, null);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.plugin.ContentHandlerDbLoader#loadByHandle(java.lang.String, java.sql.Connection)
     */
    public final ContentHandler loadByHandle(String handle, Connection con) throws KeyNotFoundException,
            PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
        query.addWhere("Handle", handle);
        ContentHandler result = super.loadObject(query, con);
        // Wraps the single result in a list so the same batched type lookup can be reused.
        addContentHandlerTypes(Arrays.asList(result));
        return result;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.plugin.ContentHandlerDbLoader#loadSystemAvailableByCourse(blackboard.data.course.Course, java.sql.Connection)
     */
    public List<ContentHandler> loadSystemAvailableByCourse(Course crs, Connection con) throws PersistenceException
    {
        LoadSystemEnabledQuery query = new LoadSystemEnabledQuery(crs);
        // The returned handlers have no types attached, unlike those from loadAll and
        // loadByHandle.
        return super.loadList(query, con);
    }

  /**
   * Collects every handler id, loads all their types in one DAO call, then sets each handler's
   * list from the map. A handler whose id is absent from the map gets null.
   */
  private void addContentHandlerTypes(List<ContentHandler> handlers)
  {
    List<Id> contentHandlerIds  = new ArrayList<Id>();
    
    for (ContentHandler ch : handlers)
    {
      contentHandlerIds.add(ch.getId());
    }
    
    Map<Id, List<ContentHandlerType>> typeMap = _contentHandlerTypeDao.loadByContentHandlerIds(contentHandlerIds);
    
    for (ContentHandler ch : handlers)
    {
      ch.setTypes(typeMap.get(ch.getId()));
    }
  }
    
    /**
     * Builds its own SQL so it can join the application tables and test enabled_mask bits against
     * the course's service level.
     */
    private static class LoadSystemEnabledQuery extends UnmarshallSelectQuery
    {
        private final int _mask;

        private final Course _crs;

        public LoadSystemEnabledQuery(Course crs)
        {
            _crs = crs;

            // Community courses test mask bit 4; every other service level tests bit 2.
            if (crs.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
            {
                _mask = 4;
            }
            else
            {
                _mask = 2;
            }
        }

        @Override
        protected DbUnmarshaller createUnmarshaller()
        {
            // Uses alias ch to match the column list produced in prepareStatement.
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentHandlerDbMap.MAP, "ch");
            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(ContentHandlerDbMap.MAP.getSelectColumnListSql("ch")).append(" FROM content_handlers ch ");
            sql.append("LEFT JOIN application a ON ch.application=a.application ").
                append("LEFT JOIN course_application ca ON a.application=ca.application AND ca.crsmain_pk1=? ").
                append("WHERE ch.available_ind='Y'");

            DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
            // A missing application row gives a NULL enabled_mask, which is replaced by 7 so every
            // bit is set and the handler passes. For example, enabled_mask 5 with course mask 2
            // gives 5 AND 2 = 0, so the handler is dropped, while course mask 4 gives 4 and it
            // stays.
            sql.append(" AND ").append(functions.bitAnd(functions.isNull().render("a.enabled_mask", "7"), String.valueOf(_mask)));
            sql.append(" = ").append(_mask);

            // also filter by course_application table entries if they exist
            sql.append(" AND ").append(functions.isNull().render("ca.enable_ind", "'Y'")).append(" = 'Y' ");
            // Ordering by pk1 keeps the result order stable between calls.
            sql.append("ORDER BY ch.pk1");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // The only placeholder is the course id in the course_application join. Because it
            // sits in the join and not the WHERE clause, handlers with no row for this course are
            // kept and count as enabled.
            Bb5Util.setId(stmt, 1, _crs.getId());
            return stmt;
        }
    }

    @Override
    public ContentHandler loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
    {
        return loadByContentId(contentId, null);
    }

    @Override
    public ContentHandler loadByContentId(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException
    {
        // Joins content rows whose ContentHandler column equals the handler's Handle, then filters
        // on the content id under alias c.
        SimpleJoinQuery query = new SimpleJoinQuery(ContentHandlerDbMap.MAP, "ch");
        query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.BASE_MAP, "c", "ContentHandler", "Handle", false);
        query.setSingleObject(true);

        CriterionBuilder cb = query.getCriteria().createBuilder("c");
        query.getCriteria().add(cb.equal("id", contentId));

        // No types are attached to the handler returned here.
        return super.loadObject(query, con);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.plugin.ContentHandlerDbLoader#loadByPluginId(blackboard.persist.Id)
     */
    public List<ContentHandler> loadByPluginId(Id pluginId) throws PersistenceException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(ContentHandlerDbMap.MAP);
        query.addWhere("PlugInId", pluginId);
        // Handlers come back without their types set.
        return super.loadList(query, null);
    }

}
