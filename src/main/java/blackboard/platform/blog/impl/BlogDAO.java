package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.blog.Blog;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads use either the mapped object queries or hand-written SQL against the blogs and blog_entry
 * tables.
 */
public class BlogDAO extends SimpleDAO<Blog> {
    public static class BlogExtraInfo {

        /**
         * Stays null until a row sets it, and for a blog whose entries have no comment date.
         */
        private Calendar lastCommentUpdate;
        private int numEntries;   // number of blog/journal entries.
        private int numEntriesRead; // number of blog/journal entries that "have been read".
        /**
         * Counts start at zero, so a blog with no result row reads as having no entries.
         */
        public BlogExtraInfo() {
            numEntries = 0;
            numEntriesRead = 0;
        }

        public Calendar getLastCommentUpdate() {
            return lastCommentUpdate;
        }

        public void setLastCommentUpdate(Calendar lastCommentUpdate) {
            this.lastCommentUpdate = lastCommentUpdate;
        }

        public int getNumEntries() {
            return numEntries;
        }

        public void setNumEntries(int numEntries) {
            this.numEntries = numEntries;
        }

        public int getNumEntriesRead() {
            return numEntriesRead;
        }

        public void setNumEntriesRead(int numEntriesRead) {
            this.numEntriesRead = numEntriesRead;
        }
    };

    /**
     * Private constructor: callers go through get().
     */
    private BlogDAO() {
        super(Blog.class, "Blog");
    }

    /**
     * Returns a new DAO on each call; nothing is cached or shared.
     */
    public static BlogDAO get() {
        return new BlogDAO();
    }

    /**
     * @return the object map used by this DAO
     */
    public DbObjectMap getMap() {
        return getDAOSupport().getMap();
    }

    /**
     * @param courseId The id of the course for which this blog is present
     * @return a list of blogs for this course.  Blogs belonging to groups are filtered out when
     *         filterGroups is set
     */
    public List<Blog> loadByCourseId(Id courseId, boolean isAvailable, boolean isJournal,
                                     boolean filterGroups) {
        // An unavailable request falls back to a title-ordered query with no availability or
        // current-time filter.
        if (!isAvailable)
            return loadByCourseId(courseId, isJournal, filterGroups);

        ExternalSelectQuery query = ExternalQueryFactory.getInstance()
                .loadSelect("blog/blog/blog.get_filtered_blogs");
        query.addMap(getMap());
        query.setValue("courseId", courseId);
        // The named query receives the current time, so the result depends on when it runs.
        query.setValue("currentTime", Calendar.getInstance());
        query.setValue("isJournal", Boolean.valueOf(isJournal));

        // Passed as a variable rather than a bound value, so it can change the query text itself.
        query.setVariable("isFilterGroupBlogs", filterGroups);
        query.setValue("groupApplication",
                new StringWrapper(Blog.Application.getApplication(isJournal).getName(), false));
        List<Blog> blogs = getDAOSupport().loadList(query);
        return blogs;
    }

    /**
     * @param courseId The id of the course for which this blog is present
     * @return a list of blogs for this course ordered by title.  Blogs belonging to groups are
     *         filtered out when filterGroups is set
     */
    private List<Blog> loadByCourseId(Id courseId, boolean isJournal, boolean filterGroups) {
        // Matches every blog of the course and type, whatever its availability.
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

        Criteria crit = query.getCriteria();
        CriterionBuilder criterionBuilder = crit.createBuilder();
        crit.add(criterionBuilder.equal("courseId", courseId));
        crit.add(criterionBuilder.equal("isJournal", Boolean.valueOf(isJournal)));

        if (filterGroups) {
            // Course-level blogs have no group, so a null groupId keeps only those.
            crit.add(criterionBuilder.isNull("groupId"));
        }

        OrderBy ob = query.getOrderBy();
        ob.add(ob.ascending("title"));

        List<Blog> blogs = getDAOSupport().loadList(query);

        return blogs;
    }

    /**
     * This method loads all the blogs/journals of a group.
     *
     * @param groupId The id of the group whose blogs/journals are required
     * @return a list of blogs/journals for a given group
     */
    public List<Blog> loadByGroupId(Id groupId) {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        query.addWhere("groupId", groupId);

        return getDAOSupport().loadList(query);
    }

