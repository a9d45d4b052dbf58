/*
 * Loads ContentStatus records that tell whether users have reviewed course content, whether they
 * pass its availability rule, and whether group assignment lets them see it. The per-content load
 * runs a named external query and fills nested User and Membership objects from each row. The
 * per-course loads use private query classes that build their own SQL. Loads that report
 * PassesRule first refresh calculated grades, so the rule function sees current values. Each
 * overload without a Connection passes null to the one that takes it.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ContentStatus;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Queries;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Loader for ContentStatus objects.
 * 
 */
public class ContentStatusDbLoaderImpl extends NewBaseDbLoader<ContentStatus> implements ContentStatusDbLoader {

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.persist.content.ContentStatusDbLoader#loadByContentId(blackboard.persist.Id)
     */
    @Override
    public List<ContentStatus> loadByContentId(Id contentId) throws PersistenceException {
        return loadByContentId(contentId, null);
    }

    @Override
    public List<ContentStatus> loadByContentId(Id contentId, Connection con) throws PersistenceException {
        // These field lists limit each map to the named properties, so only those are read from
        // the row; the filtered maps are rebuilt on every call.
        final String[] _userFields = { "UserName", "Title", "FamilyName", "GivenName", "MiddleName", "OtherName",
                "Suffix" };
        final String[] _memberFields = { "Role" };
        final String[] _statusFields = { "ReviewedDate", "PassesRule", "AvailGroup" };

        final DbObjectMap _userMap = new FilteredDbObjectMap(UserDbMap.MAP, _userFields);
        final DbObjectMap _memberMap = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, _memberFields);
        final DbObjectMap _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);

        // ensure grades have been refreshed for current users
        AvailabilityRuleCalculatedGradeHelper.get().refreshGradesForAllMembersByContentId(contentId);

        // The query key names an external SQL file that takes the single content_id value.
        TypedExternalSelectQuery<ContentStatus> query = Queries.createSelect("content/content_db_specific/content.status_by_contentid");
        query.setValue("content_id", contentId);
        query.setRowHandler(new RowHandler() {
            // This flag belongs to the row handler, so it is shared by every row this query reads.
            boolean _hasUnmarshaller = false;

            @Override
            public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException, PersistenceException {
                ExternalSelectQuery externalQuery = (ExternalSelectQuery) selectQuery;
                DbBbObjectMapUnmarshaller um = (DbBbObjectMapUnmarshaller) externalQuery
                        .buildDbBbObjectMapUnmarshaller(_statusMap);
                if (!_hasUnmarshaller) {
                    // Add the User.
                    um.addNestedMapping("User", _userMap, "");
                    um.addNestedMapping("Membership", _memberMap, "");
                    _hasUnmarshaller = true;
                }

                return um.unmarshall();
            }
        });
        query.run(con);
        // One ContentStatus per row, in the order the query returns them.
        return new QueryLoader<ContentStatus>().getResults(query);
    }

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.persist.content.ContentStatusDbLoader#loadByContentIdAndUserId(blackboard.persist.Id, blackboard.persist.Id)
     */
    @Override
    public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId) throws PersistenceException {
        return loadByContentIdAndUserId(contentId, userId, null);
    }

    @Override
    public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId, Connection con) throws PersistenceException {
        try {
            // Only these four fields are filled; PassesRule and AvailGroup stay unset on this
            // path.
            final String[] _statusFields = { "id", "UserId", "ContentId", "ReviewedDate" };

            SimpleSelectQuery query = new SimpleSelectQuery(new FilteredDbObjectMap(ContentStatusDbMap.MAP,
                    _statusFields));
            query.addWhere("ContentId", contentId);
            query.addWhere("UserId", userId);

            return loadObject(query, con);
        } catch (KeyNotFoundException knfe) {
            // A missing row gives null instead of an exception.
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.persist.content.ContentStatusDbLoader#loadByCourseId(blackboard.persist.Id)
     */
    @Override
    public List<ContentStatus> loadByCourseId(Id courseId) throws PersistenceException {
        return loadByCourseId(courseId, null);
    }

    @Override
    public List<ContentStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException {
        // Joins reviews to the course's content, so it returns one status per existing review and
        // nothing for unreviewed items.
        LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);

        return super.loadList(query, con);
    }

    @Override
    public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId) throws PersistenceException {
        return loadByCourseIdAndUserId(courseId, userId, null);
    }

    @Override
    public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId, Connection con)
            throws PersistenceException {
        // Returns one row per content item in the course, whether or not the user reviewed it.
        LoadByCourseIdAndUserIdQuery query = new LoadByCourseIdAndUserIdQuery(courseId, userId);

        return super.loadList(query, con);
    }

    /**
     * Query to recalculate grades for a user and build the result set for the ContentStatusObject
     */
    private static class LoadByCourseIdAndUserIdQuery extends UnmarshallSelectQuery {

        private final Id _courseId;
        private final Id _userId;
        /**
         * Built once in the static block and shared by every instance of this query.
         */
        private static DbObjectMap _statusMap;
        private static final String[] _statusFields = { "ContentId", "ReviewedDate", "PassesRule", "AvailGroup" };

        static {
            // Create the Map now because it never changes.
            _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
        }

        /**
         * Constructor. Refreshes grades if needed and sets data. We will defer setting up the query until all properties have been set.
         * 
         * @param courseId
         * @param userId
         * @throws PersistenceException 
         */
        public LoadByCourseIdAndUserIdQuery(Id courseId, Id userId) throws PersistenceException {
            // ensure grades have been refreshed for current users
            AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, courseId);
            // The grade refresh happens when the query object is built, before it runs.
            _courseId = courseId;
            _userId = userId;
        }

        /**
         * Create the unmarshaller to use.
         * 
         * @return An initialized DbUnmarshaller
         */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_statusMap);

            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            PreparedStatement stmt = null;

            StringBuilder sql = new StringBuilder(
                    "SELECT cc.pk1, cc.pk1 AS course_contents_pk1, ccr.review_date, ");            
            // The function call holds a placeholder, which becomes the first bound parameter, the
            // user id.
            sql.append(getContentAvailableFunction(_bbDatabase));
            sql.append(" AS PassesRule, ");
            // AvailGroup is 'Y' when the item has no group rows at all, or when the user's course
            // membership is in an available group assigned to it. For example, an item assigned
            // only to an unavailable group gives 'N'. A user with no active membership also gets
            // 'N' for any item that has group rows.
            sql.append(" CASE ");
            sql.append("   WHEN ( NOT EXISTS ( ");
            sql.append("            SELECT 1 ");
            sql.append("            FROM course_content_group ");
            sql.append("            WHERE course_content_group.course_contents_pk1 = cc.pk1) ");
            sql.append("          OR ");
            sql.append("          EXISTS ( ");
            sql.append("            SELECT 1 ");
            sql.append("            FROM course_content_group, ");
            sql.append("                  groups, ");
            sql.append("                  group_users ");
            sql.append("            WHERE course_content_group.course_contents_pk1 = cc.pk1 AND ");
            sql.append("                 groups.pk1 = course_content_group.groups_pk1 AND ");
            sql.append("                  course_content_group.assigned_ind='Y' AND ");
            sql.append("                  groups.available_ind='Y' AND ");
            sql.append("                  group_users.groups_pk1 = groups.pk1 AND ");
            sql.append("                  group_users.course_users_pk1 = cu.pk1 ) ) THEN 'Y' ");
            sql.append("    ELSE 'N' ");
            sql.append("   END AvailGroup ");

            sql.append(" FROM course_contents cc ");
            // The LEFT JOINs keep every content row of the course even when the user has no active
            // membership (row_status 0) or no review, in which case review_date is null.
            sql.append("   LEFT JOIN course_users cu ON ( cu.crsmain_pk1 = cc.crsmain_pk1 ");
            sql.append("and cu.users_pk1 = ? and cu.row_status = 0 ");
            sql.append("and cc.crsmain_pk1 = ? ) ");
            sql.append("   LEFT JOIN course_contents_reviewed ccr ON ( cu.users_pk1 = ccr.users_pk1 ");
            sql.append("and cc.pk1 = ccr.course_contents_pk1 ");
            sql.append("and ccr.users_pk1 = ? ) ");
            // The WHERE clause, not the joins, decides which content rows come back.
            sql.append("   WHERE cc.crsmain_pk1 = ?");

            stmt = con.prepareStatement(sql.toString());
            
            // starting at 1, currently important for passing userId as "?" is used above
            int index = 1;
            // The five placeholders are bound in text order: the function's user, cu.users_pk1,
            // cc.crsmain_pk1 in the join, ccr.users_pk1, and the WHERE course. Any change to the
            // SQL must keep this order.
            Bb5Util.setId(stmt, index++, _userId);
            Bb5Util.setId(stmt, index++, _userId);
            Bb5Util.setId(stmt, index++, _courseId);
            Bb5Util.setId(stmt, index++, _userId);
            Bb5Util.setId(stmt, index++, _courseId);
            return stmt;
        }

    }

    private static class LoadByCourseIdQuery extends UnmarshallSelectQuery {
        Id _courseId;
        static DbObjectMap _statusMap;
        static String[] _statusFields = { "ReviewedDate", "ContentId", "UserId", "id" };
		
        static {
            // Create the Map now because it never changes.
            _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
        }

        /**
         * Constructor. Just set the data. We will defer setting up the query until all properties have been set.
         * 
         * @param courseId
         */
        private LoadByCourseIdQuery(Id courseId) {
            _courseId = courseId;
        }

        /**
         * Create the unmarshaller to use.
         * 
         * @return An initialized DbUnmarshaller
         */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_statusMap);

            return um;
        }

        /**
         * Set up the select query.
         */
        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();

            // This is an inner join with the review table, so content nobody has reviewed gives no
            // row.
            sql.append("select ccr.pk1, ccr.course_contents_pk1,"
                    + " ccr.users_pk1, ccr.review_date \n").append("from course_contents_reviewed ccr,"
                    + " course_contents cc \n").append("where cc.pk1=ccr.course_contents_pk1 \n").append(
                    "and cc.crsmain_pk1 = ?");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _courseId);

            return stmt;
        }

    }
    
    /**
     * Returns the sql call of the content availability function
     * 
     * @param bbDatabase the database 
     * 
     * @return A StringBuilder to append sql string with
     */  
    private static StringBuilder getContentAvailableFunction(BbDatabase bbDatabase) {
        // Builds only the function call, with the database's current-time expression as the last
        // argument.
        StringBuilder sql = new StringBuilder();
        DbTypeFunctions functions = bbDatabase.getType().getFunctions();
        
        // Some database types need a schema prefix on user functions, giving
        // "schema.content_is_available(".
        if (functions.requiresSchemaNameForUserFunctions()){
            sql.append(functions.getSchemaNameForUserFunctions()).append(".");        
        }
        
        sql.append("content_is_available(");
        sql.append(" cc.pk1,");
        sql.append(" ?,");
        sql.append(" cc.available_ind,");
        sql.append(" cc.partially_visible_ind,");
        sql.append(" cc.cnthndlr_handle,");
        sql.append(" cc.web_url_host,");
        sql.append(" cc.start_date, cc.end_date, ");
        sql.append(functions.now());
        sql.append(" )");
                 
        return sql;
    }
    
}
