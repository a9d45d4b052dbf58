/*
 * Answers yes-or-no validation questions for the platform by delegating to ESAPI. Most checks call
 * the shared validator or one of the wrapper's fixed regex rules, and a few add platform checks
 * such as the upload file-type filter or a local-host test. The general isValidInput overloads
 * funnel into the four-argument form. That form prefers a type configured in ESAPI; otherwise it
 * builds a whitelist rule and caches it per type in this handler instance.
 */
package blackboard.esapi.validation;

import blackboard.esapi.EsapiWrapper;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.platform.security.validation.ValidationHandler;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.owasp.esapi.errors.IntrusionException;
import org.owasp.esapi.reference.validation.StringValidationRule;

/**
 * <p>This is the validation handler implementation that is based on ESAPI's validation
 * library.</p>
 */
public class EsapiValidationHandler implements ValidationHandler
{
    /**
     * Serves as both the context label and the ESAPI validation type name passed to isValidInput.
     */
    private static final String SAFE_PARAM = "SafeParam";
    private static final String SAFE_TEXT = "SafeText";

    ///////////////////////////////////////////
    //
    // Public methods
    //
    ///////////////////////////////////////////


    @Override
    public boolean isValidDirectoryPath(String input)
    {
        try
        {
            // The path is checked against the Blackboard directory passed as its parent, null
            // input is rejected, and an IntrusionException counts as invalid instead of
            // propagating.
            File bbRoot = ConfigurationServiceFactory.getInstance().getBlackboardDir();
            return EsapiWrapper.getValidator().isValidDirectoryPath("DirectoryName", input, bbRoot, false);
        } catch (IntrusionException ex) {
            return false;
        }
    }

    @Override
    public boolean isValidFilename(String input)
    {
        try
        {
            // Both checks must pass: first ESAPI's file name check, then the file extension must
            // be an upload-permitted type in the file filter configuration.
            if(!EsapiWrapper.getValidator().isValidFileName("FileName", input, false))
            {
                return false;
            }

            final FileFilterConfiguration conf = FileFilterConfigurationService.getInstance();

            return conf.isUploadPermittedFileType(FileUtil.getFileExtension(input));
        } catch (IntrusionException ex) {
            return false;
        }
    }

    @Override
    public boolean isValidGuid(String input)
    {
        return EsapiWrapper.getGuidValidator().isValid("Guid", input);
    }

    @Override
    public boolean isValidNumber(String input)
    {
        try
        {
            // Number length does not matter to this implementation.
            return EsapiWrapper.getValidator().isValidNumber("Number", input, Long.MIN_VALUE, Long.MAX_VALUE, false);
        } catch (IntrusionException ex) {
            return false;
        }
    }

    @Override
    public boolean isValidNumber(String input, int maxLen)
    {
        // The length counts every character including the sign, so with maxLen 3 the input -12
        // passes but -123 fails; the null test guards the length call.
        return isValidNumber(input) && input != null && input.length() <= maxLen;
    }

    @Override
    public boolean isValidSafeText(String input)
    {
        // Null is accepted, and Integer.MAX_VALUE leaves the SafeText pattern alone to decide.
        return EsapiWrapper.getValidator().isValidInput(SAFE_TEXT, input, SAFE_TEXT, Integer.MAX_VALUE, true);
    }

    @Override
    public boolean isValidSafeText(String input, int maxLen)
    {
        return EsapiWrapper.getValidator().isValidInput(SAFE_TEXT, input, SAFE_TEXT, maxLen, true);
    }

    @Override
    public boolean isValidSafeParameter(String input)
    {
        return EsapiWrapper.getValidator().isValidInput(SAFE_PARAM, input, SAFE_PARAM, Integer.MAX_VALUE, true);
    }

    @Override
    public boolean isValidSafeParameter(String input, int maxLen)
    {
        return EsapiWrapper.getValidator().isValidInput(SAFE_PARAM, input, SAFE_PARAM, maxLen, true);
    }

    @Override
    public boolean isValidSortBy(String input)
    {
        return true;
    }

    @Override
    public boolean isValidPkId(String input)
    {
        return EsapiWrapper.getPkIdValidator().isValid("PkId", input);
    }

    @Override
    public boolean isValidEmail(String input)
    {
        return EsapiWrapper.getValidator().isValidInput("Email", input, "Email", Integer.MAX_VALUE, true);
    }

    @Override
    public boolean isValidURL(String input)
    {
        return EsapiWrapper.getUrlValidator().isValid("URL", input);
    }

    @Override
    public boolean isValidRoleId(String input)
    {
        return EsapiWrapper.getRoleValidator().isValid("Role", input);
    }

