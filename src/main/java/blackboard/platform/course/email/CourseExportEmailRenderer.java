package blackboard.platform.course.email;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.util.UrlUtil;

import java.io.Writer;

/**
 * Renders the course export result email from course/course_export.vm; all values are captured at
 * construction, so one instance renders the same email each time.
 */
public class CourseExportEmailRenderer
{
  /**
   * @param isExportSuccess Whether or not the export operation completed successfully
   * @param message The message to be displayed in the outgoing email
   * @param actionLabel The descriptive label for the hyperlink in the email
   * @param actionLink The hyperlink to be used in the email
   * @param locale The locale for the user that requested the course export
   */
  public CourseExportEmailRenderer(boolean isExportSuccess,
                                   String message,
                                   String actionLabel,
                                   String actionLink,
                                   String locale)
  {
    _isSuccess   = isExportSuccess;
    _message     = message;
    _actionLabel = actionLabel;
    _actionLink  = actionLink;
    _locale      = locale;
  }

  public void render(Writer w)
  {
    // A fresh template is loaded on every call, so parameters set here never leak between renders.
    Template template = TemplateFactory.getInstance().loadTemplate("course/course_export.vm");
    template.setParameter("statusImagePath"      , getStatusImagePath());
    template.setParameter("statusText"           , getStatusText());
    template.setParameter("messageText"          , _message);
    template.setParameter("courseLinkUrl"        , _actionLink);
    template.setParameter("courseLinkText", _actionLabel);
    // Image paths go through calculateFullUrl because email clients cannot resolve relative paths
    // against the server.
    template.setParameter("blackboardLogoPath"   , UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/blackboard-logo.png"));
    // The logo alt text is looked up in the requester's locale, like the status text.
    template.setParameter("blackboardLogoAltText", LocalizationUtil.getBundleString("common", "product.companyname", _locale));
    template.evaluate(w);
  }

  private String getStatusImagePath()
  {
    // The image file name follows the flag, e.g. true gives ".../emails/success.png" and false
    // gives ".../emails/failed.png".
    return UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/" + (_isSuccess ? "success" : "failed") + ".png");
  }

  private String getStatusText()
  {
    // The bundle key suffix is "failure", while the image name uses "failed"; renaming one does
    // not rename the other.
    return LocalizationUtil.getBundleString("copy", "email.cx.result." + (_isSuccess ? "success" : "failure"), _locale);
  }

  private boolean _isSuccess;
  private String _message;
  private String _actionLabel;
  private String _actionLink;
  private String _locale;
}
