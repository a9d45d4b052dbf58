package blackboard.text.html;

import blackboard.text.Renderer;
import blackboard.text.content.ContentUtil;
import blackboard.util.StringUtil;

/**
 * Renders an audio file into an html EMBED tag.
 */
public class EmbeddedAudio extends EmbeddedObject implements Renderer
{
  /**
   * Constructor
   *
   */
  public EmbeddedAudio() { }

  /**
   * Only "none" or "false" turns the controller off; any other value, including null, leaves it
   * on.
   */
  public void init()
  {
    boolean isController = true;
    if ("none".equals(_isShowControls) || "false".equals(_isShowControls))
      isController = false;

    String extension;
    // The extension comes from _name when it is set, otherwise from _src; only a "wma" match
    // changes TYPE from the wav default.
    if(_name != null)
    {
      extension = ContentUtil.getFileExtension(_name);
    }
    else
    {
      extension = ContentUtil.getFileExtension(_src);
    }

    //see if we can get file extension to scan and get media extension for TYPE attribute
    if (StringUtil.notEmpty(extension) && extension.toLowerCase().contains("wma"))
    {
      _emb.put("TYPE", "audio/x-ms-wma");
    }
    else
    {
      _emb.put("TYPE", "audio/x-wav");
    }
    _emb.put("NAME", "AOIAudioEmbed");
    _emb.put("WIDTH", _width);
    _emb.put("HEIGHT", _height);
    _emb.put("SRC", _src);
    _emb.put("CONTROLLER", String.valueOf(isController));

    // The hidden attribute is written only when the controller is off.
    if(!isController)
    {
      _emb.put("hidden", "true");
    }
    _emb.put("LOOP", _isLoop);
    _emb.put("AUTOPLAY", _isAutoStart);
    _emb.put("alt", _alt);
    isInit = true;
  }

}
