/*
 * Keeps the gradebook_grade_calc table of precomputed student grades and decides which members
 * need them recomputed. Staleness compares the version stored on a member's calc rows with the
 * highest version among the course's gradebook items and among the member's grade rows. Writers
 * first delete the calc rows of the given members, then batch-insert the new rows, all tagged with
 * one version number. The staleness queries judge those rows by that number.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradeWithAttemptScore;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes calculated grades with jdbc prepared statements and batch execution,
 * bypassing the DAO layer.
 */
public final class CalculatedGradeDAO {
    /**
     * Finds a row only for a student member with a calc row whose version is at least the course's
     * highest item version. The version must also be at least the member's highest grade version,
     * or the member has no grade rows but does have calc rows. Placeholders are bound as member,
     * course, member, member, member.
     */
    private static final String NEEDS_UPDATE =
            "select gc.pk1 from gradebook_grade_calc gc join course_users cu on cu.pk1=gc.course_users_pk1 and cu.role='S'          where course_users_pk1=?" +
                    "             and version >= (select max(version + 0 ) from gradebook_main where crsmain_pk1=?)" +
                    "             and (    ( version >= (select max(version + 0 ) from gradebook_grade where course_users_pk1=?) )" +
                    "                  or ( ( not exists( select pk1 from gradebook_grade where course_users_pk1=?) )" +
                    "                          and ( exists( select pk1 from gradebook_grade_calc where course_users_pk1=? ) ) )" +
                    "                )";

    /**
     * Returns the student memberships of a course that lack an up-to-date calc row under the same
     * rules as NEEDS_UPDATE. Students with no calc row at all are never in the subquery, so they
     * are always returned. All three placeholders take the course id.
     */
    private static final String NEEDS_UPDATE_ALL_COURSE = "select cu.pk1 from course_users cu where cu.crsmain_pk1 = ? and cu.role='S' and cu.pk1 not in (" +
            "    select gc.course_users_pk1 from gradebook_grade_calc gc join course_users cu on cu.pk1=gc.course_users_pk1 and cu.role='S'" +
            "                where cu.crsmain_pk1=? " +
            "                   and gc.version >= (select max(version + 0 ) from gradebook_main where crsmain_pk1=?) " +
            "                   and (    gc.version >= (select max(gg.version + 0 ) from gradebook_grade gg where gg.course_users_pk1 = gc.course_users_pk1) " +
            "                         or ( ( not exists( select pk1 from gradebook_grade where course_users_pk1 = gc.course_users_pk1) ) " +
            "                              and ( exists( select pk1 from gradebook_grade_calc where course_users_pk1 = gc.course_users_pk1 ) ) ) ) )";

    private CalculatedGradeDAO() {
    }

    public static CalculatedGradeDAO get()
    {
        return new CalculatedGradeDAO();
    }

    /**
     * True when NEEDS_UPDATE finds no current calc row. For example, calc version 5 with a highest
     * item version of 6 matches nothing, so this returns true. Calc version 6 with item version 6
     * and grade version 4 matches, so it returns false.
     */
    public boolean isNeedsUpdate(Id courseId, Id courseMemberId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(NEEDS_UPDATE);
        query.setId(1, courseMemberId);
        query.setId(2, courseId);
        query.setId(3, courseMemberId);
        query.setId(4, courseMemberId);
        query.setId(5, courseMemberId);

        try
        {
            query.executeQuery();
            return !query.next();
        }
        finally
        {
            query.close();
        }
    }

    /**
     * Collects each returned course_users pk1 as a CourseMembership id. An empty list means every
     * student is current.
     */
    public List<Id> getIdsOfStudentsThatNeedUpdate(Id courseId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(NEEDS_UPDATE_ALL_COURSE);
        query.setId(1, courseId);
        query.setId(2, courseId);
        query.setId(3, courseId);

        List<Id> ids = new ArrayList<Id>();

        try {
            query.executeQuery();
            while (query.next()) {
                ids.add(query.getId(1, CourseMembership.DATA_TYPE));
            }
            return ids;
        } finally {
            query.close();
        }
    }

    /**
     * Only this member's existing calc rows are deleted before the insert. Every grade in
     * computedGrades is then inserted with the given version.
     */
    public void persistComputedGrades(Id courseMemberId, Collection<GradeWithAttemptScore> computedGrades, long version)
    {
        JdbcQueryHelper clearAll = new JdbcQueryHelper("delete from gradebook_grade_calc where course_users_pk1=?");
        clearAll.setId(1, courseMemberId);
        clearAll.executeUpdate();
        persistComputedGrades(computedGrades, version);
    }

    /**
     * Queues one delete per user in a single batch and runs it before the single insert batch, so
     * old rows of the listed users are gone before new ones are added.
     */
    public void persistComputedGrades(List<CourseUserInformation> users, Collection<GradeWithAttemptScore> computedGrades, long version)
    {
        JdbcQueryHelper clearAll = new JdbcQueryHelper("delete from gradebook_grade_calc where course_users_pk1=?");
        for (CourseUserInformation user : users) {
            clearAll.setId(1, user.getId());
            clearAll.addBatch();
        }
        clearAll.executeBatch();

        persistComputedGrades(computedGrades, version);
    }

    /**
     * The DML object builds the dialect-specific INSERT for the five columns, in the order used by
     * placeholders 1 to 5.
     */
    private void persistComputedGrades(Collection<GradeWithAttemptScore> computedGrades, long version)
    {
        DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();

        String sql = dml.insert("gradebook_grade_calc", Lists.newArrayList("gradebook_main_pk1", "course_users_pk1", "score", "possible", "version"));

        JdbcQueryHelper insert = new JdbcQueryHelper(sql, false);

        for (GradeWithAttemptScore grade : computedGrades) {
            insert.setId(1, grade.getGradableItemId());
            insert.setId(2, grade.getCourseUserId());
            // Score and points possible are stored as a pair. If either is null, both are written
            // as NUMERIC NULL, so a row never holds one without the other.
            if (null != grade.getScoreValue() && null != grade.getPointsPossible()) {
                insert.setDouble(3, grade.getScoreValue());
                insert.setDouble(4, grade.getPointsPossible());
            } else {
                insert.setNull(3, Types.NUMERIC);
                insert.setNull(4, Types.NUMERIC);
            }
            // Every row in the batch carries the same version, which later staleness checks
            // compare against the item and grade versions.
            insert.setLong(5, version);
            insert.addBatch();
        }
        insert.executeBatch();
    }
}
