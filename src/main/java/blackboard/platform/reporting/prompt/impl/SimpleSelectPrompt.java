package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;

import java.util.Map;

/**
 * A simple prompt that presents a list of string choices
 *
 */
public class SimpleSelectPrompt extends AbstractSelectPrompt
{
  /**
   * Keys are submitted values and values are labels, the reverse of SimpleRadioPrompt's options.
   */
  private final Map<String, String> _options;

  /**
   * Create a SimpleSelectPrompt
   *
   * @param info
   *          contains the tag name, required text, and description text
   * @param options
   *          each option HashMap entry looks like: <value, label>
   */
  public SimpleSelectPrompt(ParameterInfo info, Map<String, String> options)
  {
    // Same as the three-argument form with no report definition id.
    this(info, options, null);
  }

  /**
   * Create a SimpleSelectPrompt
   *
   * @param info
   *          contains the tag name, required text, and description text
   * @param options
   *          each option HashMap entry looks like: <value, label>
   * @param reportDefId
   *          the id of the report which this prompt is for
   */
  public SimpleSelectPrompt(ParameterInfo info, Map<String, String> options, Id reportDefId)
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
