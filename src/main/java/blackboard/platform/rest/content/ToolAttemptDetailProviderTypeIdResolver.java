package blackboard.platform.rest.content;

import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.rest.attempt.ToolAttemptDetail;
import blackboard.platform.rest.util.AbstractTypeIdResolver;

/**
 * Names a tool attempt detail in JSON by the handle of its score provider, and finds its class
 * through that provider's tool.
 */
public class ToolAttemptDetailProviderTypeIdResolver extends AbstractTypeIdResolver<ToolAttemptDetail>
{
  public ToolAttemptDetailProviderTypeIdResolver()
  {
    super(ToolAttemptDetail.class);
  }

  @Override
  public String idForType(ToolAttemptDetail t)
  {
    // The id written is the score provider handle, which is the same handle typeForId looks up.
    return t.getScoreProviderHandle();
  }

  @Override
  public Class<?> typeForId(String id)
  {
    ScoreProviderTool tool = ScoreProviderHelper.getInstance().getTool(id);
    // Returns null when no tool has the handle or the tool has no detail provider.
    return (null == tool || null == tool.getToolAttemptDetailProvider()) ? null
        : tool.getToolAttemptDetailProvider().getToolAttemptDetailImplementationClass();
  }
}
