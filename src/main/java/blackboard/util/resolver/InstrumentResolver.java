package blackboard.util.resolver;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.Id;
import blackboard.platform.common.instrument.AbstractInstrumentContextHandler;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.DeploymentEntitlementType;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.deployment.service.internal.InstrumentKey;
import blackboard.platform.deployment.util.MessageDisplayUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

/**
 * Resolves instrument template variables from the instrument, its work context, and deployment
 * values set later through setters.
 */
public class InstrumentResolver implements ResolverComponent
{
  private String _instrumentType;
  private String _instrumentKey;
  private String _workContextIdStr;
  private String _deploymentId;
  private String _deploymentName;
  private String _deploymentUrl;
  private String _deploymentLinkText;

  /** 
   * The Instrument instance that we are going to resolve to.
   */
  private Instrument _instrument = null;

  /**
   * Initialize using an Instrument and its WorkContext ID
   * 
   * @param instrument The instrument that we are going to resolve to.
   * @param workContextId the WorkContext Id
   */
  public InstrumentResolver(Instrument instrument, Id workContextId)
  {
    _instrument = instrument;
    if( null != instrument )
    {
      _instrumentKey = instrument.getInstrumentKey();
      if( null != instrument.getInstrumentType() )
      {
        _instrumentType = instrument.getInstrumentType().getKey();
      }
    }
    if( null != workContextId )
      _workContextIdStr = workContextId.toExternalString();
  }

  /**
   * Initialize using an Instrument key and its WorkContext ID
   * This is used for resolving LTI links for Instruments
   *   
   * @param instrumentType instrument type
   * @param instrumentKey instrument key
   * @param workContextIdStr  The Course Id
   */
  public InstrumentResolver(String instrumentType, String instrumentKey, String workContextIdStr)
  {
    _instrumentType = instrumentType;
    _instrumentKey = instrumentKey;
    _workContextIdStr = workContextIdStr;
    
    // Only this constructor loads the instrument, and only when the context has none. If the
    // context already holds one, _instrument stays null, so name and link resolve to null.
    initializeContext();
  }

  
  /**
   * Returns the keys of this resolver. The keys, as returned by the method,
   * are the value used to match the template variables to the resolver
   *
   * @return The array of keys associated with this resolver
   */
  public String[] getKeys()
  {
    return new String[]{ "instrument" };
  }

  /**
   * The resolver will determine if the given template variable can be resolved.
   *
   * @param method The main method contained in the template variable
   * @param attributes The attributes contained in the template variable
   */
  public String resolve(String method, String[] attributes)
  {
    try
    {
      
      // Methods without a null check on _instrument return the stored fields even when no
      // instrument is loaded.
      if ("type".equalsIgnoreCase(method))
      {
        return _instrumentType;
      }
      else if ("entitlementName".equalsIgnoreCase(method))
      {
        return getEntitlementString();
      }
      else if ("key".equalsIgnoreCase(method))
      {
        return _instrumentKey;
      }
      else if ("work_context_id".equalsIgnoreCase(method))
      {
        return _workContextIdStr;
      }
      else if ("deployment_id".equalsIgnoreCase(method))
      {
        return _deploymentId;
      }
      else if ("deployment_name".equalsIgnoreCase(method))
      {
        return _deploymentName;
      }
      else if ("name".equalsIgnoreCase(method) && (null != _instrument))
      {
        return _instrument.getName();
      }
      else if ("link".equalsIgnoreCase(method) && (null != _instrument))
      {
        return MessageDisplayUtil.displayInstrumentLink(_deploymentLinkText, _deploymentUrl, false);
      }
      else if ("new_window_link".equalsIgnoreCase(method) && (null != _instrument))
      {
        return MessageDisplayUtil.displayInstrumentLink(_deploymentLinkText, _deploymentUrl, true);
      }
      else if("deployment_entitlement_uid".equals(method) || "submission_entitlement_uid".equals(method))
      {
        return getEntitlementUid(_instrument, method, attributes);
      }
    }
    catch(Exception e)
    {
      // Every failure, including IllegalArgumentException from getEntitlementUid, is rethrown
      // unchecked.
      throw new NestedRuntimeException(e);
    }
    
    return null;
  }

