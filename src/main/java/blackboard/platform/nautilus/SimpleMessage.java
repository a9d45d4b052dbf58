package blackboard.platform.nautilus;

import blackboard.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Simple message that plugins can use to pass messages to Nautilus in a manner that is easily modifiable at the plugin
 * level without changing all calling methods of NotificationService.
 */
public class SimpleMessage implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** These are keys used to retrieve message data from the internal hashmap. */
  private static final String BODY_KEY = "body";
  private static final String SUBJECT_KEY = "subject";
  /**
   * Optional digest body with identifying details left out; getAnonymousBody falls back to the
   * body when it is absent.
   */
  private static final String ANONYMOUS_BODY_KEY = "anonBody";
  private static final String ACTION_LINK_TEXT = "actionLinkText";
  private static final String ICON_PATH = "iconPath";

  /** The message attributes are stored in a hash with keys listed above. */
  private final HashMap<String, String> _messageAttributes;

  /**
   * Best way to create a SimpleMessage object: create empty, then use setAttribute() methods.
   */
  public SimpleMessage()
  {
    _messageAttributes = new HashMap<String, String>();
  }

  /** Handy way to quickly create subject and body in one line */
  public SimpleMessage(String subject, String body)
  {
    this();
    // Empty subject or body is not stored at all, so the matching getter returns null instead of
    // "".
    if (StringUtil.notEmpty(subject))
    {
      setAttribute(SUBJECT_KEY, subject);
    }
    if (StringUtil.notEmpty(body))
    {
      setAttribute(BODY_KEY, body);
    }
  }

  public String getSubject()
  {
    return getAttribute(SUBJECT_KEY);
  }

  public String getBody()
  {
    return getAttribute(BODY_KEY);
  }

  public String getActionLinkText()
  {
    return getAttribute(ACTION_LINK_TEXT);
  }

  public void setActionLinkText(String actionLinkText)
  {
    setAttribute(ACTION_LINK_TEXT, actionLinkText);
  }

  public String getIconPath()
  {
    return getAttribute(ICON_PATH);
  }

  public void setIconPath(String iconPath)
  {
    setAttribute(ICON_PATH, iconPath);
  }

  /**
   * Sets the modified notification body for creating digest messages that obscure identifying information. For example,
   * Grading's notification body is the student's name, which may be excluded at the institution level when creating
   * digests.
   * 
   * @param body
   */
  public void setAnonymousBody(String body)
  {
    setAttribute(ANONYMOUS_BODY_KEY, body);
  }

  /**
   * An anonymous body is not always defined, so the body is returned if that is the case.
   * 
   * @return anonymous body, or body if there is no anonymous body
   */
  public String getAnonymousBody()
  {
    String res = getAttribute(ANONYMOUS_BODY_KEY);
    // Falls back only when no anonymous body is stored; an anonymous body explicitly set to "" is
    // returned as "".
    if (res == null)
    {
      res = getBody();
    }
    return res;
  }

  /**
   * Keys are free-form; any key beyond the named ones is stored and returned unchanged, and a null
   * value is stored as well.
   */
  public void setAttribute(String key, String value)
  {
    _messageAttributes.put(key, value);
  }

  public String getAttribute(String key)
  {
    return _messageAttributes.get(key);
  }

}
