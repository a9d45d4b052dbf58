package blackboard.platform.nautilus;

import blackboard.persist.Id;

/**
 * One digest email for one user: subject, body, the text of its "to" field and the course or
 * organization it is about (may be null).
 */
public class DigestInfo
{
  private final String _subject;
  private final String _message;
  private final String _to;
  private final Id _courseId;

  /**
   * Values are stored as passed, without checks, and the getters return exactly these references.
   */
  public DigestInfo( String subject, String message, String to, Id courseId )
  {
    _subject = subject;
    _message = message;
    _to = to;
    _courseId = courseId;
  }

  public String getSubject()
  {
    return _subject;
  }

  public String getMessage()
  {
    return _message;
  }

  public String getTo()
  {
    return _to;
  }

  public Id getCourseId()
  {
    return _courseId;
  }
}
