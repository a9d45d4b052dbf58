/*
 * Holds the handle strings for the kinds of resource that can supply scores. Some are written out
 * as literals and others are copied from content handler or score provider constants.
 */
package blackboard.data.gradebook;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * Interface of score provider strings
 *
 */
@PublicAPI
public interface ScoreProviderStrings
{
  public static final String ASSESSMENT = "resource/x-bb-assessment";
  public static final String ULTRA_ASSIGNMENT = "resource/x-bb-assessment-ultraassignment";
  public static final String ASSIGNMENT = ContentHandlerInfo.Assignment.getHandle();
  public static final String BLOG = ContentHandlerInfo.Blog.getHandle();
  /**
   * Forum threads reuse the discussion board provider's handle instead of defining a literal of
   * their own.
   */
  public static final String FORUMTHREAD = ScoreProvider.DISCUSSION_BOARD;
  public static final String SURVEY = "resource/x-bb-assessment-survey";
  public static final String WIKI = ContentHandlerInfo.Wiki.getHandle();
}
