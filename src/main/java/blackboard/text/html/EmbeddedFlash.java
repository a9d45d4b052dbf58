package blackboard.text.html;

import blackboard.text.Renderer;

/**
 * Used to render a flash file into an html OBJECT tag
 */
public class EmbeddedFlash extends EmbeddedObject implements Renderer
{
  //Flash specific attributes for the PARAM attribute
  public static final String QUALITY_0 = "low";
  public static final String QUALITY_1 = "medium";
  public static final String QUALITY_2 = "high";
  public static final String QUALITY_3 = "best";

  protected String _quality = null;

  /**
   * @param quality the quality settings to pass into the flash file
   */
  public void setQuality(String quality)
  {
    _quality = quality;
  }

  /**
   * Constructor
   *
   */
  public EmbeddedFlash()
  {
  }

  /**
   * This overwrites any value from setIsShowControls, so the menu param is always "1" and MENU is
   * always "true".
   */
  public void init()
  {
    //we currently don't implement isShowControls for an embedded flash
    _isShowControls="true";

    // OBJECT
    _obj.put("ID", "FlashPlayer");
    _obj.put("CLASSID", "clsid:D27CDB6E-AE6D-11cf-96B8-444553540000");
    _obj.put("CODEBASE", "//download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0");
    _obj.put("WIDTH", _width);
    _obj.put("HEIGHT", _height);

    // PARAM
    _param.put("movie", _src);
    // PARAMs take "1"/"0" from tfToIntString, while EMBED below gets the raw "true"/"false". A
    // null flag becomes "0" here and is dropped from EMBED.
    _param.put("loop", tfToIntString(_isLoop));
    // A null _quality is skipped by both addParam and add, so no quality is written at all.
    _param.put("quality", _quality);
    _param.put("wmode", "transparent");
    _param.put("play", tfToIntString(_isAutoStart));
    _param.put("menu", tfToIntString(_isShowControls));

    // EMBED
    _emb.put("TYPE", "application/x-shockwave-flash");
    _emb.put("SRC", _src);
    _emb.put("WIDTH", _width);
    _emb.put("HEIGHT", _height);
    _emb.put("LOOP", _isLoop);
    _emb.put("PLAY", _isAutoStart);
    _emb.put("QUALITY", _quality);
    _emb.put("wmode", "transparent");
    _emb.put("MENU", _isShowControls);
    _emb.put("PLUGINSPAGE", "//www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash");
    _emb.put("alt", _alt);

    isInit = true;
  }

}
