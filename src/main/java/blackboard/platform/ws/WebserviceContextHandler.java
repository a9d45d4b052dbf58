/*
 * Supplies the platform's context-handler hooks for web-service calls: it adds no context entries
 * or security contexts, and takes both effective and restricted entitlements from the
 * WebserviceContext already on the current thread.
 */
package blackboard.platform.ws;

import blackboard.persist.BbPersistenceManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.context.ContextHandler;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a generic handler to assist web service authentication
 */
public class WebserviceContextHandler implements ContextHandler
{
    public WebserviceContextHandler()
    {}


    @Override
    public List<ContextEntry> resolveKeys(HttpServletRequest request,
                                          BbPersistenceManager persistenceManager)
    {
        return (EMPTY_CONTEXT_ENTRIES);
    }


    @Override
    public List<SecurityContext> getSecurityContexts(Context context)
    {
        return (EMPTY_SECURITY_CONTEXTS);
    }


    @Override
    public Entitlements getEffectiveEntitlements(Context context)
    {
        Entitlements ents;
        // getRawFromThread creates no context on a thread that has none; tool entitlements are
        // null when not enabled, and any null here becomes EMPTY_ENTITLEMENTS.
        WebserviceContext ws = WebserviceContext.getRawFromThread();
        if(ws != null) {
            ents = ws.getToolEntitlements();
        } else {
            ents = null;
        }

        return ents == null ? EMPTY_ENTITLEMENTS : ents;
    }


    @Override
    public Entitlements getRestrictedEntitlements(Context context)
    {
        // When a context is on the thread, its ticket entitlements restrict the call.
        Entitlements ents = EMPTY_RESTRICTED_ENTITLEMENTS;
        WebserviceContext ws = WebserviceContext.getRawFromThread();
        if(ws != null) {
            // Unlike the effective case, a null from getTicketEntitlements, which occurs when
            // ticket entitlements are not in use, is returned as is.
            ents = ws.getTicketEntitlements();
        }

        return ents;
    }

}
