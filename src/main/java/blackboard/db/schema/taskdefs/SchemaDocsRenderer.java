/*
 * Renders Velocity templates from the schema renderer directory into files under one output
 * directory. The constructor needs a velocity-schemadocs.properties file under the root, points
 * SchemaTemplateLoader at that root and builds the engine. generateFile then loads a template,
 * merges the caller's parameters into it and writes a new file, and it refuses to overwrite one.
 */
package blackboard.db.schema.taskdefs;

import blackboard.platform.resource.TemplateFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;

public class SchemaDocsRenderer
{
  private VelocityEngine _engine = null;
  private File _outputDir = null;
  
  protected SchemaDocsRenderer(File rootDir, File outputDir) throws InstantiationException
  {
    // load up the renderer template location
    File velocityConfig = new File(rootDir, "base/base-config/internal/velocity-schemadocs.properties");
    if(!velocityConfig.exists())
    {
      throw new InstantiationException("Unable to find Velocity configuration: " + velocityConfig);
    }
    
    // Templates are read through SchemaTemplateLoader's static directory, so it has to be set
    // before any template loads.
    SchemaTemplateLoader.setRootDir(rootDir);
    _engine = TemplateFactoryUtil.createVelocityEngine(velocityConfig, "schematemplate");
    _outputDir = outputDir;
  }
  
  public SchemaTemplate loadTemplate(String templateName)
  {
    return new SchemaTemplate(templateName, _engine);
  }
  
  public void generateFile(String templateName, String filename, Map<String, Object> params) throws IOException
  {
    SchemaTemplate template = loadTemplate(templateName);
    template.setParameters(params);
    
    File outputFile = new File(_outputDir, filename);
    // A second item that maps to the same output path fails the build here instead of replacing
    // the first page.
    if(outputFile.exists())
    {
      throw new IOException("File " + outputFile + " already exists -- duplicate table definition?");
    }
    
    PrintWriter writer = AbstractFilesetTask.getFileWriter(outputFile);
    try
    {
      template.evaluate(writer);
    }
    finally
    {
      // The writer is closed even when evaluation throws, so the file handle is not leaked.
      writer.close();
    }
    
  }
}
