package blackboard.platform.resource;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A Velocity template with the parameters it is rendered with.
 */
public class Template
{
  protected final String _templateName;
  protected final VelocityEngine _engine;
  protected final Map<String, Object> _parameters = new HashMap<String, Object>();

  public Template(String templateName, VelocityEngine engine)
  {
    _templateName = templateName;
    _engine = engine;
  }

  /**
   * Setting a name that is already present replaces its earlier value.
   */
  public void setParameter(String name, Object value)
  {
    _parameters.put(name, value);
  }

  /**
   * Render the template with its parameters into the writer.
   *
   * @throws RuntimeException if the template cannot be found or rendered.
   */
  public void evaluate(Writer writer)
  {
    // The context works on a copy of the parameters. Defaults and template writes therefore never
    // change _parameters, and later setParameter calls do not affect this render.
    VelocityContext context = new VelocityContext(new HashMap<String, Object>(_parameters));
    // Defaults are added after the caller's values, so a default put under the same name replaces
    // the caller's value.
    addDefaultParameters(context);
    boolean success;
    try
    {
      // Templates are always read as UTF-8.
      success = _engine.mergeTemplate(_templateName, "UTF-8", context, writer);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Template processing failed: " + _templateName, e);
    }
    // mergeTemplate returning false is treated as a failure, just like an exception.
    if (!success)
    {
      throw new RuntimeException("Template processing failed: " + _templateName);
    }
  }

  /**
   * Add the parameters every template of this kind gets; none by default.
   */
  protected void addDefaultParameters(VelocityContext context)
  {
  }
}
