package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.reporting.service.impl.ValueListConcatenationUtils;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Prompt that lets the user choose between two radio options, the second of which enables a
 * select component with the given options.
 */
public class RadioSelectPrompt extends AbstractPrompt implements MultiOptionPrompt
{
  /**
   * Rendering is done by the radio_select.vm template; these fields are passed to it as they are,
   * without escaping here.
   */
  private final String _radioOneLabel;
  private final String _radioTwoLabel;
  private final String _radioOneValue;
  private final String _needSelectionMsg;

  private final Map<String,String> _options;

  /**
   * Constructor.
   *
   * @param parameterInfo the parameter info for the parameter being prompted.
   * @param options the options to select from and their user-friendly values.
   * @param radioOneValue the radio one value.
   */
  public RadioSelectPrompt(ParameterInfo parameterInfo, String radioOneLabel, String radioTwoLabel,
      Map<String,String> options, String radioOneValue, String needSelectionMsg)
  {
    this(parameterInfo,radioOneLabel, radioTwoLabel, options,
        radioOneValue, needSelectionMsg,null);
  }
  /**
   * Constructor.
   *
   * @param parameterInfo the parameter info for the parameter being prompted.
   * @param options the options to select from and their user-friendly values.
   * @param radioOneValue the radio one value.
   */
  public RadioSelectPrompt(ParameterInfo parameterInfo, String radioOneLabel, String radioTwoLabel,
      Map<String,String> options, String radioOneValue, String needSelectionMsg, Id reportDefId)
  {
    super(parameterInfo, reportDefId);
    _radioOneLabel = radioOneLabel;
    _radioTwoLabel = radioTwoLabel;
    _options = options;
    _radioOneValue = radioOneValue;
    _needSelectionMsg = needSelectionMsg;
  }

  /** @see MultiOptionPrompt#getOptions() */
  @Override
  public Map<String,String> getOptions()
  {
    return _options;
  }

  /** @see blackboard.platform.reporting.prompt.Prompt#render(javax.servlet.jsp.PageContext,
   * blackboard.platform.reporting.prompt.RenderHelper) */
  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {

    Template template = TemplateFactory.getInstance().loadTemplate("reporting/radio_select.vm");
    template.setParameter("helper", helper);
    template.setParameter("radioOneLabel", _radioOneLabel);
    template.setParameter("radioTwoLabel", _radioTwoLabel);
    template.setParameter("radioOneValue", _radioOneValue);
    template.setParameter("needSelectionMsg", _needSelectionMsg);

    ParameterInfo pInfo = getParameterInfo();
    String label = pInfo.getDescription();
    if (StringUtil.isEmpty(label))
    {
      label = pInfo.getPromptText();
    }
    if (StringUtil.isEmpty(label))
    {
      label = "";
    }
    // Same fallback as the select prompt: description, then prompt text, then empty.
    template.setParameter("selectLabel", label);
    template.setParameter("selectOptions",_options);

    Object[] selections = ValueListConcatenationUtils.unconcatenate(helper.getDefaultValue());
    // Default values go into a set so the template can check membership for each option.
    template.setParameter("selectChosen", new HashSet<Object>(Arrays.asList(selections)));

    template.evaluate(context.getOut());
  }
}
