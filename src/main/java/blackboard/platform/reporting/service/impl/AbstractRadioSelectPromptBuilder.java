/*
 * Builds prompts only for parameters that a subclass accepts. getPrompt first asks isSupported,
 * then finds the BIRT provider of the definition and opens its design file. It reads the
 * parameter's selection list through a parameter-definition task and hands that list, as a
 * ChoiceMap, to the subclass's getPrompt. The task is closed whether or not the subclass succeeds,
 * and setParameters does nothing here.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.service.PromptBuilder;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.platform.reporting.service.birt.BirtReportProvider;

import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;

/**
 * Base of the prompt builders that show a BIRT selection parameter as radio buttons: reads the
 * parameter's choices from the report design and leaves the prompt to the subclass.
 */
public abstract class AbstractRadioSelectPromptBuilder implements PromptBuilder
{
  protected abstract boolean isSupported(ParameterInfo info);

  protected abstract Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def,
                                      ChoiceMap choices);

  @Override
  public Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def)
  {
    // Unsupported parameters yield null before any design file is opened.
    if (!isSupported(info))
    {
      return null;
    }
    // The cast assumes the definition's provider is the BIRT one; any other provider type would
    // throw ClassCastException.
    BirtReportProvider provider = (BirtReportProvider) ReportProviderServiceFactory.getInstance()
        .getProvider(def.getProvider());
    IReportEngine engine = provider.getEngine();
    try
    {
      IReportRunnable design = engine.openReportDesign(provider.getReportFile(def).getAbsolutePath());
      IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
      try
      {
        return getPrompt(info, parameters, def, new ChoiceMap(task.getSelectionList(info.getName())));
      }
      finally
      {
        // Closing in finally releases the task even when building the choices or the prompt
        // throws.
        task.close();
      }
    }
    catch (EngineException e)
    {
      // Engine failures while opening the design or creating the task are wrapped in
      // ReportingException. The method throws it without declaring it, so it must be an unchecked
      // exception.
      throw new ReportingException(e);
    }
  }

  @Override
  public void setParameters(ReportParameters parameters, Map<String, Object> values)
  {
  }
}
