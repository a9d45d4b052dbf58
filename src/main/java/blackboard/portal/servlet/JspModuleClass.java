package blackboard.portal.servlet;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.servlet.processing.BbServletResponseWrapper;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleType;
import blackboard.util.ExceptionUtil;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a module by including its view JSP from the target context that the module type resolves
 * to.
 */
public class JspModuleClass extends ModuleClass
{
    /**
     * Request attribute set to "true" while a module's view JSP is being included.
     */
    public static final String INSIDE_MODULE_PAGE_FLAG = "_inside_module_page";

    /**
     * Process the request and dispatch to a JSP page.
     * @throws IOException
     */
    public void displayModuleBody(
        ServletContext ctx,
        ServletRequest req,
        ServletResponse res
        )
        throws IOException, ServletException
    {
        ModuleType mt = getModuleType();

        ctx = PortalUtil.getTargetContext(ctx, mt);

        // Joins the type's JSP directory and view JSP name. A leading slash is added if missing,
        // because the servlet API needs dispatcher paths that start with "/".
        String jspPage = mt.getJspDir() + "/" + mt.getViewJsp();
        if (!jspPage.startsWith("/"))
            jspPage = "/" + jspPage;

        RequestDispatcher rd = ctx.getRequestDispatcher(jspPage);
        // Writes straight into the caller's response. Unlike getModuleBody, it does not put the
        // module objects into the request or set the inside-module flag.
        rd.include(req, res);
    }

    /**
     * Writes out the JavaScript which displays a "Please wait"
     * message while the module is loading.
     */
    @Override
    public void displayPleaseWait(ServletContext ctx, ServletRequest req,
        ServletResponse res, String tabId) throws IOException
    {
        PortalUtil.displayPleaseWait(res.getWriter(), this,
            (HttpServletRequest) req, tabId);
    }

    /**
     * Returns a String containing the JavaScript which would otherwise be written to
     * the response in displayPleaseWait().
     */
    @Override
    public String getPleaseWait(ServletContext ctx, HttpServletRequest req,
        HttpServletResponse res, String tabId) throws IOException
    {
        StringWriter sw = new StringWriter();
        PortalUtil.displayPleaseWait(sw, this, req, tabId);
        return sw.toString();
    }

    /**
     * Get the output of the processing of a Portal Module.
     * @throws ServletException
     */
    @Override
    public String getModuleBody(
        ServletContext ctx,
        HttpServletRequest req,
        HttpServletResponse res
        )
        throws ServletException
    {
        // Place the Module and ModuleType objects in the request.
        // They can be used by the View JSP pages.
        String results = "";
        ModuleType mt = getModuleType();
        Module module = getModule();
        
        // These are set before the include so the view JSP can read the module, its layout and its
        // type from the request.
        PortalUtil.setModule(module, req);
        PortalUtil.setModuleLayout(getModuleLayout(), req);
        PortalUtil.setModuleType(getModuleType(), req);

        ctx = PortalUtil.getTargetContext(ctx, mt);

        String jspPage = mt.getJspDir() + "/" + mt.getViewJsp();
        
        if (!jspPage.startsWith("/"))
            jspPage = "/" + jspPage;

        // The thread's resource-include helper is saved before the JSP runs so it can be put back
        // afterwards.
        JspResourceIncludeUtil origResourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
        try
        {
            // Creates a response wrapper to hold the rendered module content.
            BbServletResponseWrapper wrapper = new BbServletResponseWrapper(res);

            RequestDispatcher rd = ctx.getRequestDispatcher(jspPage);
            // The flag is set just before the include and removed in finally, so it is present
            // only while the view JSP runs, even when the include throws.
            req.setAttribute(INSIDE_MODULE_PAGE_FLAG, "true");
            
            rd.include(req, wrapper);
            results = wrapper.getContents();
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Error getting module body.", e);
            // On failure the module body becomes the exception's stack trace, which is rendered in
            // place of the module.
            return ExceptionUtil.getStackTrace(e);
        }
        finally
        {
            req.removeAttribute(INSIDE_MODULE_PAGE_FLAG);
            
            JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
            // The original helper is put back only for modules that are not async and when the
            // current thread instance is not enabled; otherwise the thread keeps the instance the
            // JSP left in place.
            if (!module.getAsyncInd() && !resourceIncludeUtil.isEnabled())
            {
                //restore original thread value
                JspResourceIncludeUtil.restoreThreadInstance(origResourceIncludeUtil);
            }
        }
        
        return results;
    }
}
