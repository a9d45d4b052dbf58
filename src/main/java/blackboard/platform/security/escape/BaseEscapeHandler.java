/*
 * Gives every EscapeHandler method a body that throws the Commons Lang NotImplementedException. A
 * subclass overrides only the escaping or unescaping operations it supports. Any method it leaves
 * alone fails at run time with an unchecked exception instead of returning a string.
 */
package blackboard.platform.security.escape;

import org.apache.commons.lang.NotImplementedException;

/**
 * Base class for the EscapeHandler.
 */
public class BaseEscapeHandler implements EscapeHandler {
    @Override
    public String escapeForHTML(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String escapeForHTMLAttribute(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String escapeForJavascript(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String escapeForURL(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String escapeForCSS(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String escapeForXML(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String escapeForXMLAttribute(String input) {
        throw new NotImplementedException();
    }

    /**
     * None of the three unescape overloads forwards to another. Overriding one leaves the other
     * two throwing, so each must be overridden on its own.
     */
    @Override
    public String unescape(String input) {
        throw new NotImplementedException();
    }

    @Override
    public String unescape(String input, boolean strict) {
        throw new NotImplementedException();
    }

    @Override
    public String unescape(String input, boolean restrictMultiple, boolean restrictMixed) {
        throw new NotImplementedException();
    }
}
