/*
 * Supplies the shared Prompt behaviour: it holds the parameter info and an optional report
 * definition id, and derives the name, label, help text and HTML id from them. Subclasses only
 * need to supply rendering.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.ReportHelper;
import blackboard.util.StringUtil;

import java.util.Map;

public abstract class AbstractPrompt implements Prompt
{
  private final ParameterInfo _parameterInfo;
  /**
   * Null when built through the one-argument constructor; it is passed as-is to getParamHTMLId.
   */
  private Id _reportDefId;
    
  public AbstractPrompt(ParameterInfo parameterInfo)
  {
    this(parameterInfo, null);
  }
  
  public AbstractPrompt(ParameterInfo parameterInfo, Id reportDefId)
  {
    this._parameterInfo = parameterInfo;
    this._reportDefId = reportDefId;
  }
  
  @Override
  public final Id getReportDefId()
  {
    return _reportDefId;
  }
  
  @Override
  public ParameterInfo getParameterInfo()
  {
    return _parameterInfo;
  }
  
  @Override
  public String getLabel()
  {
    // Falls back to the parameter name when the prompt text is null or empty.
    if(StringUtil.notEmpty(getParameterInfo().getPromptText()))
      return getParameterInfo().getPromptText();
    
    return getName();
  }
  
  @Override
  public String getName()
  {
    return getParameterInfo().getName();
  }
  
  @Override
  public String getHtmlId()
  {
  	// Pairing the report definition id with the name gives the same parameter different HTML ids
  	// in different reports.
  	return ReportHelper.getParamHTMLId(_reportDefId, getName());
  }
  
  @Override
  public String getHelpText()
  {
    return _parameterInfo.getDescription();
  }

  @Override
  public boolean isMultiOption()
  {
    // Decided by type: true only for subclasses that also implement MultiOptionPrompt.
    return (this instanceof MultiOptionPrompt);
  }
  
  @Override
  public Map<String, String> getCascadingPromptValues(String fieldName, Map<String, String> resultMap)
  {
    // Non-cascading prompts return null, as the Prompt contract requires.
    return null;
  }
  
  @Override
  public Class<?> getDelegateType()
  {
    // Null here; PromptWrapper overrides this to return its delegate's class.
    return null;
  }
}
