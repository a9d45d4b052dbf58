package blackboard.persist;

import blackboard.data.ValidationException;
import blackboard.platform.api.PublicAPI;

/**
 * This class is the root of the unchecked exception hierarchy for persistence.
 * A wrapped {@link PersistenceException} or ValidationException can be
 * converted back to its checked form.
 */
@PublicAPI
public class PersistenceRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 172089624810274933L;

  public PersistenceRuntimeException() {
    super();
  }

  public PersistenceRuntimeException(String message) {
    super(message);
  }

  public PersistenceRuntimeException(Throwable cause) {
    super(cause);
  }

  public PersistenceRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public boolean getIsKeyNotFoundException() {
    // These checks look only at the direct cause, not at deeper nested causes.
    return getCause() instanceof KeyNotFoundException;
  }

  public boolean getIsValidationException() {
    return getCause() instanceof ValidationException;
  }

  public boolean getIsPersistenceException() {
    return getCause() instanceof PersistenceException;
  }

  private void checkValidationException() throws ValidationException {
    if (getIsValidationException()) {
      throw (ValidationException) getCause();
    }
  }

  private void checkPersistenceException() throws PersistenceException {
    // Throws the original cause itself, so its message and stack are kept.
    if (getIsPersistenceException()) {
      throw (PersistenceException) getCause();
    }
  }

  /**
   * Retrieve the underlying cause as a checked PersistenceException
   * @throws PersistenceException
   */
  public void convertToCheckedPE() throws PersistenceException {
    // if the cause is a PE, throw it
    checkPersistenceException();
    // otherwise, throw a PE wrapping this exception
    throw new PersistenceException(getMessage(), this);
  }

  /**
   * Retrieve the underlying cause as a checked PersistenceException or
   * ValidationException
   */
  public void convertToCheckedPEorVE() throws PersistenceException, ValidationException {
    // if the cause is a VE, throw it
    checkValidationException();
    // otherwise, throw as a PE
    convertToCheckedPE();
  }
}
