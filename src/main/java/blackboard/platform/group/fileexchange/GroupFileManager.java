package blackboard.platform.group.fileexchange;

import blackboard.db.Transaction;
import blackboard.persist.Id;

import java.io.File;
import java.util.Collection;

/**
 * Collaboration file manager
 */
public interface GroupFileManager
{

  /**
   * Retrieve a list of collaboration files
   *
   * @param groupId Group ID
   * @return List of GroupFile
   */
  public Collection<GroupFile> getGroupFiles(Id groupId);

  /**
   * Create a collaboration file from a file uploaded
   *
   * @param groupId Group ID
   * @param givenFileName Link name given to the file
   * @param file The uploaded file on disk
   * @param fileName Name to save
   * @return The ID of the new file
   */
  @Transaction
  public Id addFile(Id groupId, String givenFileName, File file, String fileName);

  /**
   * Deletes the collaboration file and information associated with it
   *
   * @param id GroupFile ID
   * @param groupId Group ID
   * @return true if the file is deleted, false otherwise
   */
  @Transaction
  public boolean deleteFile(Id id, Id groupId);

  /**
   * Returns whether the context user can access a group's collaboration area
   * @param groupId Group ID
   * @return true if the group area can be accessed, false otherwise
   */
  public boolean canAccessFileExchange(Id groupId);
}
