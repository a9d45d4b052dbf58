package blackboard.blti.outcomes.templates;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One LTI 1.1 outcomes (POX) message: XML text with ${name} placeholders, filled by set and
 * rendered by toString. Values are XML-escaped; a placeholder never set renders empty.
 */
public class OutcomeTemplate
{
  /**
   * Names are word characters only, so "${a-b}" is not a placeholder and is left as it stands.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

  private final String _template;
  private final Map<String, String> _values = new HashMap<String, String>();

  OutcomeTemplate(String template)
  {
    _template = template;
  }

  public void set(String name, String value)
  {
    // A later set of the same name replaces the earlier value. A null value renders empty.
    _values.put(name, value);
  }

  @Override
  public String toString()
  {
    Matcher m = PLACEHOLDER.matcher(_template);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = _values.get(m.group(1));
      // quoteReplacement makes '$' and '\' in the escaped value literal, not group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(null == value ? "" : StringEscapeUtils.escapeXml(value)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
