/*
 * Reads and invalidates cached per-course item statistics through SimpleDAO. A row counts as fresh
 * only if it was created within a static time window, which defaults to one hour and is shared by
 * every instance. Invalidation always works at course level: deletes by item, grade or attempt
 * resolve the owning course through subqueries on the gradebook tables and then remove every
 * cached row for that course.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.Calendar;
import java.util.Collection;

public final class CachedItemStatDAO extends SimpleDAO<CachedItemStat> {

    /**
     * Returns a new instance on every call; the DAO keeps no per-instance state, so instances are
     * interchangeable.
     */
    public static CachedItemStatDAO get()
    {
        return new CachedItemStatDAO();
    }

    private CachedItemStatDAO() {
        super(CachedItemStat.class);
    }

    /**
     * the default cache time in seconds.
     */
    public static final int DEFAULT_CACHE_TIME_SEC = 60 * 60;
    /**
     * Static and shared, and read afresh on each getItemStats call, so a value set through
     * setCacheTimeSec applies to all later reads from any instance.
     */
    private static int CACHE_TIME_SEC = DEFAULT_CACHE_TIME_SEC;

    public static void setCacheTimeSec(int time)
    {
        CACHE_TIME_SEC = time;
    }

    /**
     * True when the course has at least one gradebook item that is visible and whose statistics
     * are visible to students. A count query always returns exactly one row, so a single next()
     * before getInt is enough.
     */
    public boolean includesStatistics(Id courseId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper(("select count(1) from gradebook_main where crsmain_pk1 = ? and visible_ind='Y' and stat_visible_to_stu_ind='Y'"));
        query.setId(1, courseId);
        try {
            query.executeQuery();
            query.next();
            return query.getInt(1) > 0;
        }
        finally {
            query.close();
        }
    }

    public Collection<CachedItemStat> getItemStats(Id courseId)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        c.add(cb.equal("courseId", courseId));

        // Cutoff is now minus the window. For example, at 14:00 with 3600 seconds, only rows
        // created after 13:00 count as fresh. With a window of zero the cutoff is the current
        // moment, so almost nothing is returned.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, -CACHE_TIME_SEC);

        c.add(cb.greaterThan("dateCreated", time));

        return getDAOSupport().loadList(q);
    }

    /**
     * Uses the mapped property name courseId rather than a column name, so the SimpleDAO mapping
     * resolves the column.
     */
    public void deleteByCourseId(Id courseId)
    {
        SimpleDeleteQuery q = new SimpleDeleteQuery(getDAOSupport().getMap());
        q.addWhere("courseId", courseId);
        getDAOSupport().execute(q);
    }

    /**
     * Clears the whole course's cache, not just this item's statistics, because the subquery maps
     * the item to its course. An unknown item id gives an empty subquery, and nothing is deleted.
     */
    public void deleteByItemId(Id itemId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("delete from gradebook_sstu_stat_cache where crsmain_pk1 in (select crsmain_pk1 from gradebook_main where pk1 = ? )");
        query.setId(1, itemId);
        query.executeUpdate();
    }

    /**
     * Same course-wide invalidation, reaching the course through the grade's gradebook item.
     */
    public void deleteByGradeId(Id gradeId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("delete from gradebook_sstu_stat_cache where crsmain_pk1 in (select crsmain_pk1 from gradebook_main gm join gradebook_grade g on gm.pk1 = g.gradebook_main_pk1 where g.pk1 = ? )");
        query.setId(1, gradeId);
        query.executeUpdate();
    }

    /**
     * Walks from the attempt to its grade, then to the item and the course, and deletes every
     * cached row of that course.
     */
    public void deleteByAttemptId(Id attemptId)
    {
        JdbcQueryHelper query = new JdbcQueryHelper("delete from gradebook_sstu_stat_cache where crsmain_pk1 in (select crsmain_pk1 from gradebook_main gm join gradebook_grade g on gm.pk1 = g.gradebook_main_pk1 join attempt a on a.gradebook_grade_pk1=g.pk1 where a.pk1 = ? )");
        query.setId(1, attemptId);
        query.executeUpdate();
    }
}
