package blackboard.platform.branding;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.BrandAssociationDbPersister;
import blackboard.portal.persist.PortalBrandingDbPersister;
import blackboard.util.CdnUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A representation that joins BrandAssociations and PortalBrandings.  The result is information about
 * a particular login configuration.
 */
public class BrandDefinition
{
  private static final Pattern HOSTNAME_PATTERN = Pattern.compile("^[A-Za-z0-9\\.\\-]+$");

  private final BrandAssociation _ba;
  private final PortalBranding _pb;
  private final PortalRole _pr;

  public BrandDefinition(BrandAssociation ba, PortalBranding pb, PortalRole pr)
  {
    _ba = ba;
    _pb = pb;
    _pr = pr;
  }

  public PortalBranding getPortalBranding()
  {
    return _pb;
  }

  public BrandAssociation getBrandAssociation()
  {
    return _ba;
  }

  /**
   * This is a convenience method for accessing the PortalBranding default flag.  A boolean is returned
   * indicating whether or not this BrandDefinition represents the default branding.
   *
   * @return  boolean representing whether or not this is a default portal branding.
   */
  public boolean isDefault()
  {
    return _pb.isDefault();
  }

  /**
  * Use this to get the Brand hostname of the BrandAssociation for this BrandDefinition.
  */
  public String getHostName()
  {
    return _ba.getHostName();
  }

  public void setHostName(String hostName)
  {
    _ba.setHostName(hostName);
  }

  /**
   * Returns the BrandAssociation hostname.
   */
  public String getTheme()
  {
    return _ba.getHostName();
  }

  public void setTheme(String theme)
  {
    _ba.setHostName(theme);
  }

  /**
  * Returns the BrandAssociation hostname.
  */
  public String getColorPalette()
  {
    return _ba.getHostName();
  }

  public void setColorPalette(String colorPalette)
  {
    _ba.setHostName(colorPalette);
  }

  /**
  * This is a convenience method for accessing the PortalBranding name.
  */
  public String getName()
  {
    return _pb.getName();
  }

  public void setName(String name)
  {
    _pb.setName(name);
  }

  public Id getBrandAssocId()
  {
    return _ba.getId();
  }

  public Id getPortalBrandId()
  {
    return _pb.getId();
  }

  public Id getRoleId()
  {
    return _ba.getPortalRoleId();
  }

  /**
   * The string is turned into an Id through BrandingUtil.returnSafeRoleId before it is stored on
   * the association.
   */
  public void setRoleId(String roleId) throws PersistenceException
  {
    Id id = BrandingUtil.returnSafeRoleId(roleId);
    _ba.setPortalRoleId(id);
  }

  /**
   * use this to get the role label (a.k.a., the portal role name) for
   * this BrandDefinition.
   */
  public String getRoleLabel() throws Exception
  {
    // No role was given at construction, so an empty label is returned rather than null.
    if (_pr != null)
    {
      return _pr.getRoleName();
    }

    return "";
  }

