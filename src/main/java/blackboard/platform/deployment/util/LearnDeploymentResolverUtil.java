/*
 * Resolves message variables in text for one instrument and, when one is given, one deployment.
 * The constructor registers deployment, instrument and system registry components on a base
 * resolver. Each resolve call first sets link values and optionally registers a response
 * component, then resolves twice and wraps any leftover variable tokens in a "bad" span. Preview
 * mode registers a component that returns placeholder response values and, for the duration of the
 * call, sets the deployment end date to the current time. A static method reports which variable
 * names a deployment supports, based on its type and its stored criteria.
 */
package blackboard.platform.deployment.util;

import blackboard.platform.common.instrument.AbstractInstrumentContextHandler;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Instrument;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.deployment.service.impl.DeploymentCriterionDAO;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.intl.JsResource;
import blackboard.util.StringUtil;
import blackboard.util.resolver.InstrumentResolver;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.SystemRegistryResolver;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util class used on deployment specific pages (where a deployment and possible a response exist) to resolve variables
 */
public class LearnDeploymentResolverUtil
{  
  /**
   * Constructor.  At least one of the parameters must not be null.
   */
  public LearnDeploymentResolverUtil(Instrument instrument, Deployment deployment)
  {   
    if(deployment != null)
    {
      _deployment = deployment;
    }
    else
    {
      _deployment = null;
    }

    // The instrument argument wins when given; otherwise it is looked up from the deployment, and
    // if both arguments are null the constructor throws before any resolver is built.
    if(instrument != null)
    {
      _instrument = instrument;
    }
    else if(_deployment == null)
    {
      throw new RuntimeException("Did not pass in a deployment or instrument.  " +
          "At least one of these is required.");
    }
    else  // use deployment to get instrument
    {
      _instrument = InstrumentUtils.getInstrumentforDeployment(_deployment);
    }
    
    _resolver = Resolver.getBaseResolver();
    
    if(_deployment != null)
    {    
      // The deployment component exists only when there is a deployment, so _deploymentResolver
      // stays null otherwise and resolveAllVariables must check it before use.
      _deploymentResolver = new DeploymentResolver(_deployment);
      _resolver.registerResolverComponent(_deploymentResolver);
    }
    
    _instrumentResolver = new InstrumentResolver(_instrument, null);
    _resolver.registerResolverComponent(_instrumentResolver);

    SystemRegistryResolver systemRegistryResolver = new SystemRegistryResolver();
    _resolver.registerResolverComponent(systemRegistryResolver);
  }

  /**
   * Link values and the deployment URL are pushed into the registered components before resolving,
   * because the link and URL variables read them during resolution.
   */
  public String resolveAllVariables(String strToResolve, String url, String instrumentLinkText, Response response)
  {
    _instrumentResolver.setDeploymentLinkValues(url, instrumentLinkText);

    if(_deploymentResolver != null)
    {
      _deploymentResolver.setDeploymentUrl(url);
    }
    
    if(response != null)
    {
      // A new ResponseResolver is built for the given response on every call that passes one; a
      // null response registers nothing new.
      setResponseResolver(response);
    }
    
    String resolved = _resolver.resolve(strToResolve, true);
    // The second pass resolves variables that only appear after the first pass, such as a variable
    // typed into a deployment or instrument name.
    resolved = _resolver.resolve(resolved, true);  // twice, in case user put in the variable
    resolved = checkForUnresolvedVariables(resolved);
    
    return resolved;
  }

  public String resolveAllVariablesForPreview(String strToResolve, String url, String instrumentLinkText)
  {
    // Every preview call registers a fresh preview component for the response variables.
    _responsePreviewResolver = new ResponsePreviewResolver();
    _resolver.registerResolverComponent(_responsePreviewResolver);
    
    // The real end date is saved, the current time is used while resolving, and the saved value is
    // written back afterwards, so the deployment object keeps its original end date after the call
    // returns.
    Calendar cal = null;
    if(_deployment != null)
    {      
      cal = _deployment.getEndDate();
      _deployment.setEndDate(Calendar.getInstance());
    }
    
    String msg = resolveAllVariables(strToResolve, url, instrumentLinkText, null);

    if(_deployment != null)
    {
      _deployment.setEndDate(cal);
    }
    
    return msg;
  }
  
  private void setResponseResolver(Response response)
  {
    _responseResolver = new ResponseResolver(response);
    _resolver.registerResolverComponent(_responseResolver);
  }

