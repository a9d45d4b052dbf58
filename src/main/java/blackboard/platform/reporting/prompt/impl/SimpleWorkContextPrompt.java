/*
 * Renders a report prompt as a hidden field, a disabled name box and a browse button that opens a
 * work-context picker popup. getHtml builds the picker URL from fixed picker options, the current
 * course, content and group ids, and a callback name. It then emits an inline script that defines
 * that callback. When the picker returns elements, the script joins their extracted ids with '#@!'
 * into the hidden field and their titles with commas into the visible box. Subclasses can change
 * the callback parameters through addCallbackAndIsMultiple or the markup through getHtml.
 */
package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.RenderHelper;
import blackboard.platform.reporting.service.ReportHelper;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

//Sonar-ignore
public class SimpleWorkContextPrompt extends AbstractPrompt
{

  protected static final String NEW_WINDOW_KEY = "common.new.window.msg";
  
  public static final String CALLBACK_PARAM = "callback";
  
  public static final String IS_MULTIPLE_PARAM = "selectMultiple";
  
  protected static final String LABEL_KEY = "button.label.browse";
  
  private static final String PICKER_URL = "/webapps/blackboard/execute/workcontext/picker?cmd=open";

  /**
   * The same ParameterInfo passed to the superclass; its name keys both the HTML ids and the
   * submitted field name.
   */
  private final ParameterInfo _pInfo;

  public SimpleWorkContextPrompt(ParameterInfo info)
  {
    this(info, null);
  }

  public SimpleWorkContextPrompt(ParameterInfo info, Id reportDefId)
  {
    super(info, reportDefId);
    this._pInfo = info;
  }

  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {
    JspWriter w = context.getOut();
    w.print(getHtml());
  }

  /**
   * Makes the URL ready for another parameter, then appends each set context id as name=value&.
   * For example, '/x?cmd=open' becomes '/x?cmd=open&course_id=...&' when only a course is in
   * context. The result therefore always ends with '?' or '&', so callers can append directly.
   */
  private String addContextToUrl(String url)
  {
    StringBuilder sb = new StringBuilder(url);

    // if no parameters
    if (sb.indexOf("?") < 0)
    {
      sb.append('?');
    }
    else
    // params are present - append & unless it already ends with & or ?
    {
      char last = sb.charAt(sb.length() - 1);
      if (last != '?' && last != '&')
      {
        sb.append('&');
      }
    }

    Context ctx = ContextManagerFactory.getInstance().getContext();

    // add context ids
    addContextParameterToUrl(sb, "course_id", ctx.getCourseId());
    addContextParameterToUrl(sb, "content_id", ctx.getContentId());
    addContextParameterToUrl(sb, "group_id", ctx.getGroupId());

    return sb.toString();
  }

  /**
   * Skips null or unset ids so absent context adds no empty parameter, and each added pair keeps
   * the trailing '&'.
   */
  private void addContextParameterToUrl(StringBuilder sb, String parameter, Id paramId)
  {
    if (paramId != null && paramId.isSet())
    {
      sb.append(parameter);
      sb.append("=");
      sb.append(paramId.getExternalString());
      sb.append("&");
    }
  }

  private String getPickerUrl() 
  {
    String url = UrlUtil.addParameterToUrl(PICKER_URL, "extensionPoint",
        "caliperWorkContextPickerConfiguration", false);
    url = UrlUtil.addParameterToUrl(url, "isOpenMode", "true", false);
    url = UrlUtil.addParameterToUrl(url, "filtersToUse", "OU,PRG,COURSE,EE,", false);
    url = UrlUtil.addParameterToUrl(url, "displayAllOption", "false", false);
    return url;
  }
  
  /**
   * Gets URL for picker instance
   * @return URL
   */
  public String getUrl()
  {
    // Order matters here: addContextToUrl leaves a trailing separator, and
    // addCallbackAndIsMultiple relies on it because it appends the callback with no separator of
    // its own.
    StringBuilder pickerUrl = new StringBuilder(addContextToUrl(getPickerUrl()));
    
    return addCallbackAndIsMultiple(pickerUrl);
  }

  protected String addCallbackAndIsMultiple(StringBuilder pickerUrl)
  {
    pickerUrl.append(CALLBACK_PARAM).append('=').append("populateDestination");
    // Always requests multi-select, and the callback name must match the script function emitted
    // by getHtml.
    pickerUrl.append('&').append(IS_MULTIPLE_PARAM).append('=').append(true);
    return pickerUrl.toString();
  }
  
  private String getLabelValue()
  {
    String label = "";
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    label = TextFormat.format(bundle.getString(LABEL_KEY), 0);
    return label;
  }

  protected String getHtml()
  {
    String paramHTMLId = ReportHelper.getParamHTMLId(getReportDefId(), _pInfo.getName());
    String pickerUrl = getUrl();

    StringBuilder html = new StringBuilder();
    html.append(" <script type=\"text/javascript\" language=\"javascript\"> ");
    html.append(" function populateDestination(elementList) ");
    html.append("{ ");
    html.append(" var count = elementList.length; ");
    html.append(" var idList=''; ");
    html.append(" var nameList=''; ");
    // Clears both fields first so a picker call with no elements leaves them empty.
    html.append(" document.getElementById('" + paramHTMLId + "_name').value= '';");
    html.append(" document.getElementById('" + paramHTMLId + "').value= '';");
    html.append(" if (typeof(elementList.length) != 'undefined' && elementList.length >= 1) ");
    html.append(" { ");
    // Each id is taken from pk1 starting after its first character and stopping before the next
    // underscore; for example, a pk1 of '_123_1' gives substr(1) '123_1', indexOf 3, and so '123'.
    html.append("   idList=elementList[0].pk1.substr(1, elementList[0].pk1.substr(1).indexOf('_')); ");
    html.append("   nameList=elementList[0].title; ");
    html.append(" } ");
    html.append(" if (count>1) ");
    html.append(" {");
    html.append("   for(i = 1; i < count; i++) ");
    html.append("   {");
    // With three selections the hidden field holds 'a#@!b#@!c' and the name box 'A,B,C'.
    html.append("     idList=idList+'#@!'+elementList[i].pk1.substr(1, elementList[i].pk1.substr(1).indexOf('_'));");
    html.append("     nameList=nameList+','+elementList[i].title;");
    html.append("   }");
    html.append("} ");
    html.append(" document.getElementById('" + paramHTMLId + "_name').value= nameList;");
    html.append(" document.getElementById('" + paramHTMLId + "').value= idList;");
    html.append("} ");
    html.append(" </script> ");

    // The hidden input holds the ids and is submitted under the parameter name, while the visible
    // box is disabled and unnamed, so it only shows titles.
    html.append(" <input type=\"hidden\" id='" + paramHTMLId + "' name='" + _pInfo.getName() + "'>");
    html.append(" <input  disabled=\"true\"  id='" + paramHTMLId + "_name' >");
    html.append(" <button type=\"button\" class=\"browse\"");
    String buttonId = getHtmlId();
    if (StringUtil.isEmpty(buttonId))
    {
      buttonId = UuidFactory.createFormattedUuid();
    }
    html.append(" id=\"").append(buttonId).append("\""); // HTML id attribute must be unique -
                                                         // dynamically created if necessary
    html.append(" onclick=\"popup.launchPicker('");
    html.append(pickerUrl);
    html.append("');\">");
    html.append(getLabelValue());
    html.append(" <span class=\"hideoff\"> (");
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    html.append(TextFormat.format(bundle.getString(NEW_WINDOW_KEY), 0));
    html.append(")</span>");
    html.append(" </button>");
    
    return html.toString();
  }
}
