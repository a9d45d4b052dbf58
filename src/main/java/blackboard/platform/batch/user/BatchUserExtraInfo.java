package blackboard.platform.batch.user;

import blackboard.persist.Id;

/**
 * What the user helper needs to know about the run: the user who submitted the feed.
 */
public class BatchUserExtraInfo
{
  private final Id _submitterId;

  /**
   * Fixed for the whole run.
   */
  public BatchUserExtraInfo(Id submitterId)
  {
    _submitterId = submitterId;
  }

  public Id getSubmitterId()
  {
    return _submitterId;
  }
}
