/*
 * Holds one portal sponsorship record and renders it as HTML. All fields live in the inherited
 * `_bbAttributes` map under fixed string keys. For an IMAGE sponsorship, or for any sponsorship on
 * the admin tab, it resolves the image path and finds the file on disk or in the content system's
 * private documents. It reads the image's real size to cap the stored height and width, then
 * builds an img tag, linked when an href is set. A TEXT sponsorship outside the admin tab returns
 * its stored text; anything else renders as an empty string.
 */
package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.base.GenericFieldFilter;
import blackboard.base.ListFilter;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CdnUtil;
import blackboard.util.FileUtil;
import blackboard.util.upload.ImageUploadHelper;

import java.io.File;

public class Sponsorship extends BbObject
{
  private static final long serialVersionUID = 2808606120726852940L;

  // Public constants
  public static final DataType DATA_TYPE = new DataType(Sponsorship.class);

  // Constructors
  public Sponsorship()
  {
    // Every attribute key is registered here with a starting value. The type starts as
    // `Type.DEFAULT`, which is NONE, so a new sponsorship renders "" outside the admin tab.
    _bbAttributes.setBbEnum("SponsorshipType", Type.DEFAULT);
    _bbAttributes.setId("TabId", null);
    _bbAttributes.setString("Area", null);
    _bbAttributes.setString("Href", null);
    _bbAttributes.setString("ImageSrc", null);
    _bbAttributes.setString("Text", null);
    _bbAttributes.setString("ScreenShot", null);
    _bbAttributes.setInteger("Position", null);
    _bbAttributes.setInteger("ImageWidth", null);
    _bbAttributes.setInteger("ImageHeight", null);
  }

  // Accessors

  public String getArea()
  {
    return _bbAttributes.getSafeString("Area");
  }

  public void setArea(String area)
  {
    _bbAttributes.setString("Area", area);
  }

  public String getHref()
  {
    return _bbAttributes.getSafeString("Href");
  }

  public void setHref(String href)
  {
    _bbAttributes.setString("Href", href);
  }

  public String getImageSrc()
  {
    return _bbAttributes.getSafeString("ImageSrc");
  }

  public void setImageSrc(String imageSrc)
  {
    _bbAttributes.setString("ImageSrc", imageSrc);
  }

  public String getText()
  {
    return _bbAttributes.getSafeString("Text");
  }

  public void setText(String text)
  {
    _bbAttributes.setString("Text", text);
  }

  @Deprecated
  public String getScreenShot()
  {
    return _bbAttributes.getSafeString("ScreenShot");
  }

  @Deprecated
  public void setScreenShot(String screenShot)
  {
    _bbAttributes.setString("ScreenShot", screenShot);
  }

  public Id getTabId()
  {
    return _bbAttributes.getSafeId("TabId");
  }

  public void setTabId(Id val)
  {
    _bbAttributes.setId("TabId", val);
  }

  public int getPosition()
  {
    return _bbAttributes.getSafeInteger("Position");
  }

  public void setPosition(int val)
  {
    _bbAttributes.setInteger("Position", val);
  }

  public int getImageWidth()
  {
    return _bbAttributes.getSafeInteger("ImageWidth");
  }

  public void setImageWidth(int val)
  {
    _bbAttributes.setInteger("ImageWidth", val);
  }

  public int getImageHeight()
  {
    return _bbAttributes.getSafeInteger("ImageHeight");
  }

  public void setImageHeight(int val)
  {
    _bbAttributes.setInteger("ImageHeight", val);
  }

  public Type getSponsorshipType()
  {
    return (Type)_bbAttributes.getBbEnum("SponsorshipType");
  }

