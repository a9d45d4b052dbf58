package blackboard.data.content;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * This interface contains IDs of all ContentHandler types. You can check what the ID of a
 * particular Content object is with {@link blackboard.data.content.Content#getContentHandler()}.
 *
 * @deprecated Use {@link ContentHandlerInfo} instead
 */
@Deprecated
@PublicAPI
public interface ContentHandlerStrings
{

  /**
   * Handler of test link type.
   */
  public static final String ASSESSMENT_TEST_LINK = ContentHandlerInfo.Test.getHandle();

  /**
   *
   * Handler of survey link type.
   */
  public static final String ASSESSMENT_SURVEY_LINK = ContentHandlerInfo.Survey.getHandle();

  /**
   * AGN Assessment item.
   */
  public static final String ASSESSMENT_AGN_LINK = ContentHandlerInfo.UltraAssignment.getHandle();

  /**
   * Handler of assignment link type.
   */
  public static final String ASSIGNMENT = ContentHandlerInfo.Assignment.getHandle();

  /**
   * Type of Blog link content handler.
   */
  public static final String BLOG_LINK = ContentHandlerInfo.Blog.getHandle();

  /**
   *   Handler of Chat link type.
   *   @deprecated The chat tool is deprecated in Ultra.
   */
  @Deprecated
  public static final String CHAT_LINK = ContentHandlerInfo.Chat.getHandle();

  /**
   * Content file handler string.
   */
  public static final String CONTENT_FILE = ContentHandlerInfo.ContentFile.getHandle();

  /**
   * Course link content handler.
   */
  public static final String COURSELINK = ContentHandlerInfo.CourseLink.getHandle();

  /**
   * Handler of document link type.
   */
  public static final String DOCUMENT = ContentHandlerInfo.Item.getHandle();


  /**
   * Handler of URL link type.
   */
  public static final String EXTERNAL_LINK = ContentHandlerInfo.ExternalLink.getHandle();


  /**
   *  Runtime Folder type
   **/
  public static final String FOLDER = ContentHandlerInfo.Folder.getHandle();

  /**
   * Handler of forum link type.
   */
  public static final String FORUM_LINK = ContentHandlerInfo.DiscussionBoard.getHandle();

  /**
   * Handler of group link type.
   */
  public static final String GROUP_LINK = ContentHandlerInfo.Groups.getHandle();

  /**
   * Handler of journal link type.
   */
  public static final String JOURNAL_LINK = ContentHandlerInfo.Journal.getHandle();

  /**
   *  Lesson type
   **/
  public static final String LESSON = ContentHandlerInfo.LearningUnit.getHandle();

  /**
   * Syllabus content handler
   */
  public static final String SYLLABUS = ContentHandlerInfo.Syllabus.getHandle();

  /**
   * Handler of tools link type.
   */
  public static final String TOOLS_LINK = ContentHandlerInfo.Tools.getHandle();

  /**
   *   Handler of virtual classroom link type.
   *   @deprecated The Virtual Classroom tool is deprecated in Ultra.
   */
  @Deprecated
  public static final String VIRTUAL_CLASSROOM_LINK = ContentHandlerInfo.VirtualClassroom.getHandle();

}
