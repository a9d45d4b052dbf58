package blackboard.platform.proxytool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the id that a proxy tool gave its content, kept in the content body as
 * <code>&lt;!--extid:ID--&gt;</code>.
 */
public class ContentBodyTextHelper
{
  /**
   * The lazy .*? stops at the first -->, so "<!--extid:42--> <!--x-->" gives "42"; only the first
   * marker is read.
   */
  private static final Pattern EXT_ID = Pattern.compile("<!--extid:(.*?)-->");

  private final String _extId;

  public ContentBodyTextHelper(String bodyText)
  {
    // A null bodyText throws NullPointerException from matcher.
    Matcher m = EXT_ID.matcher(bodyText);
    _extId = m.find() ? m.group(1) : null;
  }

  /**
   * The tool's id of the content, or null when the body holds none.
   */
  public String getExtId()
  {
    return _extId;
  }
}
