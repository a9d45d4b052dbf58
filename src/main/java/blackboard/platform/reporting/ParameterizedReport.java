/*
 * Bundles a report definition with its parameters and a custom handler that shapes prompts and
 * validation. The constructor seeds the title, package and locale control values and tries to
 * learn the report type from the definition. getPrompts and getCascadingPrompts build prompts for
 * parameters that still need input. isExecutable runs validation and stores the errors for
 * getErrors. Every handler call goes through ParameterHandlerWrapper, which supplies default text
 * prompts and required-field checks. It also wraps prompts and errors so their labels, help text
 * and messages are translated through the package's common resource bundle whenever a key matches.
 */
package blackboard.platform.reporting;

import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.prompt.Prompt;
import blackboard.platform.reporting.prompt.PromptWrapper;
import blackboard.platform.reporting.prompt.impl.TextInputPrompt;
import blackboard.platform.reporting.prompt.validator.RequiredValidator;
import blackboard.platform.reporting.prompt.validator.ValidationError;
import blackboard.platform.reporting.service.ExtraPromptBuilder;
import blackboard.platform.reporting.service.ParameterHandler;
import blackboard.platform.reporting.service.ParameterValidator;
import blackboard.platform.reporting.service.PromptBuilder;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;
import blackboard.platform.reporting.service.impl.ReportDefinitionType;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Collects and encapsulates a ReportDefinition and the parameters for execution.
 * 
 */
public class ParameterizedReport
{
  private ReportDefinition _reportDef = null;
  private ReportParameters _parameters = null;
  /**
   * Stays PDF unless setFormat is given a non-null format.
   */
  private Report.Format _format = Report.Format.PDF;
  private ReportBrand _brand = null;
  private ParameterHandlerWrapper _handlerWrapper = null;
  private ResourceBundle _commonBundle = null;
  private List<ValidationError> _errors = null;
  private String _servletPath = null;
  /**
   * Set from the definition's types at construction, but setRequestData overwrites it with the
   * report_type request parameter, which may be null.
   */
  private String _reportType = null;
  private String _requestURL = null;
  private String _serverName = null;

  public ParameterizedReport(ReportDefinition reportDef, ReportParameters parameters, ParameterHandler customHandler)  
  {
    _reportDef = reportDef;
    _parameters = parameters;
    _handlerWrapper = new ParameterHandlerWrapper(customHandler);
    ReportPackage pkg = ReportPackageManagerFactory.getInstance().getPackage(_reportDef.getPackageName());
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The bundle is resolved once for the current locale; bundleLookup uses it to translate keys.
    _commonBundle = pkg.getCommonBundle(locale.getLocaleObject());
    // These control values are written into the shared parameters before any prompt is built.
    _parameters.setValue("param#report#title", reportDef.getTitle());
    _parameters.setValue("control#package#name", reportDef.getPackageName());
    _parameters.setValue("control#locale#name", LocaleManagerFactory.getInstance().getLocale().getLocaleObject().toString());

    try
    {
      List<ReportDefinitionType> types = ReportDefinitionDbLoader.Default.getInstance().loadReportTypeByReportDefinition(reportDef);
      if (types != null) {
          // Only a single, unambiguous type is used. No types leaves the report type null, and
          // more than one logs a warning instead, so two defined types also give no report type.
          if (types.size() == 1) {
              _reportType = types.get(0).getName();      
          }
          else if (types.size() > 1)
          {
              LogServiceFactory.getInstance().getDefaultLog().logWarning("Unable to determine reportType for reportDef " + reportDef.getId() + " because there are " + types.size() + " report_def_types defined");
          }
      }
    }
    catch (PersistenceException e)
    {
      // A load failure is logged rather than thrown, so construction still succeeds without a
      // report type.
      LogServiceFactory.getInstance().getDefaultLog().logWarning("Error setting reportType for reportDef " + reportDef.getId(), e);
    }
  }

  
  /**
   * @return the reportDef
   */
  public ReportDefinition getReportDefinition()
  {
    return _reportDef;
  }
  /**
   * @return the parameters
   */
  public ReportParameters getParameters()
  {
    return _parameters;
  }
  /**
   * @return the format
   */
  public Report.Format getFormat()
  {
    return _format;
  }

