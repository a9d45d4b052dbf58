package blackboard.text.html;

import blackboard.base.BbEnum;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.text.Renderer;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for renderers that fill the OBJECT, EMBED and PARAM maps in init() and write them in
 * getHtml(). All output goes into one StringBuffer per instance.
 */
public abstract class EmbeddedObject implements Renderer
{
  //Allow common error dimensions for objects
  public static final String DIM = "100";
  public static final String DIM_WIDTH = "320";
  public static final String DIM_HEIGHT = "240";

  protected boolean isInit = false;
  protected String _alt, _id, _classId, _codeBase, _name, _type, _height, _width, _src;
  /**
   * Flags are kept as strings so they can be written straight into attributes. They stay null
   * until their setter runs.
   */
  protected String _isAutoStart, _isLoop, _isShowControls = null;
  protected StringBuffer _sb = null;
  protected Map<String, String> _attributes;

  // OBJECT, EMBED and PARAM attributes stored as key value pairs
  protected Map<String, String> _obj, _emb, _param;
  protected BbResourceBundle _bundle = null;

  public EmbeddedObject()
  {
    _sb = new StringBuffer();
    _bundle = BundleManagerFactory.getInstance().getBundle("tags");

    _obj = new HashMap<String, String>();
    _emb = new HashMap<String, String>();
    _param = new HashMap<String, String>();
  }

  /**
   * @param alt The alternative text for the object.
   */
  public void setAlt(String alt)
  {
    // Like setName, setSource, setHeight and setWidth, this ignores null or empty input, so it
    // cannot clear an earlier value.
    if (StringUtil.notEmpty(alt))
      _alt = alt;
  }

  /**
   * @return The name of the object.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Set the name of the object.
   *
   * @param name The name of the object.
   */
  public void setName(String name)
  {
    if (StringUtil.notEmpty(name))
      _name = name;
  }

  public String getSource()
  {
    return _src;
  }

  /**
   * Sets the object source URL.
   *
   * @param src
   */
  public void setSource(String src)
  {
    if (StringUtil.notEmpty(src))
      _src = src;
  }

  /**
   * @param isAutoStart Whether to start the object automatically.
   */
  public void setAutoStart(String isAutoStart)
  {
    // Only "true" or "yes", in any case, gives "true". Anything else, including null, gives
    // "false".
    if ("true".equalsIgnoreCase(isAutoStart) || "yes".equalsIgnoreCase(isAutoStart)) 
    {
      _isAutoStart = "true";  
    }
    else
    {
      _isAutoStart = "false";      
    }
      
  }

  /**
   *
   * @param isLoop whether this object is on an endless loop.
   */
  public void setIsLoop(String isLoop)
  {
    if ("true".equalsIgnoreCase(isLoop) || "yes".equalsIgnoreCase(isLoop)) 
    {
      _isLoop = "true";  
    }
    else
    {
      _isLoop = "false";      
    }
  }
  
  /**
   *
   * @param isShowControls whether controls are shown.
   */
  public void setIsShowControls(String isShowControls)
  {
    // Null or empty becomes "false". Any other text is kept as is, so subclasses compare it
    // against "none" and "false".
    if(StringUtil.isEmpty(isShowControls))
    {
      _isShowControls = "false";
    }
    else
    {
      _isShowControls = isShowControls;
    }
  }

  public void setHeight(String height)
  {
    if (StringUtil.notEmpty(height))
      _height = height;
  }

  public void setWidth(String width)
  {
    if (StringUtil.notEmpty(width))
      _width = width;
  }

  /**
   * appends key/value pair to output
   *
   * @param key
   * @param value
   */
  protected void add(String key, String value)
  {
    add(key, value, _sb);
  }

  /**
   * This writes ` key="value" ` with the value escaped but not the key. An empty value drops the
   * attribute, except alt, which is written as alt="". For example, add("SRC", "a&b") appends `
   * SRC="a&amp;b" `.
   */
  public static void add(String key, String value, StringBuffer stringBuffer)
  {
    if (null == stringBuffer || StringUtil.isEmpty(key))
      return;

    if (StringUtil.isEmpty(value))
    {
      // Allow empty alt property as it makes the output html more accessible
      if ("alt".equals(key))
        stringBuffer.append(" " + key + "=\"\" ");
    }
    else
    {
      stringBuffer.append(" " + key + "=\"" + escapeAttribute(value) + "\" ");
    }
  }

