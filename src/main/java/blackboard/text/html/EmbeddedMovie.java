package blackboard.text.html;

import blackboard.text.Renderer;

/**
 * Renders a video file (MPEG, Windows Media) into an html OBJECT tag for the media player, with an
 * EMBED tag for other browsers.
 */
public class EmbeddedMovie extends EmbeddedObject implements Renderer
{
  public EmbeddedMovie()
  {
  }

  /**
   * Copies the current fields into the OBJECT, PARAM and EMBED maps, then marks the object as
   * initialised.
   */
  public void init()
  {
    // OBJECT
    _obj.put("ID", "MediaPlayer");
    // The class id names the player control and must stay exactly as written.
    _obj.put("CLASSID", "CLSID:22D6f312-B0F6-11D0-94AB-0080C74C7E95");
    _obj.put("TYPE", "application/x-oleobject");
    _obj.put("WIDTH", _width);
    _obj.put("HEIGHT", _height);
    // PARAM
    _param.put("FileName", _src);
    _param.put("AutoStart", _isAutoStart);
    _param.put("ShowControls", _isShowControls);
    _param.put("Loop", _isLoop);
    // EMBED
    _emb.put("TYPE", "application/x-mplayer2");
    _emb.put("SRC", _src);
    _emb.put("WIDTH", _width);
    _emb.put("HEIGHT", _height);
    // In EMBED these two flags go through tfToIntString, while PARAM and LOOP take the raw value.
    _emb.put("AUTOSTART", tfToIntString(_isAutoStart));
    _emb.put("SHOWCONTROLS", tfToIntString(_isShowControls));
    _emb.put("LOOP", _isLoop);
    _emb.put("alt", _alt);
    // Set only after every map entry is in place.
    isInit = true;
  }
}