  /**
   * @param format the format to set
   */
  public void setFormat(Report.Format format)
  {
    // A null format is ignored and the current format is kept.
    if(format != null)
      _format = format;
  }
  
  public ReportBrand getBrand()
  {
    return _brand;
  }

  /**
   * @param brand the brand to set
   */
  public void setBrand(ReportBrand brand)
  {
    _brand = brand;
    // brand must not be null: its header and footer images and alt texts are copied into the
    // branding parameters right away.
    _parameters.setValue(Parameters.Branding.HeaderImage.getParamName(), brand.getHeaderImageURI());
    _parameters.setValue(Parameters.Branding.HeaderImageAltText.getParamName(), brand.getHeaderAltText());
    _parameters.setValue(Parameters.Branding.FooterImage.getParamName(), brand.getFooterImageURI());
    _parameters.setValue(Parameters.Branding.FooterImageAltText.getParamName(), brand.getFooterAltText());
  }

  public void setRequestData(HttpServletRequest request)
  {
    _servletPath = request.getServletPath();
    _requestURL = request.getRequestURL().toString();
    // getRequestURL returns the URL without its query string, so only course_id and nav_bridge are
    // added back onto it.
    if(request.getParameter("course_id") != null)
    {
      _requestURL = UrlUtil.addParameterToUrl(_requestURL, "course_id", request.getParameter("course_id"), false);
    }
    if(request.getParameter("nav_bridge") != null)
    {
      _requestURL = UrlUtil.addParameterToUrl(_requestURL, "nav_bridge", request.getParameter("nav_bridge"), false);
    }
    // Overwrites any report type found by the constructor, and sets it to null when the request
    // has no report_type.
    _reportType = request.getParameter("report_type");
    _serverName = request.getServerName();
  }
  
  public String getServletPath()
  {
    return _servletPath;
  }

  public String getReportType() {
      return _reportType;
  }

  public String getServerName() {
      return _serverName;
  }

  
  
  public List<Prompt> getPrompts()
  {
    List<Prompt> list = new LinkedList<Prompt>();
    
    if(_parameters != null)
    {
      
      Iterator<String> i = _parameters.iterator();
      while(i.hasNext())
      {
        String paramName = i.next();

        //Don't produce a prompt for pre-set or hidden parameters
        if((_parameters.hasValue(paramName) && !_parameters.isUserProvided(paramName)) ||
            !Parameters.shouldRenderAsPrompt(paramName))
        {
          continue;
        }
        
        // A prompt built by the handler takes precedence; otherwise the wrapper falls back to a
        // text input prompt.
        Prompt p = _handlerWrapper.getPrompt(_parameters.getInfo(paramName), _parameters, _reportDef);
        list.add(p);
      }      
    }
    
    //Add any extra prompts
    List<Prompt> extras = _handlerWrapper.getExtraPrompts();
    if(extras != null && extras.size() > 0)
    {
      // Before-prompts are inserted at an advancing index so they keep their own order at the top:
      // extras A and B marked Before give A, B, then the parameter prompts. After-prompts are
      // appended at the end.
      int topInsertIndex = 0; 
      for(Prompt p : extras)
      {
        // Reached only when extras is non-empty, which happens only when the delegate is an
        // ExtraPromptBuilder, as the cast in getRenderOrder requires.
        ExtraPromptBuilder.Order order = _handlerWrapper.getRenderOrder(p.getName());
        if(order == ExtraPromptBuilder.Order.Before)
        {
          list.add(topInsertIndex++, p);
        }
        else if(order == ExtraPromptBuilder.Order.After)
        {
          list.add(p);
        }
        else
        {
          // Any order other than Before or After, including null, aborts building the list.
          throw new RuntimeException("Unrecognized order value encountered");
        }
      }      
    }
    return list;
  }

