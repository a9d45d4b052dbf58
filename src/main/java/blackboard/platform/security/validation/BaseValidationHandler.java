/*
 * Supplies a body for every ValidationHandler check that throws the Commons Lang
 * NotImplementedException instead of returning true or false. A subclass overrides only the checks
 * it supports, and any check it leaves alone fails at run time with an unchecked exception. A
 * caller therefore never gets a boolean from a check that has not been overridden, and must not
 * read the exception as a failed validation.
 */
package blackboard.platform.security.validation;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * Base class for the ValidationHandler.
 */
public class BaseValidationHandler implements ValidationHandler {

    @Override
    public boolean isValidDirectoryPath(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidFilename(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidGuid(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidNumber(String input) {
        throw new NotImplementedException();
    }

    /**
     * The length overloads do not delegate to the one-argument forms, or the reverse. Overriding
     * isValidNumber(String) still leaves isValidNumber(String, int) throwing, and the same holds
     * for the other paired checks.
     */
    @Override
    public boolean isValidNumber(String input, int len) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidSafeText(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidSafeText(String input, int len) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidSafeParameter(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidSafeParameter(String input, int len) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidSortBy(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidPkId(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidEmail(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidURL(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidRoleId(String input) {
        throw new NotImplementedException();
    }

    /**
     * Throws without looking at either argument, so a null enum or null input gives the same
     * exception as any other call.
     */
    @Override
    public boolean isValidEnumeratedType(Enum<?> en, String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidLocalURL(String host, String url) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidUntrustedText(String input) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidListItem(String input, List<String> possibleValues) {
        throw new NotImplementedException();
    }

    /**
     * The three isValidInput overloads are separate stubs, and none forwards to another. A
     * subclass that overrides only one of them still throws from the other two.
     */
    @Override
    public boolean isValidInput(String input, String type) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidInput(String input, String inputType, String whitelistRegex) {
        throw new NotImplementedException();
    }

    @Override
    public boolean isValidInput(String input, String inputType, String whitelistRegex, int len) {
        throw new NotImplementedException();
    }
}
