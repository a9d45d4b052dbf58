/*
 * Exercises the blog manager against a started program. It posts an entry and a comment in a
 * course blog, lists a course's blog apart from its journal, and finds a group blog's grade column
 * through a grade handle matching the column's link id. It also reads a member's stream of blog
 * events and deletes an entry with an attached file, then the blog. Course and user rows are made
 * per test with nanoTime suffixes, except in the first test, whose course and writer ids are only
 * generated.
 */
package blackboard.platform.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.BlogFileManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;
import blackboard.platform.blog.impl.BlogRawStreamElementDAO;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A course blog gets a posted entry and a comment on it; a course's available blogs and journals are
 * listed apart; a member's stream holds the blog events of his courses; an entry with a file is deleted with its file,
 * and then its blog.
 */
public class BlogManagerTest
{
  @Test
  public void entryAndCommentInCourseBlog() throws Exception
  {
    TestProgram.start();
    // The course id is generated, not persisted; the writer id masks the id string's hashCode to
    // its low 24 bits, giving a number from 0 to 16777215 even when the hashCode is negative.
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
    // With the third flag false the first blog listed is "Field notes", and with it true it is the
    // journal "Diary".
    assertEquals( "Field notes", BlogDAO.get().loadByCourseId( courseId, true, false, false ).get( 0 ).getTitle() );
    assertEquals( "Diary", BlogDAO.get().loadByCourseId( courseId, true, true, false ).get( 0 ).getTitle() );

    // getPostedEntries gives a count; the single POSTED entry makes it 1.
    assertEquals( 1, manager.getPostedEntries( blog.getId() ) );
    assertEquals( "Cold water.", BlogEntryCommentDAO.get().getByBlogEntryId( entry.getId() ).get( 0 ).getDescription() );
  }

  @Test
  public void groupBlogGradeColumnIdsAreColumnIds() throws Exception
  {
    TestProgram.start();
    String suffix = "cols" + System.nanoTime();
    // The course comes from a helper of another test class.
    Course course = CourseEnrollmentTest.newCourse( suffix, "Columns" );
    Group team = new Group();
    team.setCourseId( course.getId() );
    team.setTitle( "Team" );
    GroupDbPersister.Default.getInstance().persist( team );
    Blog blog = new Blog();
    blog.setCourseId( course.getId() );
    blog.setGroupId( team.getId() );
    blog.setType( Blog.BlogType.GROUP );
    blog.setTitle( "Team notes" );
    // The grade handle equals the column's link id set below, "blog-" plus the suffix; that shared
    // value is what links the group blog to the column.
    blog.setGradeHandle( "blog-" + suffix );
    BlogManagerFactory.getInstance().saveBlog( blog );
    GradableItem column = new GradableItem();
    column.setCourseId( course.getId() );
    column.setTitle( "Team notes" );
    column.setPoints( 10 );
    column.setLinkId( "blog-" + suffix );
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItem( column );

    // The ids are copied into an ArrayList because List.equals is false against any collection
    // that is not a List.
    assertEquals( Collections.singletonList( column.getId() ),
                  new ArrayList<Id>( BlogDAO.get().getGradeColumnIds( team.getId() ) ) );
  }

  /**
   * Persists a user with the given user name and enrolls them as a student; the membership's getId
   * is the course-user id and getUserId is the user's id.
   */
  private static CourseMembership member( Course course, String name ) throws Exception
  {
    User user = new User();
    user.setUserName( name );
    user.setBatchUid( name );
    user.setGivenName( "Blog" );
    user.setFamilyName( "Reader" );
    UserDbPersister.Default.getInstance().persist( user );
    CourseMembership cm = new CourseMembership();
    cm.setCourseId( course.getId() );
    cm.setUserId( user.getId() );
    cm.setRole( CourseMembership.Role.STUDENT );
    CourseMembershipDbPersister.Default.getInstance().persist( cm );
    return cm;
  }

