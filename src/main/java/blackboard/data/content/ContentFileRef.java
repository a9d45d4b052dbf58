/*
 * Content item that refers to an attached file; its constructor tags it with the content-file
 * handler and FILE render type.
 */
package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.ContentHandlerInfo;

@PublicAPI
public class ContentFileRef
  extends Content
{
  /** The basic persistence information for this class. */
  private static final long serialVersionUID = -9100129302800540887L;
  public static final DataType DATA_TYPE = new DataType(ContentFileRef.class);

  public ContentFileRef()
  {
    // Runs after the implicit Content constructor, so these values replace any base defaults for
    // handler and render type.
    _bbAttributes.setString(ContentDef.CONTENT_HANDLER, ContentHandlerInfo.ContentFile.getHandle());
    _bbAttributes.setBbEnum(ContentDef.RENDER_TYPE, RenderType.FILE);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
