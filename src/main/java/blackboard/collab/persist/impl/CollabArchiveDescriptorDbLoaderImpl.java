/*
 * Loads collaboration archive descriptors from the collab_archive_descriptor table in three ways:
 * by primary key, by session, or by session narrowed with a title or creation-date filter. The key
 * and session lookups build a SimpleSelectQuery on CollabArchiveDescriptorDbMap.MAP. The filtered
 * lookup uses the nested LoadByQuery, which writes its own SQL and binds its own parameters. Each
 * overload without a Connection passes null to its Connection-taking counterpart, and that
 * counterpart hands the query to the NewBaseDbLoader base class.
 */
package blackboard.collab.persist.impl;

import blackboard.base.BbList;
import blackboard.collab.data.CollabArchiveDescriptor;
import blackboard.collab.persist.CollabArchiveDescriptorDbLoader;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.util.BbSystemWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class CollabArchiveDescriptorDbLoaderImpl extends NewBaseDbLoader<CollabArchiveDescriptor> implements
        CollabArchiveDescriptorDbLoader {
    @Override
    public CollabArchiveDescriptor loadById(Id archiveId) throws KeyNotFoundException, PersistenceException {
        return loadById(archiveId, null);
    }

    @Override
    public CollabArchiveDescriptor loadById(Id archiveId, Connection con) throws KeyNotFoundException,
            PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(CollabArchiveDescriptorDbMap.MAP);
        // Filters on the map's id property, which CollabArchiveDescriptorDbMap maps to the pk1
        // column.
        query.addWhere("id", archiveId);
        return super.loadObject(query,con);
    }

    @Override
    public final List<CollabArchiveDescriptor> loadBySessionId(Id sessionId) throws KeyNotFoundException,
            PersistenceException {
        return loadBySessionId(sessionId, null);
    }

    @Override
    public final List<CollabArchiveDescriptor> loadBySessionId(Id sessionId, Connection con) throws KeyNotFoundException,
            PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(CollabArchiveDescriptorDbMap.MAP);
        // CollabSessionId maps to collab_session_pk1; no sort order is added here, unlike the
        // filtered search.
        query.addWhere("CollabSessionId", sessionId);
        List<CollabArchiveDescriptor> archives =  super.loadList(query,con);
        return archives;
    }

    @Override
    public final BbList<CollabArchiveDescriptor> loadBySessionIdAndSearchCriteria(Id sessionId, SearchCriteria searchBy, String searchPhrase) throws KeyNotFoundException,
            PersistenceException {
        return loadBySessionIdAndSearchCriteria(sessionId, searchBy, searchPhrase, null);
    }

    @Override
    public final BbList<CollabArchiveDescriptor> loadBySessionIdAndSearchCriteria(Id sessionId, SearchCriteria searchBy, String searchPhrase, Connection con) throws KeyNotFoundException,
            PersistenceException {

        // Logging only; the query below handles a null criterion itself, returning all archives of
        // the session sorted by creation date.
        if(searchBy != null) {
            BbSystemWrapper.println("SEARCH BY: " + searchBy.toString() + " SEARCH PHRASE: " + searchPhrase );
        }

        LoadByQuery query = new LoadByQuery(sessionId, searchBy, searchPhrase);
        return super.loadList(query,con);
    }


    /**
     * Builds the filtered select by hand because its LIKE, >= and ORDER BY clauses depend on the
     * search criterion.
     */
    private static class LoadByQuery extends UnmarshallSelectQuery {
        private Id _id = Id.UNSET_ID;
        private final SearchCriteria _searchBy;
        /**
         * Not final because getSql wraps it in wildcards for title searches before it is bound.
         */
        private String _searchPhrase;
        // set when the search phrase is bound as a national (multibyte) string
        private boolean bMultibyte = false;

        //normal sql query for getting archives for a collabId
        private static final String SQL = "SELECT " + CollabArchiveDescriptorDbMap.MAP.getSelectColumnListSql() + " FROM "
                + CollabArchiveDescriptorDbMap.MAP.getTableName();

        // additional sql strings for searching by title or date
        private static final String SEARCH_BY_TITLE = " AND title LIKE ?";
        private static final String SEARCH_BY_CREATE_DATE = " AND create_date >= ?";

        // sort clauses
        private static final String ORDER_BY_TITLE = " ORDER BY title";
        private static final String ORDER_BY_CREATE_DATE = " ORDER BY create_date";

        public LoadByQuery(Id id, SearchCriteria searchBy, String searchPhrase)
        {
            _id = id;
            _searchBy = searchBy;
            _searchPhrase = searchPhrase;
        }

        /**
         * Chooses the filter and sort from _searchBy and, as a side effect, sets bMultibyte and
         * rewrites _searchPhrase, so it must run before parameters are bound. Example: TITLE with
         * "intro" yields WHERE collab_session_pk1=? AND title LIKE ? ORDER BY title, and the
         * phrase becomes "%intro%". A null criterion yields only the session filter, ordered by
         * create_date.
         */
        private String getSql() {
            String orderBy = ORDER_BY_CREATE_DATE;
            StringBuilder sql = new StringBuilder();
            sql.append(SQL);
            // The column name comes from the map, so it follows any change to the CollabSessionId
            // mapping.
            String col = CollabArchiveDescriptorDbMap.MAP.getMapping("CollabSessionId").getColumns()[0];

            sql.append(" WHERE " + col + "=?");

            if(_searchBy != null) {
                if(_searchBy.compareTo(SearchCriteria.TITLE)==0) {
                    bMultibyte = true;
                    sql.append(SEARCH_BY_TITLE);
                    _searchPhrase = "%" + _searchPhrase + "%";
                    orderBy = ORDER_BY_TITLE;
                }
                else if (_searchBy.compareTo(SearchCriteria.CREATE_DATE)==0) {
                    // Keeps archives created on or after the given date.
                    sql.append(SEARCH_BY_CREATE_DATE);
                    orderBy = ORDER_BY_CREATE_DATE;
                }
            }

            sql.append(orderBy);
            return sql.toString();
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(CollabArchiveDescriptorDbMap.MAP, "");
            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
            // Rejects an unset session id before any SQL is prepared.
            _id.assertIsSet();

            // getSql runs here first, so bMultibyte and the wildcarded phrase are ready for the
            // binding below; parameter 1 is the session id and parameter 2 the search value.
            PreparedStatement stmt = con.prepareStatement(getSql());
            Bb5Util.setId(stmt, 1, _id);
            if(_searchBy != null) {
                if(bMultibyte) {
                    // Title phrases, already wrapped in % by getSql, are bound as a national
                    // string through the database-aware helper.
                    DbUtil.setNString(_bbDatabase, stmt, 2, _searchPhrase);
                }
                else if(_searchBy.compareTo(SearchCriteria.CREATE_DATE)==0) {
                    // The phrase is parsed into a Calendar by DbUtil.stringToCalendar, so its text
                    // must be in a form that helper accepts.
                    DbUtil.setCalendar(stmt, 2, DbUtil.stringToCalendar(_searchPhrase));
                }
                else {
                    DbUtil.setString(stmt, 2, _searchPhrase);
                }
            }
            return stmt;
        }
    }

}
