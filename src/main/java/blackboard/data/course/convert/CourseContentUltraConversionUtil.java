package blackboard.data.course.convert;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.convert.impl.BaseUltraConversionCategory;
import blackboard.data.course.convert.impl.VtbeUltraConversionHelperImpl;
import blackboard.util.StringUtil;

/**
 * Conversions that every content item goes through when its course is converted to the Ultra view.
 */
public final class CourseContentUltraConversionUtil
{
  private CourseContentUltraConversionUtil()
  {
  }

  /**
   * @return the text cut to the length of a content description, "..." replacing the end
   */
  public static String transformTextUsingContentDescriptionLengthLimit(FormattedText text)
  {
    // Cuts to Content.DESCRIPTION_LENGTH, with "..." taking the place of the cut end.
    return StringUtil.truncateStringReplaceEnd(text, Content.DESCRIPTION_LENGTH);
  }

  /**
   * Converts the embedded files of the content's body to BbML; problems go into the report. The content is changed
   * in memory only: the caller saves it when the conversion is for real.
   */
  public static void commonContentConversions(Content content, UltraConversionReport report, boolean isForReal)
  {
    // A new helper is built for each call from this content, and it writes its problems to the
    // report under the CONTENT category.
    content.setBody(new VtbeUltraConversionHelperImpl(content, null, report, BaseUltraConversionCategory.CONTENT)
        .convertEmbeddedData(content.getBody()));
  }
}
