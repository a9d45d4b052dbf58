/*
 * Moves course messages from per-user flat-file directories into relational tables, one course at
 * a time. The migrate methods collect course message roots, and internalExecuteMigrate marks the
 * migration status as started and ended around them, logging a failure in one course and moving on
 * to the next. For each course, migrateCourseMessages orders the user directories, builds a
 * MigrationLookupsHolder from earlier migration records, and then handles each user's box:
 * personal folders first, then messages, attachments and participant rows. The lookup maps are
 * shared by every user of a course and updated as work proceeds, so a message found in several
 * boxes is persisted once and later boxes only add participant rows. When every directory has been
 * visited, the course's cache is cleared and the course is switched to relational mode.
 */
package blackboard.data.message.migration;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.dao.CourseMessageMigrationDAO;
import blackboard.data.message.dao.CourseMessageParticipantDAO;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageMigration;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFilePersistenceFactory;
import blackboard.data.message.persistence.impl.relational.InboxAndSentFolderLookup;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageFolderPersistence;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.OneTimeSingletonOperation;

import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;

public class FlatFileToRelationalCourseMessageMigrator implements OneTimeSingletonOperation {

   /**
    * When true, each user directory is deleted after it is processed, and the course directory's
    * parent is deleted once that course's migration returns without throwing.
    */
   private boolean _deleteFlatFiles;

   /**
    * The no-argument form deletes flat files after migrating them.
    */
   public FlatFileToRelationalCourseMessageMigrator() {
      this(true);
   }

   public FlatFileToRelationalCourseMessageMigrator(boolean deleteFlatFiles) {
      _deleteFlatFiles = deleteFlatFiles;
   }

   @Override
   public void execute() throws Exception {
      migrate();
   }

   /**
    * After calling this method, all course messages will be migrated.
    */
   public void migrate() {
      // Covers every course that FlatFileCourseMessageRootUsersDirectories finds.
      List<File> courseMessagingDirs = new FlatFileCourseMessageRootUsersDirectories().loadAllCourseMessageUserRootDirectories();
      internalExecuteMigrate(courseMessagingDirs);
   }

   /**
    * After calling this method, the specified course messages will be migrated.
    * 
    * @param courseIdsToMigrate
    */
   public void migrate(Set<String> courseIdsToMigrate) {
      // Limited to the courses named in the set, as resolved by
      // FlatFileCourseMessageRootUsersDirectories.
      List<File> courseMessagingDirs = new FlatFileCourseMessageRootUsersDirectories().loadCourseMessageUserRootDirectories(courseIdsToMigrate);
      internalExecuteMigrate(courseMessagingDirs);
   }

   /**
    * Loads and migrates messages.
    * 
    * @param courseMessagingDirs root course messages dirs for courses
    */
   private void internalExecuteMigrate(List<File> courseMessagingDirs) {
      try {
         CourseMessageMigrationStatus.setMigrationStarted();
         MigrationLogHelper.logWarning("started");
         for (File courseMessagingDirForASpecificCourse : courseMessagingDirs) {
            // The course id is the name of the directory two levels above the users root: for a
            // path like root/COURSE/x/users, the two getParentFile calls reach COURSE.
            String courseIdStr = courseMessagingDirForASpecificCourse.getParentFile().getParentFile().getName();
            Stopwatch timer = Stopwatch.createStarted();
            try {
               migrateCourseMessages(courseIdStr, courseMessagingDirForASpecificCourse);
               if (_deleteFlatFiles) {
                  // This deletes the parent of the users root (x in the example above), not the
                  // course-named directory itself.
                  FileUtil.delete(courseMessagingDirForASpecificCourse.getParentFile());
               }
               MigrationLogHelper.logWarning(getLogMsg(timer, "finished Course " + courseIdStr));
            } catch (Throwable e) {
               ExceptionUtil.checkForThreadDeath(e);
               //keep going to the next course
               MigrationLogHelper.logError(getLogMsg(timer, "failed for Course " + courseIdStr), e);
            }
         }
         MigrationLogHelper.logWarning(" complete");
      } catch (Throwable th) {
         ExceptionUtil.checkForThreadDeath(th);
         MigrationLogHelper.logError("failed", th);
      } finally {
         // Runs in finally so the status is always reset, even after a Throwable escapes the loop.
         CourseMessageMigrationStatus.setMigrationEnded();
      }
   }

