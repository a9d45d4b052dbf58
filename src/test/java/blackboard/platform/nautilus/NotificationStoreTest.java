/*
 * Integration tests for the notification store, run against a started program and its database,
 * with a local GreenMail SMTP server standing in as the mail receiver. Every test first calls
 * TestProgram.start() and then builds its own data through the static helpers. Those helpers add
 * System.nanoTime() to course ids, user names and addresses so that repeated runs against the same
 * database do not collide. Settings are shared state: administrator settings persist in the
 * database, and the administrator method settings cache is emptied by the settings tests, while
 * the digest test puts the individual email setting back when it ends. Results are checked through
 * InternalNotificationStoreManager, NotificationItemDAO, raw SQL on eud_item and
 * eud_item_recipient, and the mailbox, and asynchronous work is awaited by bounded sleep loops.
 */
package blackboard.platform.nautilus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.impl.NautilusContentModule;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.course.GroupMembershipDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemenu.CourseTocManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderUserDAO;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NotificationContextMethodSettingsCache;
import blackboard.platform.nautilus.service.impl.NotificationGeneralSettingsDAO;
import blackboard.platform.nautilus.service.impl.NotificationItemDAO;
import blackboard.platform.nautilus.service.internal.DistributionSendNotificationTask;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Content posted in a course registers a notification for its students; the program's
 * distribution task mails it to them and marks them notified, a student's view marks it seen, and it is
 * removed once the content has ended. A member reads the notifications of his group; the administrator
 * reads the notification figures; a course made available again runs its blitz from the message queue, which
 * registers its missing notifications, the due ones for who has not submitted, and mails the course; a queued
 * content blitz task (type "A") registers a course's missing notification; a delegated
 * grader sees an overdue assignment counted for his students; notifications of content, a due column and a grade
 * are mailed each, and the digest mails the receivers waiting for it. A student's settings read
 * through the administrator's leave the administrator's whole, and leave out a setting whose event names no role.
 */