    /**
     * This method loads a blog/journal for a given group based on the value of isJournal.
     *
     * @param groupId The id of the group whose blog/journal is required
     * @return the blog/journal for the given group, or null if none exists
     */
    public Blog loadByGroupId(Id groupId, boolean isJournal) {
        try {
            SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
            query.addWhere("groupId", groupId);
            // Expects at most one blog per group and type. A missing row gives null; other
            // persistence errors are rethrown unchecked.
            query.addWhere("isJournal", isJournal);

            return getDAOSupport().load(query);
        } catch (KeyNotFoundException e) {
            return null;
        } catch (PersistenceRuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This method loads a blog by using grade handle for blog
     *
     * @param gradeHandle The grade handle for a given group/course
     * @return blog, or null if none exists
     */
    public Blog loadByGradeHandle(String gradeHandle, Id courseId) {
        try {
            SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
            // A grade handle is matched only within the given course.
            query.addWhere("courseId", courseId);
            query.addWhere("gradeHandle", gradeHandle);

            return getDAOSupport().load(query);
        } catch (KeyNotFoundException e) {
            return null;
        } catch (PersistenceRuntimeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This method loads a blog by using grade handle for blog
     *
     * @param gradeHandle The grade handle for a given group/course
     * @return blog pk1 Id
     */
    public Id loadIdByGradeHandle(String gradeHandle, Id courseId) {
        JdbcQueryHelper query = new JdbcQueryHelper(
                "select b.pk1 from blogs b where b.crsmain_pk1=? and b.grade_handle=?");
        query.setId(1, courseId);
        query.setString(2, gradeHandle);

        try {
            query.executeQuery();
            // Only the first row is read; no matching row gives null.
            if (!query.next()) {
                return null;
            }
            return query.getId(1, Blog.DATA_TYPE);
        } finally {
            query.close();
        }
    }

    /**
     * Delete the blog by id, updating the related user activity first.
     *
     * @param id The blog id.
     * @throws PersistenceRuntimeException On persistence problem.
     */
    @Override
    public void deleteById(Id id) throws PersistenceRuntimeException {
        // User activity is updated while the blog row still exists, before the delete.
        BlogScoreProviderTool.updateUserActivityForBlogRemoval(id);

        super.deleteById(id);
    }

    /**
     * update the availability of a blog
     */
    public void availabilityUpdate(Blog blog) {
        // Rejects unsaved blogs before any query is built.
        if (!Id.isValidPkId(blog.getId()))
            throw new IllegalArgumentException("blog/journal has no valid Id");

        ExternalModificationQuery query = ExternalQueryFactory.getInstance()
                .loadModify("blog/blog/update_blog_availability");

        query.addMap(getMap());

        query.setValue("blogId", blog.getId());
        // Availability is stored as the flag "Y" or "N".
        query.setValue("available", new StringWrapper(blog.getIsAvailable() ? "Y" : "N", false));
        getDAOSupport().execute(query);
    }

    /**
     * update lastEntryTimeUpdate for blog/journal
     *
     * @param blogId the blog/journal id
     */
    public void updateLastEntryTimeUpdate(Id blogId) {

        JdbcQueryHelper updateLastEntryTime = new JdbcQueryHelper(
                "update blogs set entry_modified_date = ? where pk1 = ?");
        // Stamps the current time, not the entry's own date.
        updateLastEntryTime.setCalendar(1, Calendar.getInstance());

        updateLastEntryTime.setId(2, blogId);

        updateLastEntryTime.executeUpdate();

    }

    /**
     * update grade handler for blog
     */
    public void updateGradeHandler(String originalGradeHandler, String newGradeHandler,
                                   Id courseId) {
        // Renames the handle on every blog in the course that holds the old value, so linked rows
        // keep matching.
        String updateQueryStr =
                "update blogs set grade_handle = ? where grade_handle = ? and crsmain_pk1 = ?";
        JdbcQueryHelper query = new JdbcQueryHelper(updateQueryStr);
        query.setString(1, newGradeHandler);
        query.setString(2, originalGradeHandler);
        query.setId(3, courseId);
        query.executeUpdate();
    }

    /**
     * Get the number of posted blog entries for a blog id.
     * @return the number of posted entries
     */
    public int getPostedEntries(Id blogId) {
        JdbcQueryHelper query =
                new JdbcQueryHelper("select count(1) from blog_entry where blog_pk1=? and status = '2'");
        query.setId(1, blogId);
        try {
            query.executeQuery();
            query.next();
            return query.getInt(1);
        } finally {
            query.close();
        }
    }

    /**
     * Counts entries of every status, drafts included.
     */
    public int getEntries(Id blogId) {
        JdbcQueryHelper query =
                new JdbcQueryHelper("select count(1) from blog_entry where blog_pk1=? ");
        query.setId(1, blogId);
        try {
            query.executeQuery();
            query.next();
            return query.getInt(1);
        } finally {
            query.close();
        }
    }

    /**
     * Get a collection of grade columns linked to the blogs of a group.
     * @param groupId group id whose blogs are linked to grade columns.
     * @return a collection of grade column Id.
     */
    public Collection<Id> getGradeColumnIds(Id groupId) {
        JdbcQueryHelper query = new JdbcQueryHelper(
                "select pk1 from gradebook_main gm           where linkrefid in ( select grade_handle                                 from blogs b where groups_pk1 = ? )                                  and crsmain_pk1 in ( select crsmain_pk1 from groups where pk1 = ? )");

        // The same group id fills both placeholders: one finds the group's blog handles, the other
        // limits the columns to that group's course.
        query.setId(1, groupId);
        query.setId(2, groupId);

        Collection<Id> ids = new ArrayList<>();
        try {
            query.executeQuery();
            while (query.next()) {
                ids.add(query.getId(1, GradableItem.DATA_TYPE));
            }
            return ids;
        } finally {
            query.close();
        }
    }

    /**
     * Gets LinkRefIds for blogs within a course
     *
     * @param courseId - Id of Course
     * @param journal - Is Journal
     * @param includeGroup - Include Group Blogs
     * @return linkRefIds - List of LinkRefIds
     */
    public List<String> getLinkRefIds(Id courseId, boolean journal, boolean includeGroup) {
        List<String> linkRefIds = new ArrayList<>();

        String queryStr =
                "select grade_handle from blogs where crsmain_pk1 = ? and journal_ind = ?";
        // With includeGroup false, group blogs and null handles are dropped. With it true, null
        // handles can appear in the list.
        queryStr =
                includeGroup ? queryStr : queryStr + " and groups_pk1 is null and grade_handle is not null";
        JdbcQueryHelper query = new JdbcQueryHelper(queryStr);
        try {
            query.setId(1, courseId);
            // Bound as a yes/no flag to match journal_ind.
            query.setYesNo(2, journal);

            query.executeQuery();
            while (query.next()) {
                linkRefIds.add(query.getString(1));
            }
        } finally {
            query.close();
        }
        return linkRefIds;
    }

    /**
     * Get number of private blog entries posted by userId for a blog ID
     */
    public int getPrivatePostedEntries(Id blogId, Id userId) {
        JdbcQueryHelper query =
                new JdbcQueryHelper("select count(1) from blog_entry where blog_pk1=? and creator_user_id=? and status='2'");
        query.setId(1, blogId);
        query.setId(2, userId);
        try {
            query.executeQuery();
            query.next();
            return query.getInt(1);
        } finally {
            query.close();
        }
    }

    /**
     * Get the given blog information such as number of entries, number of read
     * entries and the last comment added date
     */
    public Map<Id, BlogExtraInfo> getBlogInfoByBlogId(Id courseId, Id userId, boolean journal,
                                                      boolean readMode) {
        String queryStr = "";
        // Read-mode journals split into two halves. Journals viewable by all count every posted
        // entry. Private journals count only entries the user created.
        if (journal && readMode) {
            queryStr =
                    "select b.pk1, count(*) as numEntries, max(e.comment_modified_date) as maxCommentModifiedDate,"
                            +
                            "        (select count(1) from blog_entry e join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ?"
                            +
                            "                where e.blog_pk1 = b.pk1 and ( s.entry_last_seen_date is not null and e.update_date <= s.entry_last_seen_date ) ) as numEntriesRead "
                            +
                            "from blogs b join blog_entry e on e.blog_pk1 = b.pk1 where crsmain_pk1=? and journal_ind='Y' and viewable_by_all='Y' and e.status = 2 "
                            +
                            "group by b.pk1 union all "
                            +
                            "select b.pk1, count(*) as numEntries, max(e.comment_modified_date) as maxCommentModifiedDate, "
                            +
                            "     (select count(1) from blog_entry e join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ? and e.creator_user_id=? "
                            +
                            "              where e.blog_pk1 = b.pk1 and ( s.entry_last_seen_date is not null and e.update_date <= s.entry_last_seen_date ) ) as numEntriesRead "
                            +
                            "from blogs b join blog_entry e on e.blog_pk1 = b.pk1 where crsmain_pk1=? and journal_ind='Y' "
                            +
                            "and viewable_by_all='N' and e.creator_user_id=? and e.status = 2 group by b.pk1";
        } else {
            // An entry counts as read only when the user has a last-seen date that is not before
            // the entry's update_date. An entry edited after it was viewed counts as unread again.
            queryStr =
                    "select b.pk1, count(*) as numEntries, max(e.comment_modified_date) as maxCommentModifiedDate, " +
                            "                (select count(1) from blog_entry e " +
                            "                 join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ? " +
                            "                 where e.blog_pk1 = b.pk1 and ( s.entry_last_seen_date is not null and e.update_date <= s.entry_last_seen_date ) ) as numEntriesRead "
                            +
                            "from blogs b join blog_entry e on e.blog_pk1 = b.pk1 where crsmain_pk1=? and journal_ind=? "
                            +
                            "and e.status = 2 " +
                            "group by b.pk1";
        }
        JdbcQueryHelper query = new JdbcQueryHelper(queryStr);

        // The ids are bound in placeholder order. Read mode has six placeholders: user, course,
        // user, user, course, user. The other mode has three: user, course, flag. Editing either
        // query means renumbering these.
        if (journal && readMode) {
            query.setId(1, userId);
            query.setId(2, courseId);
            query.setId(3, userId);
            query.setId(4, userId);
            query.setId(5, courseId);
            query.setId(6, userId);
        } else {
            query.setId(1, userId);
            query.setId(2, courseId);
            query.setString(3, journal ? "Y" : "N");
        }

        // Uses inner joins on posted entries, so a blog with none has no key in the map.
        Map<Id, BlogExtraInfo> map = new HashMap<>();

        try {
            query.executeQuery();
            while (query.next()) {
                BlogExtraInfo info = new BlogExtraInfo();

                //numEntries
                info.setNumEntries(query.getInt(2));

                //numEntriesRead
                info.setNumEntriesRead(query.getInt(4));

                //lastCommentUpdate
                info.setLastCommentUpdate(query.getCalendar(3));
                map.put(query.getId(1, Blog.DATA_TYPE), info);
            }

            return map;
        } finally {
            query.close();
        }
    }

    /**
     * Covers posted entries only. It returns null when none exist or none has a comment date,
     * since max over no values is NULL.
     */
    public Calendar getBlogLastCommentModifiedDate(Id blogId) {
        JdbcQueryHelper query = new JdbcQueryHelper(
                "select max(comment_modified_date) from blog_entry where blog_pk1=? and status='2'");
        query.setId(1, blogId);
        try {
            query.executeQuery();
            query.next();
            return query.getCalendar(1);
        } finally {
            query.close();
        }
    }

    /**
     * True for drafts as well, because getEntries counts every status.
     */
    public boolean hasEntries(Id blogId) {
        return getEntries(blogId) > 0;
    }

    public void syncBlogName(Id groupId, String title) {
        // A null or empty title leaves the stored names unchanged.
        if (title == null || title.length() == 0) {
            return;
        }
        // Renames every blog and journal that belongs to the group.
        JdbcQueryHelper update = new JdbcQueryHelper(
                "update blogs set title = ? where groups_pk1 = ?");
        update.setString(1, title);
        update.setId(2, groupId);
        update.executeUpdate();
    }
}
