/*
 * Builds the input prompt shown for one report parameter. getPrompt runs createBirtPrompt in a
 * privileged block and turns any failure into a RuntimeException carrying the root cause.
 * createBirtPrompt first asks each PromptBuilder registered at the custom prompt extension point
 * and returns the first non-null prompt. Only when none answers does it open the report's BIRT
 * design through the BirtReportProvider and read the named parameter's definition. The parameter's
 * control type then picks a text, date, course, select, radio or checkbox prompt, and cascading
 * selects also store a chosen value back into the parameters.
 */
package blackboard.platform.reporting.service.birt;

import blackboard.db.ConnectionManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.impl.CheckboxPrompt;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.prompt.impl.SelectCourseIdPrompt;
import blackboard.platform.reporting.prompt.impl.SimpleRadioPrompt;
import blackboard.platform.reporting.prompt.impl.SimpleSelectPrompt;
import blackboard.platform.reporting.prompt.impl.TextInputPrompt;
import blackboard.platform.reporting.service.PromptBuilder;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.reporting.service.impl.ChoiceMap;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;

public class BirtPromptBuilder implements PromptBuilder
{
  public BirtPromptBuilder()
  {
  }

  /**
   * Runs the lookup with this code's own permissions rather than those of the caller, so engine
   * and report file access do not depend on the calling stack.
   */
  public Prompt getPrompt(final ParameterInfo info, final ReportParameters parameters, final ReportDefinition def)
  {
    return (Prompt)AccessController.doPrivileged(new PrivilegedAction<Object>() {

      public Object run()
      {
        try
        {
          return BirtPromptBuilder.createBirtPrompt(info, parameters, def);
        }
        catch(Exception exception)
        {
          // Every exception, a ReportingException included, reaches the caller as a
          // RuntimeException that holds only the root cause.
          throw new RuntimeException(ExceptionUtil.getRootCause(exception));
        }
      }
      
    });
  }

