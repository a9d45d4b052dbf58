/*
 * Creates a radio-select prompt for report parameters whose names begin with a fixed prefix.
 * getPrompt checks the name through isSupported, reads the two radio labels and the
 * missing-selection message from the reporting bundle, and passes them to RadioSelectPrompt
 * together with the supplied choices and the report definition id.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.impl.AbstractRadioSelectPromptBuilder;
import blackboard.platform.reporting.service.impl.ChoiceMap;

public class RadioSelectPromptBuilder extends AbstractRadioSelectPromptBuilder
{

  private static final String PROMPT_PREFIX = "prompt#radioselect#";

  /**
   * Passed to RadioSelectPrompt as the value argument right after the choices, and it is the same
   * constant for every prompt built here.
   */
  private static final String ALL_VALUE = "";

  @Override
  protected boolean isSupported(ParameterInfo info)
  {
    String promptName = info.getName();
    return promptName.startsWith(PROMPT_PREFIX);
  }

  @Override
  protected Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def, ChoiceMap choices)
  {
    if (isSupported(info))
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("reporting");
      String radioOneLabel = bundle.getString("radioselect.prompt.all");
      String radioTwoLabel = bundle.getString("radioselect.prompt.selected");
      String needSelectionMsg = bundle.getString("radioselect.prompt.need_selection");
      return new RadioSelectPrompt(info, radioOneLabel, radioTwoLabel, choices, ALL_VALUE, needSelectionMsg, def.getId());
    }
    // Names without the prefix yield null instead of a prompt.
    return null;
  }
}
