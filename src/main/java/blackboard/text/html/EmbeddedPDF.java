/*
 * Renders a PDF as a single EMBED tag, with width and height defaulting to 100% unless setters
 * supply other sizes.
 */
package blackboard.text.html;

import blackboard.text.Renderer;

/**
 * Renders a pdf file into an html EMBED tag.
 *
 * @see EmbeddedFlash
 */
public class EmbeddedPDF extends EmbeddedObject implements Renderer
{
  public EmbeddedPDF()
  {
    _width = "100%";
    _height = "100%";
  }

  public void init()
  {
    // Controls show unless the show-controls value is exactly none or false; an unset value leaves
    // them on.
    String isController = "true";
    if ("none".equals(_isShowControls) || "false".equals(_isShowControls))
      isController = "false";

    _emb.put("TYPE", "application/pdf");
    _emb.put("ID", "PDFEmbedID");
    _emb.put("NAME", "PDFEmbed");
    _emb.put("WIDTH", _width);
    _emb.put("HEIGHT", _height);
    _emb.put("SRC", _src);
    _emb.put("CONTROLLER", isController);
    _emb.put("LOOP", _isLoop);
    _emb.put("AUTOPLAY", _isAutoStart);
    _emb.put("SCALE", "tofit");
    _emb.put("alt", _alt);

    isInit = true;
  }
}