  /**
   * @return the deploymentId
   */
  public String getDeploymentId()
  {
    return _deploymentId;
  }

  /**
   * @param id the deploymentId to set
   */
  public void setDeploymentId(String id)
  {
    _deploymentId = id;
  }

  /**
   * @return the deployment name
   */
  public String getDeploymentName()
  {
    return _deploymentName;
  }

  /**
   * @param name the deployment name to set
   */
  public void setDeploymentName(String name)
  {
    _deploymentName = name;
  }

  /**
   * Set the deployment link's URL and link text
   * @param deploymentUrl The deployment URL
   * @param deploymentLinkText The deployment linkText
   */
  public void setDeploymentLinkValues(String deploymentUrl, String deploymentLinkText)
  {
    _deploymentUrl = deploymentUrl;
    // An empty link text defaults to the instrument's name, but only if an instrument has been
    // loaded. Otherwise the empty value is kept.
    if( StringUtil.isEmpty(deploymentLinkText) && null != _instrument)
    {
      _deploymentLinkText = _instrument.getName();
    }
    else
    {
      _deploymentLinkText = deploymentLinkText;
    }
  }

  private String getEntitlementString()
  {
    // map the instrument manager type to its entitlement name
    if( "blackboard.caliper.surveyInstrumentManager".equals(_instrumentType) )
    {
      return "survey";
    }
    
    if( "blackboard.caliper.evaluationPortfolioInstrumentManager".equals(_instrumentType) )
    {
      return "portfolio";
    }
    
    if( "blackboard.caliper.evidenceAreaInstrumentManager".equals(_instrumentType) )
    {
      return "evidence_area";
    }
    
    // Unmapped or null types give an empty string, not null.
    return "";
  }
  
  private String getEntitlementUid(Instrument instrument, String method, String[] attributes)
  {
    // Try to obtain the current instrument from the context
    if (instrument == null)
    {
      instrument = AbstractInstrumentContextHandler.getInstrumentFromContext();
    }
    
    // Exactly one non-empty attribute is required, naming a DeploymentEntitlementType constant.
    // valueOf throws for any other name.
    if(StringUtil.isEmpty(method) || attributes == null || attributes.length != 1 || StringUtil.isEmpty(attributes[0]) || instrument == null || !(instrument instanceof DeployableInstrument))
    {
      throw new IllegalArgumentException();
    }

    final DeploymentEntitlementType entType = DeploymentEntitlementType.valueOf(attributes[0]);

    switch(method)
    {
      case "deployment_entitlement_uid":
        return ((DeployableInstrument) instrument).getEntitlementUidForContextDeployment(entType);
      case "submission_entitlement_uid":
        return ((DeployableInstrument) instrument).getEntitlementUidForContextDeploymentSubmissions(entType);
    }

    // never happen
    throw new IllegalArgumentException();
  }

  private void initializeContext()
  {
    try
    {
      //if there is no instrument, set the instrument to the context
      if (AbstractInstrumentContextHandler.getInstrumentFromContext() == null)
      {
        // retrieve the instrument by instrumentKey and instrumentType
        _instrument = InstrumentUtils.getInstrument(new InstrumentKey(_instrumentType, _instrumentKey));
        if( _instrument != null )
        {
          // The cast assumes a loaded instrument is always a DeployableInstrument. Otherwise it
          // throws ClassCastException, which is caught and only logged.
          AbstractInstrumentContextHandler.setInstrument(ContextManagerFactory.getInstance().getContext(), (DeployableInstrument)_instrument);
        }
      }
    }
    catch(Exception e)
    {
      // Errors are only logged, so the resolver is still built with _instrument possibly null.
      LogServiceFactory.getInstance().logError(e.getMessage());
    }
  }
}
