/*
 * Sets up the group tool grade handler for journals and reports the blog score provider tool's
 * handle.
 */
package blackboard.platform.blog.impl;

/**
 * <p/>
 * Group tool grade handler for journals.
 *
 */
public class JournalGroupToolGradeHandler extends BlogJournalGroupToolGradeHandler
{
  public JournalGroupToolGradeHandler()
  {
    super("journal");
  }

  @Override
  public String getScoreProviderHandle()
  {
    // A new tool is built on each call and only its handle is used.
    BlogScoreProviderTool tool = new BlogScoreProviderTool();
    return tool.getHandle();
  }
}
