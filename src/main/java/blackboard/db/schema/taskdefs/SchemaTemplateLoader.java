/*
 * A Velocity resource loader that reads templates from a renderers folder under a root directory
 * set once through a static setter. SchemaDocsRenderer sets that root before building its engine,
 * and each template request opens the named file under it.
 */
package blackboard.db.schema.taskdefs;

import blackboard.platform.resource.TemplateLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;

public class SchemaTemplateLoader extends TemplateLoader
{
  /**
   * Static, so every loader instance shares it, and a later setRootDir call redirects all of them;
   * while it is null, the resource name is resolved as a plain path.
   */
  private static File _dir = null;
  
  public SchemaTemplateLoader()
  {
    super();
  }

  @Override
   public void init( ExtendedProperties configuration )
   {
   }

   public static void setRootDir(File dir)
   {
     _dir = new File(dir, "base/base-config/internal/renderers");
   }

   @Override
  public InputStream getResourceStream( String resourceName ) throws ResourceNotFoundException
   {
       File file = new File(_dir, resourceName);
       // A file that is missing or unreadable is reported as ResourceNotFoundException, the
       // exception Velocity expects from a loader.
       if ( ! file.canRead() )
           throw new ResourceNotFoundException( "Template file not found." );
       try
       {
           return new FileInputStream(file);
       }
       catch (FileNotFoundException e)
       {
           throw new ResourceNotFoundException( e );
       }
   }
}
