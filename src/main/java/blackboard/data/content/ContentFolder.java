package blackboard.data.content;

import blackboard.base.BbList;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A hierarchical container that can be nested within itself.
 * A folder has a course and parent.
 */
@PublicAPI
public class ContentFolder extends Content implements Aggregate
{
  private static final long serialVersionUID = 1507785284548300562L;
  public static final DataType DATA_TYPE = new DataType(ContentFolder.class);
  /**
   * Children and removed ids live in fields, not attributes; they change only in memory until the
   * caller persists them.
   */
  private BbList<Content> _children = null;
  private BbList<Id> _deleted = null;
  public ContentFolder()
  {
    _bbAttributes.setBoolean(ContentDef.IS_FOLDER, true);
    _bbAttributes.setString(ContentDef.CONTENT_HANDLER, ContentHandlerInfo.Folder.getHandle());
    // Both lists are made here, so remove and addContent never see null.
    _children = new BbList<Content>();
    _deleted = new BbList<Id>();
  }

  public boolean acceptsType(String handler)
  {
    // folder accepts any type
    return true;
  }


  /**
   * @return true if this is a Content type with menu type of FOLDER, false otherwise.
   */
  public boolean getIsFolder()
  {
    return true;
  }

  /**
   * Add content to this folder as a child, appended at the end.
   *
   * @param content Content content to add to folder
   * @throws IllegalArgumentException
   */
  public void addContent(Content content)
    throws IllegalArgumentException
  {
    addContent(content, -1);
  }

  /**
   * Add content to this folder as a child at nPos.
   *
   * @param content Content content to add to folder
   * @param nPos    int position where content should be added
   * @throws IllegalArgumentException
   */
  public void addContent(Content content, int nPos)
    throws IllegalArgumentException
  {
    if (!acceptsType(content.getContentHandler()))
      throw new IllegalArgumentException();

    // Positions 0 to size() inclusive insert in place; -1 or anything out of range appends.
    if (nPos > -1 && nPos <= _children.size())
    {
      _children.add(nPos, content);
      // Inserting in the middle does not renumber the siblings that shift down.
      content.setPosition(nPos);
    }
    else
    {
      _children.add(content);
      // Set after the add, so an append to an empty folder gets position 1, while an insert at
      // index 0 gets position 0.
      content.setPosition(_children.size());
    }
    // Parent and course come from this folder at the time of the call; a folder without an id
    // passes that on to the child.
    content.setParentId(getId());
    content.setCourseId(getCourseId());
  }

  /**
   * Remove a piece of content from this folder.
   *
   * @param content The content object to remove.
   */
  public void remove(Content content)
  {
    // The id is recorded only if the child was in the list, so removing a stranger adds nothing.
    if (_children.remove(content))
      _deleted.add(content.getId());
  }


  /**
   * Remove all child content. Will need to call update
   *
   */
  public void removeAllChildren()
  {
    for (Content child : _children)
    {
      _deleted.add(child.getId());
    }
    // A fresh list replaces the old one, so any list obtained earlier from getChildren keeps the
    // old children.
    _children = new BbList<Content>();
  }

  public BbList<Id> getRemoved()
  {
    // The live list is returned; changes made by the caller alter what counts as removed.
    return _deleted;
  }

  /**
   * @deprecated Use ChildOrder class instead.  This call will always
   *             return null.
   * @return Get the sequence
   */
  @Deprecated
  public Sequence getSequence()
  {
    return null;
  }

  public BbList<Content> getChildren()
  {
    return _children;
  }

  /**
   * Get the data type
   *
   * @return DataType for the ContentFolder
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getContentHandler()
  {
    return ContentHandlerInfo.Folder.getHandle();
  }
}
