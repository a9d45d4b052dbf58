package blackboard.platform.ws;

/**
 * A web service argument that names a course by its external id.
 */
public class CourseIdVO
{
  /**
   * Null until set; the setter does no check on the value.
   */
  private String _externalId;

  public String getExternalId()
  {
    return _externalId;
  }

  public void setExternalId(String externalId)
  {
    _externalId = externalId;
  }
}
