package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;

import java.util.Map;

/**
 * A simple radio button prompt whose options are specified by client code.
 *
 */
public class SimpleRadioPrompt extends AbstractRadioPrompt
{

  /**
   * Keys are button labels and values are submitted values, per the constructor contract; the map
   * is held as given.
   */
  private final Map<String, String> _options;

  /**
   * Create a SimpleRadioPrompt
   *
   * @param info
   *          contains the tag name, required text, and description text
   * @param options
   *          provides the map of label -> value for each radio button generated
   */
  public SimpleRadioPrompt(ParameterInfo info, Map<String, String> options)
  {
    // A null report definition id means the prompt is not tied to a report.
    this(info, options, null);
  }

  /**
   * Create a SimpleRadioPrompt
   *
   * @param info
   *          contains the tag name, required text, and description text
   * @param options
   *          provides the map of label -> value for each radio button generated
   * @param reportDefId
   *          the id of the report which this prompt is for
   */
  public SimpleRadioPrompt(ParameterInfo info, Map<String, String> options, Id reportDefId)
  {
    super(info, reportDefId);
    _options = options;
  }

  @Override
  public Map<String, String> getOptions()
  {
    return _options;
  }
}
