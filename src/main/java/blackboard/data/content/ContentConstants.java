package blackboard.data.content;

import blackboard.platform.api.PublicAPI;

/**
 * ContentConstants contains constants used by the Content category
 */
@PublicAPI
public interface ContentConstants
{

  /**
   * Key used to store the current context path in the session
   */
  public static final String CTX_PATH_KEY = "content.context.path.key";

}
