/*
 * A Velocity template that collects parameters and then renders them, together with defaults, into
 * a writer. SchemaDocsRenderer calls setParameters and then evaluate for each page it writes.
 */
package blackboard.db.schema.taskdefs;

import blackboard.platform.resource.Template;

import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class SchemaTemplate extends Template
{
  public SchemaTemplate(String templateName, VelocityEngine engine)
  {
    super(templateName, engine);
  }
  
  public void setParameters(Map<String, Object> params)
  {
    // Merges into the inherited parameter map, so repeated calls add up and a later value replaces
    // one with the same key.
    _parameters.putAll(params);
  }
  
  @Override
  public void evaluate(Writer writer)
  {
    VelocityContext context = new VelocityContext();

    for(Map.Entry<String, Object> entry : _parameters.entrySet())
    {
      context.put(entry.getKey(), entry.getValue());
    }

    // Defaults are put into the context after the caller's entries.
    addDefaultParameters(context);

    boolean success = false;
    try
    {
      // The template is read as UTF-8; a thrown error and a false return both end up as a
      // RuntimeException.
      success = _engine.mergeTemplate(_templateName, "UTF-8", context, writer);
    }
    catch(Exception e)
    {
      throw new RuntimeException("Renderer template processing failed.", e);
    }

    if(!success)
        throw new RuntimeException("Renderer template processing failed.");
  }
}