  /**
   * You can use this to persist the current BrandDefinition.
   *
   * @throws blackboard.persist.PersistenceException
   */
  public void persist() throws PersistenceException
  {
    try
    {
      ConnectionManager connMgr = ConnectionManager.getDefaultInstance();

      // Both writes run in one transaction, so the association is never stored pointing at a
      // branding that failed to save.
      connMgr.performTransaction(new DatabaseTransaction("BrandDefinition.persist")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          PortalBrandingDbPersister.Default.getInstance().persist(_pb);

          // The branding id may only exist after the first persist, so the link must be set
          // between the two writes.
          _ba.setPortalBrandingId(_pb.getId());

          BrandAssociationDbPersister.Default.getInstance().persist(_ba);
        }
      });
    }
    catch (Exception e)
    {
      // Any failure, validation included, reaches callers as a PersistenceException.
      throw new PersistenceException("Could not persist this Brand.", e);
    }
  }

  /**
   * Compares two definitions by their BA/PB ids.
   */
  public boolean splenda(Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    else if (!(obj instanceof BrandDefinition))
    {
      return false;
    }

    BrandDefinition bd = (BrandDefinition) obj;

    // Two definitions match only when both the association id and the branding id are equal.
    if (getBrandAssocId().equals(bd.getBrandAssocId()) &&
        getPortalBrandId().equals(bd.getPortalBrandId()))
    {
      return true;
    }

    return false;
  }

  /**
   * You may use this to validate a BrandDefinition's host name.
   */
  public static boolean isValidHostName(String hostName) throws Exception
  {
    if (StringUtil.notEmpty(hostName))
    {
      try
      {
        if (HOSTNAME_PATTERN.matcher(hostName).find())
        {
          return true;
        }

        return false;
      }
      catch (PatternSyntaxException pex)
      {
        // this is okay as it doesn't matter here.
        return true;
      }
    }

    return true;
  }

  /**
   * This returns markup that can be used for the CI gateway page.  If custom gateway
   * markup is available it is used; otherwise the default markup for the CI gateway
   * page is returned.
   *
   * @return  HTML markup for the gateway page
   */
  public String getGatewayMarkup()
  {
    // Custom markup wins whenever it is non-empty; null and empty both fall back to the default
    // image markup.
    String customMarkup = getCustomMarkup();

    if (StringUtil.isEmpty(customMarkup))
    {
      return getDefaultMarkup();
    }

    return customMarkup;
  }

  /**
   * use this to get the custom markup for a gateway page.
   */
  public String getCustomMarkup()
  {
    try
    {
      String path = _pb.getGatewaySrc();

      // An empty or legacy source is replaced by the standard template path first, so this read
      // can write both to the database and to disk.
      if (StringUtil.isEmpty(path) || isLegacyTemplate(path))
      {
        convertToStandardTemplate();
        // Reread because convertToStandardTemplate has just stored a new source path.
        path = _pb.getGatewaySrc();
      }

      File customFile = getCustomFile(path);
      if (null == customFile)
      {
        return null;
      }

      return FileUtil.readStringFromFile(customFile);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);

      return null;
    }
  }

  /**
   * Looks in shared content first, then under the Blackboard home directory; returns null when
   * neither file exists.
   */
  private File getCustomFile(String path)
  {
    File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();

    // Strip off a leading content/
    if (path.startsWith("content/"))
    {
      path = path.substring("content/".length());
    }

    File customFile = new File(sharedContentDir, path);
    if (customFile.exists())
    {
      return customFile;
    }
    else
    {
      // check the legacy location
      File blackboardDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();

      customFile = new File(blackboardDir, path);
      if (customFile.exists())
      {
        return customFile;
      }

      return null;
    }
  }

  private File getDefaultGatewayTemplate()
  {
    File blackboardDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    return new File(blackboardDir, "docs/login/gateway.bb.tmplt");
  }

  /**
   * A path counts as legacy when it is the old login.ci page, with or without a leading slash, or
   * the per-virtual-installation path built from the current context's bbUid and this branding's
   * external id; comparison ignores case.
   */
  private boolean isLegacyTemplate(String path) throws VirtualSystemException, PersistenceException, UnsetContextException
  {
    // this could be /docs/login/login.ci, docs/login/login.ci, vi/<vid>/branding/<brand_id>/gateway.bb
    if (path.equalsIgnoreCase("docs/login/login.ci") ||
        path.equalsIgnoreCase("/docs/login/login.ci"))
    {
      return true;
    }

    // vi/<vid>/branding/<brand_id>/gateway.bb
    StringBuilder legacyGatewaySrc = new StringBuilder();
    // Needs a set context; without one this throws, and getCustomMarkup then logs the error and
    // returns null.
    String bbUid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
    legacyGatewaySrc.append("vi/").append(bbUid).append("/branding/");
    legacyGatewaySrc.append(_pb.getId().toExternalString());
    legacyGatewaySrc.append("/gateway.bb");
    return path.equalsIgnoreCase(legacyGatewaySrc.toString());
  }

  /**
   * Rewrites the gateway source to webapps/content/branding/<external id>/gateway.bb and persists
   * the branding before any file is written, so a failure while copying the template still leaves
   * the new path stored.
   */
  private void convertToStandardTemplate() throws Exception
  {
    StringBuilder gatewaySrc = new StringBuilder();
    gatewaySrc.append("webapps/content/branding/");
    gatewaySrc.append(_pb.getId().toExternalString());
    gatewaySrc.append("/gateway.bb");
    _pb.setGatewaySrc(gatewaySrc.toString());
    _pb.persist();

    File bbHomeDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();

    // The template file sits beside the stored source with ".tmplt" appended, under the Blackboard
    // home directory rather than shared content.
    File gatewayTemplate = new File(bbHomeDir, gatewaySrc + ".tmplt");
    FileUtil.makeDirs(gatewayTemplate.getParentFile());

    File defaultTemplate = getDefaultGatewayTemplate();
    StringBuilder defaultTemplateText = new StringBuilder(FileUtil.readStringFromFile(defaultTemplate));

    // Fill in template values
    StringUtil.replace(defaultTemplateText, "@@virtual_hosts.name@@", _pb.getName());
    StringUtil.replace(defaultTemplateText, "@@virtual_hosts.gateway_src@@", _pb.getGatewaySrc());
    String brandHostname;
    // The default branding has no hostname of its own, so the literal "Default" fills the
    // placeholder instead.
    if (_pb.isDefault())
    {
      brandHostname = "Default";
    }
    else
    {
      brandHostname = getHostName();
    }
    StringUtil.replace(defaultTemplateText, "@@brands.hostname@@", brandHostname);

    FileUtil.writeStringToFile(defaultTemplateText.toString(), gatewayTemplate);
  }

  /**
   * This will return HTML markup for the CI gateway page.
   */
  private String getDefaultMarkup()
  {
    String fileName = getDefaultProductImage();
    String productName = LicenseManagerFactory.getInstance().getProductFamilyName();

    StringBuilder markup = new StringBuilder();
    markup.append("<img src=\"").append(fileName).append("\"");
    markup.append(" alt=\"").append(productName).append("\"");
    markup.append(" border=\"0\">");

    return markup.toString();
  }

  /**
   * This method returns the CDN URL of the gateway image for the current
   * product family.
   */
  public String getDefaultProductImage()
  {
    // The chosen file is only checked to exist on disk; the returned value is always a CDN URL
    // under /images/ci/logos/.
    LicenseManager lm = LicenseManagerFactory.getInstance();

    boolean isEntOrBasic = lm.isLicensed(LicenseComponent.ENTERPRISE_LEARNING) ||
                           lm.isLicensed(LicenseComponent.BASIC_LEARNING);

    // this will be 'Gateway_Learn.jpg', etc.
    String fileName = "Gateway_" + lm.getProductNameKey() + ".jpg";

    // see if that product image exists.
    File img = getImageFile(fileName);

    if (null == img)
    {
      // then fall back to the Learn image
      if (lm.isLicensed(LicenseComponent.STANDALONE_PORTAL))
      {
        fileName = "Gateway_Learn.jpg";
      }
      else if (isEntOrBasic && !lm.isLicensed(LicenseComponent.ENTERPRISE_PORTAL) && !lm.isLicensed(LicenseComponent.ENTERPRISE_CONTENT_SYSTEM))
      {
        fileName = "Gateway_Learn.jpg";
      }

      // see if that product image exists.
      img = getImageFile(fileName);

      if (null == img)
      {
        // last ditch, use "Gateway_Learn.jpg".
        fileName = "Gateway_Learn.jpg";
      }
    }

    return CdnUtil.getCdnURL("/images/ci/logos/" + fileName);
  }

  private File getImageFile(String fileName)
  {
    // An empty name returns null without touching the file system.
    if (StringUtil.notEmpty(fileName))
    {
      File sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir();

      File img = new File(sharedContentDir, "images" + File.separator + "ci" + File.separator +
                                            "logos" + File.separator + fileName);

      if (null != img && img.exists())
      {
        return img;
      }
    }

    return null;
  }
}
