/*
 * One test outcome inside a B2Health: a pass/fail status, a description and optional arbitrary
 * user data serialized by Jackson.
 */
package blackboard.platform.plugin.health;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;

import com.fasterxml.jackson.annotation.JsonInclude;

@PublicAPI(visibility=Visibility.Private)
public class B2TestResult
{
  public B2TestResult(boolean status, String description, Object userData)
  {
    _status = status;
    _description = description;
    _userData = userData;
  }

  public boolean getStatus()
  {
    return _status;
  }

  public String getDescription()
  {
    return _description;
  }

  /**
   * Null user data is omitted from the JSON rather than written as null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Object getUserData()
  {
    return _userData;
  }

  private boolean _status;
  private String _description;
  private Object _userData;
}
