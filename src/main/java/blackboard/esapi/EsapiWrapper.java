/*
 * Hands out shared ESAPI objects through static getters on a class that cannot be instantiated.
 * The objects are the security configuration, the encoder, the validator and five regex-based
 * string rules. They live in a nested holder whose static fields are built the first time any
 * getter reads one, so JVM class initialization creates them once, on first use. Each of the three
 * ESAPI lookups runs while System.out is redirected into a buffer, and the captured text goes to
 * the platform log at info level.
 */
package blackboard.esapi;

import blackboard.platform.log.LogServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.PrintStream;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.reference.DefaultEncoder;
import org.owasp.esapi.reference.validation.StringValidationRule;

/**
 * Wraps/encapsulates/hides the actual ESAPI class and methods for better encapsulation and ease of testing.
 */
public class EsapiWrapper
{
    //////////////////////////////////////////
    //
    // CTORS
    //
    //////////////////////////////////////////

    private EsapiWrapper() {}


    //////////////////////////////////////////
    //
    // ACCESSOR
    //
    //////////////////////////////////////////

    public static SecurityConfiguration getSecurityConfiguration()
    {
        // Reading any holder field initializes the whole holder, so the first call to any getter
        // builds every object below, including all five rules.
        return ESAPIHolder.SECURITY_CONFIGURATION;
    }

    public static org.owasp.esapi.Encoder getEncoder()
    {
        return ESAPIHolder.ENCODER;
    }

    public static org.owasp.esapi.Validator getValidator()
    {
        return ESAPIHolder.VALIDATOR;
    }

    public static StringValidationRule getGuidValidator()
    {
        return ESAPIHolder.GUID_VALIDATOR;
    }

    public static StringValidationRule getPkIdValidator()
    {
        return ESAPIHolder.PKID_VALIDATOR;
    }

    public static StringValidationRule getUrlValidator()
    {
        return ESAPIHolder.URL_VALIDATOR;
    }

    public static StringValidationRule getRoleValidator()
    {
        return ESAPIHolder.ROLE_VALIDATOR;
    }

    public static StringValidationRule getUnsafeTextValidator()
    {
        return ESAPIHolder.UNSAFE_TEXT_VALIDATOR;
    }


    //////////////////////////////////////////
    //
    // INNER CLASSES
    //
    //////////////////////////////////////////

    private static final class ESAPIHolder
    {
        private static SecurityConfiguration getSecurityConfiguration()
        {
            // The stream is opened only so its close step runs after the lookup returns, restoring
            // System.out and logging what ESAPI printed meanwhile.
            try (StringRedirectingStream out = new StringRedirectingStream())
            {
                return ESAPI.securityConfiguration();
            }
        }

        private static org.owasp.esapi.Encoder getEncoder()
        {
            try (StringRedirectingStream out = new StringRedirectingStream())
            {
                return DefaultEncoder.getInstance();
            }
        }

        private static org.owasp.esapi.Validator getValidator()
        {
            try (StringRedirectingStream out = new StringRedirectingStream())
            {
                return ESAPI.validator();
            }
        }

        /**
         * Builds a rule from a type name and a whitelist pattern using ENCODER, so it must run
         * only after ENCODER is set.
         */
        private static StringValidationRule getRule(String typeName, String whitelistPattern)
        {
            return new StringValidationRule(typeName, ENCODER, whitelistPattern);
        }

        /**
         * Static fields initialize in textual order, so ENCODER is declared first: getRule reads
         * it, and a rule field placed above it would be built with a null encoder.
         */
        private static final org.owasp.esapi.Encoder ENCODER = getEncoder();
        private static final SecurityConfiguration SECURITY_CONFIGURATION = getSecurityConfiguration();
        private static final org.owasp.esapi.Validator VALIDATOR = getValidator();

        /**
         * Accepts only uppercase letters and digits in hyphen-separated groups of 8, 4, 4, 4 and
         * 12 characters, so a lowercase GUID fails.
         */
        private static final String GUID_STRING = "^[A-Z0-9]{8}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{12}$";
        private static final StringValidationRule GUID_VALIDATOR = getRule("Guid", GUID_STRING);

        /**
         * Matches an underscore, digits, an underscore and digits, for example _123_1.
         */
        private static final String PKID_STRING = "^_\\d+_\\d+$";
        private static final StringValidationRule PKID_VALIDATOR = getRule("PkId", PKID_STRING);

        private static final String URL_STRING = "^(ht|f)tp(s?)\\:\\/\\/[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])?(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&amp;%\\$#_]*)?$";
        private static final StringValidationRule URL_VALIDATOR = getRule("URL", URL_STRING);

        private static final String ROLE_STRING = "^[a-zA-Z0-9]+$";
        private static final StringValidationRule ROLE_VALIDATOR = getRule("Role", ROLE_STRING);

        /**
         * Accepts one or more characters, none of which is a backslash, percent, ampersand, hash,
         * angle bracket, equals, plus, comma or quote, so an empty string fails.
         */
        private static final String UNSAFE_TEXT_STRING = "^[^\\\\%&#<>=+,\"\']+$";
        private static final StringValidationRule UNSAFE_TEXT_VALIDATOR = getRule("UnsafeText", UNSAFE_TEXT_STRING);

        /**
         * Swaps System.out for a buffered PrintStream on construction and swaps it back on close,
         * so it must be closed to restore the console, which try-with-resources ensures.
         */
        private static class StringRedirectingStream implements Closeable
        {
            public StringRedirectingStream()
            {
                _systemOut = System.out;
                _baos = new ByteArrayOutputStream();
                _out = new PrintStream(_baos);
                System.setOut(_out);
            }

            private String getOutput()
            {
                // Decodes the buffered bytes with the platform default charset.
                return new String(_baos.toByteArray());
            }

            @Override
            public void close()
            {
                try
                {
                    // Restoring in finally puts System.out back even if closing the buffer fails,
                    // and the captured text is logged even when it is empty.
                    _out.close();
                }
                finally
                {
                    System.setOut(_systemOut);
                    LogServiceFactory.getInstance().logInfo(getOutput());
                }
            }

            private final ByteArrayOutputStream _baos;
            private final PrintStream _systemOut;
            private final PrintStream _out;
        }
    }
}