  public void setSponsorshipType(Type type)
  {
    _bbAttributes.setBbEnum("SponsorshipType", type);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /*
   * Returns the HTML representation of this sponsorship object
   */
  public String getNonAdminTabHtmlForSponsorship()
    throws FileSystemException
  {
    // Outside the admin tab only IMAGE and TEXT produce output.
    return getHtmlForSponsorship(false);
  }

  /*
   * Returns the HTML representation of this sponsorship object
   */
  public String getHtmlForSponsorship(boolean isAdminTab)
    throws FileSystemException
  {
    String html = "";

    // The admin flag forces the image branch whatever the type, so a TEXT or NONE sponsorship
    // still shows its image there. The TEXT branch below is reached only off the admin tab.
    if (getSponsorshipType() == Sponsorship.Type.IMAGE  || isAdminTab)
    {
      FileManager sMgr = FileSystemServiceFactory.getInstance().getFileManager(DATA_TYPE);
      String sponsorBaseUrl = sMgr.getWebRootDirectory(getId());
      String imgSrc = getImageSrc();
      // A relative source is appended directly to the web root with no separator added, e.g.
      // "logo.png" becomes webRoot + "logo.png". A source starting with "/" is used unchanged.
      if (!imgSrc.startsWith("/"))
        imgSrc = sponsorBaseUrl + imgSrc;

      int imgHeight = getImageHeight();
      int imgWidth = getImageWidth();

      File contentViDir = FileSystemServiceFactory.getInstance().getVIDataDirectory();
      // The web path is resolved beneath the virtual-installation data directory to reach the
      // actual file on disk.
      File imgFile = new File(contentViDir, imgSrc);
      BbFile bFile = new BbFile(imgFile, imgFile.getName());

      // If the disk file is absent, the same path is looked up as a content-system location under
      // "/internal", and `bFile` is repointed at what that lookup finds.
      if (!FileUtil.exists(imgFile))
      {
        // if the image location is set to /internal/..., then use the
        // location prefix to resolve it
        String location = ResourceUtil.normalizeResourceLocation("/internal", imgSrc);
        try
        {
          ResourceFile file = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().loadFile(location);
          bFile = new BbFile(file.getLocation());
        }
        catch(KeyNotFoundException ignore)
        {

        }
        catch (PersistenceException e)
        {
          String msg = String.format("Location [%s] could not be resolved", location);
          LogServiceFactory.getInstance().logError(msg, e);
          // intentionally allow the method to try and continue without having resolved the location
        }
      }

      // An unreadable image only logs a warning; the fresh Exception is there just to record a
      // stack trace, and the tag is still built.
      ImageUploadHelper imageUploadHelper = new ImageUploadHelper(bFile);
      if (!imageUploadHelper.isValidImageFile())
        LogServiceFactory.getInstance().logWarning("Sponsorship image could not be read",
                                                   new Exception());
      // The stored dimensions act as upper bounds: the smaller of stored and actual wins. For
      // example, stored 300 with actual 120 gives 120, while stored 100 with actual 400 gives 100.
      if (imageUploadHelper.getImageHeight() < imgHeight)
        imgHeight = imageUploadHelper.getImageHeight();
      if (imageUploadHelper.getImageWidth() < imgWidth)
        imgWidth = imageUploadHelper.getImageWidth();

      LogServiceFactory.getInstance().logDebug("Calculating img size: height=" + imgHeight + " width=" + imgWidth);

      // The src is the CDN form of the web path `imgSrc`, not of the disk file that was checked.
      html = "<img src=\"" + CdnUtil.getCdnURL(imgSrc) + "\" ";
      html += "height=\"" + imgHeight + "\" ";
      html += "width=\"" + imgWidth + "\" ";
      html += " border=0>";

      String href = getHref();
      // A non-empty href wraps the image in a link that opens in a new window. Otherwise the bare
      // img tag is returned.
      if (!href.equals(""))
        html = "<a href=\"" + href + "\" target=_blank>" + html + "</a>";
    }
    else if (getSponsorshipType() == Sponsorship.Type.TEXT && !isAdminTab)
      html = getText();

    return html;
  }

  public static final ListFilter createNotNoneFilter()
  {
    // This matches sponsorships whose type is anything but NONE. The getter is referenced by name
    // as a string, so it must stay in step with `getSponsorshipType`.
    return new GenericFieldFilter("getSponsorshipType", Sponsorship.class, Type.NONE, ListFilter.Comparison.NOT_EQUALS);
  }

  public static final class Type extends BbEnum
  {
    public static final Type NONE = new Type("NONE");
    public static final Type TEXT = new Type("TEXT");
    public static final Type IMAGE = new Type("IMAGE");

    private Type(String enumFieldName)
    {
      super(enumFieldName);
    }

    public static Type[] getValues()
    {
      return (Type[])getValues(Type.class);
    }

    public static Type fromExternalString(String externalString)
      throws IllegalArgumentException
    {
      return (Type)fromExternalString(externalString, Type.class);
    }

    /**
     * `DEFAULT` is declared after NONE so that NONE is already initialized when static
     * initialization reaches `defineDefault`.
     */
    public static final Type DEFAULT = (Type)defineDefault(NONE);
  }
}
