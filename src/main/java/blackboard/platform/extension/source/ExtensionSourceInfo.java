/*
 * Describes the plug-in behind an extension source: vendor id, handle, signing status, a unique
 * handle, a context path and a webapp directory. One constructor derives these values from a
 * PlugIn and the other takes them directly. Both produce an unchanging value whose identity, for
 * equals and hashCode, is the unique handle alone.
 */
package blackboard.platform.extension.source;

import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.util.StringUtil;

import java.io.File;

/**
 * Provides information about the plug-in to which this extension source is associated.
 *
 */
public class ExtensionSourceInfo
{
    public ExtensionSourceInfo(PlugIn plugin, String uniqueHandle, File webappDir)
    {
        _vendorId = plugin.getVendorId();
        _handle = plugin.getHandle();
        Boolean isSigned = plugin.isSigned();
        // PlugIn.isSigned returns a Boolean, and a null there is treated as unsigned.
        _isSigned = isSigned == null ? false : isSigned;
        _uniqueHandle = uniqueHandle;
        String stem = PlugInUtil.getUriStem(plugin);
        // The context path is the URI stem minus its last character, so a stem such as /a/b/
        // becomes /a/b. An empty stem gives a null context path.
        _contextPath = StringUtil.isEmpty(stem) ? null : stem.substring(0, stem.length() - 1);
        _webappDir = webappDir;
    }
    
    /**
     * Takes the context path as given, with no trimming.
     */
    public ExtensionSourceInfo(String vendorId, String handle, boolean isSigned, String uniqueHandle, String contextPath, File webappDir)
    {
        _vendorId = vendorId;
        _handle = handle;
        _isSigned = isSigned;
        _uniqueHandle = uniqueHandle;
        _contextPath = contextPath;
        _webappDir = webappDir;
    }

    /**
     * @return the vendorId
     */
    public String getVendorId()
    {
        return _vendorId;
    }
    
    /**
     * @return the plug-in handle
     */
    public String getHandle()
    {
        return _handle;
    }
    
    /**
     * @return the isSigned
     */
    public boolean isSigned()
    {
        return _isSigned;
    }
    
    /**
     * @return the contextPath
     */
    public String getContextPath()
    {
        return _contextPath;
    }
    
    /**
     * @return the uniqueHandle
     */
    public String getUniqueHandle()
    {
        return _uniqueHandle;
    }
    
    /**
     * @return the webappDir
     */
    public File getWebappDir()
    {
        return _webappDir;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        // Only the unique handle is compared, so two infos that differ in vendor, handle or
        // directory but share a unique handle are equal.
        if (o instanceof ExtensionSourceInfo)
            return ((ExtensionSourceInfo)o).getUniqueHandle().equals(this.getUniqueHandle());
        else
            return false;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return getUniqueHandle().hashCode();
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Shows only the unique handle and context path, not the other fields.
        return "ExtensionSourceInfo [uniqueHandle: " + getUniqueHandle() + ", contextPath: " + getContextPath() + "]";
    }
    
    private final String _vendorId;
    private final String _handle;
    private final boolean _isSigned;
    private final String _uniqueHandle;
    private final String _contextPath;
    private final File _webappDir;
}
