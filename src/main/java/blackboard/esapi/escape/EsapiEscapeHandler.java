/*
 * Implements the platform escape interface by passing each string to the shared ESAPI encoder. The
 * escape methods call its context-specific encode methods, and the unescape overloads call
 * canonicalize with the same flags. Every call fetches the encoder afresh through getEncoder.
 */
package blackboard.esapi.escape;

import blackboard.esapi.EsapiWrapper;
import blackboard.platform.security.escape.EscapeHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.owasp.esapi.Encoder;
import org.owasp.esapi.errors.EncodingException;

/**
 * <p>This implementation wraps the ESAPI encoder with the {@link EscapeHandler}
 * interface.</p>
 */
public class EsapiEscapeHandler implements EscapeHandler
{
    @Override
    public String escapeForHTML(String input)
    {
        return getEncoder().encodeForHTML(input);
    }

    @Override
    public String escapeForHTMLAttribute(String input)
    {
        return getEncoder().encodeForHTMLAttribute(input);
    }

    @Override
    public String escapeForJavascript(String input)
    {
        return getEncoder().encodeForJavaScript(input);
    }

    @Override
    public String escapeForURL(String input)
    {
        // Unlike the other encode methods used here, the ESAPI URL encoder declares a checked
        // EncodingException.
        try {
            return getEncoder().encodeForURL(input);
        } catch (EncodingException ex) {
            // Input the encoder cannot handle yields null
            return null;
        }
    }

    @Override
    public String escapeForCSS(String input)
    {
        return getEncoder().encodeForCSS(input);
    }

    @Override
    public String escapeForXML(String input)
    {
        return getEncoder().encodeForXML(input);
    }

    @Override
    public String escapeForXMLAttribute(String input)
    {
        return getEncoder().encodeForXMLAttribute(input);
    }

    @Override
    public String unescape(String input)
    {
        return getEncoder().canonicalize(input);
    }

    @Override
    public String unescape(String input, boolean strict)
    {
        return getEncoder().canonicalize(input, strict);
    }

    @Override
    public String unescape(String input, boolean restrictMultiple, boolean restrictMixed)
    {
        return getEncoder().canonicalize(input, restrictMultiple, restrictMixed);
    }

    private Encoder getEncoder()
    {
        // The lookup runs inside doPrivileged, so if this first call initializes ESAPI under a
        // security manager, its configuration is read with this code's permissions rather than the
        // caller's.
        return AccessController.doPrivileged((PrivilegedAction<Encoder>) ()-> EsapiWrapper.getEncoder());
    }
}