   /**
    * The elapsed time is written in words with leading and trailing zero units dropped, for
    * example 125000 ms gives "finished Course X (2 minutes 5 seconds)".
    */
   String getLogMsg(Stopwatch timer, String msg) {
      return new StringBuilder(msg).append(" (").append(DurationFormatUtils.formatDurationWords(timer.elapsed(TimeUnit.MILLISECONDS), true, true)).append(")")
            .toString();
   }

   /**
    * Migrates course messages for a given course.
    * 
    * @param courseIdStr
    * @param courseMessagingRootDir course messages dirs for the course
    * @throws PersistenceException
    * @throws PersistenceRuntimeException
    */
   public void migrateCourseMessages(String courseIdStr, File courseMessagingRootDir) throws PersistenceException {
      Course course = loadCourseByCourseId(courseIdStr);
      // Null means loadCourseByCourseId hit a KeyNotFoundException, so there is nothing to migrate
      // and nothing is registered or counted.
      if (course == null) {
         MigrationLogHelper.logWarning("Failed to to load course: " + courseIdStr + " skipping...");
         return;
      }
      MigrationCounter migrationCounter = new MigrationCounter(course.getCourseId());
      try {
         //the order of folder loading is essential here, we need the instructor message boxes to be loaded before the student.
         CourseMessageMigrationRegistration.setMigrationInProgressForCourse(course.getId());
         List<String> userDirs = new FlatFileCourseMessageUsersDirectories().listUserDirectories(course, courseMessagingRootDir);
         if (CollectionUtils.notEmpty(userDirs)) {
            // The lookups are seeded from CourseMessageMigration rows written by earlier runs,
            // which is what lets a rerun skip messages and personal folders it already moved.
            MigrationLookupsHolder migrationLookups = loadMigrationLookups(course.getId());
            UserLookup userLookup = new UserLookup(userDirs);
            for (String userIdExternalString : userDirs) {
               migrateUserMessageBox(course, migrationLookups, userLookup, userIdExternalString, courseMessagingRootDir, migrationCounter);
            }
            // The cache clear and the switch to relational mode happen only when user directories
            // exist and the loop finishes. A per-user failure does not block them, because
            // migrateUserMessageBox catches its own errors.
            clearNautilusCacheForCourse(course);
            new PersistenceFactoryBuilder().setCourseToRelationalMode(course.getId());
         }
      } finally {
         CourseMessageMigrationRegistration.clearMigrationInProgressForCourse(course.getId());
         MigrationLogHelper.logWarning(migrationCounter.getReport());
      }
   }

   /**
    * A failure to clear the cache is logged without its exception and does not stop the course
    * from being switched to relational mode.
    */
   private void clearNautilusCacheForCourse(Course course) {
      try {
         NautilusCache.getInstance().clearCacheByCourseId(course.getId());
      } catch (Exception e) {
         //continue anyway
         MigrationLogHelper.logError("Failed to clear nautilus cache for course: " + course.getCourseId());
      }
   }

