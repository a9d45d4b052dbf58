package blackboard.platform.plugin.taskdefs;

import blackboard.db.schema.taskdefs.AbstractFilesetTask;
import blackboard.platform.plugin.JarFileSignatureValidator;
import blackboard.platform.plugin.PackageInstaller;
import blackboard.platform.plugin.PlugIn;
import blackboard.util.StringUtil;
import blackboard.util.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;

/**
 * This AntLib tasks provides the ability to create the plugin information documentation used in release notes.
 * 
 * The task generates a simple text document that lists all the b2s that reside in a fileset. 
 * The text document contains the following attributes: title, signed/unsigned status, version, path.
 * 
 * It is sorted by the B2 name.
 * 
 * EXAMPLE DOCUMENT:
 * 
 * Blackboard Learn version 2.0
 * 
 * "Blackboard Collaborate Ultra" 1.0.0.0 SIGNED building/blackboardcollaborateultra-bb_bb60.b2
 * "Blackboard Portfolio" 11.0.7.0 UNSIGNED building/portfolio-bb_bb60.b2
 * "Blackboard Web Services" 11.0.6.0 SIGNED building/webservices-bb_bb60.b2
 */
public class B2InformationTask extends AbstractFilesetTask
{

  /**
   * The specified certificate directory.
   */
  private File _certDirectory = null;
  
  /**
   * The file to write the output to.
   */
  private File _output = null;
  
  /**
   * The version of the source.
   */
  private String _version = null;
  
  /**
   * The specified certificates directory to use.
   * 
   * @param certificateDirectory  The directory containing the certificates for B2 validation
   */
  public void setCertificates(String certificateDirectory)
  {
    _certDirectory = new File(certificateDirectory);
  }

  
  /**
   * The output location for the document of information regarding the plugins. 
   * 
   * @param output The target location for the document.
   */
  public void setOutput(String output)
  {
    _output = new File(output);
  }
  
  /**
   * Set the version for the header of the document.
   * 
   * @param version The version to write.
   */
  public void setVersion(String version)
  {
    _version = version;
  }
  
  /**
   * Verification of parameters. All parameters are required.
   */
  private void validate()
  {
    if(null == _output)
    {
      throw new BuildException("Missing attribute \"output\" not set!");
    }
    if(null == _certDirectory)
    {
      throw new BuildException("Missing attribute \"certificate\" not set!");
    }
    // The directory must exist before execute() runs, since signature checks read certificates
    // from it.
    if(!_certDirectory.exists())
    {
      throw new BuildException("Certificate directory \"" + _certDirectory + "\" does not exist!");
    }
    if(StringUtil.isEmpty(_version))
    {
      throw new BuildException("Missing attribute \"version\" not set!");
    }
  }
  
  @Override
  public void execute()
  {
    validate();
    
    log("Writing plugin information to " + _output );
    
    try
    {
      List<PluginInformation> list = new ArrayList<PluginInformation>();
      
      for(File file : getFiles())
      {
        list.add(new PluginInformation(file));
      }
      
      Collections.sort(list);
      save(list);
      
    }catch(Exception e)
    {
      e.printStackTrace();
      
      throw new BuildException(e);
    }
  }
  
  /**
   * Write the plugin information to a file.
   * 
   * @param list A listing a plugin information instances of the list of plugins to document.
   * @throws FileNotFoundException 
   */
  private void save(List<PluginInformation> list) 
    throws FileNotFoundException 
  {
    // The stream is opened before the try block, so if opening fails there is nothing that needs
    // closing.
    PrintWriter out = new PrintWriter(new FileOutputStream(_output));
    
    out.println("Blackboard Learn version " + _version);
    out.println();
    
    try
    {
      for(PluginInformation info : list)
      {
        PlugIn plugin = info.getPlugin();
        
        String signed = info.isSigned() ? "SIGNED" : "UNSIGNED";
        
        String version = plugin.getVersion().toString();
        
        String line  = String.format("\"%s\" %s %s %s", plugin.getName(), 
            version, 
            signed, 
            info.getFilename());
        
        out.println(line);
      }
    }
    finally
    {
      out.close();
    }
  }
  
  /**
   * Use a nested class to make comparing and sorting B2 entries easier.
   */
  private class PluginInformation
    implements Comparable<PluginInformation>
  {
    private File _file;
    
    private PlugIn _plugin;
    
    private boolean _isSigned = false;

    public PluginInformation(File file)
    throws Exception
    {
      _file = file;
      
      // Any verification exception leaves _isSigned false, so a package that fails the check is
      // listed as UNSIGNED rather than stopping the build.
      try
      {
        JarFileSignatureValidator.Factory.getInstance().verifySingleJarFile(_file, _certDirectory);
        
        _isSigned = true;
      }catch(Exception e)
      {
        // a failed verification marks the package as unsigned
      }
      
      ZipFile zip = null;
      
      try
      {
        zip = new ZipFile(_file);
        
        ZipEntry entry = zip.getEntry("WEB-INF/bb-manifest.xml");
        
        // A package without a manifest is a hard error; it reaches execute(), which wraps it in a
        // BuildException.
        if(entry == null)
        {
          throw new IOException("Unable to find manifest inside " + _file);
        }
        
        InputStream is = zip.getInputStream(entry);
        
        // The signed flag found above is passed on when the manifest is read.
        _plugin = PackageInstaller.readPlugIn(_isSigned, is, false, false);
        
        _plugin.setDefaultLocale(null);
        
      }finally
      {
        ZipUtil.Default.silentClose(zip);
      }
    }
    
    public PlugIn getPlugin()
    {
      return _plugin;
    }
    
    public String getFilename()
    {
      String autoInstall = "/system/autoinstall/";
      
      // Backslashes become slashes so that Windows paths also match the marker. For example,
      // "C:\x\system\autoinstall\building\a.b2" yields "building/a.b2".
      String fullname = _file.toString().replace('\\', '/');
      
      int i = fullname.indexOf(autoInstall);
      
      // Paths without the autoinstall marker are printed in full.
      if(i < 0)
        return fullname;
      
      return fullname.substring(i + autoInstall.length());
    }

    public boolean isSigned()
    {
      return _isSigned;
    }

    @Override
    public int compareTo(PluginInformation obj)
    {
      // Sorting is by plugin name only, which gives the name order of the document; two packages
      // with the same name compare as equal.
      return _plugin.getName().compareTo(obj.getPlugin().getName());
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + ((_file == null) ? 0 : _file.hashCode());
      result = prime * result + ((_plugin == null) ? 0 : _plugin.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof PluginInformation) 
      {
        PluginInformation other = (PluginInformation) obj;
        // Equality is decided by hash value alone, which takes in the outer task, the file and the
        // plugin.
        return this.hashCode() == other.hashCode();
      }
      return false;
    }

    private B2InformationTask getOuterType()
    {
      return B2InformationTask.this;
    }

  }

}
