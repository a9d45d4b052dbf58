package blackboard.db;

/**
 * Database work that {@link ConnectionManager#performOperation(DatabaseOperation, java.sql.Connection)} runs on a given
 * connection, without commit or rollback.
 */
public interface DatabaseOperation
{
  /**
   * Commit and rollback belong to whoever runs the operation, so the work done here must not end
   * the transaction itself.
   */
  void run();
}
