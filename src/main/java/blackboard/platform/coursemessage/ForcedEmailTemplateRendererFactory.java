package blackboard.platform.coursemessage;

import blackboard.platform.coursemessage.impl.ForcedEmailTemplateRendererImpl;

/**
 * A factory used to get an instance of a forced e-mail template renderer.
 *
 */
public class ForcedEmailTemplateRendererFactory 
{
	/**
	 * Get a forced e-mail template renderer.
	 * @return the forced e-mail template renderer.
	 */
	public static ForcedEmailTemplateRenderer getInstance()
    {
       // Each call creates a new ForcedEmailTemplateRendererImpl, so callers never share a
       // renderer.
       return new ForcedEmailTemplateRendererImpl();
    }
}
