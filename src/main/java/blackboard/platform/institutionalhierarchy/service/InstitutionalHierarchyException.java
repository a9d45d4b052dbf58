/*
 * Lets a checked exception carry an ErrorKey alongside the usual message and cause; every
 * constructor either takes a key or sets Generic.
 */
package blackboard.platform.institutionalhierarchy.service;

/**
 * An institutional hierarchy operation failed; the error key tells callers why.
 */
public class InstitutionalHierarchyException extends Exception
{
  private static final long serialVersionUID = 1L;

  public static enum ErrorKey
  {
    Generic,
    HierarchyUnavailable,
    NodeDoesNotExist,
    NodeNameIsRequiredForSave,
    ValidParentIdIsRequiredForSave,
    BatchUidIsNotUniqueForSave,
    InvalidUseOfRootNode,
    InvalidDestinationNodeForMove,
    InvalidObjectProperty,
    NotAllowedToOverrideLockedAffiliate;
  }

  private final ErrorKey _errorKey;

  /**
   * Only the key is given, so getMessage and getCause both return null.
   */
  public InstitutionalHierarchyException(ErrorKey errorKey)
  {
    _errorKey = errorKey;
  }

  public InstitutionalHierarchyException(String description)
  {
    this(description, ErrorKey.Generic);
  }

  public InstitutionalHierarchyException(String description, ErrorKey errorKey)
  {
    super(description);
    _errorKey = errorKey;
  }

  /**
   * Throwable's constructor sets the message to the cause's toString, so getMessage is not null
   * when the cause is not.
   */
  public InstitutionalHierarchyException(Throwable cause, ErrorKey errorKey)
  {
    super(cause);
    _errorKey = errorKey;
  }

  public InstitutionalHierarchyException(String description, Throwable cause)
  {
    this(description, cause, ErrorKey.Generic);
  }

  public InstitutionalHierarchyException(String description, Throwable cause, ErrorKey errorKey)
  {
    super(description, cause);
    _errorKey = errorKey;
  }

  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }
}
