/*
 * Renders an image as an IMG tag, optionally wrapped in an anchor to a target URL. The setters
 * store the border, target and window choice; getHtml runs init to fill the attribute map from the
 * inherited fields, then writes that map through the base class add method into the shared buffer.
 */
package blackboard.text.html;

import blackboard.text.Renderer;
import blackboard.util.StringUtil;

import java.util.Map;

/**
 * Renders an Image link with html IMG tag
 */
public class EmbeddedImage extends EmbeddedObject implements Renderer
{
  /**
   * Border width in pixels; setBorder keeps this default of 0 when given an empty value, giving
   * the style border: 0px solid #000000;.
   */
  private String _border = "0";
  private String _targetUrl = null;
  private boolean _isNewWindow = true;

  /**
   * Constructor
   *
   */
  public EmbeddedImage()
  {
  }

  public void setBorder(String border)
  {
    if (StringUtil.notEmpty(border))
      _border = border;
  }

  public void setTargetUrl(String targetUrl)
  {
    _targetUrl = targetUrl;
  }

  public void setNewWindow(boolean isNewWindow)
  {
    _isNewWindow = isNewWindow;
  }

  public void init()
  {
    _obj.put("src", _src);
    _obj.put("alt", _alt);
    _obj.put("title", _alt);
    _obj.put("height", _height);
    _obj.put("width", _width);
    _obj.put("style", "border: " + _border + "px solid #000000;");
  }

  @Override
  public StringBuffer getHtml()
  {
    init();

    // The anchor opens only for a non-empty target URL, and the same check at the end closes it,
    // so the tags stay paired.
    if (StringUtil.notEmpty(_targetUrl))
    {
      final String link = "<a href=\"%s\" %s>";
      String target = "";
      if (_isNewWindow)
        target = "target=\"_blank\"";
      _sb.append(String.format(link, escapeAttribute(_targetUrl), target));
    }

    _sb.append("<img ");
    for (Map.Entry<String, String> entry : _obj.entrySet())
    {
      add(entry.getKey(), entry.getValue());
    }
    _sb.append(">");

    if (StringUtil.notEmpty(_targetUrl))
      _sb.append("</a>");

    return _sb;
  }

  private static String escapeAttribute(String value)
  {
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
