/*
 * Collects named values in a map and, at render time, loads the named template from one of two
 * palette factories according to the default flag, copies every collected value into it and
 * evaluates the result into the given writer.
 */
package blackboard.platform.resource.colorpalette;

import blackboard.platform.resource.Template;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ColorPaletteTemplateRenderer
{
  private final String _templateName;
  private final Map<String, Object> _params;
  private final boolean _isDefault;

  public ColorPaletteTemplateRenderer(String templateName, boolean isDefault)
  {
    _templateName = templateName;
    _params = new HashMap<String, Object>();
    _isDefault = isDefault;
  }

  /**
   * Values are kept in a hash map, so adding the same key twice keeps only the later value.
   */
  public void addParameter(String key, Object value)
  {
    _params.put(key, value);
  }

  public void render(Writer w)
  {
    Template template;
    // True selects ColorPaletteTemplateFactory; false selects the engine built for the
    // colorpalettecustomtemplate setting.
    if (_isDefault)
    {
      template = ColorPaletteTemplateFactory.getInstance().loadTemplate(_templateName);
    }
    else
    {
      template = ColorPaletteCustomTemplateFactory.getInstance().loadTemplate(_templateName);
    }
    for (Map.Entry<String, Object> entry : _params.entrySet())
    {
      template.setParameter(entry.getKey(), entry.getValue());
    }
    template.evaluate(w);
  }
}
