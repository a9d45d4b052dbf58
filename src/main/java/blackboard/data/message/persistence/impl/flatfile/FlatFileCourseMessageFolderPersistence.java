/*
 * Maps message folders to directories for the flat-file store. makeFolderDataHolder builds the
 * holder whose directory is what getFolderImpl returns here, and initMessageFolder creates that
 * directory on demand. delete removes each message before recycling the directory itself. save
 * passes the folder to the message box persistence to update its personal folders.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.message.FolderDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;

import java.io.File;
import java.util.List;

public class FlatFileCourseMessageFolderPersistence
  implements CourseMessageFolderPersistence
{
  @Override
  public FolderDataHolder makeFolderDataHolder(MessageBox messageBox, String name, String label)
  {
    return new FlatFileFolderDataHolder(messageBox, name, label);
  }

  @Override
  public void delete(MessageFolder folder)
    throws MessagePersistingException
  {
    // Messages are deleted one by one first so each removes its own header, body and attachment
    // before the directory goes.
    List<Message> messages = folder.getMessageList();
    for (Message msg : messages)
    {
      msg.delete();
    }
    try
    {
      // The cast relies on the folder impl being the File set up by FlatFileFolderDataHolder.
      FileUtil.recycle((File)folder.getFolderImpl());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
      throw new MessagePersistingException(bundle.getString("message.error.attachment.head.delete"), e);
    }
  }

  @Override
  public void initMessageFolder(MessageFolder folder)
  {
    File theDir = (File)folder.getFolderImpl();
    // A null directory is skipped, and an existing one is left as it is.
    if ((theDir != null) && 
      (!theDir.exists()))
      FileUtilEx.mkdirs(theDir);
  }

  @Override
  public void save(MessageBox box, MessageFolder messageFolder)
    throws Exception
  {
    new FlatFileMessageBoxPersistence().updatePersonalFolders(box, messageFolder);
  }
}
