package blackboard.platform.proxytool.dao;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A notification for a proxy tool that could not be sent right away; kept in the tool's deferred
 * events file and sent later.
 */
public class DeferredEvent implements Serializable
{
  /**
   * Fixed so a saved deferred events file stays readable while the fields are unchanged.
   */
  private static final long serialVersionUID = 7430012496478093377L;

  public String contentId;
  public String courseId;
  public String contentHandlerHandle;
  public String deferLinkType;
  /**
   * Declared as HashMap, which is Serializable, rather than as Map, which is not.
   */
  public HashMap<String, String> deferArgs;
}
