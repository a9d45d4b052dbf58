package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.plugin.ContentHandlerInfo;

public class BlankPage extends ContentFolder
{

  /**
   * Serial Version ID
   */
  private static final long serialVersionUID = 73708530772116603L;
  public static final DataType DATA_TYPE = new DataType(BlankPage.class);

  public BlankPage()
  {
    super();
    // Set after super() so this handle replaces the Folder handle that ContentFolder stores.
    _bbAttributes.setString(ContentDef.CONTENT_HANDLER, ContentHandlerInfo.BlankPage.getHandle());
  }

  /**
   * Get the data type
   *
   * @return DataType for the Blank Page
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  @Override
  public String getContentHandler()
  {
    // Returns the BlankPage handle directly, whatever the attribute holds.
    return ContentHandlerInfo.BlankPage.getHandle();
  }

  /**
   * Blank pages can't take children.
   *
   * @param handler the content handler type
   * @return boolean false, always
   */
  @Override
  public boolean acceptsType(String handler)
  {
    // Because this is always false, ContentFolder.addContent throws IllegalArgumentException for
    // every child offered to a blank page.
    return false;
  }

}
