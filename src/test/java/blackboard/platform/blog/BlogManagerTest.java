package blackboard.platform.blog;

import static org.junit.Assert.assertEquals;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;

import org.junit.Test;

/**
 * Job 7: a course blog gets a posted entry and a comment on it; a course's available blogs and journals are
 * listed apart.
 */
public class BlogManagerTest
{
  @Test
  public void entryAndCommentInCourseBlog() throws Exception
  {
    TestProgram.start();
    Id courseId = Id.generateId( Course.DATA_TYPE, System.nanoTime() % 1000000000L );
    Id writerId = Id.generateId( CourseMembership.DATA_TYPE, courseId.toExternalString().hashCode() & 0xffffff );
    BlogManager manager = BlogManagerFactory.getInstance();
    Blog blog = new Blog();
    blog.setCourseId( courseId );
    blog.setType( Blog.BlogType.COURSE );
    blog.setTitle( "Field notes" );
    blog.setIsAvailable( true );
    manager.saveBlog( blog );

    BlogEntry entry = new BlogEntry();
    entry.setBlogId( blog.getId() );
    entry.setCreatorCourseUserId( writerId );
    entry.setTitle( "Day one" );
    entry.setDescription( new FormattedText( "We met the river.", FormattedText.Type.PLAIN_TEXT ) );
    entry.setStatus( BlogEntry.BlogEntryStatus.POSTED );
    manager.persistBlogEntry( blog, writerId, entry, false, null );

    BlogEntryComment comment = new BlogEntryComment();
    comment.setBlogEntryId( entry.getId() );
    comment.setCreatorCourseUserId( writerId );
    comment.setDescription( "Cold water." );
    manager.addComment( blog, comment, null );

    Blog journal = new Blog();
    journal.setCourseId( courseId );
    journal.setType( Blog.BlogType.COURSE );
    journal.setTitle( "Diary" );
    journal.setIsJournal( true );
    journal.setIsAvailable( true );
    manager.saveBlog( journal );
    assertEquals( "Field notes", BlogDAO.get().loadByCourseId( courseId, true, false, false ).get( 0 ).getTitle() );
    assertEquals( "Diary", BlogDAO.get().loadByCourseId( courseId, true, true, false ).get( 0 ).getTitle() );

    assertEquals( 1, manager.getPostedEntries( blog.getId() ) );
    assertEquals( "Cold water.", BlogEntryCommentDAO.get().getByBlogEntryId( entry.getId() ).get( 0 ).getDescription() );
  }
}
