/*
 * Renders a prompt's options as a group of radio buttons. getOptions supplies a map from labels to
 * submitted values. Every button shares the render helper's field name, so only one can be chosen,
 * and the one whose value matches the helper's default is pre-checked.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public abstract class AbstractRadioPrompt extends AbstractPrompt implements MultiOptionPrompt
{
  /**
   * More than this many options switches to a vertical layout: three options stay on one line,
   * four are stacked with line breaks.
   */
  private static final int MAX_HORIZONTAL = 3;

  /**
   * Format arguments in order: element id, field name, title, value, checked attribute (empty or
   * "checked"), visible label text.
   */
  private static final String INPUT = "<input id=\"%s\" type=\"radio\" "
          + "name=\"%s\" title=\"%s\" value=\"%s\" %s/>%s";

  private static final String LINE_BREAK = "<br/>";

  public AbstractRadioPrompt(ParameterInfo parameterInfo)
  {
    this(parameterInfo, null);
  }

  public AbstractRadioPrompt(ParameterInfo parameterInfo, Id reportDefId)
  {
    super(parameterInfo, reportDefId);
  }

  @Override
  public void render(PageContext context, RenderHelper renderHelper) throws IOException
  {
    Map<String, String> options = getOptions();
    JspWriter w = context.getOut();

    // With no options, the localized "none" text from the common bundle is written instead of a
    // fieldset.
    if (options.isEmpty())
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      w.println(bundle.getString("dropdown.none"));
    }
    else
    {
    	String paramHTMLId = getHtmlId();
    	boolean vertical = (options.size() > MAX_HORIZONTAL);

    	// The fieldset's aria-labelledby points at an empty legend whose id is "subleg_" plus the
    	// HTML id.
    	String legend = "<fieldset style=\"display:inline-block\" aria-labelledby=\"subleg_" + paramHTMLId + "\" " +
    	                "role=\"radiogroup\"> <legend id=\"subleg_" + paramHTMLId + "\"></legend>";
      w.println(legend);

      for (Map.Entry<String, String> entry : options.entrySet())
      {
      	String checked = "";
      	// The comparison is against the option's value, not its key, since the key is the label
      	// used for the title and visible text.
      	if (entry.getValue().equals(renderHelper.getDefaultValue()))
        {
          checked = "checked";
        }

        w.println(String.format(INPUT, paramHTMLId, renderHelper.getFieldName(),
            entry.getKey(), entry.getValue(), checked, entry.getKey()));

        if (vertical)
        {
          w.println(LINE_BREAK);
        }
      }

      w.println("</fieldset>");
    }
  }
}
