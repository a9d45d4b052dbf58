/*
 * Shows this JSP-rendered portal module only to the guest user, replacing the base class's plug-in
 * filter and date-range checks.
 */
package blackboard.portal.servlet;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;

public class LoginModuleClass
    extends JspModuleClass
{
    @Override
    public boolean shouldDisplay()
    {
        ContextManager cm = ContextManagerFactory.getInstance();

        // only show for guest user
        return cm.getContext().getUser().isGuest();
    }
}
