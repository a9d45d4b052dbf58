/*
 * A REST transfer object that describes an uploaded file: its name, file-system location and web
 * location, plus a MIME type and a media flag derived from them. The MIME type is looked up from
 * the file name through the content system service. The media flag is then set from that MIME type
 * by a case-insensitive prefix match. The one-argument name setter derives both only when
 * areMediaFileDataRequired is true. Otherwise callers fill them later with setMimeTypeField
 * followed by setIsMediaField, or pass a known MIME type to the two-argument setter. JSON leaves
 * out an empty mimeType and a null isMedia.
 */
package blackboard.platform.rest.file;

import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.rest.content.CoreBaseTORest;
import blackboard.platform.rest.documentation.SelfDocumenting;
import blackboard.platform.rest.util.RawText;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CoreUploadedFileInfoTORest extends CoreBaseTORest
{
  public CoreUploadedFileInfoTORest()
  {
  }

  public CoreUploadedFileInfoTORest(RawText fileName)
  {
    internalSetFileName(fileName);
  }

  public RawText getFileName()
  {
    return _fileName;
  }

  public void internalSetFileName(RawText fileName)
  {
    _fileName = fileName;
    // areMediaFileDataRequired returns false in this class, so this branch runs only for a
    // subclass that overrides it; otherwise any earlier mimeType and isMedia values are left
    // unchanged.
    if (areMediaFileDataRequired())
    {
      _mimeType = initMimeType(RawText.safeGetRawText(_fileName));
      initMediaField(_mimeType);
    }
  }

  /**
   * Takes the caller's MIME type without a lookup, and always recomputes isMedia whatever
   * areMediaFileDataRequired returns.
   */
  public void internalSetFileName(RawText fileName, String mimeType)
  {
    _fileName = fileName;
    _mimeType = mimeType;
    initMediaField(_mimeType);
  }

  public RawText getFileLocation()
  {
    return _fileLocation;
  }

  public void internalSetFileLocation(RawText fileLocation)
  {
    _fileLocation = fileLocation;
  }

  public RawText getWebLocation()
  {
    return _webLocation;
  }

  public void internalSetWebLocation(RawText webLocation)
  {
    _webLocation = webLocation;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public String getMimeType()
  {
    return _mimeType;
  }

  public String initMimeType(String fileName)
  {
    _mimeType = ContentSystemServiceExFactory.getInstance().getMimeType(fileName);
    return _mimeType;
  }

  public Boolean initMediaField(String mimeType)
  {
    // A null or empty MIME type leaves isMedia null (unknown) rather than false, and getIsMedia
    // then drops it from JSON; for example "Image/PNG" is lowercased and matches "image/", giving
    // true, while "application/pdf" gives false.
    Boolean isMedia = null;
    if (StringUtil.notEmpty(mimeType)) {
      isMedia = false;
      String mimeTypeLowerCase = mimeType.toLowerCase();
      for (String topLevelMediaType : TOP_LEVEL_MEDIA_TYPES) {
        if (mimeTypeLowerCase.startsWith(topLevelMediaType))
        {
          isMedia = true;

          break;
        }
      }
    }
    _isMedia = isMedia;
    return _isMedia;
  }

  public void initIsMedia(Boolean isMedia)
  {
    _isMedia = isMedia;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Boolean getIsMedia()
  {
    return _isMedia;
  }

  public boolean areMediaFileDataRequired()
  {
    return false;
  }

  public static void setMimeTypeField(CoreUploadedFileInfoTORest fileInfoTORest)
  {
    fileInfoTORest.initMimeType(RawText.safeGetRawText(fileInfoTORest.getFileName()));
  }

  /**
   * Looks up a MIME type only when none is stored; an empty stored string is kept and yields a
   * null isMedia. A looked-up type is used only for the flag and is not saved into _mimeType.
   */
  public static void setIsMediaField(CoreUploadedFileInfoTORest fileInfoTORest)
  {
    String fileInfoMimeType = fileInfoTORest.getMimeType();

    String mimeType = (fileInfoMimeType != null) ? fileInfoMimeType : ContentSystemServiceExFactory.getInstance().getMimeType(RawText.safeGetRawText(fileInfoTORest.getFileName()));

    fileInfoTORest.initMediaField(mimeType);
  }

  protected RawText _webLocation;

  protected RawText _fileLocation;

  protected RawText _fileName;

  protected String _mimeType;

  protected Boolean _isMedia;

  /**
   * These strings equal the JSON property names Jackson derives from the matching getters.
   */
  public static final String MIME_TYPE_FIELD = "mimeType";

  public static final String IS_MEDIA_FIELD = "isMedia";

  public static final String FILE_NAME_FILED = "fileName";

  public static final String FILE_LOCATION_FIELD = "fileLocation";

  public static final String WEB_LOCATION_FIELD = "webLocation";

  /**
   * Set order does not matter because the first matching prefix ends the search.
   */
  private static final Set<String> TOP_LEVEL_MEDIA_TYPES = new HashSet(Arrays.asList(new String[] { "video/", "image/", "audio/" }));

  /**
   * Only the "full" sample fills the fields; any other sample type returns null.
   */
  @Override
  public SelfDocumenting getSampleObject(String sampleType, Integer intention)
  {
    if ("full".equals(sampleType))
    {
      _fileLocation = new RawText("/usr/local/blackboard/content/vi/BBLEARN/sessions/6/2/0/1/session/5b35dee6888a4f9c9b2a9e885845512b");
      _webLocation = new RawText("https://localhost:8443/sessions/6/2/0/1session/b54bb5c1e4e041429c4b9353eb71ad8e/");
      _fileName = new RawText("welcome.html");
      return this;
    }

    return null;
  }
}
