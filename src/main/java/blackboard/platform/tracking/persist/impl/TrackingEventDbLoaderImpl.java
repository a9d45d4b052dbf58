/*
 * Loads the tracking events for one course. loadByCourseId builds a LoadByCourseIdQuery, hands it
 * to _pm.runDbQuery with the caller's connection or null, then returns the list the query holds.
 * The query selects every TrackingEventDbMap column from that map's table, filtered by course_pk1
 * and sorted by timestamp.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TrackingEventDbLoaderImpl extends NewBaseDbLoader<TrackingEvent>
        implements TrackingEventDbLoader {
    @Override
    public DataList<TrackingEvent> loadByCourseId(Id courseId)
            throws KeyNotFoundException, PersistenceException {
        // Passes a null Connection so both overloads share one query path.
        return this.loadByCourseId(courseId, null);
    }

    @Override
    public DataList<TrackingEvent> loadByCourseId(Id courseId, Connection con)
            throws KeyNotFoundException, PersistenceException {
        LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);
        // The query runs before its results are read; a new query object per call keeps the
        // results of separate calls apart.
        _pm.runDbQuery(query, con);

        return query.getResults();
    }

    private static class LoadByCourseIdQuery extends
            DataListSelectQuery<TrackingEvent> {
        /**
         * The unmarshaller and the SELECT list and FROM clause all use this one alias, so
         * generated column references and unmarshalled names agree; changing it in only one place
         * breaks that match.
         */
        private static final String TRACKINGEVENT_TABLE_ALIAS = "act_acc";

        private Id _courseId = Id.UNSET_ID;

        public LoadByCourseIdQuery(Id courseId) {
            super(new DbBbObjectMapUnmarshaller(TrackingEventDbMap.MAP,
                    TRACKINGEVENT_TABLE_ALIAS));
            _courseId = courseId;
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws SQLException, PersistenceException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append(TrackingEventDbMap.MAP
                    .getSelectColumnListSql(TRACKINGEVENT_TABLE_ALIAS));
            sql.append(" FROM  ");
            sql.append(TrackingEventDbMap.MAP.getTableName());
            sql.append(" ");
            sql.append(TRACKINGEVENT_TABLE_ALIAS);
            // The single placeholder is bound at position 1 with the course Id below; rows come
            // back in ascending timestamp order.
            sql.append(" WHERE course_pk1 = ?");
            sql.append(" ORDER BY timestamp");

            // Scroll-insensitive, read-only result set; rows cannot be updated through it.
            PreparedStatement stmt = con.prepareStatement(sql.toString(),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            Bb5Util.setId(stmt, 1, _courseId);
            return stmt;
        }
    }
}