  @Test
  public void streamHoldsTheBlogEventsOfTheMembersCourses() throws Exception
  {
    TestProgram.start();
    String suffix = "stream" + System.nanoTime();
    Course course = new Course();
    course.setCourseId( suffix );
    course.setBatchUid( suffix );
    course.setTitle( "Stream" );
    CourseDbPersister.Default.getInstance().persist( course );
    CourseMembership ann = member( course, suffix + "-ann" );
    CourseMembership bob = member( course, suffix + "-bob" );
    Calendar since = Calendar.getInstance();
    // since is one minute in the past, so the events made below fall after it.
    since.add( Calendar.MINUTE, -1 );

    BlogManager manager = BlogManagerFactory.getInstance();
    Blog blog = new Blog();
    blog.setCourseId( course.getId() );
    blog.setType( Blog.BlogType.COURSE );
    blog.setTitle( "Field notes" );
    blog.setIsAvailable( true );
    manager.saveBlog( blog );
    BlogEntry entry = new BlogEntry();
    entry.setBlogId( blog.getId() );
    entry.setCreatorCourseUserId( ann.getId() );
    entry.setTitle( "Day one" );
    entry.setDescription( new FormattedText( "We met the river.", FormattedText.Type.PLAIN_TEXT ) );
    entry.setStatus( BlogEntry.BlogEntryStatus.POSTED );
    // Ann writes the entry and Bob the comment, yet Bob's stream must hold both events, since they
    // belong to his course.
    manager.persistBlogEntry( blog, ann.getUserId(), entry, false, null );
    BlogEntryComment comment = new BlogEntryComment();
    comment.setBlogEntryId( entry.getId() );
    comment.setCreatorCourseUserId( bob.getId() );
    comment.setDescription( "Cold water." );
    manager.addComment( blog, comment, null );

    // the newest event first, with its blog and entry
    List<BlogRawStreamElement> events = BlogRawStreamElementDAO.Factory.getInstance()
        .getElementsAfterTime( bob.getUserId(), since.getTimeInMillis(), null );
    // Two events: the comment, then the entry.
    assertEquals( 2, events.size() );
    assertEquals( BlogRawStreamElement.EventType.CommentPosted, events.get( 0 ).getEventType() );
    assertEquals( "Cold water.", events.get( 0 ).getEventText() );
    assertEquals( "Day one", events.get( 1 ).getBlogEntryTitle() );
    assertEquals( "Field notes", events.get( 1 ).getBlogTitle() );
    assertEquals( blog.getId(), events.get( 1 ).getBlogId() );
    // A start time one minute ahead of now excludes both events.
    assertEquals( 0, BlogRawStreamElementDAO.Factory.getInstance()
        .getElementsAfterTime( bob.getUserId(), System.currentTimeMillis() + 60000, null ).size() );
  }

  @Test
  public void entryWithFileIsDeletedWithItsFile() throws Exception
  {
    TestProgram.start();
    String suffix = "files" + System.nanoTime();
    Course course = new Course();
    course.setCourseId( suffix );
    course.setBatchUid( suffix );
    course.setTitle( "Files" );
    CourseDbPersister.Default.getInstance().persist( course );
    CourseMembership ann = member( course, suffix + "-ann" );
    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The file and delete calls run in a context of the default virtual host, this course and
    // Ann's user; the finally block purges it even if an assertion fails.
    cMgr.setContext( VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), course.getId(),
                     ann.getUserId(), null, null );
    try
    {
      BlogManager manager = BlogManagerFactory.getInstance();
      Blog blog = new Blog();
      blog.setCourseId( course.getId() );
      blog.setType( Blog.BlogType.COURSE );
      blog.setTitle( "Field notes" );
      manager.saveBlog( blog );
      BlogEntry entry = new BlogEntry();
      entry.setBlogId( blog.getId() );
      entry.setCreatorCourseUserId( ann.getId() );
      entry.setTitle( "Day one" );
      entry.setDescription( new FormattedText( "We met the river.", FormattedText.Type.PLAIN_TEXT ) );
      entry.setStatus( BlogEntry.BlogEntryStatus.POSTED );
      manager.persistBlogEntry( blog, ann.getUserId(), entry, false, null );
      // The file is written in UTF-8 into a fresh temporary directory before it is attached to the
      // entry.
      File river = new File( Files.createTempDirectory( "blog" ).toFile(), "river.txt" );
      Files.write( river.toPath(), "Cold water.".getBytes( StandardCharsets.UTF_8 ) );
      manager.addBlogEntryFile( entry, river, "river.txt", "River" );
      // The stored file's path is built from the blog file manager's directory for this entry and
      // then made relative to the course's course id, the form resourceExists is given.
      File entryDir = ( (BlogFileManager) FileSystemServiceFactory.getInstance().getFileManager( Blog.DATA_TYPE ) )
          .getBlogEntryDirectory( course.getId(), entry );
      String stored = LocationUtil.getRelativeLink( course.getCourseId(), new File( entryDir, "river.txt" ) );
      PrivateDocumentManager files = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
      assertTrue( files.resourceExists( course, stored ) );

      manager.deleteBlogEntry( course, entry.getId() );
      // Deleting the entry also removes its stored file, and the blog's posted count drops to 0.
      assertFalse( files.resourceExists( course, stored ) );
      assertEquals( 0, manager.getPostedEntries( blog.getId() ) );
      manager.deleteBlog( course, blog.getId() );
      // With all three flags false, the course's blog list is empty once the blog is deleted.
      assertEquals( 0, BlogDAO.get().loadByCourseId( course.getId(), false, false, false ).size() );
    }
    finally
    {
      cMgr.purgeContext();
    }
  }
}
