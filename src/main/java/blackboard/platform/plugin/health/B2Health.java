/*
 * Outcome of a building block health check: an overall pass/fail status plus the individual test
 * results, written to JSON by Jackson.
 */
package blackboard.platform.plugin.health;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@PublicAPI(visibility=Visibility.Private)
public class B2Health
{
  public B2Health(boolean status, List<B2TestResult> results)
  {
    _status = status;
    _results = results;
  }

  public boolean getStatus()
  {
    return _status;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty
  List<B2TestResult> getTestResults()
  {
    return _results;
  }

  private boolean _status;
  private List<B2TestResult> _results;
}
