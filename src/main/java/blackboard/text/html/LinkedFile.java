package blackboard.text.html;

import blackboard.platform.contentsystem.data.artifact.ArtifactType;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.text.Renderer;
import blackboard.util.ArtifactUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * Renders a link tag into an html anchor tag
 */
public class LinkedFile extends EmbeddedObject implements Renderer, Serializable
{
  private static final long serialVersionUID = -2548500728440667406L;
  /**
   * The link opens a new window only when this is exactly "Yes". Any other string, including
   * "yes", keeps the same window.
   */
  private String _isNewWindow = "No";
  /**
   * An empty link name makes init derive the text from _src.
   */
  private String _linkName = "";

  private Map<String, String> _attributeValues;
  private String _displayFormat;
  private String _fileUrl;
  private boolean _isSynchronized;
  private String _artifactType;

  /**
   * Constructor
   *
   */
  public LinkedFile()
  {

  }

  /**
   * @param isNewWindow Whether to open the link in a new window.
   */
  public void setIsNewWindow(String isNewWindow)
  {
    _isNewWindow = isNewWindow;
  }

  /**
   * @param linkName The name to use as the title for the link.
   */
  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  /**
   * The artifact type name is written as the artifacttype attribute of the hyperlink when it is known to
   * ArtifactType.
   *
   * @param artifactType
   */
  public void setArtifactType(String artifactType)
  {
    _artifactType = artifactType;
  }

  /**
   * Sets the artifact meta data, display format and synchronization state
   *
   * @param fileUrl
   * @param attributeValues
   * @param displayFormat
   * @param isSynchronized
   */
  public void setLinkMetadataInfo(String fileUrl, Map<String, String> attributeValues, String displayFormat,
                                  boolean isSynchronized)
  {
    _fileUrl = fileUrl;
    _attributeValues = attributeValues;
    _displayFormat = displayFormat;
    _isSynchronized = isSynchronized;
  }

  /**
   * Copies the artifact meta data and display format from current object to the given object.
   *
   * @param destFile
   */
  public void copyLinkMetadataInfo(LinkedFile destFile)
  {
    // The same attributeValues map is handed over, so both objects share one map.
    destFile.setLinkMetadataInfo(_fileUrl, _attributeValues, _displayFormat, _isSynchronized);
  }

  public void init()
  {
    _obj.put("href", _src);
    if(StringUtil.isEmpty(_linkName))
    {
      // file name, the source could contain the fields in query string, need to get the real file name
      // let's search for last slash.
      int nSlash = _src.lastIndexOf("/");
      String fileName = _src;
      if(nSlash > 0)
        fileName = _src.substring(nSlash + 1);
      int nQuery = fileName.indexOf("?");
      if(nQuery > 0)
        fileName = fileName.substring(0, nQuery);
      // Decoding runs before TextFormat.escape, so percent-encoded characters also pass through
      // escaping.
      String textFileName = UrlUtil.decodeUrl(fileName);
      textFileName = TextFormat.escape(textFileName);
      _linkName = textFileName;
    }
    if ("Yes".equals(_isNewWindow))
      _obj.put("target", "_blank");
    _obj.put("alt", _alt);
    _obj.put("title", _alt);
  }

  public StringBuffer getHtml()
  {
    // init runs on every call. Once _linkName is derived, it stays set for later calls.
    init();

    _sb.append("<a ");

    // The class marker is added only to synchronized links that carry metadata.
    if(_attributeValues != null && _isSynchronized)
    {
      _sb.append(" class=\"embedded_artifact_name\" ");
    }

    for (Map.Entry<String, String> entry : _obj.entrySet())
    {
      add(entry.getKey(), entry.getValue());
    }

    // The artifacttype attribute is written only for names that ArtifactType recognizes.
    if (StringUtil.notEmpty(_artifactType) && ArtifactType.fromName(_artifactType) != null)
    {
      add("artifacttype", _artifactType);
    }

    _sb.append(">");
    
    _sb.append(_linkName);
    
    _sb.append("</a>");

    // Metadata errors are logged and not rethrown. The link, and any "<br/>" already appended,
    // stay in _sb.
    try 
    {
      if(_attributeValues != null)
      {
        final MetadataManager mDataMgr = ContentSystemServiceExFactory.getInstance().getMetadataManager();
        if(_isSynchronized)
        {
          _sb.append("<br/>");
          StringBuilder artifactValue = mDataMgr.getMetadataPickerArtifactValue(_fileUrl, _attributeValues, _displayFormat);
          ArtifactUtil.getEmbeddedHtml(artifactValue, _sb);
          _sb.append("<br/>");
        }
        else
        {
          _sb.append("<br/>");
          _sb.append(mDataMgr.renderStatic(_attributeValues, _displayFormat));
          _sb.append("<br/>");
        }
      }
    }
    catch (Exception e) 
    {
      LogServiceFactory.getInstance().logError("Could not generate static metadata display", e);
    }

    return _sb;
  }

  public String getFileUrl()
  {
    return _fileUrl;
  }

}
