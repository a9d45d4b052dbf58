/*
 * Carries one file in a REST payload. The file is either a new upload, given by a location and a
 * name, or a reference to a file that is already stored, and it also holds a permanent URL and a
 * rule for name clashes. Jackson maps it to and from JSON and ignores unknown properties.
 * isNewAttachment tells the two kinds apart, retrieveDuplicateFileHandling supplies a default when
 * no rule was sent, and getSampleObject fills this same instance with example values.
 */
package blackboard.platform.rest.util;

import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.rest.documentation.SelfDocumenting;
import blackboard.platform.rest.file.CoreUploadedFileInfoTORest;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.annotations.VisibleForTesting;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SingleFileTORest extends CoreUploadedFileInfoTORest
{
  private String _permanentUrl;
  private String _existingFileReference;
  /**
   * Stays null unless a client sets it; read it through retrieveDuplicateFileHandling so that the
   * default is applied.
   */
  private IDocumentManager.DuplicateFileHandling _duplicateFileHandling;

  public SingleFileTORest()
  {
    super();
  }

  public SingleFileTORest(final String permanentUrl)
  {
    super();

    _permanentUrl = permanentUrl;
  }

  public SingleFileTORest(final String permanentUrl,
                          final String fileName,
                          final String existingFileReference)
  {
    // The name goes to the base constructor as RawText; this constructor sets no file location.
    super(new RawText(fileName));

    _permanentUrl = permanentUrl;
    _existingFileReference = existingFileReference;
  }

  public void setFileLocation(final RawText fileLocation)
  {
    internalSetFileLocation(fileLocation);
  }

  @JsonIgnore
  public boolean isNewAttachment()
  {
    // True only when a location and a name are both present and there is no existing reference; a
    // payload that carries an existing reference counts as reusing a stored file, even if it also
    // has a location.
    return
        RawText.notEmpty(_fileLocation)
        &&
        RawText.notEmpty(_fileName)
        &&
        StringUtil.isEmpty(_existingFileReference);
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getExistingFileReference()
  {
    return _existingFileReference;
  }

  public void setExistingFileReference(final String existingFileReference)
  {
    _existingFileReference = existingFileReference;
  }

  public String getPermanentUrl()
  {
    return _permanentUrl;
  }

  public void setFileName(final RawText fileName)
  {
    internalSetFileName(fileName);
  }

  /**
   * Named retrieve rather than get so that Jackson does not treat it as a bean property; a null
   * setting yields DEFAULT_DUPLICATE_HANDLING.
   */
  public IDocumentManager.DuplicateFileHandling retrieveDuplicateFileHandling()
  {
    return (_duplicateFileHandling == null
            ?
            IDocumentManager.DuplicateFileHandling.DEFAULT_DUPLICATE_HANDLING
            :
            _duplicateFileHandling);
  }
  
  public void setDuplicateFileHandling(final IDocumentManager.DuplicateFileHandling _duplicateFileHandling)
  {
    this._duplicateFileHandling = _duplicateFileHandling;
  }

  /**
   * Returns the raw field, which may be null, and keeps it out of JSON.
   */
  @JsonIgnore
  @VisibleForTesting
  public IDocumentManager.DuplicateFileHandling getDuplicateFileHandling()
  {
    return _duplicateFileHandling;
  }

  @Override
  public boolean areMediaFileDataRequired()
  {
    return true;
  }

  @Override
  public String getMimeType()
  {
    return super.getMimeType();
  }

  @Override
  public Boolean getIsMedia()
  {
    return super.getIsMedia();
  }

  @Override
  public SelfDocumenting getSampleObject(final String sampleType, final Integer intention)
  {
    // Changes this instance and returns it. intention must not be null, because intValue is called
    // on it. OUTPUT sets the stored-file fields, and sampleType "full" then changes the MIME type
    // to image/png. INPUT sets the upload fields with Rename handling. Any other intention leaves
    // the object unchanged.
    if(SelfDocumenting.SampleObjectIntention.OUTPUT.getValue() == intention.intValue())
    {
      _permanentUrl = "/bbcswebdav/pid-5927-dt-content-rid-3401_1/xid-3401_1";
      _fileName = new RawText("hello.html");
      _existingFileReference = "_3_1";
      _isMedia = true;
      _mimeType = "text/html";

      if("full".equals(sampleType))
      {
        _mimeType = "image/png";
      }
    }
    else if(SelfDocumenting.SampleObjectIntention.INPUT.getValue() == intention.intValue())
    {
      _fileLocation = new RawText("BB%3FBB_mn5p8Cwks2IxZIum3YfMgBk09lCq%2B0Keot1ny4Hl%2BaJ/WDZu7KMttvwhMb2V2Z33WI6Hu0IcXs7oT18taYXIANl6icAYFNuPi38RhvbQRx8Vs8qIHUYBBubidazhB0ZmOa7hMTzJPBc%3D");
      _fileName = new RawText("hello.html");
      _duplicateFileHandling = IDocumentManager.DuplicateFileHandling.Rename;
    }

    return this;
  }
}
