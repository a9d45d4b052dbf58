/*
 * Renders a reporting parameter as an HTML select built from the subclass's getOptions map, whose
 * keys are shown as labels and whose values are submitted. render picks one of three layouts: a
 * plain select, a cascading select with group, parent and children attributes, or a cascading
 * multi-select hidden behind a pair of all/selected radio buttons. It marks the option that
 * matches the helper's default values. When there are no options, or a cascading selection is not
 * valid, it writes the 'none' text instead and, for cascading params, marks the ParameterInfo
 * invalid. getCascadingPromptValues encodes the same options as a delimited string for the
 * cascade.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.reporting.service.ReportHelper;
import blackboard.platform.reporting.service.impl.ValueListConcatenationUtils;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Prompt to ask a user for one or more values, using a select component.
 */
public abstract class AbstractSelectPrompt extends AbstractCascadingPrompt implements MultiOptionPrompt
{
  /**
   * Option labels longer than this many characters are cut before output, both in render and in
   * getCascadingPromptValues.
   */
  private static final int PROMPT_OPTION_MAX_LENGTH = 150;

  /**
   * Arguments are name, title and id; the NO_TITLE variants drop title and are used when the label
   * is empty.
   */
  private static final String SELECT = "<select name=\"%s\" title=\"%s\" id=\"%s\">";
  private static final String SELECT_NO_TITLE = "<select name=\"%s\" id=\"%s\">";
  /**
   * Cascading variants add groupName, children and parent after the id, in that order.
   */
  private static final String CASCADING_SELECT = "<select style=\"display:inline\" name=\"%s\" title=\"%s\" id=\"%s\" CP:groupName=\"%s\" CP:children=\"%s\" CP:parent=\"%s\">";
  private static final String CASCADING_SELECT_NO_TITLE = "<select style=\"display:inline\" name=\"%s\" id=\"%s\" CP:groupName=\"%s\" CP:children=\"%s\" CP:parent=\"%s\">";
  /**
   * Used when there are no options to show, so the cascading select still exists with its
   * attributes but is not displayed.
   */
  private static final String HIDDEN_CASCADING_SELECT = "<select style=\"display:none\" name=\"%s\" title=\"%s\" id=\"%s\" CP:groupName=\"%s\" CP:children=\"%s\" CP:parent=\"%s\">";
  private static final String HIDDEN_CASCADING_SELECT_NO_TITLE = "<select style=\"display:none\" name=\"%s\" id=\"%s\" CP:groupName=\"%s\" CP:children=\"%s\" CP:parent=\"%s\">";
  private static final String CASCADING_SELECT_MULTIPLE = "<select style=\"display:inline\" name=\"%s\" title=\"%s\" id=\"%s\" CP:groupName=\"%s\" CP:children=\"%s\" CP:parent=\"%s\" MULTIPLE>";
  private static final String CASCADING_SELECT_MULTIPLE_NO_TITLE = "<select style=\"display:inline\" name=\"%s\" id=\"%s\" CP:groupName=\"%s\" CP:children=\"%s\" CP:parent=\"%s\" MULTIPLE>";
  /**
   * Multi-select for non-cascading params takes only a name and an optional title, and shows five
   * rows.
   */
  private static final String SELECT_MULTIPLE = "<select name=\"%s\" SIZE=\"5\" title=\"%s\" MULTIPLE>";
  private static final String SELECT_MULTIPLE_NO_TITLE = "<select name=\"%s\" SIZE=\"5\" MULTIPLE>";

  /**
   * Arguments are the escaped value, either SELECTED or an empty string, and the escaped label.
   */
  private static final String OPTION = "<option value=\"%s\" %s>%s</option>";
  private static final String SELECTED = "selected";
  /**
   * Value of the first radio button in the cascading multi-select; it is also passed to the
   * RadioSelect script.
   */
  private static final String ALL_VALUE = "-1 ";

  /**
   * Kept alongside the superclass copy; render reads its flags and calls setValid on it, so
   * rendering changes the shared ParameterInfo.
   */
  private final ParameterInfo _pInfo;

  /**
   * Constructor.
   *
   * Assumes no report definition Id.
   *
   * @param parameterInfo the parameter info for the parameter being prompted.
   */
  public AbstractSelectPrompt(ParameterInfo parameterInfo)
  {
    super(parameterInfo);
    _pInfo = parameterInfo;
  }

  /**
   * Constructor.
   *
   * @param parameterInfo the parameter info for the parameter being prompted.
   * @param reportDefId the report definition id
   */
  public AbstractSelectPrompt(ParameterInfo parameterInfo, Id reportDefId)
  {
    super(parameterInfo, reportDefId);
    _pInfo = parameterInfo;
  }

