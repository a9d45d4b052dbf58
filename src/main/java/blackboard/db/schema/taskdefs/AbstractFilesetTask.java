/*
 * Collects the input files for an Ant task, either from nested filesets or from one root
 * directory, and checks that each matched path exists and is a regular file. Subclasses implement
 * execute and call getFiles for the list; once any fileset has been added, the dir attribute is
 * ignored. checkDirParameter checks a directory and can create it, and getFileWriter deletes and
 * recreates an output file before opening a writer on it.
 */
package blackboard.db.schema.taskdefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

public abstract class AbstractFilesetTask extends MatchingTask
{
  public abstract void execute() throws BuildException;
  
  /**
   * Set by setDir and used only when no fileset was added.
   */
  protected File _rootDir = null;
  /**
   * Stays null until the first addFileset call; null is what makes getFiles fall back to _rootDir.
   */
  protected List<FileSet> _fileset = null;
  
  @SuppressWarnings("unchecked")
  protected List<File> getFiles() throws BuildException
  {
    List<File> schemaFiles = new ArrayList<File>();
    if(_fileset != null)
    {
      // Files from each fileset are appended in the order the filesets were added.
      for(FileSet rootDir : _fileset)
      {
        // Each fileset's base directory must already exist, because hasToExist is true.
        checkDirParameter("fileset", rootDir.getDir(), true);
        getIncludedFiles(schemaFiles, rootDir.getDir(), rootDir.getDirectoryScanner(getProject()));
      }
    }
    else
    {
      checkDirParameter("dir", _rootDir, true);
      // Scans with this task's own include and exclude patterns, which MatchingTask's
      // getDirectoryScanner applies to the root.
      getIncludedFiles(schemaFiles, _rootDir);
    }
    return schemaFiles;
  }
  
  private void getIncludedFiles(List<File> schemaFiles, File rootDir)
  {
    getIncludedFiles(schemaFiles, rootDir, getDirectoryScanner(rootDir));
  }

  private void getIncludedFiles(List<File> schemaFiles, File rootDir, DirectoryScanner ds)
  {
    for(String file : ds.getIncludedFiles())
    {
      // The scanner returns paths relative to its base directory, so they are resolved against
      // rootDir here.
      File schemaFile = new File(rootDir, file);
      if(!schemaFile.exists())
      {
        throw new BuildException("Cannot find schema file: \"" + schemaFile + "\"");
      }
      else if(!schemaFile.isFile())
      {
        throw new BuildException("Schema file \"" + schemaFile + "\" is not a regular file!");
      }
      schemaFiles.add(schemaFile);
    }          
  }
  
  @SuppressWarnings("unchecked")
  protected void checkDirParameter(String paramName, File dir, boolean hasToExist)
  {
    if(null == dir)
    {
      throw new BuildException("Missing required parameter \"" + paramName + "\"!");
    }
    else if(!dir.exists() && (hasToExist || !dir.mkdirs()))
    {
      throw new BuildException("Specified directory \"" + dir + "\" does not exist!");
    }
    else if(!dir.isDirectory())
    {
      throw new BuildException("Specified parameter \"" + dir + "\" is not a directory!");
    }    
  }

  @SuppressWarnings("unchecked")
  protected static PrintWriter getFileWriter(File output) throws BuildException
  {
    PrintWriter writer = null;
    // A null output gives a null writer and no file is touched.
    if(null != output)
    {
      try
      {
        // An existing file is deleted first so that createNewFile below can succeed.
        if(output.exists() && !output.delete())
        {
          throw new BuildException("Cannot create " + output);
        }
          
        File parent = output.getParentFile();
        if(!parent.exists() && !parent.mkdirs())
        {
          throw new BuildException("Cannot create " + output);
        }
        
        if(!output.createNewFile())
        {
          throw new BuildException("Cannot create " + output);
        }
        
        writer = new PrintWriter(new FileOutputStream(output));
      }
      catch(IOException e)
      {
        throw new BuildException(e);
      }
    }
    
    return writer;
  }
  
  public void setDir(String dir)
  {
    _rootDir = new File(dir);
  }  
  
  public void addFileset(FileSet set)
  {
    if(_fileset == null)
    {
      _fileset = new ArrayList<FileSet>();
    }
    
    // A fileset equal to one already held is ignored, so it is not scanned twice.
    if(!_fileset.contains(set))
    {
      _fileset.add(set);
    }
  } 

}
