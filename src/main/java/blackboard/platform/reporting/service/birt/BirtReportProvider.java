/*
 * Contract for the BIRT report provider. BirtPromptBuilder uses it to open a definition's design
 * file through the engine, then pushes the current parameter values into an engine task before it
 * reads selection lists.
 */
package blackboard.platform.reporting.service.birt;

import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.service.impl.PluggableReportProvider;

import java.io.File;

import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportEngine;

public interface BirtReportProvider extends PluggableReportProvider
{
  public static final String PROVIDER_KEY = "BIRT";

  public abstract File getReportFile(ReportDefinition def);

  public abstract IReportEngine getEngine();

  /**
   * The prompt builder passes a null brand.
   */
  public abstract void setParameterValues(IEngineTask task, ReportParameters parameters, ReportBrand brand);
}