  /** @see blackboard.platform.reporting.prompt.Prompt#render(javax.servlet.jsp.PageContext,
   * blackboard.platform.reporting.prompt.RenderHelper) */
  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {
    Map<String,String> options = getOptions();
    JspWriter w = context.getOut();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    // Base for every element id written below; suffixes such as .selections, NONECPId and CPLIId
    // are appended to it.
    String paramHTMLId = ReportHelper.getParamHTMLId(getReportDefId(), _pInfo.getName());
    BbResourceBundle rBundle = BundleManagerFactory.getInstance().getBundle("reporting");
    String radioOneLabel = rBundle.getString("radioselect.prompt.all");
    String radioTwoLabel = rBundle.getString("radioselect.prompt.selected");
    String needSelectionMsg = rBundle.getString("radioselect.prompt.need_selection");
    // The label falls back from description to prompt text to an empty string, and an empty label
    // selects the NO_TITLE templates.
    String label = _pInfo.getDescription();
    if (StringUtil.isEmpty(label))
    {
      label = _pInfo.getPromptText();
    }
    if (StringUtil.isEmpty(label))
    {
      label = "";
    }
    label = escapeHtml(label);
    String fieldName = escapeHtml(helper.getFieldName());
    // Splits the default value into the previously chosen option values, which are matched against
    // option values below.
    Object[] objectArray = ValueListConcatenationUtils.unconcatenate(helper
        .getDefaultValue());
    // Holds the attribute for the option about to be written and is reset to empty after each one.
    String selected = "";
    // Once true, no later option is marked selected, so at most one option carries the attribute,
    // in multi-select as well.
    boolean isSelected = false;
    // If the options are empty this prompt shouldn't really be operational. This could just be a prompt for informational
    // purpose.
    if (!options.isEmpty() && (!_pInfo.isCascadingParam()
        || _pInfo.isRequired() || _pInfo.getParentInfo() == null || isValidUserSelection(options,
        objectArray)))
    {

      // Reached when options exist and the param is not cascading, is required, has no parent, or
      // has a valid selection; otherwise the else branch writes the none text.
      if (!_pInfo.isCascadingParam())
      {
        if (_pInfo.isMultiSelect())
        {
          if (StringUtil.notEmpty(label))
          {
            w.println(String.format(SELECT_MULTIPLE, fieldName, label));
          }
          else
          {
            w.println(String.format(SELECT_MULTIPLE_NO_TITLE, fieldName));
          }
        }
        else
        {
          if (StringUtil.notEmpty(label))
          {
            w.println(String.format(SELECT, fieldName, label, paramHTMLId));
          }
          else
          {
            w.println(String.format(SELECT_NO_TITLE, fieldName, paramHTMLId));
          }
        }
      }
      else
      {
        // Parent and children strings come from the superclass and fill the CP:parent and
        // CP:children attributes.
        String parent = getCascadingParamParentStr();
        String children = getCascadingParamChildrenStr();

        if (_pInfo.isMultiSelect())
        {
          // A non-empty children string means other params cascade from this one, which is refused
          // for multi-select.
          if (!children.equals(""))
          {
            throw new RuntimeException("Only allow the last parameter in the cascade be multi-select");
          }

          // Hidden none text for the multi-select, with an id built on the .selections element id.
          w.println(String.format(
              "<div style=\"display:none\" id=\"%s\">%s</div>",
              paramHTMLId + ".selectionsNONECPId",
              bundle.getString("dropdown.none")));

          // Create the radio select div
          w.println(" <input id='"
              + paramHTMLId + ".all" + "' name='" + paramHTMLId + ".choice" + "' title='" + radioOneLabel + "' value='" + ALL_VALUE + "' checked=\"checked\" type=\"radio\">"
              + radioOneLabel);
          // Both radios share the name paramHTMLId.choice; the first, checked by default, carries
          // ALL_VALUE, and this one carries an empty value.
          w.println(" <input id='"
              + paramHTMLId + ".selected" + "' name='" + paramHTMLId + ".choice" + "' title='" + radioTwoLabel + "' value=''  type=\"radio\">"
              + radioTwoLabel + " <br> ");

          // The select sits in a hidden div with id paramHTMLId.selections.div; its name and id
          // both get a .selections suffix, matching the key used in getCascadingPromptValues.
          w.println(" <div style=\"display: none;\" id='" + paramHTMLId + ".selections.div'>");
          if (StringUtil.notEmpty(label))
          {
            // The group name is the param's cascading group name followed by the report
            // definition's external id, so the same group in different report definitions yields
            // different attribute values.
            w.println(String.format(CASCADING_SELECT_MULTIPLE, fieldName + ".selections", label, paramHTMLId + ".selections", _pInfo.getCascadingParamGrpName()
                + getReportDefId().toExternalString(), children, parent));
          }
          else
          {
            w.println(String.format(CASCADING_SELECT_MULTIPLE_NO_TITLE, fieldName + ".selections", paramHTMLId + ".selections", _pInfo
                .getCascadingParamGrpName()
                + getReportDefId().toExternalString(), children, parent));
          }
        }
        else
        {
          // Single-select cascades put the hidden none text under paramHTMLId plus NONECPId,
          // without the .selections part.
          w.println(String.format(
              "<div style=\"display:none\" id=\"%s\">%s</div>",
              paramHTMLId + "NONECPId",
              bundle.getString("dropdown.none")));

          if (StringUtil.notEmpty(label))
          {
            w.println(String.format(CASCADING_SELECT, fieldName, label, paramHTMLId, _pInfo.getCascadingParamGrpName()
                + getReportDefId().toExternalString(), children, parent));
          }
          else
          {
            w.println(String.format(CASCADING_SELECT_NO_TITLE, fieldName, paramHTMLId, _pInfo.getCascadingParamGrpName()
                + getReportDefId().toExternalString(), children, parent));
          }
        }
      }
      // add a default 'Select One' option if the selected parameters are not valid options
      if (_pInfo.isCascadingParam() && !_pInfo.isRequired() && _pInfo.getParentInfo() == null)
      {

        // Check if the options previously selected is not a valid option
        if (!isValidUserSelection(options, objectArray))
        {
          // Ensure this prompts is selected by default
          selected = SELECTED;
          isSelected = true;

          // Ensure we don't propagate this to children
          _pInfo.setValid(false);
        }

        // The blank-valued 'select one' option is written first and is selected only when no
        // default matched, which also sets isSelected and blocks every later option; with defaults
        // [x] and option values a and b, only the blank option is selected.
        w.println(String.format(OPTION, "", selected,
            bundle.getString("dropdown.selectone")));
        selected = "";
      }

      for (Map.Entry<String,String> entry : options.entrySet())
      {
        // Override the selected value only if it wasn't already specified previously
        for (Object object : objectArray)
        {
          // Compares each default with this option's value using equals; with defaults [a, b] and
          // options valued a then b, only a is marked, because isSelected is already true when b
          // is reached.
          if (entry.getValue().equals(object) && !isSelected)
          {
            selected = SELECTED;
            isSelected = true;
            break;
          }
        }

        // Truncation happens before escaping so an entity such as &amp; is never cut in half; the
        // added entity characters can make the written label longer than the limit.
        String keyStr = StringUtil.truncate(entry.getKey(), PROMPT_OPTION_MAX_LENGTH);

        w.println(String.format(OPTION, escapeHtml(entry.getValue()), selected, escapeHtml(keyStr)));
        selected = "";
      }
      w.println("</select>");

      // Cascading params get a loading indicator after the select; multi-select ones also close
      // the wrapper div and add the radio handling.
      if(_pInfo.isCascadingParam())
      {
        String loadingMessage = bundle.getString("common.message.loading");

        if(_pInfo.isMultiSelect())
        {
          w.println(" </div> ");
          // this will collect the user choice of all/selected.
          w.println(" <input type=\"hidden\" id='" + paramHTMLId
              + "' name='" + escapeHtml(_pInfo.getName()) + "' value='' >");
          // The hidden input above carries id paramHTMLId and the param name; the RadioSelect
          // script is then given that id, ALL_VALUE and the need-selection message.
          w.println(" <script type=\"text/javascript\" src=\"/javascript/reporting/radio_select.js\"></script> ");
          w.println(" <script type=\"text/javascript\">new lrn_stds_reporting.RadioSelect('"
              + paramHTMLId + "','" + ALL_VALUE + "','" + needSelectionMsg + "');</script> ");

          // The loading indicator id follows the .selections element id; the single-select case
          // below uses paramHTMLId plus CPLIId.
          w.println(String.format(
              "<div style='display:none;position:absolute;' id=\"%s\"> <bbNG:image src='/images/ci/misc/progress/progress_learningSystem.gif'" +
              "alt=\"%s\" width='20px' height='10px'/> <span class=\"hideoff\">\"%s\"</span>" +
              "</div>",
              paramHTMLId + ".selectionsCPLIId"  , loadingMessage, loadingMessage));
        }
        else
        {
          w.println(String.format(
              "<div style='display:none;position:absolute;' id=\"%s\"> <bbNG:image src='/images/ci/misc/progress/progress_learningSystem.gif'" +
              "alt=\"%s\" width='20px' height='10px'/> <span class=\"hideoff\">\"%s\"</span>" +
              "</div>",
              paramHTMLId + "CPLIId"  , loadingMessage, loadingMessage));
        }
      }
    }
    else
    {
      // Non-cascading params with no options get only the none text, with no form field.
      if(!_pInfo.isCascadingParam())
      {
        w.println(bundle.getString("dropdown.none"));
      }
      else
      {
        String parent = getCascadingParamParentStr();
        String children = getCascadingParamChildrenStr();
        String loadingMessage = bundle.getString("common.message.loading");

        // Unlike the normal path, the none text is shown inline and the select is hidden, with no
        // options between its tags.
        w.println(String.format(
          "<div style=\"display:inline\" id=\"%s\">%s</div>",
          paramHTMLId + "NONECPId",
          bundle.getString("dropdown.none")));

        if (StringUtil.notEmpty(label))
        {
          w.println(String.format(HIDDEN_CASCADING_SELECT, fieldName, label, paramHTMLId, _pInfo.getCascadingParamGrpName()
              + getReportDefId().toExternalString(), children, parent));
        }
        else
        {
          w.println(String.format(HIDDEN_CASCADING_SELECT_NO_TITLE, fieldName, paramHTMLId, _pInfo.getCascadingParamGrpName()
              + getReportDefId().toExternalString(), children, parent));
        }
        w.println("</select>");
        w.println(String.format(
          "<div style='display:none;position:absolute;' id=\"%s\"> <bbNG:image src='/images/ci/misc/progress/progress_learningSystem.gif'" +
          "alt=\"%s\" width='20px' height='10px'/> <span class=\"hideoff\">\"%s\"</span>" +
          "</div>",
          paramHTMLId + "CPLIId"  , loadingMessage, loadingMessage));

        // Since this prompt will not propagate to any children by default make sure it's invalid
        _pInfo.setValid(false);
      }
    }
  }

