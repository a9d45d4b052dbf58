package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.List;

/**
 * Counts the blog or journal entries of a course that a user has not seen since they were last
 * changed.
 */
public class BlogUnreadCountsManagerImpl
{
  private static final BlogUnreadCountsManagerImpl INSTANCE = new BlogUnreadCountsManagerImpl();

  private static final String UNREAD_IN_COURSE =
      "select e.blog_pk1 from blog_entry e join blogs b on b.pk1 = e.blog_pk1"
      + " join course_users cu on cu.crsmain_pk1 = b.crsmain_pk1 and cu.users_pk1 = ?"
      + " left outer join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = cu.pk1"
      + " where b.crsmain_pk1 = ? and b.journal_ind = ? and e.status = 2 and e.creator_user_id <> cu.pk1"
      + " and (s.entry_last_seen_date is null or s.entry_last_seen_date < e.update_date)";

  public static BlogUnreadCountsManagerImpl getInstance()
  {
    return INSTANCE;
  }

  /**
   * @param journal true to count journal entries, false for blog entries
   * @param methodType the delivery method the count is for; every method sees the same entries
   * @param unavailableBlogIds blogs to leave out, or null
   * @return the number of posted entries by others that the user has not seen in their current form
   */
  public int getBlogUnreadPostsCountByUserAndCourse( Id userId, Id courseId, boolean journal, String methodType,
                                                     List<Id> unavailableBlogIds )
  {
    JdbcQueryHelper query = new JdbcQueryHelper( UNREAD_IN_COURSE );
    try
    {
      query.setId( 1, userId );
      query.setId( 2, courseId );
      query.setString( 3, journal ? "Y" : "N" );
      query.executeQuery();
      int count = 0;
      while ( query.next() )
      {
        if ( unavailableBlogIds == null
             || !unavailableBlogIds.contains( query.getId( 1, blackboard.platform.blog.Blog.DATA_TYPE ) ) )
        {
          count++;
        }
      }
      return count;
    }
    finally
    {
      query.close();
    }
  }
}
