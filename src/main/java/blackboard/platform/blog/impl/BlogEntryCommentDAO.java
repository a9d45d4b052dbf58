/*
 * Reads and writes blog comment rows and keeps the comment timestamp columns on the parent blog
 * and blog entry rows in step with them. Methods that change comments pair the row change with a
 * timestamp update, either through the SimpleDAO base methods or through raw SQL. Count and lookup
 * methods run SQL through JdbcQueryHelper, bind parameters by position and close the helper in a
 * finally block. getCommentorEntries groups commenter and entry pairs into a map.
 */
package blackboard.platform.blog.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.BlogEntryComments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database Access Object for Blog Entry Comments
 *
 */
public final class BlogEntryCommentDAO extends SimpleDAO<BlogEntryComment>
{
    /**
     * The "add" variants set both comment_modified_date and comment_added_date, so they take two
     * timestamp parameters and the id is parameter 3; the "delete" variants set only the modified
     * date and take the id as parameter 2.
     */
    static final String deleteTSUpdateByEntryId = "update blog_entry set comment_modified_date = ? where pk1 = ?";
    static final String addTSUpdateByEntryId = "update blog_entry set comment_modified_date = ?, comment_added_date = ? where pk1 = ?";
    /**
     * The ByCommentId variants find the entry through a blog_comment subquery, so they match
     * nothing once that comment row is gone.
     */
    static final String deleteTSUpdateByCommentId = "update blog_entry set comment_modified_date = ? where pk1 in ( select blog_entry_pk1 from blog_comment where pk1 = ? )";
    static final String addTSUpdateByCommentId = "update blog_entry set comment_modified_date = ?, comment_added_date = ? where pk1 in ( select blog_entry_pk1 from blog_comment where pk1 = ? )";

    private static final String numCommentsForallEntries = "select count(1) " +
            "from blog_comment c join blog_entry e on e.pk1 = c.blog_entry_pk1 where e.blog_pk1=?";

    /**
     * Same count as the statement above, narrowed to one commenter, whose id binds as parameter 2.
     */
    private static final String numCommentsForallEntriesForUser = "select count(1) " +
            "from blog_comment c join blog_entry e on e.pk1 = c.blog_entry_pk1 where e.blog_pk1=? and c.creator_user_id=?";

    /**
     * Counts entries, not comments, that have any comment newer than the viewer's last-seen date.
     * The viewer id sits in the outer join condition, so an entry with no status row for that
     * viewer still yields a row with null dates and counts as new. Parameters bind in order:
     * viewer, blog, entry creator.
     */
    private static final String numNewForAllEntriesForUser =
            "select count(1) "+
            "from blog_entry e left outer join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ? "+
            "where e.comment_added_date is not null and e.blog_pk1=? and e.creator_user_id = ? and " +
            "      ( s.comment_last_seen_date is null or s.comment_last_seen_date < e.comment_added_date )";

    private static final String numNewForAllEntries =
            "select count(1) "+
            "from blog_entry e left outer join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ? "+
            "where e.comment_added_date is not null and e.blog_pk1=? and " +
            "      ( s.comment_last_seen_date is null or s.comment_last_seen_date < e.comment_added_date )";

    /**
     * Same test as numNewForAllEntries but excludes entries created by the given user, with the
     * same parameter order.
     */
    private static final String numNewForAllEntriesWhereUserNotAuthor =
            "SELECT \tcount(1) " +
            "FROM \tblog_entry e left outer join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ? " +
            "WHERE \te.comment_added_date IS NOT NULL \tAND e.blog_pk1 = ? \tAND e.creator_user_id != ? \tAND " +
                "( s.comment_last_seen_date IS NULL OR s.comment_last_seen_date < e.comment_added_date )";


    private BlogEntryCommentDAO()
    {
        super(BlogEntryComment.class, "BlogEntryComment");
    }

    /**
     * Builds a new instance on every call instead of reusing one.
     */
    public static BlogEntryCommentDAO get()
    {
        return new BlogEntryCommentDAO();
    }

    @Override
    public void persist(BlogEntryComment comment) {
        super.persist(comment);
    }


    /**
     * Timestamps are updated before the delete because the by-comment statements locate the entry
     * through the comment row; if the order were reversed they would update nothing.
     */
    public void deleteAndUpdateTimeStamp(Id blogCommentId)
    {
        updateLastCommentTimeChangeByCommentId(blogCommentId, false);
        super.deleteById(blogCommentId);
    }

    /**
     * The entry id comes from the comment object, so the timestamps can be updated before the
     * comment is persisted.
     */
    public void persistAndUpdateTimeStamp(BlogEntryComment comment)
    {
        updateLastCommentTimeChangeByEntryId(comment.getBlogEntryId(), true);
        super.persist(comment);
    }

