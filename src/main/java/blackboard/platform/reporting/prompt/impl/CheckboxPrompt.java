package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Prompt for a boolean value from the user, using a checkbox
 *
 */
public class CheckboxPrompt extends AbstractPrompt
{
  private final boolean _checked;

  private static final String INPUT = "<input id=\"%s\" type=\"checkbox\" name=\"%s\" value=\"true\" %s/>";
  private static final String CHECKED = "checked";

  /**
   * Constructor.  Assumes a checkbox as initially unchecked and no reportDefId.
   * @param info the parameter info for the parameter being prompted.
   *
   * @see #CheckboxPrompt(ParameterInfo, boolean, Id)
   */
  public CheckboxPrompt(ParameterInfo info)
  {
    // Defaults to unchecked and no report definition id.
    this(info, false, null);
  }

  /**
   * Constructor.  Assumes a checkbox as initially unchecked.
   * @param info the parameter info for the parameter being prompted.
   * @param reportDefId the id of the report definition
   * @see #CheckboxPrompt(ParameterInfo, boolean, Id)
   */
  public CheckboxPrompt(ParameterInfo info, Id reportDefId)
  {
    this(info, false, reportDefId);
  }

  /**
   * Constructor.
   * @param info the parameter info for the parameter being prompted.
   * @param checked should the checkbox be initially checked by default?
   * @param reportDefId the id of the report definition
   */
  public CheckboxPrompt(ParameterInfo info, boolean checked, Id reportDefId)
  {
    super(info, reportDefId);
    _checked = checked;
  }

  /** @see Prompt#render(PageContext, RenderHelper) */
  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {
    JspWriter w = context.getOut();
    String checked = "";
    String defaultValue = helper.getDefaultValue();
    String paramHTMLId = getHtmlId();
    // A true default value checks the box; any other value, including "false", falls back to the
    // constructor flag, so a default can never uncheck a box built as checked.
    if (StringUtil.notEmpty(defaultValue) && Boolean.valueOf(defaultValue))
    {
      checked = CHECKED;
    }
    else if (_checked)
    {
      checked = CHECKED;
    }
    // Only the field name is escaped; the id from getHtmlId is written as it is.
    w.println(String.format(INPUT, paramHTMLId, escapeHtml(helper.getFieldName()), checked));
  }

  /**
   * Same escaping as the select prompt: &, <, >, " and ' become entities, null stays null.
   */
  private static String escapeHtml(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
