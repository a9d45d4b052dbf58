/*
 * Shows this JSP-rendered portal module only to the guest user, and only when more than one locale
 * is usable; it replaces the base display check, so plug-in filters and date criteria are not
 * consulted.
 */
package blackboard.portal.servlet;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Iterator;
import java.util.List;

public class LocaleModuleClass
    extends JspModuleClass
{
    @Override
    public boolean shouldDisplay()
    {
        ContextManager cm = ContextManagerFactory.getInstance();
        Context bbCtx = cm.getContext();

        // The locale list is loaded before the guest check, so it is fetched even when the method
        // returns false early.
        List<BbLocale> list = LocaleManagerFactory.getInstance().getAll();
        
        Iterator<BbLocale> iterObj = list.iterator();

        // only show for guest user
        if (!bbCtx.getUser().isGuest())
            return false;

        // only show if more than 1 locale
        int hasOptions = 0;
        while (iterObj.hasNext()) {
            BbLocale locale = iterObj.next();
            // A locale counts only if it is both available and user-enabled; e.g. three locales
            // with one disabled give 2, so the module shows.
            if (locale.getIsAvailable() && locale.getIsUserEnabled()) {
                hasOptions++;
            }
        }

        return (hasOptions > 1);
        
    }
}
