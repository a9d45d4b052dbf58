/*
 * Substitutes message variables into deployment and instrument text, in either of two token
 * syntaxes: [__name__] or @X@name@X@. Each constructor picks one of two modes. When the instrument
 * or deployment has a valid work context id, it builds a Resolver from deployment, instrument and
 * custom components. Otherwise it hands all work to LearnDeploymentResolverUtil. Every public
 * resolve method checks that helper first. On the Resolver path it fills in the URL and link text,
 * resolves twice, handles the affiliation owner, turns unresolved links into underlined text, and
 * wraps leftover tokens in BAD_VARIABLE_SPAN.
 */
package blackboard.platform.deployment.util;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.service.impl.InstrumentUtils;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;
import blackboard.util.resolver.InstrumentResolver;
import blackboard.util.resolver.Resolver;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableContext
{
    private DeployableInstrument _instrument;
    private Deployment _deployment; // is null for the preview case

    private DeploymentResolver _deploymentResolver;
    private InstrumentResolver _instrumentResolver;

    /**
     * Opening tag only; checkForUnresolvedVariables appends the closing "</span>" after the token
     * it wraps.
     */
    public static final String BAD_VARIABLE_SPAN = "<span class=\"messageVariable bad\">";

    /**
     * Stays null whenever _learnDeploymentResolverUtil is set, so the two modes never mix.
     */
    private Resolver _resolver;

    // for deployment to learn courses only
    private LearnDeploymentResolverUtil _learnDeploymentResolverUtil = null;


    /**
     * With an instrument found, the decision rests on its work context id; without one, it rests
     * on the deployment's context id. Either valid branch calls deployment.getContextId(), so
     * deployment must be non-null there.
     */
    public VariableContext(Deployment deployment)
    {
        _instrument = InstrumentUtils.getInstrumentforDeployment(deployment);

        // Context can be null for learn courses, don't process CP deployments if there is no context
        if ((_instrument != null && Id.isValidPkId(_instrument.getWorkContextId())) ||
            (_instrument == null && Id.isValidPkId(deployment.getContextId())))
        {
            _deployment = deployment;
            _deploymentResolver = new DeploymentResolver(deployment);
            _instrumentResolver = new InstrumentResolver(_instrument, deployment.getContextId());

            _resolver = Resolver.getBaseResolver();
            _resolver.registerResolverComponent(_deploymentResolver);
            _resolver.registerResolverComponent(_instrumentResolver);

            // The custom component is registered after the deployment and instrument components.
            addCustomResolver();
        }
        else
        {
            // deploying to a Learn course
            _learnDeploymentResolverUtil = new LearnDeploymentResolverUtil(null, deployment);
        }
    }

    /**
     * Preview without a deployment: only instrument and custom components are registered. The
     * instrument must be non-null because its work context id is read unconditionally.
     */
    public VariableContext(DeployableInstrument instrument)
    {
        if (Id.isValidPkId(instrument.getWorkContextId()))
        {
            _instrument = instrument;
            _deployment = null;
            _deploymentResolver = null;
            _instrumentResolver = new InstrumentResolver(_instrument, null);

            _resolver = Resolver.getBaseResolver();
            _resolver.registerResolverComponent(_instrumentResolver);

            addCustomResolver();
        }
        else
        {
            // previewing for a Learn course
            _learnDeploymentResolverUtil = new LearnDeploymentResolverUtil(instrument, null);
        }
    }

    /**
     * Always selects the Resolver path, with an instrument resolver and a custom resolver that
     * both receive a null instrument.
     */
    public VariableContext()
    {
        _instrument = null;
        _deployment = null;
        _deploymentResolver = null;
        _instrumentResolver = new InstrumentResolver(null, null);

        _resolver = Resolver.getBaseResolver();
        _resolver.registerResolverComponent(_instrumentResolver);

        addCustomResolver();
    }

    /**
     * The mode depends only on the instrument's work context id; the deployment's context id is
     * read in the valid branch, so deployment must be non-null there.
     */
    public VariableContext(Deployment deployment, DeployableInstrument instrument)
    {
        if(Id.isValidPkId(instrument.getWorkContextId()))
        {
            _instrument = instrument;
            _deployment = deployment;
            _deploymentResolver = new DeploymentResolver(deployment);
            _instrumentResolver = new InstrumentResolver(_instrument, deployment.getContextId());

            _resolver = Resolver.getBaseResolver();
            _resolver.registerResolverComponent(_deploymentResolver);
            _resolver.registerResolverComponent(_instrumentResolver);

            addCustomResolver();
        }
        else
        {
            // deploying or previewing deployment to a Learn course
            _learnDeploymentResolverUtil = new LearnDeploymentResolverUtil(instrument, deployment);
        }
    }

    private void addCustomResolver()
    {
        CustomInstrumentResolver customInstrumentResolver = new CustomInstrumentResolver(_instrument);
        _resolver.registerResolverComponent(customInstrumentResolver);
    }

    /**
     * Used when a URL and response are available, so anchors are not disabled here. Leftover
     * tokens are still marked as bad.
     */
    public String resolveAllVariables(String strToResolve, String url, String instrumentLinkText,
                                        Response response)
    {
        String resolved;

        if (_learnDeploymentResolverUtil == null)
        {
            resolved = resolveAllVariables(strToResolve, url, instrumentLinkText, response, false);
            resolved = checkForUnresolvedVariables(resolved);
        }
        else
        {
            resolved = _learnDeploymentResolverUtil.resolveAllVariables(strToResolve, url, instrumentLinkText, response);
        }

        return resolved;
    }

    /**
     * With no URL, any anchor whose href is still the deployment-url or instrument-link token is
     * rewritten to underlined text. This runs before the unresolved check, which would otherwise
     * wrap the href token and stop the anchor pattern from matching.
     */
    public String resolveAllVariables(String strToResolve, String instrumentLinkText)
    {
        String resolved;

        if (_learnDeploymentResolverUtil == null)
        {
            resolved = resolveAllVariables(strToResolve, null, instrumentLinkText, null, false);
            resolved = disableUnresolvedLink(resolved);
            resolved = checkForUnresolvedVariables(resolved);
        }
        else
        {
            resolved = _learnDeploymentResolverUtil.resolveAllVariables(strToResolve, null, instrumentLinkText, null);
        }

        return resolved;
    }

    /**
     * Preview order matters. The deployment name is replaced by a placeholder before resolving,
     * but only when no deployment exists. Affiliation is skipped during resolving (true) and
     * replaced by preview text afterwards. Only then are remaining tokens marked.
     */
    public String resolveVariablesForPreview(String strToResolve, String instrumentLinkText)
    {
        String resolved;

        if (_learnDeploymentResolverUtil == null)
        {
            resolved = strToResolve;

            if (_deployment == null)
                resolved = resolveDeploymentNameForPreview(resolved);

            resolved = resolveAllVariables(resolved, null, instrumentLinkText, null, true);
            resolved = disableUnresolvedLink(resolved);
            resolved = resolveAffiliationOwnerForPreview(resolved);
            resolved = checkForUnresolvedVariables(resolved);
        }
        else
        {
            resolved = _learnDeploymentResolverUtil.resolveAllVariablesForPreview(strToResolve, null, instrumentLinkText);
        }

        return resolved;
    }

    /**
     * URL and link text are stored on the resolver components before resolving and remain set for
     * later calls. The second pass resolves tokens that appear inside values produced by the
     * first; tokens nested deeper than that stay unresolved.
     */
    public String resolveAllVariables(String strToResolve, String url, String instrumentLinkText,
                                        Response response, boolean skipAffiliationVariables)
    {
        String resolvedStr;

        if (_learnDeploymentResolverUtil == null)
        {
            if (_deploymentResolver != null)
                _deploymentResolver.setDeploymentUrl(url);

            if (_instrumentResolver != null)
                _instrumentResolver.setDeploymentLinkValues(url, instrumentLinkText);

            resolvedStr = _resolver.resolve(strToResolve, true);
            // resolve embedded variables
            resolvedStr = _resolver.resolve(resolvedStr, true);
            if (!skipAffiliationVariables)
                resolvedStr = resolveAffiliationOwner(resolvedStr, response);
        }
        else
        {
            resolvedStr = _learnDeploymentResolverUtil.resolveAllVariables(strToResolve, url, instrumentLinkText, response);
        }

        return resolvedStr;
    }

    private String disableUnresolvedLink(String resolved)
    {
        // Deployment URL anchors are handled first, then instrument-link anchors.
        String result = disableUnresolvedLink(resolved, VariableName.DeploymentUrl.vName());
        return disableUnresolvedLink(result, VariableName.InstrumentLink.vName());
    }

    // Replaces link tags for unresolved <a> with deployment-url or instrument-link variables
    // with underline tags.
    // Samples:
    // <a href="@X@deployment.deploymentUrl@X@">Link Text</a> -> <u>Link Text</u>
    // <a href="[__instrument.link__]">Link Text</a> -> <u>Link Text</u>
    private String disableUnresolvedLink(String resolved, String variableName)
    {
        // The regex must match the whole string. Because group 1 is greedy with DOTALL, only the
        // last qualifying anchor is rewritten per call. Link text may not contain '<'. Example:
        // <p><a href="[__instrument.link__]">Go</a></p> gives groups "<p>", "Go" and "</p>", so
        // the result is <p><u>Go</u></p>.
        String patternStr = String.format("(.*)<a href=\"(@X@|\\[__)%s(__\\]|@X@)\">([^<]*)</a>(.*)", variableName);
        Pattern pattern = Pattern.compile(patternStr,  Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher matcher = pattern.matcher(resolved);

        if (!matcher.matches())
        {
            return resolved;
        }

        String result;
        result = matcher.group(1) + "<u>" + matcher.group(4) + "</u>" + matcher.group(5);

        return result;
    }


    private String checkForUnresolvedVariables(String previewString)
    {
        // Bracket-style tokens are wrapped first, then old-style @X@ tokens.
        previewString = checkForUnresolvedVariables(previewString, "[__", "__]");
        previewString = checkForUnresolvedVariables(previewString, "@X@", "@X@");
        return previewString;
    }

    private String checkForUnresolvedVariables(String previewString, String prefix, String suffix)
    {
        // The reluctant group pairs each prefix with the nearest following suffix. For @X@ the
        // same marker opens and closes a token, so "@X@a@X@ @X@b@X@" yields two tokens, not one.
        String regExp = Pattern.quote(prefix) + "(.*?)" + Pattern.quote(suffix);
        Pattern pattern = Pattern.compile(regExp, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(previewString);
        StringBuffer sb = new StringBuffer();

        // quoteReplacement makes the markers and span text literal, while $1 reinserts the
        // variable name. Example: "Hi [__foo__]" becomes "Hi <span class="messageVariable
        // bad">[__foo__]</span>".
        String replacement = Matcher.quoteReplacement(BAD_VARIABLE_SPAN + prefix) + "$1" +
                                Matcher.quoteReplacement(suffix + "</span>");
        while (matcher.find())
        {
            //check for embedded file variables, not unresolved variables
        	if(StringUtil.isEqual(matcher.group(), "@X@EmbeddedFile.location@X@") ||
        	   StringUtil.isEqual(matcher.group(), "@X@EmbeddedFile.cslocation@X@") ||
        	   StringUtil.isEqual(matcher.group(), "@X@EmbeddedFile.requestUrlStub@X@"))
        	{
        		continue;
        	}
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces every case-insensitive occurrence of either syntax with the response's owner title.
     * It falls back to a bundle message when the response is null or the title is empty. find()
     * only guards the work; replaceAll rescans from the start.
     */
    private String resolveAffiliationOwner(String strToResolve, Response response)
    {
        Matcher matcher = AFFILIATION_OWNER_PATTERN.matcher(strToResolve);

        if (matcher.find()){

            String varValue=null;

            if( response!=null)
                varValue = response.getOwnerTitle();

            if( StringUtil.isEmpty(varValue))
                varValue = BundleManagerFactory.getInstance().getBundle("clp_instrument_core").getString("deployment.variables.affiliation_owner.not_available");

            // Quoted so a '$' or '\' in the title is inserted literally.
            strToResolve = matcher.replaceAll(Matcher.quoteReplacement(varValue));
        }
        return strToResolve;
    }

    /**
     * Swaps the deployment name token for a localized preview placeholder, wrapped as a normal
     * message variable.
     */
    private String resolveDeploymentNameForPreview(String strToResolve)
    {
        String replacement = BundleUtil.getFormattedMessage("clp_instrument_core", "deployment.messages.email.deployment.name.preview");
        return resolveVariableForPreview(strToResolve, DEPLOYMENT_NAME_PATTERN, replacement);
    }

    private String resolveAffiliationOwnerForPreview(String strToResolve)
    {
        String replacement = BundleUtil.getFormattedMessage("clp_instrument_core", "deployment.messages.email.affiliation.owner.preview");
        return resolveVariableForPreview(strToResolve, AFFILIATION_OWNER_PATTERN, replacement);
    }

    /**
     * The replacement uses the plain "messageVariable" class, not the bad one. Because the token
     * text is gone, the later unresolved check does not flag it.
     */
    private String resolveVariableForPreview(String strToResolve, Pattern pattern, String replacementString) {
        Matcher matcher = pattern.matcher(strToResolve);

        if (matcher.find())
        {
            strToResolve = matcher.replaceAll(Matcher.quoteReplacement("<span class=\"messageVariable\">" + replacementString + "</span>"));
        }
        return strToResolve;
    }

    /**
     * Existing message variables supported in the deployment.
     */
    public enum VariableName implements MessageVariable
    {
       /**
        * Each constant's vName is the text placed between the delimiters, e.g.
        * [__instrument.name__].
        */
       InstrumentContextOwner("instrument_context.owner"),
       InstrumentName        ("instrument.name"),
       DeploymentName        ("deployment.name"),
       AffiliationOwner      ("affiliation.owner"),
       DeploymentUrl         ("deployment.deploymentUrl"),
       InstrumentLink        ("instrument.link");


       /**
        * Message variables include InstrumentLink; subject variables do not. DeploymentUrl is in
        * neither set.
        */
       private final static EnumSet<VariableName> MESSAGE_VARIABLES;
       private final static EnumSet<VariableName> SUBJECT_VARIABLES;
       static{
           MESSAGE_VARIABLES = EnumSet.of(
                   InstrumentContextOwner,
                   InstrumentName,
                   DeploymentName,
                   AffiliationOwner,
                   InstrumentLink);

           SUBJECT_VARIABLES = EnumSet.of(
                   InstrumentContextOwner,
                   InstrumentName,
                   DeploymentName,
                   AffiliationOwner);

       }

       public static EnumSet<VariableName> getMessageVariables(DeployableInstrument dpi){
           // Cloned so the caller can change the returned set without altering the shared static
           // set.
           EnumSet<VariableName> msgVariables = MESSAGE_VARIABLES.clone();
           removeVariableByReciepientDuplication(msgVariables, dpi);
           return msgVariables;
       }

       public static EnumSet<VariableName> getSubjectVariables(DeployableInstrument dpi){
           EnumSet<VariableName> subjVariables = SUBJECT_VARIABLES.clone();
           removeVariableByReciepientDuplication(subjVariables, dpi);
           return subjVariables;
       }

       private static void removeVariableByReciepientDuplication(EnumSet<VariableName> variables, DeployableInstrument dpi)
       {
           // When duplicates are tolerated per person, AffiliationOwner is removed from the
           // offered variables.
           if (dpi.getDuplicationTolerance(null) == DeployableInstrument.DuplicationTolerance.Person) {
               variables.remove(AffiliationOwner);
           }
       }

       private final String _vName;

       VariableName(String vName) {
           _vName = vName;
       }

       @Override
       public String vName() {
           return _vName;
       }

       @Override
       public String getLabel()
       {
           BbResourceBundle bundle =
           BundleManagerFactory.getInstance().getBundle("clp_instrument_core");
           // The key is built from the enum constant name, e.g.
           // deployment.variable.AffiliationOwner.label.
           return bundle.getString("deployment.variable." + name() + ".label");
       }
    }

    /**
     * Get a template string for the MessageVariable.
     *
     * @param v - MessageVariable
     * @return - Template String
     */
    public static final String getTemplate(MessageVariable v)
    {
        // Example: InstrumentName gives "[__instrument.name__]".
        return "[__" + v.vName() + "__]";
    }

    public static final String getOldStyleTemplate(MessageVariable v)
    {
        return "@X@" + v.vName() + "@X@";
    }

    private static final Pattern AFFILIATION_OWNER_PATTERN;
    private static final Pattern DEPLOYMENT_NAME_PATTERN;

    static
    {
        AFFILIATION_OWNER_PATTERN = Pattern.compile(
                Pattern.quote(getOldStyleTemplate(VariableName.AffiliationOwner)) + "|" +
                Pattern.quote(getTemplate(VariableName.AffiliationOwner)),
                Pattern.CASE_INSENSITIVE
        );

        DEPLOYMENT_NAME_PATTERN = Pattern.compile(
                Pattern.quote(getOldStyleTemplate(VariableName.DeploymentName)) + "|" +
                Pattern.quote(getTemplate(VariableName.DeploymentName)),
                Pattern.CASE_INSENSITIVE
        );
    }
}
