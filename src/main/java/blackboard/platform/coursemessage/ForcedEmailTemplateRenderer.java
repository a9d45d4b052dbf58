package blackboard.platform.coursemessage;

/**
 * An interface used to declare the rendering methods for e-mail via code.
 *
 */
public interface ForcedEmailTemplateRenderer
{
	/**
	 * Renders the given course message e-mail.
	 *
     * @param forcedCourseConversationEmail the e-mail to render, as distinct from a Message object.
	 * @return the rendered e-mail
	 */
	public String render(CourseMessageEmail forcedCourseConversationEmail);
}
