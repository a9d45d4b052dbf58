/*
 * Maps stored portal branding records and their brand association records to the Branding objects
 * callers use, and copies branding resources from the shared document store into local files.
 * Reads load a PortalBranding, fetch the association keyed by that branding's id, and merge both
 * in convertBranding. Writes go the other way: the PortalBranding is saved first so its id can be
 * placed on the association before that is saved. Host-and-role lookups try several association
 * matches in turn and end with the default branding. getBrandRootDirectory sends a URI to theme,
 * palette or brand replication, which re-copies a local folder when it is missing, empty or older
 * than the stored modification date.
 */
package blackboard.platform.branding.impl;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.contentsystem.manager.BrandingDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemService;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.customlogin.CustomLoginPageManager;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.BrandAssociationDbLoader;
import blackboard.portal.persist.BrandAssociationDbPersister;
import blackboard.portal.persist.PortalBrandingDbLoader;
import blackboard.portal.persist.PortalBrandingDbPersister;
import blackboard.portal.persist.impl.PortalBrandingDAO;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.UrlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class BrandingManagerImpl implements BrandingManager {
   /**
    * A branding whose association or role fails to load is logged and skipped, so the result can
    * be shorter than loadAll. Only a failure of loadAll itself raises BrandingException.
    */
   public List<Branding> getAllBrandings() throws BrandingException {
      List<Branding> brands = new ArrayList();

      try {
         PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
         BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
         List<PortalBranding> portalBrandings = pbl.loadAll();
         Iterator iterator = portalBrandings.iterator();

         while(iterator.hasNext()) {
            PortalBranding brandingDo = (PortalBranding)iterator.next();

            try {
               // The association is looked up by the branding's id, not by a host name.
               BrandAssociation brandAssociation = bal.loadByVirtualHost(brandingDo.getId());
               brands.add(this.convertBranding(brandingDo, brandAssociation));
            } catch (PersistenceException pe) {
               LogServiceFactory.getInstance().logError("Failed to load branding for " + brandingDo.getId().getExternalString());
            }
         }

         return brands;
      } catch (PersistenceException e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.all"), e);
      }
   }

   /**
    * The fallback is UrlUtil.getHostName(null). It is returned when userId is null, when no
    * association matches, or when loading the user fails; that failure is only logged. Otherwise
    * the result is the host of the first matching association, in the order loadAll returns them.
    */
   public String getFirstAvailableBrandedHostName(String userId) throws BrandingException {
      String hostName = UrlUtil.getHostName(null);
      if (userId != null) {
         try {
            Id id = Id.generateId(User.DATA_TYPE, userId);
            UserDbLoader userLoader = UserDbLoader.Default.getInstance();
            User user = userLoader.loadById(id);
            Id userPortalRole = user.getPortalRoleId();
            BrandAssociationDbLoader brandAssociationDbLoader = BrandAssociationDbLoader.Default.getInstance();

            // first association bound to the user's role on a non-default host
            Iterator iterator = brandAssociationDbLoader.loadAll().iterator();
            BrandAssociation currentBrandDef;
            // Running out of entries returns the fallback straight away, so the assignment after
            // the loop runs only on a match.
            do {
               if (!iterator.hasNext()) {
                  return hostName;
               }
               currentBrandDef = (BrandAssociation)iterator.next();
            } while(null == currentBrandDef.getPortalRoleId() || !currentBrandDef.getPortalRoleId().equals(userPortalRole) || "DEFAULT".equals(currentBrandDef.getHostName()));

            hostName = currentBrandDef.getHostName();
         } catch (PersistenceException e) {
            NautilusToolbox.getLog().logError("Failed to retrieve User from database", e);
         }
      }

      return hostName;
   }

   /**
    * Unlike getAllBrandings, one failed association or role load aborts the whole call with
    * BrandingException.
    */
   public List<Branding> getBrandingsByThemeId(Id themeId) throws BrandingException {
      List<Branding> brands = new ArrayList();

      try {
         PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
         BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
         List<PortalBranding> portalBrandings = pbl.loadByThemeId(themeId);
         Iterator iterator = portalBrandings.iterator();

         while(iterator.hasNext()) {
            PortalBranding brandingDo = (PortalBranding)iterator.next();
            BrandAssociation brandAccociation = bal.loadByVirtualHost(brandingDo.getId());
            brands.add(this.convertBranding(brandingDo, brandAccociation));
         }

         return brands;
      } catch (PersistenceException e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.bythemeid"), e);
      }
   }

   public Branding getBrandingById(Id brandingId) throws BrandingException {
      try {
         PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
         BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
         PortalBranding brandingDo = pbl.loadById(brandingId);
         BrandAssociation brandAssociation = bal.loadByVirtualHost(brandingDo.getId());
         return this.convertBranding(brandingDo, brandAssociation);
      } catch (PersistenceException e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.bybrandingid"), e);
      }
   }

   /**
    * Name, theme, palette, course name usage and the default flag come from the PortalBranding.
    * Host, availability, role and association id come from the association. The role name is
    * loaded only when the association has a role id; otherwise roleName stays null. A failed role
    * load propagates as PersistenceException.
    */
   private Branding convertBranding(PortalBranding brandingDo, BrandAssociation brandAssociation) throws PersistenceException {
      Id roleId = brandAssociation.getPortalRoleId();
      String roleName = null;
      if (null != roleId) {
         PortalRoleDbLoader prl = PortalRoleDbLoader.Default.getInstance();
         PortalRole portalRole = prl.loadById(roleId);
         roleName = portalRole.getRoleName();
      }

      Branding branding = new Branding();
      branding.setId(brandingDo.getId());
      branding.setName(brandingDo.getName());
      branding.setAvailableInd(brandAssociation.getIsAvailable());
      branding.setDefault(brandingDo.isDefault());
      branding.setHostName(brandAssociation.getHostName());
      branding.setRoleId(roleId);
      branding.setRoleName(roleName);
      branding.setThemeId(brandingDo.getThemeId());
      branding.setColorPaletteId(brandingDo.getColorPaletteId());
      branding.setCourseNameUsage(brandingDo.getCourseNameUsage());
      branding.setLastUpdated(this.getSafeDateModified(brandingDo.getModifiedDate()));
      branding.setBrandAssociationId(brandAssociation.getId());
      return branding;
   }

   /**
    * A null date becomes a new Calendar set to time 0 (the epoch), so lastUpdated is never null. A
    * non-null value is returned unchanged.
    */
   private Calendar getSafeDateModified(Calendar dateModified) {
      if (null == dateModified) {
         dateModified = Calendar.getInstance();
         dateModified.setTime(new Date(0L));
      }

      return dateModified;
   }

   /**
    * When the id is set, the stored row is reloaded and only theme, palette, name and course name
    * usage are overwritten, so its stored default flag is kept. The Branding's default flag is
    * applied only to new rows.
    */
   private PortalBranding convertToPortalBranding(Branding branding) throws PersistenceException {
      PortalBranding pb = null;
      if (branding.getId() != null && branding.getId().isSet()) {
         pb = PortalBrandingDbLoader.Default.getInstance().loadById(branding.getId());
      } else {
         pb = new PortalBranding();
         pb.setIsDefault(branding.isDefault());
      }

      pb.setThemeId(branding.getThemeId());
      pb.setColorPaletteId(branding.getColorPaletteId());
      pb.setName(branding.getName());
      pb.setCourseNameUsage(branding.getCourseNameUsage());
      return pb;
   }

   /**
    * The branding id set here is replaced in persist once the PortalBranding is saved. That
    * matters for a new branding, whose id is still unset at this point.
    */
   private BrandAssociation convertToBrandAssociation(Branding branding) throws PersistenceException {
      BrandAssociation ba = null;
      if (branding.getBrandAssociationId() != null && branding.getBrandAssociationId().isSet()) {
         ba = BrandAssociationDbLoader.Default.getInstance().loadById(branding.getBrandAssociationId());
      } else {
         ba = new BrandAssociation();
      }

      ba.setHostName(branding.getHostName());
      ba.setIsAvailable(branding.isAvailableInd());
      ba.setPortalRoleId(branding.getRoleId());
      ba.setPortalBrandingId(branding.getId());
      return ba;
   }

   public void createBranding(Branding branding) throws BrandingException {
      this.persist(branding);
   }

   /**
    * Serves both create and update. The PortalBranding must be saved before the association,
    * because the association needs the branding's id. Both ids are then written back to the
    * caller's Branding. Any exception, including one from the conversions, is wrapped in
    * BrandingException.
    */
   private void persist(Branding branding) throws BrandingException {
      try {
         BrandAssociation ba = this.convertToBrandAssociation(branding);
         PortalBranding pb = this.convertToPortalBranding(branding);
         PortalBrandingDbPersister.Default.getInstance().persist(pb);
         ba.setPortalBrandingId(pb.getId());
         BrandAssociationDbPersister.Default.getInstance().persist(ba);
         branding.setId(pb.getId());
         branding.setBrandAssociationId(ba.getId());
      } catch (Exception e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.persist"), e);
      }
   }

   public void updateBranding(Branding branding) throws BrandingException {
      this.persist(branding);
   }

   public Branding getDefaultBranding() throws BrandingException {
      try {
         PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
         BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
         PortalBranding brandingDo = pbl.loadDefault();
         BrandAssociation brandAssociation = bal.loadByVirtualHost(brandingDo.getId());
         return this.convertBranding(brandingDo, brandAssociation);
      } catch (PersistenceException e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.retrieve.default"), e);
      }
   }

   /**
    * Clearing the brand's custom login page is best-effort: any failure is logged and the delete
    * still runs. The association loader's cache is refreshed after the branding row is deleted.
    */
   public void deleteBrandingById(Id brandingId) throws BrandingException {
      try {
         try {
            CustomLoginPageManager.Factory.getInstance().setBrandCustomLoginPage(brandingId, null);
         } catch (Exception e) {
            LogServiceFactory.getInstance().logError(String.format("Could not delete custom login page associated with brand: %s", brandingId.toExternalString()));
         }

         PortalBrandingDbPersister.Default.getInstance().deleteById(brandingId);
         BrandAssociationDbLoader.Default.getInstance().refreshCache();
      } catch (PersistenceException e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("error.branding.delete.byid"), e);
      }
   }

   /**
    * A null or unset userId leaves the role null. Only the host-only association step can then
    * match, before the default branding is used. Any exception, including one from the primary
    * role lookup, becomes BrandingException.
    */
   public Branding getBrandingByHostNameAndUser(String hostName, Id userId) throws BrandingException {
      PortalRole userRole = null;

      Branding branding;
      try {
         if (userId != null && userId.isSet()) {
            userRole = PortalRoleDbLoader.Default.getInstance().loadPrimaryRoleByUserId(userId);
         }

         branding = this.getBrandingByHostNameAndRole(hostName, userRole);
      } catch (Exception exc) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("Can't get branding by host name and user"), exc);
      }

      return branding;
   }

   /**
    * When no association matches, the default branding is returned instead. A successful call
    * therefore returns a Branding for some association.
    */
   public Branding getBrandingByHostNameAndRole(String hostName, PortalRole userRole) throws BrandingException {
      try {
         BrandAssociation brandAssociation = this.getBrandAssociationByHostNameAndRole(hostName, userRole);
         if (null != brandAssociation) {
            PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
            PortalBranding portalBranding = pbl.loadById(brandAssociation.getPortalBrandingId());
            return this.convertBranding(portalBranding, brandAssociation);
         } else {
            return this.getDefaultBranding();
         }
      } catch (PersistenceException e) {
         throw new BrandingException(BrandingUtil.getLocalizedMessage("Can't get branding by host name and role"), e);
      }
   }

   /**
    * Tries three matches in order, with host H and role R. First the association for H and R. Then
    * the first association for H with no role. Then the association for host "DEFAULT" and R. If
    * none matches, it returns null. KeyNotFoundException from a keyed lookup means no match here
    * and moves on to the next step. A null host skips the first two steps, and a null role or role
    * id skips the first and last.
    */
   private BrandAssociation getBrandAssociationByHostNameAndRole(String hostName, PortalRole userRole) throws PersistenceException {
      BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
      BrandAssociation result = null;
      if (null != hostName && null != userRole && null != userRole.getId()) {
         try {
            result = bal.loadByHostAndRoleId(hostName, userRole.getId());
         } catch (KeyNotFoundException e) {
            ;
         }
      }

      if (null == result && null != hostName) {
         List<BrandAssociation> brandAssociations = bal.loadByHostNameWithNullRole(hostName);
         if (!brandAssociations.isEmpty()) {
            // When several roleless associations exist for the host, the first one returned wins.
            result = brandAssociations.get(0);
         }
      }

      if (null == result && null != userRole && null != userRole.getId()) {
         try {
            result = bal.loadByHostAndRoleId("DEFAULT", userRole.getId());
         } catch (KeyNotFoundException e) {
            ;
         }
      }

      return result;
   }

   /**
    * The check ignores case. A URI containing "branding/themes" replicates with type "themes", one
    * containing "branding/colorpalettes" with "colorpalettes", and anything else with an empty
    * type. The return value is always "branding"; the copy is a side effect.
    */
   public String getBrandRootDirectory(String uri) {
      return this.uriContainsTheme(uri) ? this.replicateDirectory(uri, "themes") : (this.uriContainsPalette(uri) ? this.replicateDirectory(uri, "colorpalettes") : this.replicateDirectory(uri, ""));
   }

   /**
    * Does nothing until both the content system and file system services are initialized. The
    * method is synchronized, so on one instance a folder is deleted and re-copied by only one
    * thread at a time. The local folder is cleared, recreated and filled from the document store.
    */
   public synchronized void createALocalCopyIfNeeded(String uri, String customType) {
      if (BbServiceManager.isServiceInitialized(ContentSystemService.class.getName()) && BbServiceManager.isServiceInitialized(FileSystemService.class.getName())) {
         if (this.checkForReplication(uri, customType)) {
            String extRef = this.getCustomName(uri, customType);
            // An empty extRef means the URI had too few path segments, so nothing is copied.
            if (!extRef.isEmpty()) {
               File localFile = null;

               try {
                  BrandingDocumentManager brandingMgr = ContentSystemServiceExFactory.getInstance().getBrandingDocumentManager();
                  if (brandingMgr.folderExists(customType, extRef)) {
                     BrandingFileManager bMgr = (BrandingFileManager)FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
                     localFile = bMgr.getLocalFile(customType, extRef);
                     if (localFile.exists()) {
                        FileUtil.delete(localFile);
                     }

                     FileUtilEx.mkdirs(localFile);
                     brandingMgr.copyToLocalResources(customType, extRef, localFile, false);
                     // The touch sets the folder's modification time to the copy time, which
                     // checkForReplication later compares with the stored date.
                     FileUtils.touch(localFile);
                  }
               } catch (Exception e) {
                  String msg = String.format("Unable to copy custom branding type '%s' with extRef '%s' from private docstore to local", customType, extRef);
                  LogServiceFactory.getInstance().logError(msg, e);
               } finally {
                  // A folder left empty after a failed copy is removed, because
                  // checkForReplication treats an empty folder as needing replication anyway.
                  if (FileUtil.isDirectoryEmpty(localFile)) {
                     FileUtil.delete(localFile);
                  }

               }

            }
         }
      }
   }

   private String replicateDirectory(String uri, String customType) {
      this.createALocalCopyIfNeeded(uri, customType);
      return "branding";
   }

   private boolean uriContainsTheme(String uri) {
      return uri != null && uri.toLowerCase().contains("branding/themes");
   }

   private boolean uriContainsPalette(String uri) {
      return uri != null && uri.toLowerCase().contains("branding/colorpalettes");
   }

   /**
    * Returns true when no local file exists for the whole URI, or when the local folder for the
    * extRef is empty (it is deleted first). It also returns true when the stored modification date
    * is later than the folder's lastModified. It returns false when no stored date can be found.
    */
   private boolean checkForReplication(String uri, String customType) {
      BrandingFileManager bMgr = (BrandingFileManager)FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE);
      if (!bMgr.getLocalFile(uri).exists()) {
         return true;
      } else {
         String extRef = this.getCustomName(uri, customType);
         File localFile = bMgr.getLocalFile(customType, extRef);
         if (FileUtil.isDirectoryEmpty(localFile)) {
            FileUtil.delete(localFile);
            return true;
         } else {
            Date sharedLastModified = this.getLatestDate(customType, extRef);
            if (null != sharedLastModified) {
               Date localLastModified = new Date(localFile.lastModified());
               if (sharedLastModified.compareTo(localLastModified) > 0) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * A theme or palette is found by extRef. For any other type, extRef is parsed as a
    * PortalBranding id. Any failure, such as a missing record, a bad id or a null result, yields
    * null, which checkForReplication reads as no refresh needed.
    */
   private Date getLatestDate(String customType, String extRef) {
      Calendar lastUpdated = null;

      try {
         if ("themes".equals(customType)) {
            Theme theme = ThemeDAO.DEFAULT.getInstance().getThemeByExtRef(extRef);
            lastUpdated = theme.getDateModified();
         } else if ("colorpalettes".equals(customType)) {
            ColorPalette colorPalette = ColorPaletteDAO.DEFAULT.getInstance().getColorPaletteByExtRef(extRef);
            lastUpdated = colorPalette.getDateModified();
         } else {
            Id brandingId = Id.toId(PortalBranding.DATA_TYPE, extRef);
            PortalBranding brand = PortalBrandingDAO.get().loadById(brandingId);
            lastUpdated = brand.getModifiedDate();
         }
      } catch (Exception e) {
         ;
      }

      return null == lastUpdated ? null : lastUpdated.getTime();
   }

   /**
    * Example: "/branding/themes/abc/main.css" splits into "", "branding", "themes", "abc",
    * "main.css", so themes and palettes take index 3, giving "abc". For other types,
    * "/branding/xyz/main.css" gives "xyz" at index 2. URIs with too few segments give "".
    */
   private String getCustomName(String uri, String customType) {
      String extRef = "";
      String[] names = uri.split("/");
      if (!"themes".equals(customType) && !"colorpalettes".equals(customType)) {
         if (names.length >= 3) {
            extRef = names[2];
         }
      } else if (names.length >= 4) {
         extRef = names[3];
      }

      return extRef;
   }
}