    /**
     * One Calendar value is used for every statement, so the blog and the entry get the same time.
     * With isAdd true the entry statement binds (now, now, id); with false it binds (now, id).
     */
    public void updateLastCommentTimeChangeByEntryId(Id blogEntryId, boolean isAdd)
    {
        //
        // Update the comment modified date of the blog, then of the entry.
        //
        Calendar now = Calendar.getInstance();
        JdbcQueryHelper updateLastEntryTime =
                new JdbcQueryHelper("update blogs set comment_modified_date = ? where pk1 in ( select blog_pk1 from blog_entry where pk1 = ? )");
        updateLastEntryTime.setCalendar(1, now);
        updateLastEntryTime.setId(2, blogEntryId);
        updateLastEntryTime.executeUpdate();

        updateLastEntryTime = new JdbcQueryHelper(isAdd ? addTSUpdateByEntryId : deleteTSUpdateByEntryId);
        updateLastEntryTime.setCalendar(1, now);
        if (isAdd)
        {
            updateLastEntryTime.setCalendar(2, now);
            updateLastEntryTime.setId(3, blogEntryId);
        }
        else
        {
            updateLastEntryTime.setId(2, blogEntryId);
        }
        updateLastEntryTime.executeUpdate();
    }


    /**
     * Mirrors updateLastCommentTimeChangeByEntryId but reaches the blog and the entry through the
     * comment row, so that comment must still exist when this runs.
     */
    public void updateLastCommentTimeChangeByCommentId(Id blogEntryCommentId, boolean isAdd)
    {
        //
        // Update the comment modified date of the blog, then of the entry.
        //
        Calendar now = Calendar.getInstance();
        JdbcQueryHelper updateLastEntryTime =
                new JdbcQueryHelper("update blogs set comment_modified_date = ? where pk1 in ( select blog_pk1 from blog_comment c join blog_entry e on e.pk1 = c.blog_entry_pk1 where c.pk1 = ? )");
        updateLastEntryTime.setCalendar(1, now);
        updateLastEntryTime.setId(2, blogEntryCommentId);
        updateLastEntryTime.executeUpdate();

        updateLastEntryTime = new JdbcQueryHelper(isAdd ? addTSUpdateByCommentId : deleteTSUpdateByCommentId);
        updateLastEntryTime.setCalendar(1, now);
        if (isAdd)
        {
            updateLastEntryTime.setCalendar(2, now);
            updateLastEntryTime.setId(3, blogEntryCommentId);
        }
        else
        {
            updateLastEntryTime.setId(2, blogEntryCommentId);
        }
        updateLastEntryTime.executeUpdate();
    }

    public BlogEntryComments getBlogEntryComments(Id blogEntryId)
    {
        // The load time is taken before the count runs. next() is not checked because count(1)
        // without GROUP BY always returns exactly one row.
        Calendar loadTime = Calendar.getInstance();
        JdbcQueryHelper commentsCount = new JdbcQueryHelper("select count(1) from blog_comment where blog_entry_pk1 = ?");
        try
        {
            commentsCount.setId(1, blogEntryId);
            commentsCount.executeQuery();
            commentsCount.next();
            return new BlogEntryComments(blogEntryId, commentsCount.getInt(1), loadTime);
        }
        finally
        {
            commentsCount.close();
        }
    }

