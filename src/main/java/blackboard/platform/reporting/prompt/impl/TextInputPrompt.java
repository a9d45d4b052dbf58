package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * A text input prompt
 *
 */
public class TextInputPrompt extends AbstractPrompt
{
  private final Object _value;
  private static final String INPUT = "<input id=\"%s\" type=\"text\" name=\"%s\" value=\"%s\"/>";

  /**
   * Create a TextInputPrompt
   *
   * @param info
   *          contains the tag name, required text, and description text
   * @param value the value (may be null)
   */
  public TextInputPrompt(ParameterInfo info, Object value)
  {
    this(info, value, null);
  }

  /**
   * Create a TextInputPrompt
   *
   * @param info
   *          contains the tag name, required text, and description text
   * @param value the value (may be null)
   * @param reportDefId  the id of the report def this prompt is for
   */
  public TextInputPrompt(ParameterInfo info, Object value, Id reportDefId)
  {
    super(info, reportDefId);
    _value = value;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.reporting.prompt.Prompt#render(javax.servlet.jsp.PageContext, blackboard.platform.reporting.prompt.RenderHelper)
   */
  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {
    // Defaults from the helper win; the constructor value is used only when that default is empty.
    JspWriter w = context.getOut();
    String paramHTMLId = getHtmlId();

    String value = helper.getDefaultValue();
    if(StringUtil.isEmpty(value) && _value != null)
    {
      value = _value.toString();
    }

    w.println(
      String.format(INPUT,
        paramHTMLId,
        helper.getFieldName(),
        value != null ? escapeAttribute(value) : ""));
  }

  /**
   * Escapes characters that could end the double-quoted value attribute or start markup, e.g. a"b
   * becomes a&quot;b; '&' is escaped so existing entities stay literal.
   */
  private static String escapeAttribute(String s)
  {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&#39;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

}