public class NotificationStoreTest
{
  /**
   * Runs the whole life of one notification in order. It enables notifications and email, creates
   * a course, a student and available content, and checks that the content's notification is
   * stored. It then mails it through the distribution task, reads it as the student, ends the
   * content and removes stale recipients; each step depends on the state the previous one left.
   */
  @Test
  public void notificationIsRegisteredMailedAndRemoved() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    // Checked before writing so that a database where an earlier run already enabled notifications
    // is left as it is.
    if ( !store.isNotificationsEnabled() )
    {
      // notifications are off until the administrator turns them on
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.NOTIFICATION_ENABLED.getName(), Boolean.TRUE.toString(),
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    // The administrator email setting is compared by its mapping key and only rewritten when it
    // differs.
    String individual = NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL.getMappingKey();
    if ( !individual.equals( store.getGeneralSetting( NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING,
        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null ).getAttributeValue() ) )
    {
      // email goes out only once the administrator picks individual emails
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING.getName(), individual,
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    // and lets content notifications go out by email
    store.saveMethodSettings( Collections.singletonList( new NotificationMethodSetting( null, null, "CO",
        NautilusContentModule.CONTENT_AVAILABLE_EVENT, "EM", NotificationMethodSetting.ContextType.COURSE,
        NotificationMethodSetting.SettingLevel.ADMIN, true, true ) ), NotificationMethodSetting.ContextType.COURSE,
        NotificationMethodSetting.SettingLevel.ADMIN, null, null );

    long n = System.nanoTime() % 1000000000L;
    Course course = new Course();
    course.setCourseId( "EUD" + n );
    course.setBatchUid( "EUD" + n );
    course.setTitle( "Notifications" );
    // Persisting assigns the course its Id, which the membership and the content below need, so
    // the order of these persists matters.
    CourseDbPersister.Default.getInstance().persist( course );
    User reader = new User();
    reader.setUserName( "eud" + n );
    reader.setBatchUid( "eud" + n );
    reader.setGivenName( "Eud" );
    reader.setFamilyName( "Reader" );
    reader.setEmailAddress( "eud" + n + "@example.test" );
    // Persisted before the membership is built so that reader.getId() is set.
    UserDbPersister.Default.getInstance().persist( reader );
    CourseMembership membership = new CourseMembership();
    membership.setCourseId( course.getId() );
    membership.setUserId( reader.getId() );
    // Without this membership the content's notification has no receiver, and the mail and
    // recipient assertions below would fail.
    membership.setRole( CourseMembership.Role.STUDENT );
    CourseMembershipDbPersister.Default.getInstance().persist( membership );

    Content content = new Content();
    content.setCourseId( course.getId() );
    content.setTitle( "Reading list" );
    content.setContentHandler( "resource/x-bb-document" );
    // No store call follows: persisting the available content is what registers its notification,
    // which the lookup below relies on.
    content.setIsAvailable( true );
    ContentDbPersister.Default.getInstance().persist( content );

    // The same source id serves the lookup here and the removal check at the end of the test.
    SourceId sourceId = new SourceId( null, content.getId(), "CO", NautilusContentModule.CONTENT_AVAILABLE_EVENT );
    NotificationItem stored = store.getNotification( sourceId, false );
    assertNotNull( stored );
    assertEquals( "Reading list", stored.getTitle() );

    // The port comes from the system property test.smtp.port, defaulting to 2525; the inbox only
    // fills if the program mails to that port on 127.0.0.1.
    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      // Creating the GreenMail user for the reader's address before any sending gives the mail a
      // mailbox that can be counted.
      MailFolder inbox = server.getManagers().getImapHostManager().getInbox(
          server.setUser( reader.getEmailAddress(), "secret" ) );
      // The distribution task is executed directly instead of waiting for it to be scheduled.
      new DistributionSendNotificationTask().execute();
      // At most 100 waits of 100 ms, about ten seconds, ending as soon as the first message
      // arrives.
      for ( int i = 0; i < 100 && inbox.getMessageCount() == 0; i++ )
      {
        Thread.sleep( 100 ); // the distributor sends asynchronously
      }
      // Exactly one mail is expected, with the subject built from the course title, the content
      // title and "is available".
      assertEquals( 1, inbox.getMessageCount() );
      assertEquals( "Notifications: Reading list is available",
                    inbox.getMessages().get( 0 ).getMimeMessage().getSubject() );
    }
    finally
    {
      // Stopped in finally so the port is freed even when an assertion fails, since later tests
      // start their own server on the same port.
      server.stop();
    }
    // The content has a single receiver, so the first recipient row is the reader's, and after
    // mailing its status is NOTIFIED.
    assertEquals( NotificationItemRecipient.Status.NOTIFIED,
                  store.getNotificationRecipients( stored.getId() ).get( 0 ).getStatus() );

    // the reader opens the notifications of the course, which marks them seen
    assertEquals( "Reading list", store.getNotificationsForUser( reader.getId(), course.getId(), null, true ).get( 0 ).getTitle() );
    // Polled through the same read with the last argument false, at most 100 times 100 ms.
    boolean seen = false;
    for ( int i = 0; i < 100 && !seen; i++ )
    {
      Thread.sleep( 100 ); // the seen status is written from a message queue
      seen = store.getNotificationsForUser( reader.getId(), course.getId(), null, false ).get( 0 ).isSeen();
    }
    assertTrue( seen );

    // the content ends, which ends its notification; stale notifications are then removed
    Calendar ended = Calendar.getInstance();
    // An end date one hour in the past makes the content already ended when it is persisted again.
    ended.add( Calendar.HOUR, -1 );
    content.setEndDate( ended );
    ContentDbPersister.Default.getInstance().persist( content );
    // Ending the content does not delete the notification at once; only
    // removeStaleNotificationRecipients below makes the lookup return null.
    assertNotNull( store.getNotification( sourceId, false ) );
    store.removeStaleNotificationRecipients();
    assertNull( store.getNotification( sourceId, false ) );
  }