   private void migrateUserMessageBox(Course course, MigrationLookupsHolder migrationLookups, UserLookup userLookup, String userIdExternalString,
         File courseMessagingRootDir, MigrationCounter migrationCounter) {
      try {
         // Directory names that are not valid primary-key ids, or that match no user, are skipped,
         // but they still reach the deletion step below.
         if (PersistUtil.isValidPkId(userIdExternalString) && userLookup.lookupUserByUserIdStr(userIdExternalString) != null) {
            User user = userLookup.lookupUserByUserIdStr(userIdExternalString);
            // For Ultra courses, conversations are handled first with the same lookups, before any
            // message is converted. migrateMessage later resolves conversation ids through the
            // conversation map in those lookups.
            if (course.getUltraStatus().isUltra()) {
               new FlatFileConversationMigrator().migrateConversation(course, user, migrationLookups, migrationCounter);
            }
            // The box is read through the flat-file persistence factory, so its folders and
            // messages come from disk rather than from the relational tables.
            MessageBox box = MessageBox.initMessageBox(user, course, true, new FlatFilePersistenceFactory());
            List<MessageFolder> folders = box.getFoldersList();
            // Folders must be migrated before messages, because addUserAsMessageParticipant
            // resolves each folder name through the map that this step fills, including the Inbox
            // and Sent entries.
            migrateFoldersForTheCourseUser(folders, box, migrationLookups, migrationCounter);
            migrateMessagesForTheCourseUser(course, migrationLookups, userLookup, user, box, folders, migrationCounter);
         }
         // Deletion sits inside the try, so a user whose migration throws keeps their flat files
         // for a later run.
         if (_deleteFlatFiles) {
            FileUtil.delete(new File(courseMessagingRootDir, userIdExternalString));
         }
      } catch (Throwable e) {
         ExceptionUtil.checkForThreadDeath(e);
         //try to migrate the rest of the user messages
         MigrationLogHelper.logError("Failed to migrate messagebox for courseId: " + course.getId().toExternalString() + " and userId: " + userIdExternalString, e);
      }
   }

   private void migrateMessagesForTheCourseUser(Course course, MigrationLookupsHolder migrationLookups, UserLookup userLookup, User user, MessageBox box,
         List<MessageFolder> folders, MigrationCounter migrationCounter) {
      Map<String, String> flatFileUuidToRelationalMessageIdMap = migrationLookups.getFlatFileUuidToRelationalMessageIdMap();
      for (MessageFolder folder : folders) {
         List<Message> messages = folder.getMessageList();
         for (Message message : messages) {
            // The box being migrated is attached to the message and to its folder's box before
            // conversion and attachment loading read them.
            message.getPersistedMessage().setBox(box);
            message.getPersistedMessage().getFolder().getMessageBox().setImplementationSpecificData(box.getImplementationSpecificData());
            String uuid = message.getPersistedMessage().getMessageId();
            // The map is shared across users, so the first box that holds a message persists it.
            // For example, if uuid U sits in an instructor's Sent folder and a student's Inbox,
            // the instructor (sorted first) persists U, and the student's copy only takes the
            // stored id and gets a participant row.
            if (!isMessageAlreadyMigrated(flatFileUuidToRelationalMessageIdMap, uuid)) {
               migrateMessage(course, migrationLookups, userLookup, box, message, uuid, migrationCounter);
            } else {
               String msgId = flatFileUuidToRelationalMessageIdMap.get(uuid);
               //its possible that the original migration succeeded, but then a later migration happened, best to include the user
               //as a message participant to make sure they can see the message now that its moved into the course database.
               message.setMessageId(msgId);
            }
            // A participant row is added on both paths, so each box that holds the message gets
            // its own folder link and read flag.
            addUserAsMessageParticipant(user, migrationLookups, folder, message);
         }
      }
   }