  /**
   * This escapes the five characters that matter inside quoted HTML attributes. For example, `say
   * "hi"` becomes `say &quot;hi&quot;`.
   */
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

  /**
   * Sets a PARAM tag attribute on object
   *
   * @param name
   * @param value
   */
  protected void addParam(String name, String value)
  {
    addParam(name, value, _sb);

  }

  public static void addParam(String name, String value, StringBuffer stringBuffer)
  {
    // A PARAM that lacks either a name or a value is left out entirely.
    if (stringBuffer == null || !StringUtil.notEmpty(value) || !StringUtil.notEmpty(name))
      return;

    stringBuffer.append("<PARAM name=\"" + escapeAttribute(name) + "\" value=\"" + escapeAttribute(value) + "\">");

  }

  /**
   * Initializes the internal object and embed attributes. Used by getHtml() method.
   */
  public abstract void init();

  /**
   * {@inheritDoc}
   *
   * @see Renderer#getStartHtml()
   * @return html code representing the object.
   */
  public StringBuffer getStartHtml()
  {
    //Every kind of object currently returns its complete html here
    if (this instanceof LinkedFile)
    {
      return getHtml();
    }
    else if (this instanceof EmbeddedImage)
    {
      return getHtml();
    }

    return getHtml();
  }

  /**
   * Builds the OBJECT, PARAM and EMBED html for this object.
   *
   * @return html code representing the object.
   */
  public StringBuffer getHtml()
  {
    // Audio, Flash and PDF set isInit, so their maps are built only once. Setters called after the
    // first render do not change their output.
    if (!isInit)
      init();

    boolean isObject = false;
    // An empty map leaves out its tag completely. Without an OBJECT tag, the PARAMs are skipped
    // too.
    if (_obj.size() > 0)
      isObject = true;

    boolean isEmbed = false;
    if (_emb.size() > 0)
      isEmbed = true;

    //BEGIN HTML
    if (isObject)
    {
      _sb.append("<OBJECT ");
      for (Map.Entry<String, String> entry : _obj.entrySet())
      {
        add(entry.getKey(), entry.getValue());
      }
      _sb.append(">");

      //Add params
      for (Map.Entry<String, String> entry : _param.entrySet())
      {
        addParam(entry.getKey(), entry.getValue());
      }
    }

    //Add embed tag
    if (isEmbed)
    {
      _sb.append("<EMBED ");

      for (Map.Entry<String, String> embEntry : _emb.entrySet())
      {
        String value = embEntry.getValue();
        String key = embEntry.getKey();

        // Only Flash and Movie get default sizes: an empty width becomes "320" and an empty height
        // "240", with keys compared ignoring case. Other types drop the empty attribute.
        if (StringUtil.isEmpty(value))
        {
          if (this instanceof EmbeddedFlash || this instanceof EmbeddedMovie)
          {
            if ("width".equalsIgnoreCase(key))
              value = DIM_WIDTH;

            if ("height".equalsIgnoreCase(key))
              value = DIM_HEIGHT;
          }
        }
        add(key, value);
      }
      // When both tags exist, EMBED is nested inside OBJECT and closed before it.
      _sb.append("></EMBED>");
    }

    if (isObject)
    {
      _sb.append("</OBJECT>");
    }

    return _sb;
  }

  /**
   * {@inheritDoc}
   *
   * @see Renderer#getEndHtml()
   */
  public StringBuffer getEndHtml()
  {
    // Callers get null, because getStartHtml already returns the complete markup.
    return null;
  }

  /**
   * Only a lowercase "true" maps to "1". Null and every other value give "0".
   */
  protected String tfToIntString(String strBool)
  {
    if ("true".equals(strBool))
      return "1";
    else
      return "0";
  }

  /**
   * The Type specifies the kind of embedded object to render.
   */
  public final static class Type extends BbEnum
  {
    public final static Type FILE = new Type("FILE");
    public final static Type MPEG = new Type("MPEG");
    public final static Type AUDIO = new Type("AUDIO");
    public final static Type QT = new Type("QT");
    public final static Type SWF = new Type("SWF");
    public final static Type REAL = new Type("REAL");
    public final static Type IMAGE = new Type("IMAGE");

    /**
     * FILE is the default Type.
     */
    public final static Type DEFAULT = (Type)defineDefault(FILE);

    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }
  }
}
