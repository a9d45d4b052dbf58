package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

import java.util.Calendar;

/**
 * Keeps in blog_entry_user_status when a course member last saw an entry and its comments.
 */
public final class BlogEntryUserStatusDAO
{
  private BlogEntryUserStatusDAO()
  {
  }

  public static BlogEntryUserStatusDAO get()
  {
    return new BlogEntryUserStatusDAO();
  }

  public void updateLastEntrySeenDate(Id courseUserId, Id blogEntryId, Calendar seen)
  {
    update("entry_last_seen_date", courseUserId, blogEntryId, seen);
  }

  public void updateLastCommentSeenDate(Id courseUserId, Id blogEntryId, Calendar seen)
  {
    update("comment_last_seen_date", courseUserId, blogEntryId, seen);
  }

  private void update(String column, Id courseUserId, Id blogEntryId, Calendar seen)
  {
    JdbcQueryHelper update = new JdbcQueryHelper("update blog_entry_user_status set " + column
                                                 + " = ? where course_users_pk1 = ? and blog_entry_pk1 = ?");
    update.setCalendar(1, seen);
    update.setId(2, courseUserId);
    update.setId(3, blogEntryId);
    if (update.executeUpdate() == 0)
    {
      JdbcQueryHelper insert = new JdbcQueryHelper("insert into blog_entry_user_status (course_users_pk1, blog_entry_pk1, "
                                                   + column + ") values (?, ?, ?)");
      insert.setId(1, courseUserId);
      insert.setId(2, blogEntryId);
      insert.setCalendar(3, seen);
      insert.executeUpdate();
    }
  }
}