  /**
	 * Gets the prompts for the given child cascading parameter names
	 * 
	 * @param childCascadingPrompts
	 *            names of the child cascading parameters
	 * @param knownValues
	 *            values already known for the cascading parameter group, may be null
	 */
  public List<Prompt> getCascadingPrompts(String [] childCascadingPrompts, String [] knownValues)
  {
    List<Prompt> list = new LinkedList<Prompt>();
    // childCascadingPrompts must not be null; only parameters named in it get prompts.
    List<String> childCascadingPromptsList = Arrays.asList(childCascadingPrompts);
    
    boolean knownValuesSet = false;
    if(_parameters != null)
    {
      
      Iterator<String> i = _parameters.iterator();
      while(i.hasNext())
      {
        String paramName = i.next();
        
        //Don't produce a prompt for pre-set or hidden parameters
        //And only produce prompts for the given child cascading params
        if((_parameters.hasValue(paramName) && !_parameters.isUserProvided(paramName)) ||
            (!Parameters.shouldRenderAsPrompt(paramName) || !childCascadingPromptsList.contains(paramName)))
        {
          continue;
        }
        
        ParameterInfo info = _parameters.getInfo(paramName);
        
        // Known values are applied once, to the group of the first matching parameter, before its
        // prompt is built, so that prompt and every later one are built after the values are set.
        if(knownValues != null && !knownValuesSet)
        {
          knownValuesSet = true;
          _parameters.setCascadingParamValues(info.getCascadingParamGrpName(), knownValues);
        }
        
        Prompt p = _handlerWrapper.getPrompt(_parameters.getInfo(paramName), _parameters, _reportDef);
        list.add(p);
      }      
    }
    
    return list;
  }
  
  public boolean isExecutable()
  {
    //Do validation
    _errors = _handlerWrapper.validateParameters(_parameters);
    
    // Validation runs again on every call, and its result replaces the previous errors. The
    // wrapper never returns null, so an empty list means the report is executable.
    if(_errors != null && _errors.size() > 0)
      return false;
    else
      return true;
  }
  
  public List<ValidationError> getErrors()
  {
    return _errors;
  }
  
  /**
   * Translates a key through the common bundle. An empty key, or one the bundle does not contain,
   * comes back unchanged, so literal text passes through as it is.
   */
  private String bundleLookup(String key)
  {
    try
    {
      if(StringUtil.notEmpty(key))
      {
        key = _commonBundle.getString(key);
      }
    }
    catch(MissingResourceException mre)
    {//Do nothing
    }
    return key;
  }
  
  public String getRequestURL(){
      return _requestURL;
  }
  
  /**
   * Adapts the optional custom handler. Every method here tolerates a null delegate except
   * getRenderOrder, which needs a delegate that is an ExtraPromptBuilder.
   */
  private class ParameterHandlerWrapper implements ExtraPromptBuilder, ParameterValidator
  {
    private final ParameterHandler _delegate;
    
    public ParameterHandlerWrapper(ParameterHandler delegate)
    {
      _delegate = delegate;
    }


    /* (non-Javadoc)
     * @see blackboard.platform.reporting.service.ParameterHandler#setParameters(blackboard.platform.reporting.ReportParameters, java.util.Map)
     */
    public void setParameters(ReportParameters parameters, Map<String, Object> values)
    {
      if(_delegate != null)
        _delegate.setParameters(parameters, values);
    }
    
