package blackboard.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Utility methods for dealing with properties. 
 */
public class PropertiesUtil
{

  /**
   * Loads a properties file into a properties object.
   */
  public static Properties loadFromFile(File file) throws IOException
  {
	Properties p = new Properties();
	// A missing file gives an empty Properties rather than an error.
	if (!file.exists())
    {
      return p;
    }
    
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(file);
      p.load(in);
    }
    finally
    {
      // Close errors are swallowed, so only open and load failures reach the caller.
      IOUtil.silentClose(in);
    }
    
    return p;
  }
  
  /**
   * Writes a Properties object to a file, with an optional comment.
   * @param props
   * @param targetFile
   * @param comment
   * @throws IOException
   */
  public static void writeToFile(Properties props, File targetFile, String comment) throws IOException
  {
    FileOutputStream out = null;
    try
    {
      // Any existing file is overwritten; closing errors are not reported.
      out = new FileOutputStream(targetFile);
      props.store(out, comment);
    }
    finally
    {
      IOUtil.silentClose(out);
    }    
  }
  
}
