package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.service.ReportHelper;

public abstract class AbstractCascadingPrompt extends AbstractPrompt
{
	// Visible message element for messages the user needs to see, e.g. "No available options".
  protected static final String NO_OPTIONS = "<div style=\"display:inline\" id=\"%s\">%s</div>";

  // Start all message elements with display:none.  These messages could be of definite use to the client, such as
  // when a selection is not made, but have the effect of cluttering the display to such an extent that it is not
  // immediately obvious exactly what is preventing the user from running the report.
  protected static final String HIDDEN_NO_OPTIONS = "<div style=\"display:none\" id=\"%s\">%s</div>";

  /**
   * Hidden progress indicator. The first %s is the element id, the second the alt text and the
   * third the screen-reader text.
   */
  protected static final String LOADING_ICON_TEMPLATE = 
    "<div style='display:none;position:absolute;' id=\"%s\">" +
    		" <bbNG:image src='/images/ci/misc/progress/progress_learningSystem.gif'" +
    		"alt=\"%s\" width='20px' height='10px'/> <span class=\"hideoff\">\"%s\"</span>" +
    "</div>";
  
  public AbstractCascadingPrompt(ParameterInfo parameterInfo)
  {
    this(parameterInfo, null);
  }

  public AbstractCascadingPrompt(ParameterInfo parameterInfo, Id reportDefId)
  {
    super(parameterInfo, reportDefId);
  }

  /**
   * Gets an unencoded string that can be used to initialize
   * the cascading param JS framework for this prompt. That is,
   * it can be used to create CascadingParamHelper.Element instances.
   *
   * @return an unencoded string of the element's children separated by '$'
   * ...or empty string if no children
   */
  public String getCascadingParamChildrenStr()
  {
    // Walks the chain of children below this parameter, excluding the parameter itself. For
    // example, a single-select child B and a multi-select grandchild C give "idB$idC.selections",
    // where each id comes from ReportHelper.getParamHTMLId.
    StringBuilder children = new StringBuilder();

    ParameterInfo tempInfo = getParameterInfo().getChildInfo();
    
    while (tempInfo != null)
    {
      children.append(ReportHelper.getParamHTMLId(getReportDefId(), tempInfo.getName()));
      if (tempInfo.isMultiSelect())
      {
        // Multi-select children are addressed through their selections element.
        children.append(".selections");
      }
      tempInfo = tempInfo.getChildInfo();
      // The separator goes only between entries, never after the last one.
      if (tempInfo != null)
        children.append("$");
    }

    return children.toString();
  }

  /**
   * Gets an unencoded string that can be used to initialize
   * the cascading param JS framework for this prompt. That is,
   * it can be used to create a CascadingParamHelper.Element
   *
   * @return an unencoded string of the element's parent or empty string if no parent.
   */
  public String getCascadingParamParentStr()
  {
    // Only the direct parent is returned. A prompt without a parent gives an empty string.
    String parent = "";

    if (getParameterInfo().getParentInfo() != null)
    {
      parent = ReportHelper.getParamHTMLId(getReportDefId(), getParameterInfo().getParentInfo().getName());
    }
    return parent;
  }
}
