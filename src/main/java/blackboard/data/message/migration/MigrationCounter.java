/*
 * Counts, for one course, how many messages, conversations and personal folders were migrated or
 * failed. Callers bump one counter per processed item and read the totals back through getReport
 * as one log-ready line. The counters only ever go up and nothing resets them.
 */
package blackboard.data.message.migration;

/*  class to keep track of the number of messages that have been migrated */
public class MigrationCounter {

  private String _courseId;

  private int _messagesMigrated;

  private int _messagesFailedMigration;

  private int _conversationsMigrated;

  private int _conversationsFailedMigration;

  private int _personalFoldersMigrated;

  private int _personalFoldersFailedMigration;

  /**
   * The course id is used only as the label at the start of the report. Every counter starts at
   * zero.
   */
  public MigrationCounter(String courseId) {
    _courseId = courseId;

    _messagesMigrated = 0;
    _messagesFailedMigration = 0;
    _conversationsMigrated = 0;
    _conversationsFailedMigration = 0;
    _personalFoldersMigrated = 0;
    _personalFoldersFailedMigration = 0;
  }

  public void incrementMessagesMigrated() {
    _messagesMigrated++;
  }

  public void incrementMessagesFailedMigration() {
    _messagesFailedMigration++;
  }

  public void incrementConversationsMigrated() {
    _conversationsMigrated++;
  }

  public void incrementConversationsFailedMigration() {
    _conversationsFailedMigration++;
  }

  public void incrementPersonalFoldersMigrated() {
    _personalFoldersMigrated++;
  }

  public void incrementPersonalFoldersFailedMigration() {
    _personalFoldersFailedMigration++;
  }

  /**
   * For course id C1 with three messages migrated and nothing else recorded, this gives "C1 : 3
   * messages migrated, 0 messages could not be migrated, 0 conversations migrated, ..." and ends
   * with a full stop.
   */
  public String getReport() {
    StringBuilder builder = new StringBuilder();

    builder.append(_courseId + " : ");
    builder.append(_messagesMigrated + " messages migrated, ");
    builder.append(_messagesFailedMigration + " messages could not be migrated, ");

    builder.append(_conversationsMigrated + " conversations migrated, ");
    builder.append(_conversationsFailedMigration + " conversations could not be migrated, ");

    builder.append(_personalFoldersMigrated + " personal folders migrated, ");
    builder.append(_personalFoldersFailedMigration + " personal folders could not be migrated.");

    return builder.toString();
  }
}
