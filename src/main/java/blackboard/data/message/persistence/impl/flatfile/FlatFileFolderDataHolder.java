/*
 * Holds a folder's name, label and directory for the flat-file store; the directory is <box
 * dir>/<name>, fixed at construction, while the label can change.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.message.FolderDataHolder;
import blackboard.data.message.MessageBox;
import blackboard.util.StringUtil;

import java.io.File;

public class FlatFileFolderDataHolder
  implements FolderDataHolder
{
  private File _dir;
  private String _name;
  private String _label;

  public FlatFileFolderDataHolder(MessageBox box, String name, String label)
  {
    // An empty name is rejected, since it would make the folder directory the box directory
    // itself.
    if (StringUtil.isEmpty(name))
      throw new IllegalArgumentException("Name cannot be null ");
    _name = name;
    _label = label;
    FlatFileSpecificData flatFileBox = (FlatFileSpecificData)box.getImplementationSpecificData();
    _dir = new File(flatFileBox.getMessageBoxDir(), _name);
  }

  @Override
  public boolean getIsSystemFolder()
  {
    // A folder counts as a system folder when its name matches the directory name of any folder
    // type other than Custom.
    return MessageBox.FolderType.getByDirectoryName(_name) != MessageBox.FolderType.Custom;
  }

  @Override
  public String getIdentifer()
  {
    return _name;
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
    // This File is what the persistence classes cast getFolderImpl results to.
    return _dir;
  }
}
