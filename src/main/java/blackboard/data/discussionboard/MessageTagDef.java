package blackboard.data.discussionboard;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface MessageTagDef extends BbObjectDef
{
  public static final String MESSAGE_ID = "messageId";  
  public static final String TAG_ID = "tagId";  
}