  /**
   * Gets all the supported variable names for this deployment
   * @param deployment the deployment to check
   * @return Set of supported variable names
   */
  public static Set<VariableName> getSupportedVariableNames(Deployment deployment)
  {    
    // add non-response variables
    EnumSet<VariableName> supportedVariableNames =
      EnumSet.of(VariableName.InstitutionName,
                 VariableName.InstrumentName,
                 VariableName.DeploymentName,
                 VariableName.DeploymentEndDate);

    // add course/org oriented variables
    if(deployment.isCourseDeployment() || deployment.isOrgDeployment())
    {
      supportedVariableNames.add(VariableName.CourseName);
      supportedVariableNames.add(VariableName.InstructorNames);

      // CourseOrgRole is added only for course or org deployments that carry a CourseRole or
      // OrgRole criterion; each check reloads the criteria from the DAO, so this can cost two
      // loads.
      if(deploymentHasCriteriaType(deployment, DeploymentCriterionType.CourseRole) ||
         deploymentHasCriteriaType(deployment, DeploymentCriterionType.OrgRole))
      {
        supportedVariableNames.add(VariableName.CourseOrgRole);
      }
    }
    else if(deployment.isUserDeployment())
    {
      // add institution role variables...
      if(deploymentHasCriteriaType(deployment, DeploymentCriterionType.PortalRole))
      {
        // User deployments get PortalRoles only with a PortalRole criterion; a deployment that is
        // neither course, org nor user gets just the four base names, and InstrumentLink and
        // DeploymentUrl are never returned here.
        supportedVariableNames.add(VariableName.PortalRoles);
      }
    }

    return supportedVariableNames;
  }
  
  /**
   * Loads every criterion for the deployment id and returns true at the first one whose reference
   * type matches; an empty list gives false.
   */
  private static boolean deploymentHasCriteriaType(Deployment deployment, DeploymentCriterionType targetCriteriaType)
  {
    DeploymentCriterionDAO deploymentCriterionDAO = DeploymentCriterionDAO.getInstance();
    List<DeploymentCriterion> deploymentCriteria = deploymentCriterionDAO.loadByDeploymentId(deployment.getId());
    
    for(DeploymentCriterion deploymentCriterion : deploymentCriteria)
    {
      if(deploymentCriterion.getReferenceType() == targetCriteriaType)
      {
        return true;
      }
    }
    
    return false;
  }

  private String checkForUnresolvedVariables(String previewString)
  {
    previewString = checkForUnresolvedVariables(previewString, MessageVariable.PREFIX, MessageVariable.SUFFIX);
    return checkForUnresolvedVariables(previewString, MessageVariable.OLD_PREFIX, MessageVariable.OLD_SUFFIX);
    
  }

  private String checkForUnresolvedVariables(String previewString, String prefix, String suffix)
  {
    // marks all remaining potential variables as unresolved, except the embedded file locators
    String regExp = Pattern.quote(prefix) + "(.*?)" + Pattern.quote(suffix);
    // The lazy group with DOTALL matches the shortest token between quoted delimiters, even across
    // line breaks; with prefix "[__", "[__foo__]" becomes BAD_VARIABLE_SPAN + "[__foo__]</span>".
    Pattern p = Pattern.compile(regExp, Pattern.DOTALL);
    Matcher m = p.matcher(previewString);
    StringBuffer sb = new StringBuffer();
    // quoteReplacement keeps any $ or backslash in the fixed parts literal, while $1 reinserts the
    // captured name.
    String replacement = Matcher.quoteReplacement(BAD_VARIABLE_SPAN + prefix) + "$1" + Matcher.quoteReplacement(suffix + "</span>");

    while (m.find())
    {
      // The three embedded-file locator tokens are skipped; since appendReplacement and appendTail
      // copy all text between replaced matches, a skipped token stays in the output unchanged.
      if(!StringUtil.isEqual(m.group(), "@X@EmbeddedFile.location@X@") &&
         !StringUtil.isEqual(m.group(), "@X@EmbeddedFile.cslocation@X@") &&
         !StringUtil.isEqual(m.group(), "@X@EmbeddedFile.requestUrlStub@X@"))
      {
        m.appendReplacement(sb, replacement);
      }
    }
    m.appendTail(sb);

    return sb.toString();
  }


  // used by resolver but not actual variable.
  public static final String BAD_VARIABLE_SPAN = "<span class=\"messageVariable bad\">";

  /**
   * Each constant's key is "component.method" for the resolver; for example "response.courseName"
   * reaches the "response" component with method courseName.
   */
  public enum VariableName implements MessageVariable
  {
    InstitutionName("system.register_name"),
    InstrumentName("instrument.name"),

    DeploymentName("deployment.name"),
    DeploymentEndDate("deployment.endDate"),

    PortalRoles("response.portalRoles"),

    CourseName("response.courseName"),
    CourseOrgRole("response.courseOrgRole"),
    InstructorNames("response.instructorNames"),

    InstrumentLink("instrument.link"),
    DeploymentUrl("deployment.deploymentUrl");

    private String _key;
    private VariableName(String key)
    {
      this._key = key;
    }

    public String vName()
    {
      return _key;
    }

    public String getLabel()
    {
      DeployableInstrument instrument = AbstractInstrumentContextHandler.getInstrumentFromContext();
      // The label key is built from the constant name, e.g. InstitutionName gives
      // "deployment.variable.InstitutionName.label", and is read from the bundle of the instrument
      // in the current context.
      String label = InstrumentUtils.getBundleString(instrument, "clp_instrument_core", "deployment.variable." + this.name() + ".label");
      return JsResource.encode(label);
    }
  }

  private final Instrument _instrument;
  private final Deployment _deployment;
  private final Resolver _resolver;
  /**
   * Replaced on each call that passes a response; the preview field below is replaced on each
   * preview call.
   */
  private ResponseResolver _responseResolver = null;
  private ResponsePreviewResolver _responsePreviewResolver = null;
  
  private InstrumentResolver _instrumentResolver;
  private DeploymentResolver _deploymentResolver;
}
