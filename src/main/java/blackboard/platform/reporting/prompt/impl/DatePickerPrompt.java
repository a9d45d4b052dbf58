/*
 * Renders a date parameter by capturing the output of date_picker.jsp, with the chosen Calendar
 * and the field name set as request attributes, and printing it into the page. The date shown is
 * the helper's default value when it parses, and otherwise the Calendar given to the constructor,
 * which may be null. stringToCalendar parses text in yyyy-MM-dd form first and then in MM/dd/yyyy
 * form, and dateToCalendar wraps a Date in a GregorianCalendar.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.servlet.processing.JspCapture;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Prompt for a date value, rendered through the date picker JSP.
 */
public class DatePickerPrompt extends AbstractPrompt
{

  /**
   * Fallback date used when the helper supplies no parseable value; it is null when the
   * constructor received a null Date.
   */
  private final Calendar _value;

  public DatePickerPrompt(ParameterInfo parameterInfo, Date value)
  {
    this(parameterInfo, dateToCalendar(value), null);
  }

  /**
   * Constructor.
   */
  public DatePickerPrompt(ParameterInfo parameterInfo, Date value,
      Id reportDefId)
  {
    this(parameterInfo, dateToCalendar(value), reportDefId);
  }

  /**
   * Constructor.
   */
  public DatePickerPrompt(ParameterInfo parameterInfo, Calendar value,
      Id reportDefId)
  {
    super(parameterInfo, reportDefId);
    _value = value;
  }

  /** @see blackboard.platform.reporting.prompt.Prompt#render(javax.servlet.jsp.PageContext,
   * blackboard.platform.reporting.prompt.RenderHelper) */
  @Override
  public void render(PageContext pageContext, RenderHelper helper) throws IOException
  {
    try
    {
      HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
      HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
      JspCapture jspCapture = new JspCapture(req, res);
      // The field name is passed twice, the second time under the Escaped attribute with the flag
      // set to true.
      jspCapture.addRequestAttribute("startDate",getCalendarValue(helper));
      jspCapture.addRequestStringAttribute("startDateFieldName", helper.getFieldName());
      jspCapture.addRequestStringAttribute("startDateFieldNameEscaped", helper.getFieldName(), true);
      // The JSP output is captured into a string before it is printed; a ServletException from
      // capturing is rethrown unchecked, while an IOException passes through.
      String jspOutput = jspCapture.capture("/webapis/reporting/prompt/date_picker.jsp");
      pageContext.getOut().println(jspOutput);
    }
    catch (ServletException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null for empty input; if neither format parses, the ParseException from the second
   * attempt reaches the caller.
   */
  public static final Calendar stringToCalendar(String strDate) throws ParseException
  {
    if (StringUtil.isEmpty(strDate))
      return null;

    // A new SimpleDateFormat on each call avoids sharing a formatter, since SimpleDateFormat is
    // not thread-safe.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    Date date;
    try
    {
      date = formatter.parse(String.valueOf(strDate));
    }
    // Failed with 'yyyy-MM-dd' format
    // Try mm/dd/yyyy format
    catch (ParseException pe)
    {
      formatter = new SimpleDateFormat("MM/dd/yyyy");
      date = formatter.parse(String.valueOf(strDate));
    }
    return dateToCalendar(date);
  }

  private Calendar getCalendarValue(RenderHelper helper)
  {
    // A user value that is present and parses wins; otherwise the constructor value is used.
    Calendar calendar = getOverridenValue(helper);
    if(calendar == null)
    {
      calendar = getDefaultValue();
    }
    return calendar;
  }

  private Calendar getOverridenValue(RenderHelper helper)
  {
    String userSpecifiedValue = helper.getDefaultValue();
    if(StringUtil.isEmpty(userSpecifiedValue))
      return null;

    try
    {
      return stringToCalendar(userSpecifiedValue);
    }catch(ParseException pe)
    {
      // An unparseable user value falls back to the constructor value instead of failing the
      // render.
      return getDefaultValue();
    }
  }

  private Calendar getDefaultValue()
  {
    return _value;
  }

  private static final Calendar dateToCalendar(Date date)
  {
    if(date == null)
    {
      return null;
    }
    // The calendar uses the JVM's default time zone and locale.
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    return calendar;
  }

}
