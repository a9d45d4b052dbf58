/*
 * Turns a mashup content item into an external link. The first href in the body that contains the
 * mashup type becomes the URL, and a length-limited copy of the body text becomes the short
 * description. The body is then cleared, shared conversion steps run, and the external-link
 * handler is set. The content is saved only when isForReal is true. The report gets one partial
 * message on success, or one failure message after logging a validation or persistence error.
 */
package blackboard.platform.content;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.convert.CourseContentUltraConversionUtil;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.data.course.convert.impl.BaseUltraConversionCategory;
import blackboard.data.course.convert.impl.BaseUltraConversionMessage;
import blackboard.data.course.convert.impl.BaseUltraConversionReport;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MashupUltraConversionHelper
{
  /**
   * Lazily captures each double-quoted href value; the attribute name matches in any case, but
   * single-quoted or unquoted hrefs are never captured.
   */
  private static final Pattern HREF_PATTERN = Pattern.compile("href=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
     
  private static String getUrlFromBody(String htmlBody, String mashupType)
  {
    String strUrl = null;
    Matcher matcher = HREF_PATTERN.matcher(htmlBody);
    while (matcher.find())
    {
      // A plain substring test: a mashupType of "video" matches the href "/x/video/1". If no href
      // matches, the method returns null.
      if (matcher.group(1).contains(mashupType))
      {
        strUrl = matcher.group(1);
        break;
      }
    }
    return strUrl;
  }

  public static UltraConversionReport handleContent(Content content, boolean isForReal, String mashupType)
  {
    UltraConversionReport report = new BaseUltraConversionReport();
    try
    {
      String strUrl = getUrlFromBody(content.getBody()
                                            .getText(),
          mashupType);
      // The description must be taken before the next line replaces the body, or the original text
      // is lost.
      String strDescription = CourseContentUltraConversionUtil.transformTextUsingContentDescriptionLengthLimit(content.getBody());
      content.setBody(new FormattedText());
      content.setShortDescription(strDescription);
      CourseContentUltraConversionUtil.commonContentConversions(content, report, isForReal);
      // strUrl is null when no href contained mashupType; it is set anyway.
      content.setUrl(strUrl);
      content.setContentHandler(ContentHandlerInfo.ExternalLink.getHandle());
      if(isForReal)
      {
        ContentDbPersister.Default.getInstance().persist(content);
      }
      // Status is Partial whether or not the content was persisted.
      report.addMessage(
          new BaseUltraConversionMessage("ultra.convert.mashup.convert.partial", UltraConversionMessage.UltraConversionStatus.Partial, BaseUltraConversionCategory.CONTENT, content));
    }
    catch(ValidationException | PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Could not update contents "+Id.safeGetExternalString(content.getId()), e);
      report.addMessage(
          new BaseUltraConversionMessage("ultra.convert.mashup.convert.failure", UltraConversionMessage.UltraConversionStatus.Failure, BaseUltraConversionCategory.CONTENT, content));
    }
    return report;
}
}
