package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;

/**
 * This exception can be raised by Document Managers when the requested scope
 * is not supported.
 * 
 * @see DocumentScope
 * @see CourseDocumentManager
 * @see OrganizationDocumentManager
 * @see SessionDocumentManager
 * @see UserDocumentManager
 * 
 * @deprecated Will never be used
 */
@Deprecated
@PublicAPI
public class ScopeNotSupportedException extends RuntimeException
{

  /**
   * Keeps serialized instances compatible. Change it only if the serialized form must break.
   */
  private static final long serialVersionUID = -6689504684526425652L;

  public ScopeNotSupportedException()
  {
    super();
  }

  public ScopeNotSupportedException(String message)
  {
    super(message);
  }

  public ScopeNotSupportedException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ScopeNotSupportedException(Throwable cause)
  {
    super(cause);
  }

}