   private void migrateMessage(Course course, MigrationLookupsHolder migrationLookups, UserLookup userLookup, MessageBox box, Message message, String uuid,
         MigrationCounter migrationCounter)
   {
      // A message without participants is still migrated; only a warning is logged.
      if (!hasParticipants(message)) {
         MigrationLogHelper.logWarning("Message " + message.getMessageId() + " did not have participants.  Message will be migrated but may not display properly");
      }
      try {
         Map<String, String> flatFileUuidToRelationalMessageIdMap = migrationLookups.getFlatFileUuidToRelationalMessageIdMap();
         Map<String, String> flatFileUuidToRelationalConversationIdMap = migrationLookups.getFlatFileUuidToRelationalConversationIdMap();
         // The converter changes the message in place before it is mapped to a CourseMessage.
         FlatFileToRelationalMessagePojoConverter.convertFlatFileMessageToRelationalFormat(userLookup, message);
         String flatFileConversationId = message.getConversationId();
         // When no relational conversation is mapped, the flat-file conversation id is left on the
         // message and only an error is logged.
         if (course.getUltraStatus().isUltra() && StringUtil.notEmpty(flatFileConversationId)) {
            String relationalConversationId = flatFileUuidToRelationalConversationIdMap.get(flatFileConversationId);
            if (StringUtil.notEmpty(relationalConversationId)) {
               message.setConversationId(relationalConversationId);
            } else {
               MigrationLogHelper.logError("Failed to find migrated Conversation with uuid : " + flatFileConversationId + ". Message uuid " + message.getMessageId()
                     + " will not be included in the Conversation");
            }
         }
         message.getPersistedMessage().setMessageId(null);//intentionally written, we need to persist so that we know the id
         CourseMessage courseMessage = CourseMessage.toCourseMessage(message);
         CourseMessageDAO.get().persist(courseMessage);
         // The id generated on persist is copied back so that the uuid map, the participant row
         // and the notification update all use the relational id.
         message.setMessageId(courseMessage.getId().toExternalString());
         flatFileUuidToRelationalMessageIdMap.put(uuid, message.getPersistedMessage().getMessageId());
         CourseMessageMigration migration = CourseMessageMigration.newMessageMigration(course.getId(), uuid, courseMessage.getId());
         // Recording the migration row makes a later run's loadMigrationLookups treat this uuid as
         // already migrated.
         CourseMessageMigrationDAO.get().persist(migration);
         migrationCounter.incrementMessagesMigrated();
         if (message.getHasAttachment()) {
            // If the attachment step throws, the outer catch counts the message as failed even
            // though its row and migration record are already persisted, and updateSourceId is not
            // reached.
            migrateMessageAttachment(course, box, message, courseMessage);
         } //end of message attachment migrating
         CourseMessageNotificationMigration.updateSourceId(course.getId(), uuid, message.getPersistedMessage().getCourseMessageId());
      } catch (Throwable e) {
         ExceptionUtil.checkForThreadDeath(e);
         StringBuilder errorMessage = new StringBuilder();
         errorMessage.append("Failed to migrate message: ");
         errorMessage.append("messageId: " + message.getMessageId() + ", ");
         // The body is read through getSafeMessageBody, which returns null on error, so building
         // the log text cannot throw a second time inside the catch.
         FormattedText body = getSafeMessageBody(message);
         if (body != null) {
            errorMessage.append("body: " + body);
         }
         MigrationLogHelper.logError("Failed to migrate message: " + errorMessage.toString(), e);
         migrationCounter.incrementMessagesFailedMigration();
      }
   }

   private FormattedText getSafeMessageBody(Message message) {
      try {
         return message.getBody();
      } catch (Throwable e) {
         ExceptionUtil.checkForThreadDeath(e);
         MigrationLogHelper.logError("Failed to load message body for logging.", e);
         return null;
      }
   }

   /**
    * Returns true if the To, Cc and Bcc lists plus the sender give at least one entry; the set
    * collapses duplicates. Any error while loading them counts as having no participants.
    */
   private boolean hasParticipants(Message message) {
      try {
         Set<User> participants = new HashSet<User>();
         participants.addAll(message.getToList());
         participants.addAll(message.getCcList());
         participants.addAll(message.getBccList());
         participants.add(message.getFrom());
         return !participants.isEmpty();
      } catch (Throwable e) {
         ExceptionUtil.checkForThreadDeath(e);
         MigrationLogHelper.logError("Failed to load participants.", e);
         return false;
      }
   }