    @Override
    public boolean isValidEnumeratedType(Enum<?> en, String input)
    {
        // en only supplies the enum class and must not be null. valueOf throws when no constant
        // has exactly that name (for example, a case mismatch) or when input is null, and both
        // count as invalid.
        if(en.getClass().isEnum())
        {
            try
            {
                Enum.valueOf(en.getClass(), input);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean isValidLocalURL(String host, String url)
    {
        // The URL pattern is checked first, so UrlUtil.isLocal runs only for strings that already
        // match it.
        return isValidURL(url) && UrlUtil.isLocal(host, url);
    }

    @Override
    public boolean isValidUntrustedText(String input)
    {
        return EsapiWrapper.getUnsafeTextValidator().isValid("UnsafeText", input);
    }

    @Override
    public boolean isValidListItem(String input, List<String> possibleValues)
    {
        return EsapiWrapper.getValidator().isValidListItem("StringList", input, possibleValues);
    }

    @Override
    public boolean isValidInput(String input, String type)
    {
        // An empty type is refused here, because this overload has no whitelist to fall back on.
        if(StringUtil.isEmpty(type))
        {
            throw new InvalidParameterException();
        }

        // No whitelist and no length limit.
        return isValidInput(input, type, null, Integer.MAX_VALUE);
    }

    @Override
    public boolean isValidInput(String input, String type, String whitelist)
    {
        return isValidInput(input, type, whitelist, Integer.MAX_VALUE);
    }

    @Override
    public boolean isValidInput(String input, String type, String whitelist, int maxLen)
    {
        if(StringUtil.notEmpty(type))
        {
            // Look up a rule or pattern configured for this type
            final StringValidationRule svRule = (StringValidationRule)EsapiWrapper.getValidator().getRule(type);
            final Pattern pattern = EsapiWrapper.getSecurityConfiguration().getValidationPattern(type);

            // Type is one of the configured rules, so let the validator handle it
            if(svRule != null || pattern != null)
            {
                // A configured type is validated with null allowed, and the whitelist argument is
                // ignored.
                return EsapiWrapper.getValidator().isValidInput("Input", input, type, maxLen, true);
            } else {
                // Type is not configured, so build a rule from the whitelist and cache it per type
                CachedRule rule = _inputRuleCache.containsKey(type) ? _inputRuleCache.get(type) : null;

                // Populate the cache as necessary
                if(rule == null && StringUtil.notEmpty(whitelist))
                {
                    // The first call for an unconfigured type fixes its whitelist for the lifetime
                    // of this handler, and later calls may omit the whitelist to reuse it.
                    rule = new CachedRule(type, whitelist);
                    _inputRuleCache.put(type, rule);
                }

                if(rule != null)
                {
                    // Example: type Zip is first cached with ^\d{5}$. A later call passing ^\d{4}$
                    // throws, while a call passing null or an empty whitelist reuses the cached
                    // rule.
                    if(StringUtil.notEmpty(whitelist) && !rule.getWhitelist().equals(whitelist))
                    {
                        final String msg = "Incorrect attempt to use whitelist [%s] for validation type [%s] when " +
                                "cached whitelist [%s] does not match.";
                        throw new InvalidParameterException(String.format(msg, whitelist, rule.getType(), rule.getWhitelist()));
                    }

                    // Null skips the length check and goes to the rule, while a non-null input
                    // longer than maxLen fails without running the pattern.
                    return (input == null || input.length() <= maxLen) ? rule.getRule().isValid("Input", input) : false;
                }
            }
        }
        // Type is empty: validate against the whitelist alone; maxLen is not applied
        else if(StringUtil.notEmpty(whitelist)) {
            return new StringValidationRule(null, EsapiWrapper.getEncoder(), whitelist).isValid("Input", input);
        }

        // Reached when both are empty, or when an unconfigured type has neither a cached rule nor
        // a whitelist to build one.
        final String error = "At least one of the parameters \"type\" or \"whitelist\" must be non-null and non-empty.";

        // One of the two must be non-null and non-empty.
        throw new InvalidParameterException(error);
    }


    ///////////////////////////////////////////
    //
    // Private Class - Cached Rule
    //
    ///////////////////////////////////////////

    private static final class CachedRule
    {
        /**
         * Keeps the whitelist beside the compiled rule so later calls can check that they ask for
         * the same pattern.
         */
        public CachedRule(String type, String whitelist)
        {
            _type = type;
            _whitelist = whitelist;
            _rule = new StringValidationRule(type, EsapiWrapper.getEncoder(), whitelist);
        }

        public String getType(){return _type;}
        public String getWhitelist(){return _whitelist;}
        public StringValidationRule getRule(){return _rule;}

        private final String _type;
        private final String _whitelist;
        private final StringValidationRule _rule;
    }

    
    
    ///////////////////////////////////////////
    //
    // Variables
    //
    ///////////////////////////////////////////
    
    private final Map<String, CachedRule> _inputRuleCache = new HashMap<String, CachedRule>();
}
