/*
 * Holds a course message folder's identifier and display label, and turns the identifier into a
 * stored course message folder the first time one is asked for. The identifier decides the kind of
 * folder. The Inbox and Sent directory names map to shared folders, and any other valid
 * primary-key string is loaded by id. The result is kept in a field and reused on later calls.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.FolderDataHolder;
import blackboard.data.message.MessageBox;
import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.util.StringUtil;

/**
 * Minimal folder bean for course messages.
 */
public class RelationalFolderDataHolder implements FolderDataHolder
{
  private String _identifier;
  private String _label;
  // folder loaded lazily and reused afterwards
  private CourseMessageFolder _courseMessageFolder;

  public RelationalFolderDataHolder(String identifier, String label)
  {
    // An empty or null identifier is rejected because both the system-folder test and the folder
    // lookup depend on it.
    if (StringUtil.isEmpty(identifier))
    {
      throw new IllegalArgumentException("Identifier cannot be null ");
    }
    _identifier = identifier;
    _label = label;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getIsSystemFolder()
  {
    // Returns true only when the identifier matches a known directory name other than Custom, so
    // an unmatched identifier counts as a personal folder.
    MessageBox.FolderType folderType = MessageBox.FolderType.getByDirectoryName(_identifier);
    if ((folderType == null) || (folderType == MessageBox.FolderType.Custom))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  @Override
  public String getIdentifer()
  {
    return _identifier;
  }

  @Override
  public String getLabel()
  {
    return _label;
  }

  @Override
  public void setLabel(String label)
  {
    _label = label;
  }

  @Override
  public Object getFolderSpecificImpl()
  {
    try
    {
      // Inbox and Sent use the shared folders; otherwise the identifier is the folder's PkId.
      if (_courseMessageFolder == null)
      {
        if (MessageBox.FolderType.Inbox.getDirectoryName().equals(_identifier))
        {
          _courseMessageFolder = InboxAndSentFolderLookup.getInboxFolder();
        }
        else if (MessageBox.FolderType.Sent.getDirectoryName().equals(_identifier))
        {
          _courseMessageFolder = InboxAndSentFolderLookup.getSentFolder();
        }
        else if (PersistUtil.isValidPkId(_identifier))
        {
          _courseMessageFolder = CourseMessageFolderDAO.get().loadById(PkId.generateId(CourseMessageFolder.DATA_TYPE, _identifier));
        }
      }
      // If the identifier is neither Inbox, Sent nor a valid primary key, the field stays null and
      // null is returned, and the lookup runs again on the next call.
      return _courseMessageFolder;
    }
    catch (Exception e)
    {
      throw new PersistenceRuntimeException("Unable to load folder with name " + _identifier + " and label " + _label, e);
    }
  }

}
