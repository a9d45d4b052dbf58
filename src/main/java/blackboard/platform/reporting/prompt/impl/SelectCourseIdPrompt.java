package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.servlet.processing.JspCapture;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Prompt which allows the user to select a single course or organization.
 *
 */
public class SelectCourseIdPrompt extends AbstractPrompt
{
  /**
   * False means the prompt picks a course; the JSP receives "org" or "course" accordingly.
   */
  private boolean _forOrg = false;

  /** Create a SelectCourseIdPrompt with no specified Report Id */
  public SelectCourseIdPrompt(ParameterInfo parameterInfo)
  {
    super(parameterInfo);
  }

  public SelectCourseIdPrompt(ParameterInfo parameterInfo, Id reportDefId)
  {
    super(parameterInfo, reportDefId);
  }

  /**
   * If <em>forOrg</em> is true, then the prompt is for an organization.  The default is to be for a course
   */
  public void setForOrganization(boolean forOrg)
  {
    // Setting false only clears the flag and leaves any prompt text already switched to the
    // organization key.
    _forOrg = forOrg;
    if (_forOrg)
    {
      getParameterInfo().setPromptText("select.organization");
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.reporting.prompt.Prompt#render(javax.servlet.jsp.PageContext, blackboard.platform.reporting.prompt.RenderHelper)
   */
  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {
    try
    {
      HttpServletRequest request = (HttpServletRequest) context.getRequest();
      HttpServletResponse response = (HttpServletResponse) context.getResponse();
      JspCapture jspCapture = new JspCapture(request, response);

      // Must be set before capture, since the JSP reads these request attributes while rendering.
      jspCapture.addRequestStringAttribute("courseType", _forOrg ? "org" : "course");
      //present a list of existing courses to select from
      jspCapture.addRequestStringAttribute("formName", "myForm");
      String jspOutput = jspCapture.capture("/webapis/reporting/prompt/select_courseId.jsp");
      context.getOut().println(jspOutput);
    }
    catch (ServletException e)
    {
      // ServletException is wrapped because render may only throw IOException.
      throw new RuntimeException(e);
    }
  }
}
