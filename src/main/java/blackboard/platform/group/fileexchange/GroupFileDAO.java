package blackboard.platform.group.fileexchange;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Data access methods for GroupFile.
 *
 */
public final class GroupFileDAO extends SimpleDAO<GroupFile>
{
  /**
   * Data access method
   *
   * @return GroupFileDAO instance
   */
  public static GroupFileDAO get()
  {
    // A new DAO is built on every call; it keeps no state between calls.
    return new GroupFileDAO();
  }

  private GroupFileDAO()
  {
    super(GroupFile.class, "GroupFile");
  }

  /**
   * Loads collaboration files by group ID
   *
   * @param groupId Group ID
   * @return List of GroupFile found
   */
  @SuppressWarnings("unchecked")
  public Collection<GroupFile> loadByGroupId(Id groupId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria c = q.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.equal("groupId", groupId));
    return getDAOSupport().loadList(q);
  }
  
  /**
   * Adds a row to files and to group uploads
   * @param groupId Group ID
   * @param courseUserId Submitter ID
   * @param name Link name
   * @param filename File name
   * @return The ID of the file created
   */
  public Id addFile(Id groupId, Id courseUserId, String name, String filename)
  {
    DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();

    // The file row is written first because its generated key is needed for the group_uploads link
    // row below.
    String insertFileQuery = dml.insert("files", 
        Lists.newArrayList("file_action", "file_name", "link_name"), 
        Lists.newArrayList("'LINK'", "?", "?"));
    JdbcQueryHelper insertFile = new JdbcQueryHelper(insertFileQuery, true);
    insertFile.setNString(1, filename);
    insertFile.setNString(2, name);
    insertFile.executeUpdate();
    // The key is read through the GroupFile data type, so the returned id is the one later used to
    // load the GroupFile view.
    Id fileId = insertFile.getGeneratedKey(GroupFile.DATA_TYPE);
    
    String insertGroupUploadQuery = dml.insert("group_uploads", 
        Lists.newArrayList("groups_pk1", "files_pk1", "course_users_pk1"));
    JdbcQueryHelper insertGroupUpload = new JdbcQueryHelper(insertGroupUploadQuery);
    insertGroupUpload.setId(1, groupId);
    insertGroupUpload.setId(2, fileId);
    insertGroupUpload.setId(3, courseUserId);
    insertGroupUpload.executeUpdate();
    
    return fileId;
  }
  
  /**
   * Delete a file row from files and group uploads
   * @param fileId ID of the file to delete
   * @param groupId ID of the group that owns the file
   * @return true if file was deleted, false otherwise
   */
  public boolean deleteFile(Id fileId, Id groupId)
  {
    // Deleting the link row by both file and group ids means a file id from another group deletes
    // nothing and returns false before the files row is touched.
    JdbcQueryHelper deleteUpload = new JdbcQueryHelper("delete from group_uploads where files_pk1 = ? and groups_pk1 = ?");
    deleteUpload.setId(1, fileId);
    deleteUpload.setId(2, groupId);
    int numDel = deleteUpload.executeUpdate();
    if (numDel == 0)
    {
      return false;
    }
    
    // The files row goes only after the link row, since group_uploads refers to it.
    JdbcQueryHelper deleteFiles = new JdbcQueryHelper("delete from files where pk1 = ?");
    deleteFiles.setId(1, fileId);
    deleteFiles.executeUpdate();
    return true;
  }
  
  /**
   * Update the file size for a row in files
   * @param fileId ID of the file to update
   * @param size New size of the file
   */
  public void updateFileSize(Id fileId, long size)
  {
    JdbcQueryHelper updateSize = new JdbcQueryHelper("update files set file_size=? where pk1=?");
    updateSize.setLong(1, size);
    updateSize.setId(2, fileId);
    updateSize.executeUpdate();
  }
}