  /** Notifications on, mails as given, and the course events of these tests shown and mailed. */
  private static InternalNotificationStoreManager notificationsOn( NotificationGeneralSetting.EmailSettingValue email )
  {
    // Used by most tests to put the administrator settings into a known state before they build
    // data.
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    if ( !store.isNotificationsEnabled() )
    {
      new NotificationGeneralSettingsDAO().persist( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.NOTIFICATION_ENABLED.getName(), Boolean.TRUE.toString(),
          NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) );
    }
    // Unlike the first test, this overwrites the administrator email setting without checking it,
    // so the caller's choice of individual or digest mail always takes effect.
    store.saveGeneralSettings( Collections.singletonList( new NotificationGeneralSetting(
        NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING.getName(), email.getMappingKey(),
        NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, false ) ), NotificationGeneralSetting.GeneralSettingLevel.ADMIN,
        null, null );
    // Five source and event pairs times the two methods "EM" and "DA" give ten settings, saved at
    // administrator level in one call.
    List<NotificationMethodSetting> on = new ArrayList<NotificationMethodSetting>();
    // These are the events the tests below produce: content, course availability, overdue
    // assignment, due column and grade update.
    for ( String[] event : new String[][] { { "CO", NautilusContentModule.CONTENT_AVAILABLE_EVENT }, { "CR", "CR_AVAIL" },
                                            { "AS", "OVERDUE" }, { "GB", "DUE" }, { "GB", "GB_GRA_UPDATED" } } )
    {
      for ( String method : new String[] { "EM", "DA" } )
      {
        on.add( new NotificationMethodSetting( null, null, event[0], event[1], method, NotificationMethodSetting.ContextType.COURSE,
                                               NotificationMethodSetting.SettingLevel.ADMIN, true, true ) );
      }
    }
    store.saveMethodSettings( on, NotificationMethodSetting.ContextType.COURSE, NotificationMethodSetting.SettingLevel.ADMIN,
                              null, null );
    return store;
  }

  /**
   * The id is the title plus the nanosecond clock, for example "EUDG123456789012345", used as both
   * course id and batch uid, so calls with the same title still give distinct courses.
   */
  private static Course course( String title ) throws Exception
  {
    Course course = new Course();
    String id = title + System.nanoTime();
    course.setCourseId( id );
    course.setBatchUid( id );
    course.setTitle( title );
    CourseDbPersister.Default.getInstance().persist( course );
    return course;
  }

  /**
   * The user name, batch uid and email local part share one nanosecond-suffixed name, so GreenMail
   * users keyed by address never clash across tests. The returned membership's getId() is the
   * course membership id, which attempts, groups and grader assignments use, while getUserId() is
   * the user's id.
   */
  private static CourseMembership member( Course course, String name, CourseMembership.Role role ) throws Exception
  {
    User user = new User();
    user.setUserName( name + System.nanoTime() );
    user.setBatchUid( user.getUserName() );
    user.setGivenName( name );
    user.setFamilyName( "Reader" );
    user.setEmailAddress( user.getUserName() + "@example.test" );
    UserDbPersister.Default.getInstance().persist( user );
    CourseMembership membership = new CourseMembership();
    membership.setCourseId( course.getId() );
    membership.setUserId( user.getId() );
    membership.setRole( role );
    CourseMembershipDbPersister.Default.getInstance().persist( membership );
    return membership;
  }

  /**
   * The group is persisted first so its Id exists for each GroupMembership; with no members given,
   * the group is left empty.
   */
  private static Group group( Course course, String title, CourseMembership... members ) throws Exception
  {
    Group group = new Group();
    group.setCourseId( course.getId() );
    group.setTitle( title );
    GroupDbPersister.Default.getInstance().persist( group );
    for ( CourseMembership member : members )
    {
      GroupMembership gm = new GroupMembership();
      gm.setGroupId( group.getId() );
      gm.setCourseMembershipId( member.getId() );
      GroupMembershipDbPersister.Default.getInstance().persist( gm );
    }
    return group;
  }

  /**
   * The content is created available, which registers its notification for the course's members on
   * persist, as several tests rely on.
   */
  private static Content content( Course course, Id parentId, String title, String handler ) throws Exception
  {
    Content content = new Content();
    content.setCourseId( course.getId() );
    content.setParentId( parentId );
    content.setTitle( title );
    content.setContentHandler( handler );
    content.setIsAvailable( true );
    ContentDbPersister.Default.getInstance().persist( content );
    return content;
  }

  /** An assignment of the course due at the given time, with its column. */
  private static GradableItem assignment( Course course, Id parentId, String title, Calendar due, boolean group )
      throws Exception
  {
    // The content is persisted again after the group flag is set, so the flag is stored on the
    // already registered content.
    Content content = content( course, parentId, title, ScoreProviderStrings.ASSIGNMENT );
    content.setIsGroupContent( group );
    ContentDbPersister.Default.getInstance().persist( content );
    // The column is tied to the content through its course content id and the assignment score
    // provider, worth 10 points, due at the given time.
    GradableItem item = new GradableItem();
    item.setCourseId( course.getId() );
    item.setTitle( title );
    item.setPoints( 10 );
    item.setScoreProviderHandle( ScoreProviderStrings.ASSIGNMENT );
    item.setCourseContentId( content.getId() );
    item.setDueDate( due );
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItem( item );
    return item;
  }

  /** A grade column of the course shown to students, due at the given time if any. */
  private static GradableItem column( Course course, String title, Calendar due ) throws Exception
  {
    // Not linked to any content; a null due date, as for the quiz column, gives a column without
    // one.
    GradableItem item = new GradableItem();
    item.setCourseId( course.getId() );
    item.setTitle( title );
    item.setPoints( 10 );
    item.setDueDate( due );
    item.setVisibleToStudents( true );
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItem( item );
    return item;
  }

  /** The live receivers (given names, and groups) of the course's notification of the title and event. */
  private static String receivers( Course course, String title, String event )
  {
    // Receiver names are aggregated in first-name order and separated by spaces, with "/group"
    // added when the recipient row names a group. For example, ann through Team and bob directly
    // give "ann/Team bob". Only rows of type 'R' whose status is not 'D' count.
    JdbcQueryHelper query = new JdbcQueryHelper( "SELECT string_agg(u.firstname || coalesce('/' || g.group_name, ''), ' ' "
        + "ORDER BY u.firstname) FROM eud_item i JOIN eud_item_recipient r ON r.eud_item_pk1 = i.pk1 "
        + "JOIN users u ON u.pk1 = r.user_pk1 LEFT JOIN groups g ON g.pk1 = r.group_pk1 "
        + "WHERE i.crsmain_pk1 = ? AND i.title = ? AND i.event_type = ? AND r.type = 'R' AND r.status <> 'D'" );
    // An aggregate over no rows is null, so the result stays null until a receiver is registered,
    // and the queued blitz test polls on that.
    return query.setId( 1, course.getId() ).setString( 2, title ).setString( 3, event ).getFirstString( null );
  }

  /**
   * Each item becomes "title:receiverCount", for example "Team task:2", in the order the
   * collection yields them, so the assertions compare lists.
   */
  private static List<String> titles( Collection<ExtendedNotificationItem> items )
  {
    List<String> titles = new ArrayList<String>();
    for ( ExtendedNotificationItem item : items )
    {
      titles.add( item.getTitle() + ":" + item.getReceiverCount() );
    }
    return titles;
  }

  /**
   * Ann is in both groups and bob only in Team; each group gets its own scheduled content
   * notification. Filtering by group must show only that group's item, with its receiver count:
   * two for Team, one for Pair, and none for bob in Pair.
   */
  @Test
  public void memberReadsTheNotificationsOfHisGroup() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDG" );
    CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
    CourseMembership bob = member( course, "bob", CourseMembership.Role.STUDENT );
    Group team = group( course, "Team", ann, bob );
    Group pair = group( course, "Pair", ann );
    for ( Group group : new Group[] { team, pair } )
    {
      // an item not yet shown in the course, announced to the group
      Content content = new Content();
      content.setCourseId( course.getId() );
      content.setTitle( group.getTitle() + " task" );
      content.setContentHandler( "resource/x-bb-document" );
      // Unavailable content registers nothing on persist, so the only notifications are the two
      // scheduled explicitly below.
      content.setIsAvailable( false );
      ContentDbPersister.Default.getInstance().persist( content );
      SchedulableItem item = new SchedulableItem( new SourceId( null, content.getId(), "CO",
                                                                NautilusContentModule.CONTENT_AVAILABLE_EVENT ) );
      item.setTitle( group.getTitle() + " task" );
      item.setCourseId( course.getId() );
      // Instructors are the actors, the group the receivers, and NONE is the recipient deletion
      // policy.
      DiscoveryManagerFactory.getInstance().addScheduledNotification( item, DiscoverableItem.defaultInstructors,
          NotificationActors.createGroup( group.getId() ), DiscoverableItem.RecipientDeletionPolicy.NONE );
    }

    assertEquals( Arrays.asList( "Team task:2" ), titles( store.getUserNotifications( ann.getUserId(), course.getId(),
        team.getId(), null, false, false, false ).getAvailableNotifications() ) );
    assertEquals( Arrays.asList( "Pair task:1" ), titles( store.getUserNotifications( ann.getUserId(), course.getId(),
        pair.getId(), null, false, false, false ).getAvailableNotifications() ) );
    assertTrue( store.getUserNotifications( bob.getUserId(), course.getId(), pair.getId(), null, false, false, false )
        .getAvailableNotifications().isEmpty() );
    // Without a group filter, ann's count covers both group notifications, giving 2.
    assertEquals( 2, new NotificationItemDAO().countAvailableNotifications( ann.getUserId(), course.getId(), null ) );
  }

  /**
   * The uncached read runs first and the cached read second, and both must list the same single
   * notification.
   */
  @Test
  public void notificationsReadPastTheCacheStillShowThroughIt() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDC" );
    CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
    // Persisting the available content registers its notification for ann, the only member, hence
    // "Notes:1".
    content( course, null, "Notes", "resource/x-bb-document" );
    for ( boolean useCache : new boolean[] { false, true } )
    {
      assertEquals( Arrays.asList( "Notes:1" ), titles( store.getUserNotifications( ann.getUserId(), course.getId(), null,
          null, false, useCache, false ).getAvailableNotifications() ) );
    }
  }

  @Test
  public void notificationFiguresAndCoursesWithOwnSettings() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDF" );
    CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
    member( course, "bob", CourseMembership.Role.STUDENT );
    content( course, null, "One", "resource/x-bb-document" );
    content( course, null, "Two", "resource/x-bb-document" );

    NotificationItemDAO dao = new NotificationItemDAO();
    // Compared with a raw count over the whole table, so the assertion holds whatever other tests
    // left in the database.
    assertEquals( new JdbcQueryHelper( "SELECT count(*) FROM eud_item_recipient" ).getFirstInt( -1 ).longValue(),
                  dao.getNautilusStatistics().getRecipientCount() );
    boolean courseListed = false;
    for ( NotificationItemDAO.NautilusCourseStatistics figures : dao.getNautilusCourseStatistics() )
    {
      if ( figures.getCourseId().equals( course.getId() ) )
      {
        courseListed = true;
        // Two content items for two students give two notifications and 2 × 2 = 4 recipients in
        // this course.
        assertEquals( 2, figures.getNotificationCount() );
        assertEquals( 4, figures.getRecipientCount() );
      }
    }
    assertTrue( courseListed );
    assertTrue( dao.getNautilusEventStatistics().size() > 0 );
    for ( NotificationItemDAO.NautilusUserStatistics figures : dao.getNautilusUserStatistics() )
    {
      if ( figures.getUserId().equals( ann.getUserId() ) )
      {
        // Ann receives each of the two items once, giving 2.
        assertEquals( 2, figures.getRecipientCount() );
      }
    }

    // a student's own settings of one course, and his global ones, which are of no course
    for ( Id courseId : new Id[] { course.getId(), null } )
    {
      // A null course id chooses the user's global level, and a course id chooses the
      // course-specific level.
      NotificationMethodSetting.SettingLevel level = courseId == null ? NotificationMethodSetting.SettingLevel.USER_GLOBAL
                                                                      : NotificationMethodSetting.SettingLevel.USER_CONTEXT_SPECIFIC;
      store.saveMethodSettings( Collections.singletonList( new NotificationMethodSetting( ann.getUserId(), courseId, "CO",
          NautilusContentModule.CONTENT_AVAILABLE_EVENT, "EM", NotificationMethodSetting.ContextType.COURSE, level, false, true ) ),
          NotificationMethodSetting.ContextType.COURSE, level, ann.getUserId(), courseId );
    }
    // Only the course-specific save names a course, so the set holds exactly this course and the
    // global save adds nothing.
    assertEquals( Collections.singleton( course.getId() ), store.getCourseIdsWithCustomMethodSettings( ann.getUserId() ) );
  }

  @Test
  public void studentsSettingsLeaveTheAdministratorsWhole() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    NotificationMethodSetting.ContextType org = NotificationMethodSetting.ContextType.ORG;
    // The cache is emptied before the administrator read so that the count comes from a fresh
    // load.
    NotificationContextMethodSettingsCache.getInstance().removeAdminMethodSettings();
    // The count runs over the nested map through count(), with no user, course or role.
    int all = count( store.getMethodsSettings( org, NotificationMethodSetting.SettingLevel.ADMIN, null, null, null ) );
    NotificationContextMethodSettingsCache.getInstance().removeAdminMethodSettings();
    // a student with no settings of his own reads the administrator's, narrowed to his role
    Id ann = member( course( "EUDS" ), "ann", CourseMembership.Role.STUDENT ).getUserId();
    // Narrowed to the student role, the result must be strictly smaller than the administrator's
    // full count.
    assertTrue( count( store.getMethodsSettings( org, NotificationMethodSetting.SettingLevel.USER_GLOBAL, ann, null,
        Collections.singleton( CourseMembership.Role.STUDENT ) ) ) < all );
    // No cache clear precedes this read, so it sees the settings as the student's read left them;
    // an equal count shows the narrowing removed nothing from the administrator's settings.
    assertEquals( all, count( store.getMethodsSettings( org, NotificationMethodSetting.SettingLevel.ADMIN, null, null, null ) ) );
  }

  @Test
  public void aSettingWhoseEventNamesNoRolesIsLeftOutForARole() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    NotificationMethodSetting.ContextType org = NotificationMethodSetting.ContextType.ORG;
    NotificationMethodSetting.NonEventMethodSetting discussions = NotificationMethodSetting.NonEventMethodSetting.DISCUSSIONS;
    Id ann = member( course( "EUDN" ), "ann", CourseMembership.Role.STUDENT ).getUserId();
    // The discussions setting is reached as a static member, so it is shared by the whole JVM; its
    // roles are saved here and restored in finally.
    Set<CourseMembership.Role> roles = discussions.getApplicableRoles();
    discussions.setApplicableRoles( null );
    try
    {
      // the administrator's settings, the discussions setting among them, are read and kept
      NotificationContextMethodSettingsCache.getInstance().removeAdminMethodSettings();
      // The outer map is keyed first by "ZZ" and then by event type; with the administrator
      // reading, the discussions event keeps at least one entry even though it names no role.
      assertTrue( store.getMethodsSettings( org, NotificationMethodSetting.SettingLevel.ADMIN, null, null, null )
          .get( "ZZ" ).get( discussions.getEventType() ).size() > 0 );
      // a student reading them gets no discussions setting, as the event names no role
      assertTrue( store.getMethodsSettings( org, NotificationMethodSetting.SettingLevel.USER_GLOBAL, ann, null,
          Collections.singleton( CourseMembership.Role.STUDENT ) ).get( "ZZ" ).get( discussions.getEventType() ).isEmpty() );
    }
    finally
    {
      // Restored even when an assertion fails, so later tests see the discussions roles as they
      // were.
      discussions.setApplicableRoles( roles );
      // Emptied again so later reads do not reuse settings loaded while the roles were null.
      NotificationContextMethodSettingsCache.getInstance().removeAdminMethodSettings();
    }
  }

  /**
   * Sums the sizes of the innermost maps across all outer and event keys; for example, two event
   * maps of 2 and 3 entries give 5.
   */
  private static int count( Map<String, Map<String, Map<String, NotificationMethodSetting>>> settings )
  {
    int count = 0;
    for ( Map<String, Map<String, NotificationMethodSetting>> events : settings.values() )
    {
      for ( Map<String, NotificationMethodSetting> methods : events.values() )
      {
        count += methods.size();
      }
    }
    return count;
  }

  @Test
  public void blitzRegistersTheMissingNotificationsAndMailsTheCourse() throws Exception
  {
    TestProgram.start();
    notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDB" );
    CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
    CourseMembership bob = member( course, "bob", CourseMembership.Role.STUDENT );
    // Ann is in Team and bob in Pair, so each group assignment can be told apart by receiver.
    Group team = group( course, "Team", ann );
    Group pair = group( course, "Pair", bob );
    // The content area is the parent of the items below, giving the blitz content to walk.
    Id area = CourseTocManagerFactory.getInstance().createContentArea( course.getId(), "Materials", true ).getContentId();
    content( course, area, "Reading", "resource/x-bb-document" );
    Content missed = content( course, area, "Missed", "resource/x-bb-document" );
    // Removing Missed's registered notification leaves it as the one the blitz has to register
    // again.
    DiscoveryManagerFactory.getInstance().removeItem( new SourceId( null, missed.getId(), "CO",
                                                                    NautilusContentModule.CONTENT_AVAILABLE_EVENT ) );
    Calendar due = Calendar.getInstance();
    due.add( Calendar.DAY_OF_MONTH, 3 );
    GradableItem essay = assignment( course, area, "Essay", due, false );
    // The project is group content assigned to both groups, while the essay is individual.
    GradableItem project = assignment( course, area, "Project", due, true );
    GroupAssignmentManagerFactory.getInstance().assignToGroup( project.getCourseContentId(), team.getId(), false );
    GroupAssignmentManagerFactory.getInstance().assignToGroup( project.getCourseContentId(), pair.getId(), false );
    // bob has handed in his essay, the pair its project
    GradebookManager mgr = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    // The attempt is made for bob's course membership id, not his user id.
    AttemptDetail attempt = mgr.createAttempt( essay.getId(), bob.getId() );
    attempt.setStatus( AttemptStatus.NEEDS_GRADING );
    mgr.updateAttempt( attempt );
    // The group attempt is inserted by SQL with its own sequence value, on the project's column
    // for the pair.
    new JdbcQueryHelper( "INSERT INTO group_attempt (pk1, gradebook_main_pk1, groups_pk1, status) "
        + "VALUES (nextval('group_attempt_seq'), ?, ?, 6)" ).setId( 1, project.getId() ).setId( 2, pair.getId() ).executeUpdate();

    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      // Only ann's mailbox is watched; one course mail to her is enough to show the blitz mailed.
      MailFolder inbox = server.getManagers().getImapHostManager().getInbox( server.setUser(
          UserDbLoader.Default.getInstance().loadById( ann.getUserId() ).getEmailAddress(), "secret" ) );
      // the course is taken down and made available again, which queues its blitz
      for ( boolean available : new boolean[] { false, true } )
      {
        // The course is reloaded on each pass so each persist starts from its stored state;
        // turning it off and then on is what queues the blitz.
        Course loaded = CourseDbLoader.Default.getInstance().loadById( course.getId() );
        loaded.setIsAvailable( available );
        CourseDbPersister.Default.getInstance().persist( loaded );
      }
      // At most 100 waits of 100 ms for the queued blitz to mail.
      for ( int i = 0; i < 100 && inbox.getMessageCount() == 0; i++ )
      {
        Thread.sleep( 100 ); // the blitz runs from its message queue
      }
      // A single course-level mail is expected, with the subject "<course title>: new items are
      // available".
      assertEquals( 1, inbox.getMessageCount() );
      assertEquals( course.getTitle() + ": new items are available",
                    inbox.getMessages().get( 0 ).getMimeMessage().getSubject() );
    }
    finally
    {
      server.stop();
    }
    // Missed is registered again for both students.
    assertEquals( "ann bob", receivers( course, "Missed", NautilusContentModule.CONTENT_AVAILABLE_EVENT ) );
    // Essay is due only for ann, since bob has submitted.
    assertEquals( "ann", receivers( course, "Essay", "DUE" ) );
    // Project is due only for ann through Team, since the pair's group attempt exists.
    assertEquals( "ann/Team", receivers( course, "Project", "DUE" ) );
  }

  @Test
  public void queuedContentBlitzTaskRegistersTheMissingNotification() throws Exception
  {
    TestProgram.start();
    notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDA" );
    member( course, "ann", CourseMembership.Role.STUDENT );
    Id area = CourseTocManagerFactory.getInstance().createContentArea( course.getId(), "Materials", true ).getContentId();
    content( course, area, "Reading", "resource/x-bb-document" );
    Content missed = content( course, area, "Missed", "resource/x-bb-document" );
    DiscoveryManagerFactory.getInstance().removeItem( new SourceId( null, missed.getId(), "CO",
                                                                    NautilusContentModule.CONTENT_AVAILABLE_EVENT ) );
    // The queued task carries the blitz configuration serialized into its arguments, with the
    // course id in external string form.
    QueueTask task = new QueueTask();
    task.setTitle( "content blitz test" );
    task.setType( "A" ); // NautilusContentBlitzOperation
    task.setArguments( ObjectSerializer.serializeObject( new NautilusBlitzConfig( course.getId().toExternalString(), "content",
                                                                                  null, "content blitz test" ) ) );
    // The initiator is the user of the current context.
    task.setInitiatorUserId( ContextManagerFactory.getInstance().getContext().getUserId() );
    QueuedTaskManagerFactory.getInstance().addTask( task );
    String receivers = null;
    // At most 120 waits of 500 ms, one minute, until receivers() stops returning null.
    for ( int i = 0; i < 120 && receivers == null; i++ )
    {
      Thread.sleep( 500L ); // the task waits for a worker, the blitz for its message queue
      receivers = receivers( course, "Missed", NautilusContentModule.CONTENT_AVAILABLE_EVENT );
    }
    assertEquals( "ann", receivers );
  }

  /**
   * The report was due yesterday, so it is overdue. Tia is its delegated grader for ann alone, and
   * the overdue notification names tia as actor and both students as receivers. Tia's view must
   * count only ann, giving "Report:1".
   */
  @Test
  public void delegatedGraderSeesOverdueAssignmentCountedForHisStudents() throws Exception
  {
    TestProgram.start();
    InternalNotificationStoreManager store = notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDD" );
    CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
    CourseMembership bob = member( course, "bob", CourseMembership.Role.STUDENT );
    CourseMembership tia = member( course, "tia", CourseMembership.Role.TEACHING_ASSISTANT );
    Calendar due = Calendar.getInstance();
    due.add( Calendar.DAY_OF_MONTH, -1 );
    GradableItem report = assignment( course, null, "Report", due, false );
    // Delegated grading is set after the column exists, so the column is persisted a second time.
    report.setDelegatedGrading( true );
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().persistGradebookItem( report );
    DelegatedGrader grader = new DelegatedGrader();
    grader.setGradableItemId( report.getId() );
    grader.setUserId( tia.getUserId() );
    grader.setType( DelegatedGrader.GraderType.RANDOM );
    DelegatedGraderDAO.get().persist( grader );
    DelegatedGraderUser graded = new DelegatedGraderUser();
    graded.setDelegatedGraderId( grader.getId() );
    // The grader is linked to ann's course membership id, not her user id.
    graded.setCourseUserId( ann.getId() );
    DelegatedGraderUserDAO.get().persist( graded );
    SchedulableItem overdue = new SchedulableItem( new SourceId( null, report.getId(), "AS", "OVERDUE" ) );
    overdue.setTitle( "Report" );
    overdue.setCourseId( course.getId() );
    // Yesterday's due date, the same as the column's, is carried on the scheduled item.
    overdue.setDueDate( due );
    DiscoveryManagerFactory.getInstance().addScheduledNotification( overdue,
        NotificationActors.createUsers( Collections.singleton( tia.getUserId() ) ),
        NotificationActors.createUsers( new HashSet<Id>( Arrays.asList( ann.getUserId(), bob.getUserId() ) ) ),
        DiscoverableItem.RecipientDeletionPolicy.NONE );
    // the teaching assistant, who cannot reconcile grades, has one of the two students to grade
    assertEquals( Arrays.asList( "Report:1" ), titles( store.getUserNotifications( tia.getUserId(), course.getId(), null,
        null, false, false, false ).getAvailableNotifications() ) );
  }

  @Test
  public void mixOfContentDueAndGradeIsMailedWhole() throws Exception
  {
    TestProgram.start();
    // Individual mail means each notification becomes its own message.
    notificationsOn( NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL );
    Course course = course( "EUDX" );
    CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
    content( course, null, "Notes", "resource/x-bb-document" );
    Calendar due = Calendar.getInstance();
    due.add( Calendar.DAY_OF_MONTH, 2 );
    // The essay column is due in two days and is visible to students.
    column( course, "Essay", due );
    // a quiz of ann's is graded
    GradebookManager mgr = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    // The quiz column has no due date; ann's completed attempt with 8 of its 10 points is what the
    // grade notification comes from.
    AttemptDetail attempt = mgr.createAttempt( column( course, "Quiz", null ).getId(), ann.getId() );
    attempt.setScore( 8d );
    attempt.setStatus( AttemptStatus.COMPLETED );
    mgr.updateAttempt( attempt );

    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      MailFolder inbox = server.getManagers().getImapHostManager().getInbox( server.setUser(
          UserDbLoader.Default.getInstance().loadById( ann.getUserId() ).getEmailAddress(), "secret" ) );
      new DistributionSendNotificationTask().execute();
      // Waits until three messages arrive, at most 100 times 100 ms.
      for ( int i = 0; i < 100 && inbox.getMessageCount() < 3; i++ )
      {
        Thread.sleep( 100 );
      }
      List<String> subjects = new ArrayList<String>();
      for ( int i = 0; i < inbox.getMessageCount(); i++ )
      {
        subjects.add( inbox.getMessages().get( i ).getMimeMessage().getSubject() );
      }
      // Sorted because arrival order is not fixed; each subject starts with the course title
      // "EUDX".
      Collections.sort( subjects );
      assertEquals( Arrays.asList( "EUDX: Essay is due", "EUDX: Notes is available", "EUDX: Quiz has been graded" ), subjects );
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  public void digestMailsTheReceiversWaitingForIt() throws Exception
  {
    TestProgram.start();
    // Digest mode makes the distribution task record receivers without mailing them at once.
    InternalNotificationStoreManager store = notificationsOn( NotificationGeneralSetting.EmailSettingValue.DIGEST );
    GreenMail server = new GreenMail( new ServerSetup( Integer.getInteger( "test.smtp.port", 2525 ), "127.0.0.1", "smtp" ) );
    // Started before any data exists, so no mail sent during the test can be missed.
    server.start();
    try
    {
      Course course = course( "EUDM" );
      CourseMembership ann = member( course, "ann", CourseMembership.Role.STUDENT );
      content( course, null, "First reading", "resource/x-bb-document" );
      Calendar due = Calendar.getInstance();
      due.add( Calendar.DAY_OF_MONTH, 2 );
      column( course, "Essay", due );
      // Under digest mode this registers ann as a receiver but leaves her recipient rows waiting.
      new DistributionSendNotificationTask().execute();
      assertEquals( "ann", receivers( course, "First reading", NautilusContentModule.CONTENT_AVAILABLE_EVENT ) );
      JdbcQueryHelper waiting = new JdbcQueryHelper( "SELECT count(*) FROM eud_item_recipient WHERE user_pk1 = ? AND status = 'F'" );
      // Two rows with status 'F' remain for ann, one for the content and one for the due column.
      assertEquals( 2, waiting.setId( 1, ann.getUserId() ).getFirstInt( -1 ).intValue() );
      MailFolder inbox = server.getManagers().getImapHostManager().getInbox( server.setUser(
          UserDbLoader.Default.getInstance().loadById( ann.getUserId() ).getEmailAddress(), "secret" ) );

      // One digest mail carries both waiting notifications, which the body check below confirms.
      DistributionManagerFactory.getInstance().postDigestEmail();
      for ( int i = 0; i < 100 && inbox.getMessageCount() == 0; i++ )
      {
        Thread.sleep( 100 );
      }
      assertEquals( 1, inbox.getMessageCount() );
      String body = GreenMailUtil.getBody( inbox.getMessages().get( 0 ).getMimeMessage() );
      assertTrue( body, body.contains( "First reading is available" ) && body.contains( "Essay is due on" ) );
      waiting = new JdbcQueryHelper( "SELECT count(*) FROM eud_item_recipient WHERE user_pk1 = ? AND status = 'F'" );
      // After the digest, none of ann's rows remain with status 'F'.
      assertEquals( 0, waiting.setId( 1, ann.getUserId() ).getFirstInt( -1 ).intValue() );
    }
    finally
    {
      server.stop();
      // The individual email setting is put back even on failure, so later tests reading the
      // administrator setting are not left in digest mode.
      store.saveGeneralSettings( Collections.singletonList( new NotificationGeneralSetting(
          NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING.getName(),
          NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL.getMappingKey(), NotificationGeneralSetting.GeneralSettingLevel.ADMIN,
          null, false ) ), NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null );
    }
  }
}