   /**
    * Links the user to the message through the relational folder mapped from the flat-file folder
    * name, carrying over the read flag.
    */
   private void addUserAsMessageParticipant(User user, MigrationLookupsHolder migrationLookups, MessageFolder folder, Message message) {
      try {
         Map<String, String> flatFileUuidToRelationalFolderMap = migrationLookups.getFlatFileUuidToRelationalPersonalFolderIdMap();
         CourseMessageParticipant pp = new CourseMessageParticipant();
         String folderName = folder.getName();
         String relationalFolderId = flatFileUuidToRelationalFolderMap.get(folderName);
         pp.setCourseMessageFolderId(Id.toId(CourseMessageFolder.DATA_TYPE, relationalFolderId));
         pp.setCourseMessageId(Id.generateId(CourseMessage.DATA_TYPE, message.getPersistedMessage().getMessageId()));
         pp.setRead(message.getHasBeenRead());
         pp.setUserId(user.getId());
         try {
            CourseMessageParticipantDAO.get().persist(pp);
         } catch (Throwable e) {
            // A violation of crs_msg_participant_ak1 means the row already exists, for example
            // from an earlier run, so it is only logged. Any other error is wrapped and then
            // logged by the outer catch, and the next message continues either way.
            if (!ExceptionUtil.isSqlConstraintViolation(e, "crs_msg_participant_ak1")) {
               //if it is not a violation just throw it
               throw new PersistenceRuntimeException("Failed to persist particpant.", e);
            }
            ExceptionUtil.checkForThreadDeath(e);
            MigrationLogHelper.logError("Failed to add participants.", e);
         }
      } catch (Throwable e) {
         ExceptionUtil.checkForThreadDeath(e);
         //migrate the rest of the messages
         MigrationLogHelper.logError("addUserAsMessageParticipant failed.", e);
      }
   }

   private boolean isMessageAlreadyMigrated(Map<String, String> flatFileUuidToRelationalMessageIdMap, String uuid) {
      return flatFileUuidToRelationalMessageIdMap.containsKey(uuid);
   }

   /**
    * Errors are caught as Exception, not Throwable, and a duplicate on course_msg_files_ak1 is
    * ignored silently. Other failures are wrapped and reach migrateMessage's catch.
    */
   private void migrateMessageAttachment(Course course, MessageBox box, Message message, CourseMessage courseMessage) {
      try {
         message.getPersistedMessage().getFolder().setMessageBox(box);//need to do this so that we have course prescience during loading 
         MessageAttachment flatFileAttach = new FlatFileCourseMessageAttachmentPersistence().loadAttachment(message);
         new RelationalCourseMessageAttachmentPersistence().persistAttachment(course, courseMessage, flatFileAttach);
      } catch (Exception e) {
         if (!ExceptionUtil.isSqlConstraintViolation(e, "course_msg_files_ak1")) {
            //if it is not a violation just throw it
            throw new PersistenceRuntimeException("Failed to persist attachment.", e);
         }
      }
   }

   /**
    * A personal folder name is created at most once per course, because the map is shared across
    * users. Inbox and Sent always map to the fixed folders from InboxAndSentFolderLookup.
    */
   private void migrateFoldersForTheCourseUser(List<MessageFolder> folders, MessageBox box, MigrationLookupsHolder migrationLookups, MigrationCounter migrationCounter)
         throws Exception
   {
      Map<String, String> migratedFlatFileUuidToRelationalIdMap = migrationLookups.getFlatFileUuidToRelationalPersonalFolderIdMap();
      for (MessageFolder folder : folders) {
         String persistedFolderId = null;
         if (folder.getIsPersonalFolder()) {
            if (!migratedFlatFileUuidToRelationalIdMap.containsKey(folder.getName())) {
               try {
                  RelationalCourseMessageFolderPersistence folderPersistence = new RelationalCourseMessageFolderPersistence();
                  // The relational folder is created from the flat-file label, while the map key
                  // and the migration record use the folder name.
                  CourseMessageFolder relationalFolder = folderPersistence.createPersonalFolder(box, folder.getLabel());
                  migratedFlatFileUuidToRelationalIdMap.put(folder.getName(), relationalFolder.getId().toExternalString());
                  CourseMessageMigration migration = CourseMessageMigration.newPersonalFolderMigration(box.getCourse().getId(), folder.getName(),
                        relationalFolder.getId());
                  persistedFolderId = relationalFolder.getId().toExternalString();
                  CourseMessageMigrationDAO.get().persist(migration);
                  migrationCounter.incrementPersonalFoldersMigrated();
               } catch (Throwable e) {
                  ExceptionUtil.checkForThreadDeath(e);
                  MigrationLogHelper.logError("Failed to migrate personal folder : " + folder.getLabel());
                  migrationCounter.incrementPersonalFoldersFailedMigration();
               }
            } else {
               persistedFolderId = migratedFlatFileUuidToRelationalIdMap.get(folder.getName());
            }
            migratedFlatFileUuidToRelationalIdMap.put(folder.getName(), persistedFolderId);//write this here to make sure we have a mapping.
         }
      }
      // The Inbox and Sent entries are rewritten on every call with the same values, so they exist
      // even when a box has no personal folders.
      migratedFlatFileUuidToRelationalIdMap.put(MessageBox.FolderType.Sent.getDirectoryName(), InboxAndSentFolderLookup.getSentFolder().getId().toExternalString());
      migratedFlatFileUuidToRelationalIdMap.put(MessageBox.FolderType.Inbox.getDirectoryName(), InboxAndSentFolderLookup.getInboxFolder().getId().toExternalString());
   }