  /**
   * Gets the prompt values in the form that the reporting service expects for a cascading list
   * param.
   *
   * @param fieldName The name of the param getting these values
   * @param resultMap The result map containing all param values
   * @return An updated result map with added key/value pairs for the passed in param
   */
  @Override
  public Map<String,String> getCascadingPromptValues(String fieldName,
      Map<String,String> resultMap)
  {
    Map<String,String> options = getOptions();

    // Counts entries so that only the first one is flagged selected and gets no leading delimiter.
    int i = 0;
    StringBuilder resultString = new StringBuilder();

    // The encoding is label$value, with $selected appended to the first entry and entries joined
    // by $$; options Math to 1 and Art to 2 give Math$1$selected$$Art$2, and no options give an
    // empty string.
    final String paramDelimiter = "$";
    final String entryDelimiter = "$$";

    for(Map.Entry<String, String> entry : options.entrySet())
    {
      String selected = i == 0 ? "selected" : "";

      if (i != 0)
        resultString.append(entryDelimiter);
      // Truncate o/p label only
      // entry.getValue() should be unique to know what is selected
      String keyStr = StringUtil.truncate(entry.getKey(), PROMPT_OPTION_MAX_LENGTH);
      resultString.append(keyStr).append(paramDelimiter).append(entry.getValue());
      if (StringUtil.notEmpty(selected))
        resultString.append(paramDelimiter).append(selected);

      i++;
    }

    // The key matches the select name written by render: fieldName.selections for a cascading
    // multi-select, fieldName otherwise; resultMap itself is modified and returned.
    if(_pInfo.isMultiSelect() && _pInfo.isCascadingParam())
       resultMap.put(fieldName + ".selections", resultString.toString());
    else
       resultMap.put(fieldName, resultString.toString());

    return resultMap;
  }

  /**
   * Check to see if the user selection is a valid option based upon their choice of the parent
   * values if this is a cascading prompt.
   *
   * @param options The Values of the options for the prompt to compare
   * @param objectArray The user selected value to check validity for
   * @return True if a valid option
   */
  private boolean isValidUserSelection(Map<String,String> options, Object[] objectArray)
  {
    // Returns true as soon as any option value equals any default value; otherwise the result is
    // the parent's validity, or false for a top-level param, so an empty default array alone never
    // counts as valid.
    for (Map.Entry<String,String> entry : options.entrySet())
    {
      for (Object object : objectArray)
      {
        if (entry.getValue().equals(object))
        {
          return true;
        }
      }
    }
    if (_pInfo.getParentInfo() != null)
    {
      return _pInfo.getParentInfo().isValid();
    }
    return false;
  }

  /**
   * Replaces &, <, >, the double quote and the single quote with entities, so a<b becomes a&lt;b;
   * null input returns null.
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