    public List<BlogEntryComment> getByBlogEntryId(Id blogEntryId)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        // Uses SimpleSelectQuery property names, not column names, for the filter and the sort.
        query.addWhere("blogEntryId", blogEntryId);
        query.addOrderBy("creationDate", true);
        return getDAOSupport().loadList(query);
    }

    /**
     * Returns a list containing the creator ID and blog entry ID of the comment.
     *
     * @param blogEntryCommentId ID of the comment.
     * @return Ordered list containing the creator ID and blog entry ID.
     */
    public List<Id> getCreatorAndBlogEntryIdsByCommentId(Id blogEntryCommentId)
    {
        String querySql = " SELECT bc.creator_user_id, bc.blog_entry_pk1 " +
                          "FROM blog_comment bc " +
                          "WHERE bc.pk1 = ?";
        JdbcQueryHelper query = new JdbcQueryHelper(querySql);
        try
        {
            query.setId(1, blogEntryCommentId);
            query.executeQuery();
            // A missing comment gives null, not an empty list, so callers must check for null
            // before reading the two positions.
            if(!query.next())
            {
                //we couldn't find enough information to get back
                return null;
            }
            // Position 0 is the creator, typed as a CourseMembership id, and position 1 is the
            // entry id.
            return new ArrayList<Id>(Arrays.asList(query.getId(1, CourseMembership.DATA_TYPE), query.getId(2, BlogEntry.DATA_TYPE)));
        }
        finally
        {
            query.close();
        }
    }

    public void safeDeleteAndUpdateTimeStamp(Id blogEntryId, Id commentId)
    {
        // Deletes only when the comment belongs to the given entry. The entry timestamps are
        // updated by entry id afterwards even if no row matched.
        JdbcQueryHelper safeDelete = new JdbcQueryHelper("delete from blog_comment where pk1=? and blog_entry_pk1=?");
        safeDelete.setId(1, commentId);
        safeDelete.setId(2, blogEntryId);
        safeDelete.executeUpdate();
        updateLastCommentTimeChangeByEntryId(blogEntryId, false);
    }


    public int getNumOfComments(Id blogId, Id courseUserId)
    {
        // An invalid courseUserId selects the blog-wide count. The second bind below must use the
        // same test, because only the per-user SQL has a second placeholder.
        String queryStr = Id.isValidPkId(courseUserId) ? numCommentsForallEntriesForUser : numCommentsForallEntries;

        JdbcQueryHelper query = new JdbcQueryHelper(queryStr);
        query.setId(1, blogId);
        if(Id.isValidPkId(courseUserId))
        {
            query.setId(2, courseUserId);
        }

        try
        {
            query.executeQuery();
            // Kept for safety even though count(1) always returns one row, so 0 is returned in
            // place of failing.
            if (!query.next())
            {
                return 0;
            }
            return(query.getInt(1));

        }
        finally
        {
            query.close();
        }
    }

    public int getNumOfEntriesWithNewComment(Id blogId, Id ownerCourseUserId, Id viewerUserId)
    {
        // With a valid owner id the extra creator filter is bound as parameter 3. Otherwise only
        // the viewer (parameter 1) and the blog (parameter 2) are bound.
        String queryStr = Id.isValidPkId(ownerCourseUserId) ? numNewForAllEntriesForUser : numNewForAllEntries;

        JdbcQueryHelper query = new JdbcQueryHelper(queryStr);
        // The viewer id is compared with blog_entry_user_status.course_users_pk1 inside the join.
        query.setId(1, viewerUserId);
        query.setId(2, blogId);
        if(Id.isValidPkId(ownerCourseUserId))
        {
            query.setId(3, ownerCourseUserId);
        }

        try
        {
            query.executeQuery();
            if (!query.next())
            {
                return 0;
            }
            return(query.getInt(1));

        }
        finally
        {
            query.close();
        }
    }

    public int getNumOfEntriesWithNewCommentWhereUserNotAuthor(Id blogId, Id ownerCourseUserId, Id viewerUserId)
    {
        // No validity check is made here: the owner id is always bound as parameter 3 for the !=
        // filter.
        String queryStr = numNewForAllEntriesWhereUserNotAuthor;
        JdbcQueryHelper query = new JdbcQueryHelper(queryStr);
        query.setId(1, viewerUserId);
        query.setId(2, blogId);
        query.setId(3, ownerCourseUserId);

        try
        {
            query.executeQuery();
            if (!query.next())
            {
                return 0;
            }
            return(query.getInt(1));
        }
        finally
        {
            query.close();
        }
    }

    //. course user id and their blog entries they have commented
    public Map<Id, List<Id>> getCommentorEntries(Id blogId)
    {
        // distinct collapses several comments by the same user on the same entry into one pair, so
        // each entry appears once per user. With no ORDER BY, the order within each list follows
        // the database's row order.
        String sql = "select distinct c.creator_user_id,e.pk1 from blog_entry e, blog_comment c " +
        		"where e.pk1 = c.blog_entry_pk1 and e.blog_pk1 = ?";

        JdbcQueryHelper query = new JdbcQueryHelper(sql);
        query.setId(1, blogId);
        try
        {
            //. do query
            query.executeQuery();
            //. prepare result collection
            Map<Id, List<Id>> commentors = new HashMap<Id, List<Id>>();
            while(query.next())
            {
                //. get id of user
                Id userId = query.getId(1, CourseMembership.DATA_TYPE);
                Id entryId = query.getId(2, BlogEntry.DATA_TYPE);

                // A list is created the first time a user is seen. For example, rows (u1,e1),
                // (u1,e2), (u2,e1) give {u1:[e1,e2], u2:[e1]}. A blog with no comments gives an
                // empty map, not null.
                List<Id> entries = commentors.get(userId);
                if(null == entries)
                {
                    entries = new ArrayList<Id>();
                    commentors.put(userId, entries);
                }
                //. add new entry
                entries.add(entryId);
            }
            //. return whatever you got
            return commentors;

        } finally {
            //. close query
            query.close();
        }
    }
}
