package blackboard.data.content;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The class represents the existing forum attacher actions, which are later to be shown in the JSON response.
 */
public enum ForumAttacherAction
{
  ADD("ADD"), DELETE("DELETE"), UPDATE("UPDATE");

  private String _action;

  ForumAttacherAction(String action)
  {
    // Upper-cased so the JSON value is always in capitals.
    _action = action.toUpperCase();
  }

  // The JSON result rendered based on this response
  @JsonValue
  public String getAction()
  {
    return _action;
  }
}
