package blackboard.util.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the extension (case ignored).
 */
public class ExtensionFileFilter implements FileFilter
{
  private final String _extension;

  public ExtensionFileFilter( String extension )
  {
    _extension = extension.toLowerCase();
  }

  public boolean accept( File file )
  {
    // Directories never match. This is a plain suffix test: "zip" also matches "notazip", so pass
    // ".zip" to require the dot.
    return file.isFile() && file.getName().toLowerCase().endsWith( _extension );
  }
}