    /**
       * Enforces the following business-rules:
       * <ul>
       * <li>Is the parameter required?</li>
       * </ul>
       * If any required parameters are null, automatic validation errors will
       * be returned.
       *  
       * @return A list of {@link ValidationError} objects.  If no errors, returns an empty list (not null)
       */
    public List<ValidationError> validateParameters(ReportParameters parameters)
    {
      List<ValidationError> list = new ArrayList<ValidationError>();
      
      if(parameters != null)
      {
        // Required-field errors come first, followed by any errors the delegate reports; each one
        // is wrapped so its name and message are translated.
        List<ValidationError> errors = RequiredValidator.getInstance().validateParameters(parameters);
        if(errors != null)
        {
          for(ValidationError error : errors)
          {
            list.add(new BundleLookupValidationError(error));
          }
        }
        
        if(_delegate != null && _delegate instanceof ParameterValidator)
        {
          errors = ((ParameterValidator)_delegate).validateParameters(parameters);
          if(errors != null)
          {
            for(ValidationError error : errors)
            {
              list.add(new BundleLookupValidationError(error));
            }
          }
        }
      }
      return list;
    }

    /* (non-Javadoc)
     * @see blackboard.platform.reporting.service.PromptBuilder#getPrompt(blackboard.platform.reporting.ParameterInfo, blackboard.platform.reporting.ReportParameters, blackboard.platform.reporting.ReportDefinition)
     */
    public Prompt getPrompt(ParameterInfo info, ReportParameters parameters, ReportDefinition def)
    {
      Prompt p = null;
      if(_delegate != null && _delegate instanceof PromptBuilder)
      {
        p = ((PromptBuilder)_delegate).getPrompt(info, parameters, def);
      }
      
      if(p == null) //Delegate did not handle this prompt
      {
        // The default prompt is a text input prefilled with the parameter's current value.
        p = new TextInputPrompt(info, parameters.getValue(info.getName()), def.getId());
      }
      
      //Wrap the retrieved prompt
      return new BundleLookupPromptWrapper(p);
    }


    /* (non-Javadoc)
     * @see blackboard.platform.reporting.service.ExtraPromptBuilder#getExtraPrompts()
     */
    public List<Prompt> getExtraPrompts()
    {
      List<Prompt> list = new ArrayList<Prompt>();
      if(_delegate instanceof ExtraPromptBuilder)
      {
        List<Prompt> prompts = ((ExtraPromptBuilder)_delegate).getExtraPrompts();
        if(prompts != null)
        {
          for(Prompt prompt : prompts)
          {
            list.add(new BundleLookupPromptWrapper(prompt));
          }          
        }
      }
      return list;
    }


    /* (non-Javadoc)
     * @see blackboard.platform.reporting.service.ExtraPromptBuilder#getRenderOrder()
     */
    public Order getRenderOrder(String name)
    {
      return ((ExtraPromptBuilder)_delegate).getRenderOrder(name);
    }
    
    
  }
  
  private class BundleLookupPromptWrapper extends PromptWrapper
  {
    /**
     * @param delegate
     */
    public BundleLookupPromptWrapper(Prompt delegate)
    {
      super(delegate);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.reporting.prompt.PromptWrapper#getLabel()
     */
    public String getLabel()
    {
      return bundleLookup(super.getLabel());
    }

    /* (non-Javadoc)
     * @see blackboard.platform.reporting.prompt.PromptWrapper#getHelpText()
     */
    public String getHelpText()
    {
      return bundleLookup(super.getHelpText());
    }    
    
  }
  
  private class BundleLookupValidationError implements ValidationError
  {
    ValidationError _delegate = null;
    
    public BundleLookupValidationError(ValidationError delegate)
    {
      _delegate = delegate;
    }
        

    /* (non-Javadoc)
     * @see blackboard.platform.reporting.prompt.validator.ValidationError#getParameterName()
     */
    public String getParameterName()
    {
      // The parameter name also goes through the bundle, so a name that matches a bundle key is
      // shown translated.
      return bundleLookup( _delegate.getParameterName());
    }

    /* (non-Javadoc)
     * @see blackboard.platform.reporting.prompt.validator.ValidationError#getErrorMessage()
     */
    public String getErrorMessage()
    {
      return bundleLookup( _delegate.getErrorMessage());
    }    
  }
}