  private static final Prompt createBirtPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def)
  {
    try
    {
      // Each registered extension is cast to PromptBuilder, so an extension of any other type
      // fails the cast.
      Collection plugins = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.customReportPrompt");
      Iterator it = plugins.iterator();
      // Builders are asked in the order the registry's collection yields them, and the first
      // non-null prompt wins.
      do
      {
        if(!it.hasNext())
        {
          break;
        }
        PromptBuilder promptBuilder = (PromptBuilder)it.next();
        Prompt prompt = promptBuilder.getPrompt(info, parameters, def);
        if(prompt != null)
        {
          return prompt;
        }
      } while(true);
      ReportProvider provider = ReportProviderServiceFactory.getInstance().getProvider(def.getProvider());
      // The cast requires the definition's provider to be a BirtReportProvider; any other provider
      // fails here with a ClassCastException.
      BirtReportProvider birtReportProvider = (BirtReportProvider)provider;
      IReportEngine reportEngine = birtReportProvider.getEngine();
      File f = birtReportProvider.getReportFile(def);
      IReportRunnable report = reportEngine.openReportDesign(f.getAbsolutePath());
      IGetParameterDefinitionTask parameterDefTask = reportEngine.createGetParameterDefinitionTask(report);
      // The same BbUtil is stored under two keys, so scripts in the design can reach it by either
      // name, and lc_string carries the current locale's string.
      Map appContext = new HashMap();
      BbLocale lcLocale = LocaleManagerFactory.getInstance().getLocale();
      BbUtil bbUtil = new BbUtil(lcLocale, null, null);
      appContext.put("BbUtil", bbUtil);
      appContext.put("bbUtil", bbUtil);
      appContext.put("lc_string", lcLocale.getLocale());
      parameterDefTask.setAppContext(appContext);
      parameterDefTask.setLocale(lcLocale.getLocaleObject());
      try
      {
        // A definition that is not scalar, null included, gives no prompt.
        IParameterDefnBase parameterDefn = parameterDefTask.getParameterDefn(info.getName());
        if(!(parameterDefn instanceof IScalarParameterDefn))
        {
          return null;
        }
        IScalarParameterDefn theParam = (IScalarParameterDefn)parameterDefn;
        // Control types not handled below leave the switch and return null once the finally block
        // has run.
        switch(theParam.getControlType())
        {
        case 0: // '\0'
          // This parameter name, matched ignoring case, gets a course picker instead of a text
          // box, and the picker switches to organizations when any report type of the definition
          // is an organization report.
          if(theParam.getName().equalsIgnoreCase("param#select#course#id"))
          {
            SelectCourseIdPrompt selectCourse = new SelectCourseIdPrompt(info, def.getId());
            selectCourse.setForOrganization(definitionIsForOrganizationReport(def));
            return selectCourse;
          }
          // Data type 7 gets a date picker; every other data type gets a text box filled with the
          // design's default value.
          if(theParam.getDataType() == 7)
          {
            // Subtracting one from Calendar field 5 moves the default back a day, so a prompt
            // built at noon on the 10th defaults to noon on the 9th; other date parameters default
            // to now.
            if(theParam.getName().equalsIgnoreCase("param#min#timestamp"))
            {
              java.util.Date startDate = new java.util.Date();
              Calendar cal = Calendar.getInstance();
              cal.setTime(startDate);
              cal.add(5, -1);
              DatePickerPrompt datePickerPrompt = new DatePickerPrompt(info, cal.getTime(), def.getId());
              return datePickerPrompt;
            } else
            {
              DatePickerPrompt datePickerPrompt = new DatePickerPrompt(info, new java.util.Date(), def.getId());
              return datePickerPrompt;
            }
          } else
          {
            return new TextInputPrompt(info, parameterDefTask.getDefaultValue(theParam), def.getId());
          }

        case 1: // '\001'
          // The values collected so far are applied to the task before its selection list is read.
          birtReportProvider.setParameterValues(parameterDefTask, parameters, null);
          Collection collection = new ArrayList();
          Object paramValue = parameters.getValue(info.getName());
          // A plain list is read by parameter name; a cascading list is read for the whole group,
          // filtered by the group's values stored so far.
          if(!info.isCascadingParam())
          {
            for(Iterator choiceIt = parameterDefTask.getSelectionList(info.getName()).iterator(); choiceIt.hasNext();)
            {
              collection.add((IParameterSelectionChoice)choiceIt.next());
            }

          } else
          {
            for(Iterator choiceIt = parameterDefTask.getSelectionListForCascadingGroup(info.getCascadingParamGrpName(), parameters.getCascadingParamValues(info.getCascadingParamGrpName())).iterator(); choiceIt.hasNext();)
            {
              collection.add((IParameterSelectionChoice)choiceIt.next());
            }

            // For a cascading group, a stored value is kept when it matches a choice or is empty;
            // otherwise the group takes the first choice, so the next level of the
            // cascade has a value.
            if(collection != null && collection.size() > 0)
            {
              boolean isValueSet = false;
              if(paramValue != null)
              {
                // keep the current value for the group when it is one of the choices or empty
                for(Iterator choiceIt = collection.iterator(); choiceIt.hasNext();)
                {
                  IParameterSelectionChoice dependentparamCheckObj = (IParameterSelectionChoice)choiceIt.next();
                  // Choices are compared by string form, and a stored value whose string form is
                  // empty is kept whatever the choices are.
                  if(String.valueOf(dependentparamCheckObj.getValue()).equals(String.valueOf(paramValue)) || StringUtil.isEmpty(String.valueOf(paramValue)))
                  {
                    parameters.addCascadingParamValue(info.getCascadingParamGrpName(), String.valueOf(paramValue));
                    isValueSet = true;
                    break;
                  }
                }

              }
              if(!isValueSet)
              {
                // With choices A and B and a stored value C, or no stored value, A is stored for
                // the group.
                parameters.addCascadingParamValue(info.getCascadingParamGrpName(), String.valueOf(((IParameterSelectionChoice)collection.iterator().next()).getValue()));
              }
            }
          }
          return new SimpleSelectPrompt(info, new ChoiceMap(collection), def.getId());

        case 2: // '\002'
          // Radio lists read the selection list directly and store nothing back for cascading
          // groups.
          birtReportProvider.setParameterValues(parameterDefTask, parameters, null);
          SimpleRadioPrompt simpleRadioPrompt = new SimpleRadioPrompt(info, new ChoiceMap(parameterDefTask.getSelectionList(info.getName())), def.getId());
          return simpleRadioPrompt;

        case 3: // '\003'
          Object defaultVal = parameterDefTask.getDefaultValue(theParam);
          // The box starts checked only when the design default is Boolean true; a null default
          // leaves it unchecked.
          return new CheckboxPrompt(info, defaultVal != null && ((Boolean)defaultVal).booleanValue(), def.getId());
        }
      }
      finally
      {
        // The task is closed and leftover connections are cleaned on every exit, including a
        // thrown exception.
        parameterDefTask.close();
        ConnectionManager.getDefaultInstance().cleanUnreleasedConnections();
      }
      return null;
    }
    catch(ReportingException e)
    {
      // A ReportingException is rethrown unchanged, while engine failures are wrapped in a
      // ReportingException.
      throw e;
    }
    catch(EngineException err)
    {
      throw new ReportingException(err);
    }
  }

  /**
   * Intentionally empty: the values are not copied into the parameters here.
   */
  public void setParameters(ReportParameters parameters, Map values)
  {
  }

  /**
   * Returns true as soon as any report type linked to the definition is an organization report. A
   * failed load is logged and gives false, so a course picker is shown, and an empty type list
   * also gives false.
   */
  private static boolean definitionIsForOrganizationReport(ReportDefinition reportDef)
  {
    List list;
    try
    {
      ReportDefinitionDbLoader rdl = ReportDefinitionDbLoader.Default.getInstance();
      list = rdl.loadReportTypeByReportDefinition(reportDef);
    }
    catch(PersistenceException e)
    {
      LogServiceFactory.getInstance().logError((new StringBuilder()).append("Failed to determine report type to decide between a course or org picker for ").append(reportDef.getName()).append(" - defaulting to course").toString(), e);
      return false;
    }
    if(CollectionUtils.notEmpty(list))
    {
      for(Iterator typeIt = list.iterator(); typeIt.hasNext();)
      {
        ReportDefinitionType rdt = (ReportDefinitionType)typeIt.next();
        ReportType rt = ReportTypeManagerFactory.getInstance().getReportType(rdt.getName());
        if(rt.isLsOrgReport())
          return true;
      }

      return false;
    } else
    {
      return false;
    }
  }

  private static final String CUSTOM_PROMPT_EXTENSION_POINT = "blackboard.platform.customReportPrompt";
}
