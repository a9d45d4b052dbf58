/*
 * Loads course member records for gradebook views and manages a per-member gradebook visibility
 * flag. Most reads run named external select queries and map rows through
 * CourseUserInformationResultHandler; the checked PersistenceException is rethrown as
 * PersistenceRuntimeException. The membership-id variants add an IN criterion that is both placed
 * into the query text and bound by a statement preparer. Visibility is stored in
 * gradebook_courseusers_ext, where a member may have no row at all. Hiding therefore tries an
 * insert before falling back to an update, while showing only updates rows that already exist.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.query.Criteria;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CourseUserInformationDAO {

    /**
     * Reads the label of the tab whose ext_ref is the fixed value my_institution; used only by
     * getInsName.
     */
    private static final String GET_INS_NAME =
        "select label from tab where ext_ref = 'my_institution'";

    public static CourseUserInformationDAO get() {
        return new CourseUserInformationDAO();
    }

    /**
     * Student members of one course, bound by course id.
     */
    public List<CourseUserInformation> getStudentList(Id courseId){
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.student.information");
        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("course_id", courseId);
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();

        return results;
    }

    /**
     * Builds a throwaway object map holding only pk1, so QueryUtil can render an IN clause over
     * the given membership ids under the table alias m.
     */
    public List<CourseUserInformation> getStudentList(Id courseId, List<Id> courseMembershipIds) {

        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.student.information.by.membershipIds");
        DbBbObjectMap courseUserdbMap = new DbBbObjectMap(CourseUserInformation.class, "course_user");

        // Maps the pk1 column to the pk1 property so the IN criterion knows which column to test.
        courseUserdbMap.addMapping(new IdMapping("pk1", CourseUserInformation.DATA_TYPE,
                "pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

        Criteria courseUserCriteria = QueryUtil.createInCriteria(courseUserdbMap,
                "m", "pk1", courseMembershipIds);

        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("course_id", courseId);
        // The criteria object is passed twice: here it supplies the clause text for the
        // studentmembership_ids variable, and below it binds the id values. Both steps are needed
        // for the statement to run.
        query.setVariable("studentmembership_ids", courseUserCriteria);

        // Binds the IN-clause values; without this the placeholders added by the criterion would
        // be left unbound.
        query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), courseUserCriteria));
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();

        return results;
    }

    /**
     * Students linked to the given grader, bound by grader id instead of course id.
     */
    public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderId){
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.student.by.grader.information");
        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("grader_id", graderId);
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();

        return results;
    }

    /**
     * Grader-scoped version of the membership-id lookup, built the same way with the same IN
     * criterion.
     */
    public List<CourseUserInformation> getStudentListByLimitedGrader(Id graderId, List<Id> courseMembershipIds) {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.student.by.grader.information.by.membershipIds");
        DbBbObjectMap courseUserdbMap = new DbBbObjectMap(CourseUserInformation.class, "course_user");

        courseUserdbMap.addMapping(new IdMapping("pk1", CourseUserInformation.DATA_TYPE,
                "pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));

        Criteria courseUserCriteria = QueryUtil.createInCriteria(courseUserdbMap, "m", "pk1",
                courseMembershipIds);

        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("grader_id", graderId);
        query.setVariable("studentmembership_ids", courseUserCriteria);

        query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), courseUserCriteria));
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();

        return results;
    }

    /**
     * Returns null when the query yields no row, and also when it yields more than one.
     */
    public CourseUserInformation getStudent(Id courseUserId){
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.one.student.information");
        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("course_user_id", courseUserId);
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();
        if (results.size() == 1) {
            return results.get(0);
        }
        return null;
    }


    /**
     * Rejects a null or unset course id with IllegalArgumentException before any query runs;
     * getHiddenUserIds itself does no such check.
     */
    public List<Id> getHiddenCourseUserIdByCourse(Id courseId) {
        if(null != courseId && courseId.isSet()) {
            return getHiddenUserIds(courseId);
        }
        throw new IllegalArgumentException("courseId=" + courseId);
    }

    /**
     * Returns membership ids in the course whose extension row has visible_ind 'N'. Members with
     * no extension row are never returned, so they count as visible.
     */
    public  List<Id> getHiddenUserIds(Id courseId)
    {
        List<Id> users = new ArrayList<Id>();
        JdbcQueryHelper query = new JdbcQueryHelper("select course_users_pk1 from gradebook_courseusers_ext e " +
                "                                       join course_users cu on cu.pk1=course_users_pk1 " +
                "                                      where cu.crsmain_pk1 = ? and visible_ind='N'");
        query.setId(1, courseId);
        try {
            query.executeQuery();
            while (query.next()) {
                users.add(query.getId(1, CourseMembership.DATA_TYPE));
            }
        }
        finally {
            query.close();
        }
        return users;
    }

    /**
     * Updates only an existing extension row and returns the affected row count. A member with no
     * row gets 0 and is still not listed as hidden.
     */
    public int showStudent(Id studentId) {
        return updateVisibility(studentId, true);
    }

    /**
     * Tries to insert an extension row first and reports 1 if that works. If the insert fails, for
     * example because the row already exists, it sets visible_ind to 'N' on that row instead. The
     * insert supplies only the member column, so a new row's visible_ind is whatever the table
     * gives it.
     */
    public int hideStudent(Id studentId) {
        if (!hideByInsert(studentId)) {
            return updateVisibility(studentId, false);
        }
        return 1;
    }

    private int updateVisibility(Id studentId, boolean visible)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_courseusers_ext set visible_ind=? where course_users_pk1=?");
        query.setString(1, visible ? "Y" : "N");
        query.setId(2, studentId);
        return query.executeUpdate();
    }

    /**
     * The insert runs inside DbUtil.callWithSavepointRollback. Any exception is turned into false,
     * so hideStudent knows to fall back to an update.
     */
    private boolean hideByInsert(Id studentId)
    {
        DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
        String sql = dml.insert("gradebook_courseusers_ext", Lists.newArrayList("course_users_pk1"));
        final JdbcQueryHelper query = new JdbcQueryHelper(sql);
        query.setId(1, studentId);

        try {
            DbUtil.callWithSavepointRollback(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    query.executeUpdate();
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resets every extension row of the course's members to 'Y'. Members without a row are left
     * alone, since they are not hidden anyway.
     */
    public void showAllStudents( Id courseId )
    {
        JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_courseusers_ext set visible_ind='Y' where course_users_pk1 in (select pk1 from course_users where crsmain_pk1=?)");
        query.setId(1, courseId);
        query.executeUpdate();
    }

    public List<CourseUserInformation> getTeachingRoleList(Id courseId){
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.teachingrole.information");
        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("course_id", courseId);
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();

        return results;
    }

    public List<CourseUserInformation> getPotentialLimitedGraders(Id courseId){
        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("gradebook2/gradebook/gradebook.poteniallimitedgraders.information");
        query.setResultHandler(new CourseUserInformationResultHandler());
        query.setValue("course_id", courseId);
        try {
            query.run();
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        List<CourseUserInformation> results = query.getResults();

        return results;
    }

    /**
     * Returns an empty string when no tab matches; otherwise the label from the first row.
     */
    public String getInsName()
    {
        JdbcQueryHelper query = new JdbcQueryHelper(GET_INS_NAME);

        try {
            query.executeQuery();

            if (!query.next()) {
                return "";
            }

            return query.getString(1);
        }
        finally {
            query.close();
        }
    }

}