   private Course loadCourseByCourseId(String courseIdStr) {
      try {
         // A missing course yields null, so the course is skipped. Other persistence errors are
         // rethrown as runtime exceptions and are caught by internalExecuteMigrate's per-course
         // catch.
         return CourseDbLoaderEx.Default_2.getInstance().loadByCourseIdIgnoreRowStatus(courseIdStr);
      } catch (KeyNotFoundException e) {
         MigrationLogHelper.logError("Course does not exist.  It wil not be migrated- " + courseIdStr, e);
         return null;
      } catch (PersistenceException e) {
         throw new PersistenceRuntimeException("Failed to load course - " + courseIdStr, e);
      }
   }

   @Override
   public String getLockId() {
      // Returns the same id for every instance, whatever its deleteFlatFiles setting.
      return FlatFileToRelationalCourseMessageMigrator.class.getSimpleName();
   }

   private MigrationLookupsHolder loadMigrationLookups(Id courseId) {
      List<CourseMessageMigration> migrations = CourseMessageMigrationDAO.get().loadByCourseId(courseId);
      return new MigrationLookupsHolder(migrations);
   }

   /**
    * Holds the flat-file-to-relational id maps for one course. The maps are returned directly and
    * are changed by the migration steps as they go.
    */
   static class MigrationLookupsHolder {

      private Map<String, String> _flatFileUuidToRelationalConversationIdMap = new HashMap<String, String>();
      private Map<String, String> _flatFileUuidToRelationalMessageIdMap = new HashMap<String, String>();
      private Map<String, String> _flatFileUuidToRelationalPersonalFolderIdMap = new HashMap<String, String>();

      public MigrationLookupsHolder(List<CourseMessageMigration> migrations) {
         if (CollectionUtils.notEmpty(migrations)) {
            for (CourseMessageMigration migration : migrations) {
               // Each record goes into at most one map, checked in order: message, then personal
               // folder, then conversation. Records with none of these set are ignored.
               if (migration.isRelationalMessageIdSet()) {
                  _flatFileUuidToRelationalMessageIdMap.put(migration.getFlatFileId(), migration.getRelationalMessageId().toExternalString());
               } else if (migration.isRelationalPersonalFolderIdSet()) {
                  _flatFileUuidToRelationalPersonalFolderIdMap.put(migration.getFlatFileId(), migration.getRelationalPersonalMessageFolderId().toExternalString());
               } else if (migration.isRelationalConversationIdSet()) {
                  _flatFileUuidToRelationalConversationIdMap.put(migration.getFlatFileId(), migration.getRelationalConversationId().toExternalString());
               }
            }
         }
      }

      public Map<String, String> getFlatFileUuidToRelationalConversationIdMap() {
         return _flatFileUuidToRelationalConversationIdMap;
      }

      public Map<String, String> getFlatFileUuidToRelationalMessageIdMap() {
         return _flatFileUuidToRelationalMessageIdMap;
      }

      public Map<String, String> getFlatFileUuidToRelationalPersonalFolderIdMap() {
         return _flatFileUuidToRelationalPersonalFolderIdMap;
      }
   }

}
