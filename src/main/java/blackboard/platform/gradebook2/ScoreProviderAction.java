/*
 * Maps a row of score_provider_action to a named action, with a description, an action URL and
 * control-logic text, tied to one ScoreProvider through score_provider_pk1. The class only holds
 * values through getters and setters. The @Length limits on the description and the action URL are
 * checked by the validation constraints on those getters.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.Length;

/**
 * An action defined for a ScoreProvider.
 */
@Table("score_provider_action")
public class ScoreProviderAction extends AbstractIdentifiable {
  public static final DataType DATA_TYPE = new DataType(ScoreProviderAction.class);

  @Column(value = "name")
  private String _name;
  @Column(value = "description")
  private String _description;
  @Column(value = "action_url")
  private String _actionUrl;
  @Column(value = "score_provider_pk1")
  @RefersTo(ScoreProvider.class)
  private Id _scoreProviderId; 
  /**
   * Holds free text stored as is. Nothing in this class reads or parses it.
   */
  @Column(value = "control_logic") 
  private String _controlLogic;

  public ScoreProviderAction() {
    // Starts unset, so an action belongs to no provider until setScoreProviderId is called.
    _scoreProviderId = Id.UNSET_ID;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  @Length(max = 512, bundle = "data_validation", message = "maxlength")
  public String getDescription() {
    return _description;
  }

  public void setDescription(String description) {
    _description = description;
  }

  @Length(max = 512, bundle = "data_validation", message = "maxlength")
  public String getActionUrl() {
    return _actionUrl;
  }

  public void setActionUrl(String actionUrl) {
    _actionUrl = actionUrl;
  }

  public Id getScoreProviderId() {
    return _scoreProviderId;
  }
  
  public void setScoreProviderId(Id scoreProviderId) {
    _scoreProviderId = scoreProviderId;
  }
  
  public void setControlLogic(String controlLogic) {
    this._controlLogic = controlLogic;
  }

  public String getControlLogic() {
    return _controlLogic;
  }
}
