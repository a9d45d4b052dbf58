/*
 * Loads gradebook outcome definitions, mostly by handing query objects to the inherited loadObject
 * (one row expected) or loadList (any number of rows). Most lookups build a SimpleSelectQuery on
 * OutcomeDefinitionDbMap with equality filters plus deleted_ind false. Category-title and
 * content-handler lookups join a second table only to filter on it. The class average is computed
 * by raw SQL calling a database function on gradebook_main. A private query class rebuilds
 * outcomes with their attempts from one joined result set. Every overload without a Connection
 * passes null, except loadClassAverageById, which borrows a connection from the ConnectionManager
 * and releases it.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the OutcomeDefinitionDbLoader interface.
 *
 * @deprecated
 */
@Deprecated
public class OutcomeDefinitionDbLoaderImpl extends NewBaseDbLoader<OutcomeDefinition> implements OutcomeDefinitionDbLoader,
        OutcomeDefinitionDbLoaderEx {
    /**
     * Default constructor.
     */
    public OutcomeDefinitionDbLoaderImpl() {
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadById(blackboard.persist.Id)
     */
    @Override
    public OutcomeDefinition loadById(Id id) throws KeyNotFoundException, PersistenceException {
        // Delegates with a null connection; how that is handled is left to the inherited
        // loadObject.
        return loadById(id, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadById(blackboard.persist.Id,
     *      java.sql.Connection)
     */
    @Override
    public OutcomeDefinition loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        query.addWhere("id", id);
        // A definition flagged as deleted is not matched, so the lookup behaves as if no row had
        // this id.
        query.addWhere("deleted_ind", false);
        return super.loadObject(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByContentId(blackboard.persist.Id)
     */
    @Override
    public OutcomeDefinition loadByContentId(Id id) throws KeyNotFoundException, PersistenceException {
        return loadByContentId(id, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByContentId(blackboard.persist.Id,
     *      java.sql.Connection)
     */
    @Override
    public OutcomeDefinition loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        // Expects at most one live definition per content item; loadByCourseContentId runs the
        // same filters but returns a list.
        query.addWhere("contentId", id);
        query.addWhere("deleted_ind", false);

        return super.loadObject(query, con);
    }

    @Override
    public OutcomeDefinition loadByAsiDataId(Id id) throws KeyNotFoundException, PersistenceException {
        return loadByAsiDataId(id, null);
    }

    @Override
    public OutcomeDefinition loadByAsiDataId(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        // Matches on the asiObjectId column, still skipping deleted definitions.
        query.addWhere("asiObjectId", id);
        query.addWhere("deleted_ind", false);
        return super.loadObject(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseId(blackboard.persist.Id)
     */
    @Override
    public List<OutcomeDefinition> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
        // Fills in both defaults at once: Order.DEFAULT for sorting and a null connection.
        return loadByCourseId(courseId, OutcomeDefinitionDbLoader.Order.DEFAULT, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseId(blackboard.persist.Id,
     *      blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader.Order)
     */
    @Override
    public List<OutcomeDefinition> loadByCourseId(Id courseId, OutcomeDefinitionDbLoader.Order order)
            throws KeyNotFoundException, PersistenceException {
        return loadByCourseId(courseId, order, null);
    }

    @Override
    public List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId) throws KeyNotFoundException,
            PersistenceException {
        return loadOutcomesByCourseId(courseId, null);
    }

    @Override
    public List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
            PersistenceException {
        // A new query object is built on every call because it keeps per-load state: the outcome
        // map and the lazily created unmarshallers.
        LoadOutcomesByCourseIdQuery query = new LoadOutcomesByCourseIdQuery(courseId);
        return super.loadList(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseContentId(blackboard.persist.Id)
     */
    @Override
    public List<OutcomeDefinition> loadByCourseContentId(Id contentId) throws KeyNotFoundException,
            PersistenceException {
        return loadByCourseContentId(contentId, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseContentId(blackboard.persist.Id,
     *      java.sql.Connection)
     */
    @Override
    public List<OutcomeDefinition> loadByCourseContentId(Id contentId, Connection con) throws KeyNotFoundException,
            PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        query.addWhere("contentId", contentId);
        query.addWhere("deleted_ind", false);
        // Sorting by primary key gives the list a stable order across calls.
        query.addOrderBy("id");

        return super.loadList(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCourseId(blackboard.persist.Id,
     *      blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader.Order, java.sql.Connection)
     */
    @Override
    public List<OutcomeDefinition> loadByCourseId(Id courseId, OutcomeDefinitionDbLoader.Order order, Connection con)
            throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        query.addWhere("courseId", courseId);
        query.addWhere("deleted_ind", false);

        // A null order falls back to DEFAULT, so toFieldName is never called on null.
        if (null == order) {
            order = OutcomeDefinitionDbLoader.Order.DEFAULT;
        }

        // The sort column comes from the enum, so callers pick only among the orders it defines.
        query.addOrderBy(order.toFieldName());

        return super.loadList(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCategoryId(blackboard.persist.Id)
     */
    @Override
    public List<OutcomeDefinition> loadByCategoryId(Id categoryId) throws KeyNotFoundException, PersistenceException {
        return loadByCategoryId(categoryId, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByCategoryId(blackboard.persist.Id,
     *      java.sql.Connection)
     */
    @Override
    public List<OutcomeDefinition> loadByCategoryId(Id categoryId, Connection con) throws KeyNotFoundException,
            PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        // No order-by is added, so the list comes back in whatever order the database returns.
        query.addWhere("categoryId", categoryId);
        query.addWhere("deleted_ind", false);

        return super.loadList(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByScaleId(blackboard.persist.Id)
     */
    @Override
    public List<OutcomeDefinition> loadByScaleId(Id scaleId) throws KeyNotFoundException, PersistenceException {
        return loadByScaleId(scaleId, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadByScaleId(blackboard.persist.Id,
     *      java.sql.Connection)
     */
    @Override
    public List<OutcomeDefinition> loadByScaleId(Id scaleId, Connection con) throws KeyNotFoundException,
            PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        query.addWhere("scaleId", scaleId);
        query.addWhere("deleted_ind", false);

        return super.loadList(query, con);
    }

    @Override
    public List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType ct,
            Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        query.addWhere("courseId", courseId);
        // The calculation type is passed as the enum value; turning it into a column value is left
        // to the query and its DbMap.
        query.addWhere("calculationType", ct);
        query.addWhere("deleted_ind", false);

        return super.loadList(query, con);
    }

    @Override
    public List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType ct)
            throws KeyNotFoundException, PersistenceException {
        return loadByCourseIdAndCalculationType(courseId, ct, null);
    }

    @Override
    public OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle)
            throws KeyNotFoundException, PersistenceException {
        return loadByCourseIdAndCategoryTitle(courseId, categoryTitle, null);
    }

    @Override
    public OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection con)
            throws KeyNotFoundException, PersistenceException {

        // Two steps on the same connection: first resolve the category by course and title through
        // the category loader, then match the definition whose categoryId is that category's id.
        OutcomeDefinitionCategoryDbLoader odcLoader =
                (OutcomeDefinitionCategoryDbLoader) _pm.getLoader("OutcomeDefinitionCategoryDbLoader");
        OutcomeDefinitionCategory category = odcLoader.loadByCourseIdAndTitle(courseId, categoryTitle, con);

        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);
        query.addWhere("courseId", courseId);
        // Filtering on courseId as well keeps the match inside the course even though the category
        // was already resolved for it.
        query.addWhere("categoryId", category.getId());
        query.addWhere("deleted_ind", false);

        return super.loadObject(query, con);
    }

    @Override
    public List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle)
            throws KeyNotFoundException, PersistenceException {
        return loadListByCourseIdAndCategoryTitle(courseId, categoryTitle, null);
    }

    /**
     * Loads the outcome definitions of a course whose category has the given title:
     * Select All from OutcomeDefinition, OutcomeDefinitionCategory c
     * where OutcomeDefinition.categoryId = c.id and c.title = <categoryTitle> and c.courseId = <courseId> and
     * OutcomeDefinition.deleted_ind=N and OutcomeDefinition.courseId=courseId
     */
    @Override
    public List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection con)
            throws KeyNotFoundException, PersistenceException {
        // The category table is joined only to filter on its columns; the returned definitions
        // come from the main table under alias o.
        SimpleJoinQuery query = new SimpleJoinQuery(OutcomeDefinitionDbMap.MAP, "o");
        query.setSingleObject(true);
        // Inner join of category alias c on c.id = o.categoryId, so definitions without a matching
        // category are dropped.
        SimpleJoinQuery.Join outcomeDefinitionTypeJoin =
                query.addJoin(SimpleJoinQuery.JoinType.Inner, OutcomeDefinitionCategoryDbMap.MAP, "c", "id",
                        "categoryId", false);
        Criteria joinCriteria = outcomeDefinitionTypeJoin.getCriteria();
        // Title and course conditions go on the join's own criteria, so they apply to the category
        // row, not the definition.
        joinCriteria.add(joinCriteria.equal("title", categoryTitle));
        joinCriteria.add(joinCriteria.equal("courseId", courseId));

        Criteria coreCriteria = query.getCriteria();
        // A builder bound to alias o is needed because both tables have a courseId column; this
        // pins courseId and deleted_ind to the definition.
        CriterionBuilder criterionBuilder = coreCriteria.createBuilder("o");
        coreCriteria.add(criterionBuilder.equal("courseId", courseId));
        coreCriteria.add(criterionBuilder.equal("deleted_ind", false));

        return super.loadList(query, con);
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadClassAverageById(blackboard.persist.Id)
     */
    @Override
    public float loadClassAverageById(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException {
        // This overload owns the connection: it gets it here, passes it to the connection-taking
        // overload, and releases it in finally.
        Connection con = null;
        float result = 0f;
        ConnectionManager conMgr = null;

        try {
            conMgr = _bbDatabase.getConnectionManager();
            con = conMgr.getConnection();

            result = loadClassAverageById(outcomeDefinitionId, con);
        } catch (ConnectionNotAvailableException cnae) {
            // Only failure to obtain a connection is wrapped here; PersistenceException from the
            // delegate passes through unchanged.
            throw new PersistenceException("cannot get connection", cnae);
        } finally {
            try {
                // conMgr stays null if getConnectionManager failed, so release is skipped then.
                if (null != conMgr) {
                    conMgr.releaseConnection(con);
                }
            } catch (Throwable ignoreIt) {
                // Errors while releasing are caught and passed to
                // ExceptionUtil.checkForThreadDeath instead of escaping the finally block, where
                // they would replace the result or the exception already in flight.
                ExceptionUtil.checkForThreadDeath(ignoreIt);
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader#loadClassAverageById(blackboard.persist.Id,
     *      java.sql.Connection)
     */
    @Override
    public float loadClassAverageById(Id outcomeDefinitionId, Connection conn) throws KeyNotFoundException,
            PersistenceException {
        // Some database types require user functions to be qualified with a schema name, so the
        // prefix is added only when the DbTypeFunctions say so.
        DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
        StringBuilder sqlStatement = new StringBuilder();

        sqlStatement.append("select ");

        // With a prefix the SQL reads "select <schema>.get_gb_average( pk1 ) as class_avg from
        // gradebook_main ...", otherwise it starts with "select get_gb_average( pk1 )".
        if (functions.requiresSchemaNameForUserFunctions()) {
            sqlStatement.append(functions.getSchemaNameForUserFunctions()).append(".");
        }

        // The average is computed inside the database by get_gb_average for the single
        // gradebook_main row whose pk1 is bound below; a deleted row yields no result row.
        sqlStatement.append("get_gb_average( pk1 ) as class_avg from gradebook_main where pk1=? and deleted_ind='N'");

        PreparedStatement stmt = null;
        ResultSet result = null;
        float fltValue = 0f;

        try {
            stmt = conn.prepareStatement(sqlStatement.toString());
            // The only parameter is the definition id, bound to the pk1 placeholder.
            Bb5Util.setId(stmt, 1, outcomeDefinitionId);

            result = stmt.executeQuery();

            // When no row comes back (unknown or deleted id), the method returns 0f instead of
            // throwing KeyNotFoundException.
            if (result.next()) {
                // 0f is passed as the default to DbUtil.getFloat for the class_avg column.
                fltValue = DbUtil.getFloat(result, "class_avg", 0f);
            }
        } catch (Exception e) {
            // Every exception from preparing, binding or reading, not only SQLException, is
            // wrapped as a PersistenceException.
            throw new PersistenceException("class average cannot be calculated", e);
        } finally {
            // Result set and statement are closed here, result first; the connection belongs to
            // the caller and stays open.
            DbUtil.close(result);
            DbUtil.close(stmt);
        }

        return fltValue;
    }

    @Override
    public OutcomeDefinition loadByLinkRefId(String link_ref_id) throws PersistenceException {
        return loadByLinkRefId(link_ref_id, null);
    }

    @Override
    public OutcomeDefinition loadByLinkRefId(String link_ref_id, Connection con) throws PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);

        // The link reference id is matched as a plain string; at most one live definition is
        // expected per link id.
        query.addWhere("linkId", link_ref_id);
        query.addWhere("deleted_ind", false);

        return super.loadObject(query, con);
    }

    @Override
    public OutcomeDefinition loadByCourseIdAndLinkRefId(Id course_id, String link_ref_id) throws PersistenceException,
            KeyNotFoundException {
        return loadByCourseIdAndLinkRefId(course_id, link_ref_id, null);
    }

    @Override
    public OutcomeDefinition loadByCourseIdAndLinkRefId(Id course_id, String link_ref_id, Connection con)
            throws PersistenceException, KeyNotFoundException {
        SimpleSelectQuery query = new SimpleSelectQuery(OutcomeDefinitionDbMap.MAP);

        // Matches on both link id and course id and expects one row.
        query.addWhere("linkId", link_ref_id);
        query.addWhere("courseId", course_id);

        return super.loadObject(query, con);
    }

    /**
     * Joins the course's live definitions to their outcomes and left-joins attempts, so one row
     * arrives per outcome-attempt pair (or one row for an outcome with none). processRow folds
     * these rows back into one Outcome per id with its attempts attached. Its fields hold per-load
     * state, so each instance serves a single load.
     */
    private static class LoadOutcomesByCourseIdQuery extends SelectQuery {
        Id _courseId = null;
        /**
         * Keyed by outcome id, this map removes outcomes repeated across attempt rows and lets
         * each attempt find its parent outcome.
         */
        Map<Id, Outcome> _outcomeMap;
        DbBbObjectMapUnmarshaller _outcomeUnmarshaller;
        DbBbObjectMapUnmarshaller _attemptUnmarshaller;

        public LoadOutcomesByCourseIdQuery(Id courseId) {
            super();
            _courseId = courseId;
            _outcomeMap = new HashMap<Id, Outcome>();
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sqlColumns = new StringBuilder();

            // Column lists are prefixed with the aliases O and A so both tables' columns can be
            // selected without clashes; the unmarshallers read them back by the same prefixes.
            sqlColumns.append(OutcomeDbMap.MAP.getSelectColumnListSql("O") + ", ");
            sqlColumns.append(AttemptDbMap.MAP.getSelectColumnListSql("A"));

            StringBuilder sql = new StringBuilder();

            String outcomeDefinitionTable = OutcomeDefinitionDbMap.MAP.getTableName();
            String outcomeTable = OutcomeDbMap.MAP.getTableName();
            String attemptTable = AttemptDbMap.MAP.getTableName();

            // Outcomes of the course's non-deleted definitions, each with its attempts (if any)
            sql.append("select " + sqlColumns.toString());
            sql.append(" from " + outcomeDefinitionTable + " OD inner join " + outcomeTable + " O");
            // Course and deleted filters sit in the inner join condition, which has the same
            // effect as a where clause; here any deleted_ind other than 'Y' counts as live.
            sql.append("   on (OD.pk1 = O.gradebook_main_pk1 and OD.crsmain_pk1 = ? and OD.deleted_ind <> 'Y') ");
            // The left join keeps outcomes that have no attempts; their attempt columns come back
            // null.
            sql.append(" left join " + attemptTable + " A");
            sql.append("   on (O.pk1 = A.gradebook_grade_pk1)");
            // Sorting by attempt modification date adds each outcome's attempts in that order;
            // rows without attempts have a null date, and where they sort depends on the database.
            sql.append(" order by A.date_modified");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // The course id is the only bound parameter.
            Bb5Util.setId(stmt, 1, _courseId);
            return stmt;
        }

        @Override
        protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
            // Each unmarshaller is initialized against the result set, so both are created on the
            // first row and reused for all later rows.
            if (null == _outcomeUnmarshaller) {
                _outcomeUnmarshaller = new DbBbObjectMapUnmarshaller(OutcomeDbMap.MAP, "O");
                _outcomeUnmarshaller.init(getContainer(), rst);
            }

            if (null == _attemptUnmarshaller) {
                _attemptUnmarshaller = new DbBbObjectMapUnmarshaller(AttemptDbMap.MAP, "A");
                _attemptUnmarshaller.init(getContainer(), rst);
            }

            Outcome outcome = (Outcome) _outcomeUnmarshaller.unmarshall();
            // Example: outcome X with attempts a1 and a2 arrives as two rows; the first adds X to
            // the map and the results, the second finds X already mapped and only contributes a2.
            // Each outcome is added once, in the order first seen.
            if (!_outcomeMap.containsKey(outcome.getId())) {
                _outcomeMap.put(outcome.getId(), outcome);
                addResult(outcome);
            }

            Attempt attempt = (Attempt) _attemptUnmarshaller.unmarshall();
            // A null attempt means the row carried no attempt; the outcome is kept with none
            // added.
            if (null != attempt) {
                // The parent is always in the map because the attempt was joined on O.pk1, and
                // that same row's outcome was put in the map just above.
                _outcomeMap.get(attempt.getOutcomeId()).addAttempt(attempt);
            }

        }
    }

    @Override
    public List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler, Connection con)
            throws KeyNotFoundException, PersistenceException {
        // Inner join of content alias c on c.id = o.contentId, so definitions without matching
        // content are left out.
        SimpleJoinQuery query = new SimpleJoinQuery(OutcomeDefinitionDbMap.MAP, "o");
        query.setSingleObject(true);
        query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id",
                "contentId", false);
        // A builder bound to alias c makes ContentHandler refer to the content table's column.
        CriterionBuilder builder = query.getCriteria().createBuilder("c");

        query.getCriteria().add(builder.equal("ContentHandler", contentHandler));
        Criteria coreCriteria = query.getCriteria();
        // The second builder pins courseId and deleted_ind to the definition under alias o.
        CriterionBuilder criterionBuilder = coreCriteria.createBuilder("o");
        coreCriteria.add(criterionBuilder.equal("courseId", courseId));
        coreCriteria.add(criterionBuilder.equal("deleted_ind", false));

        return super.loadList(query, con);
    }

    @Override
    public List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler)
            throws KeyNotFoundException, PersistenceException {
        // Passes a null connection, as the other connection-less overloads do.
        return loadByCourseIdAndContentHandler(courseId, contentHandler, null);
    }
}
