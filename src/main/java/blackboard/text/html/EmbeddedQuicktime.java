/*
 * Fills the attribute maps inherited from EmbeddedObject for a QuickTime player: OBJECT
 * attributes, PARAM values and a matching EMBED tag, all from the same source, size and playback
 * settings.
 */
package blackboard.text.html;

import blackboard.text.Renderer;

/**
 * Renders a QuickTime file into an html OBJECT tag, with an EMBED tag for other browsers.
 */
public class EmbeddedQuicktime extends EmbeddedObject implements Renderer
{
  public EmbeddedQuicktime()
  {
  }

  public void init()
  {
    // OBJECT
    _obj.put("CLASSID", "clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B");
    // Protocol-relative address, so the scheme follows that of the page.
    _obj.put("CODEBASE", "//www.apple.com/qtactivex/qtplugin.cab");
    _obj.put("WIDTH", _width);
    _obj.put("HEIGHT", _height);
    // PARAM
    _param.put("src", _src);
    _param.put("autoplay", _isAutoStart);
    _param.put("controller", _isShowControls);
    _param.put("loop", _isLoop);
    // EMBED
    _emb.put("TYPE", "video/quicktime");
    _emb.put("SRC", _src);
    _emb.put("WIDTH", _width);
    _emb.put("HEIGHT", _height);
    _emb.put("AUTOPLAY", _isAutoStart);
    _emb.put("CONTROLLER", _isShowControls);
    _emb.put("LOOP", _isLoop);
    _emb.put("PLUGINSPAGE", "//www.apple.com/quicktime/download/");
    _emb.put("alt", _alt);
    // Set only after every map entry is in place.
    isInit = true;
  }
}
