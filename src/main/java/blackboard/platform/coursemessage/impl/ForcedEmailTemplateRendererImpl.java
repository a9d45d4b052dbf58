/*
 * Produces the body of a course message email by filling a fixed notification template and
 * evaluating it into a string. The template receives the sender's avatar, a localized link label,
 * a link back to the conversation, the course name, body, subject and logo details. render depends
 * on buildTemplate, which calls the two helper methods for the values that need full URLs.
 */
package blackboard.platform.coursemessage.impl;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursemessage.CourseMessageEmail;
import blackboard.platform.coursemessage.ForcedEmailTemplateRenderer;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.platform.user.MyPlacesUtil;
import blackboard.util.UrlUtil;

import java.io.StringWriter;
import java.text.MessageFormat;

public class ForcedEmailTemplateRendererImpl implements ForcedEmailTemplateRenderer {

    private static final String EMAIL_BODY_LINK = "ultra.message.email.messageLink";
    private static final String RELATIVE_COURSE_MESSAGE_URL_TEMPLATE = "/ultra/courses/{0}/messages/edit/{1}";

    @Override
    public String render(CourseMessageEmail email) {
        Template template = buildTemplate(email);
        StringWriter writer = new StringWriter();
        // The template writes its output into the in-memory writer, and that text becomes the
        // returned body.
        template.evaluate(writer);

        return writer.toString();
    }

    public Template buildTemplate(CourseMessageEmail email) {
        TemplateFactory templateFactory = TemplateFactory.getInstance();

        Template template = templateFactory.loadTemplate("notification/emailTemplate.vm");

        template.setParameter("iconPath", getIconPath(email));
        template.setParameter("actionLinkText", email.getBundle().getString(EMAIL_BODY_LINK));
        template.setParameter("actionLinkUrl", getActionLinkUrl(email));
        template.setParameter("courseName", email.getCourseName());
        template.setParameter("body", email.getMessageBody());
        template.setParameter("title", email.getSubject());
        template.setParameter("settingsLink", "");
        template.setParameter("blackboardLogoPath", UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/blackboard-logo.png"));
        template.setParameter("blackboardLogoAltText", LocalizationUtil.getBundleString("common", "product.companyname"));


        return template;
    }

    public String getIconPath(CourseMessageEmail email){
        String iconRelativePath;
        try {
            // The sender's avatar path is looked up for the current avatar type. If the file
            // system lookup fails, a fixed image path is used instead, and either path is turned
            // into a full URL.
            iconRelativePath = MyPlacesUtil.getAvatarImage(MyPlacesUtil.getAvatarType(), email.getFrom().getId());
        } catch (FileSystemException ex) {
            iconRelativePath = "/images/ci/misc/ultra/emails/test.svg";
        }

        return UrlUtil.calculateFullUrl(iconRelativePath);
    }

    public String getActionLinkUrl(CourseMessageEmail email){
        // For course external id "_12_1" and conversation id "abc", this yields
        // "/ultra/courses/_12_1/messages/edit/abc".
        String relativeCourseMessageUrl = MessageFormat.format(RELATIVE_COURSE_MESSAGE_URL_TEMPLATE, email.getCourseExternalId(), email.getConversationExternalId());

        // The relative path is made absolute against the current context's host name, and courseId
        // is then appended as a query parameter repeating the course external id.
        String baseUrl = UrlUtil.calculateFullUrl(ContextManagerFactory.getInstance().getContext().getHostName(), relativeCourseMessageUrl, false, false, true);

        return UrlUtil.addParameterToUrl(baseUrl, "courseId", email.getCourseExternalId(), false);
    }
}
