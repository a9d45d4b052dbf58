package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

@PublicAPI
@Prerelease
public interface MessageLabelDef extends BbObjectDef
{
  /**
   * These values must match the attribute keys MessageLabel reads and writes.
   */
  public static final String LABEL = "Label";
  public static final String PARENT_MSG_ID = "ParentMsgId";
}
