package blackboard.platform.branding;

import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.MessageArgList;
import blackboard.platform.intl.MessageArgument;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.BrandAssociationDbLoader;
import blackboard.portal.persist.PortalBrandingDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is *NOT* thread-safe
 * since it stores DB data for later lookup. We should be
 * able to stand up a new one per-request.
 **/
public final class BrandController
{
    /**
     * The default BrandDefinition, built from the
     * PortalBranding flagged as default.
     * */
	private BrandDefinition _defaultBrand = null;
	
	/**
	* This is a map with the BrandAssociationId as the KEY
	* and the BrandDefinition as the value. You can get the 
	* hostname and portal role id from that. It also allows
	* you to get the PortalBranding.
	**/
	private Map<Id, BrandDefinition> _allBrandDefs = null;
	
	/**
	* Just like above, this is a Map with PortalBrandingId's
	* for keys and the PortalBranding itself for a value.
	* This map generates the above data structure.
	**/
	private Map<Id, PortalBranding> _mPortalBrandings = null;
	
	/**
	* Map of portal roles by id
	*/
	private Map<Id, PortalRole> _mRoles = null;
	

	/**
	*Private default constructor.
	*/
	private BrandController() throws PersistenceException, ConnectionNotAvailableException {

		// Each instance loads every branding, role and association once, so lookups after
		// construction read these maps.
		Connection con = null; 
		_allBrandDefs = new HashMap<Id, BrandDefinition>();
		
		try {
            con = ConnectionManager.getDefaultConnection();
            PortalBrandingDbLoader pbl = PortalBrandingDbLoader.Default.getInstance();
            List<PortalBranding> portalBrands = pbl.loadAll();
            PortalBranding defaultBrand = null;
            _mPortalBrandings = new HashMap<Id, PortalBranding>();
            
            for(PortalBranding pb : portalBrands) {
                _mPortalBrandings.put(pb.getId(), pb);
                // If several brandings are flagged default, the last one in load order wins.
                if(pb.isDefault())
                	defaultBrand = pb;
            }

            PortalRoleDbLoader prl = PortalRoleDbLoader.Default.getInstance();
            List<PortalRole> roles = prl.loadAll(con);
            _mRoles = new HashMap<Id, PortalRole>();
            for(PortalRole r : roles) {
            	_mRoles.put(r.getId(), r);
            }

            BrandAssociationDbLoader bal = BrandAssociationDbLoader.Default.getInstance();
			List<BrandAssociation> brandAssociations = bal.loadAll(con);

            for(BrandAssociation ba : brandAssociations) {
            	PortalBranding myPb = _mPortalBrandings.get(ba.getPortalBrandingId());
            	PortalRole myPr = _mRoles.get(ba.getPortalRoleId());
                // Associations pointing at an unknown branding are dropped; an unknown role is
                // kept as null.
                if(myPb!=null) {
                	BrandDefinition bd = new BrandDefinition(ba, myPb, myPr);
				    _allBrandDefs.put(ba.getId(), bd);
				    
				    // The default brand is the definition of the first association found for the
				    // default branding; if none exists, _defaultBrand stays null.
				    if(myPb.equals(defaultBrand))
				    	_defaultBrand = bd;
                }
            }
		} finally {
            // Released in finally so the connection goes back even when a load fails.
            ConnectionManager.releaseDefaultConnection(con);
		}
	}
	
	/**
	*Get an instance of the BrandController.
	*/
	public static final BrandController getInstance()
			          throws PersistenceException, ConnectionNotAvailableException
	{
		// A fresh instance, and a fresh full load, on every call.
		return new BrandController();
	}
	
	/**
	 * Determines which BrandDefinition should be used for the
	 * given host and the primary portal role of the given user.
	 * See {@link #getBrandDefinition(String, PortalRole)}.
	 * */
	public BrandDefinition getBrandDefinition(String hostName, Id userId)
	            throws Exception {
		
		PortalRole userRole = null;
		
		// Null or unset user ids are treated as having no role, so only host-wide or default
		// brands can match.
		if(userId != null && userId.isSet()) {
			userRole = PortalRoleDbLoader.Default.getInstance().
			                        loadPrimaryRoleByUserId(userId);
		}
		
		BrandDefinition bd = null;
		try {
			bd = getBrandDefinition(hostName, userRole);
			return bd;
		
		} catch(Exception exc) {
			// The stack trace is printed and the same exception rethrown unchanged.
			exc.printStackTrace();
			throw exc;
		}
	}
	
	/**
	 * Return the Default Brand, built from the default
	 * PortalBranding.
	 * @return BrandDefinition
	 */
	public BrandDefinition getDefaultBrand() {
		return _defaultBrand;
	}


	/**
	 * Main driver method for determining which BrandDefinition
	 * should be used in the current context. The most specific
	 * match wins, in this order of precedence:<br>
	 * <ol>
	 * <li>Host Specific, Role Specific</li>
	 * <li>Host Specific, All Roles</li>
	 * <li>All Hosts ("DEFAULT"), Role Specific</li>
	 * <li>the default brand</li>
	 * </ol>
	 * */	
	public BrandDefinition getBrandDefinition(String hostName, PortalRole userRole) throws Exception {
		
		BrandDefinition bdHostAndRole = null;
		BrandDefinition bdHost = null;
		BrandDefinition bdRole = null;
		BrandDefinition bdDefault = _defaultBrand;
		
		for(BrandDefinition currentBrandDef : _allBrandDefs.values()) {
			Id currentRoleId = currentBrandDef.getRoleId();
			String currentHostName = currentBrandDef.getHostName();
			boolean isRoles = false;
			boolean isRolesEqual = false;
			boolean isHostNamesEqual = false;
					
			if(currentRoleId!=null) {
				// A role-specific definition never matches a user with no role.
				if(userRole==null || userRole.getId() == null) {
				    isRoles = false;
				} else {
				    isRoles = true;
				    if(currentRoleId.equals(userRole.getId())) {
					    isRolesEqual = true;
				    }
				}
			}
			// Host names compare case-sensitively; a definition with a null host name throws
			// NullPointerException here.
			if(currentHostName.equals(hostName)) {
				isHostNamesEqual = true;
			}
	
			//check for simultaneous conditions, if false, move on...
			if(isRoles && isHostNamesEqual) {
				if(isRolesEqual) {		
					bdHostAndRole = currentBrandDef;
					// An exact host and role match returns at once and takes precedence over
					// everything else.
					return bdHostAndRole;
				}
			} else if(currentRoleId==null && isHostNamesEqual) {
				// With several host-wide matches, the one seen last in map iteration order wins.
				bdHost = currentBrandDef;
			} else if(isRoles && isRolesEqual) {
				// A role match only counts on the "DEFAULT" host; a role rule for some other host
				// never applies elsewhere.
				if(currentHostName.equals("DEFAULT")) {
				    bdRole = currentBrandDef;
				}
			}
		}
		
		//no host and role match, use one of the others if found
		if(bdHost!=null)
			return bdHost;
		if(bdRole!=null)
			return bdRole;
		
		// May be null when no default branding exists.
		return bdDefault;
	}
	
	
	public PortalBranding getPortalBranding(String hostname, User user)
                throws Exception {
		
		Id userId = null;
		if(user!=null)
			userId = user.getId();
		
		// Throws NullPointerException when no definition matches and there is no default brand.
		return getBrandDefinition(hostname, userId).getPortalBranding();
	}
	
	
	public ArrayList<BrandDefinition> getAllBrandDefinitions() {
		// A copy, so callers cannot change the internal map through it.
		return new ArrayList<BrandDefinition>(_allBrandDefs.values());
	}
	
	/**
	 * Gets a working BrandDefinition object that doesn't
	 * exist in the persistence layer.
	 * */
	public BrandDefinition createBrandDefinition(BrandAssociation ba, PortalRole pr) {

        // Requires a default brand; the clone gets an unset id and loses the default flag so
        // saving it creates a new, non-default branding.
        PortalBranding pb = (PortalBranding)_defaultBrand.getPortalBranding().clone();
        pb.setId(Id.UNSET_ID);
        pb.setIsDefault(false);
        
		BrandDefinition bd = new BrandDefinition(ba, pb, pr);
		return bd;
	}

	
	/**
	 * Loads a BrandDefinition from the database using the
	 * BrandAssociationId string handle, then generates the
	 * BrandDefinition using the BrandAssociation and its
	 * PortalBranding.
	 * 
	 * @param strBrandAssociationId
	 * @throws PersistenceException 
	 */
    public BrandDefinition loadBrandDefinition(String strBrandAssociationId) throws PersistenceException {
    	    	
    	// Converts the string handle into a BrandAssociation id before the lookup.
    	Id baId = Id.generateId(BrandAssociation.DATA_TYPE, strBrandAssociationId);
    	return loadBrandDefinition(baId);
    }
	
    public BrandDefinition loadBrandDefinition(Id brandAssociationId) throws PersistenceException {
    	
    	// Definitions loaded by the constructor come from memory, with their role resolved.
    	BrandDefinition bd = _allBrandDefs.get(brandAssociationId);
    	if(bd != null)
    		return bd;
    	
    	BrandAssociationDbLoader baLoader = BrandAssociationDbLoader.Default.getInstance();
    	PortalBrandingDbLoader pbLoader = PortalBrandingDbLoader.Default.getInstance();

    	// Database fallback for associations not loaded at construction; throws when the id is
    	// unknown.
    	BrandAssociation ba = baLoader.loadById(brandAssociationId);
    	PortalBranding pb = pbLoader.loadById(ba.getPortalBrandingId());
    	//the portal role is not resolved here
    	bd = new BrandDefinition(ba, pb, null);
    	return bd;
    }

	
	/**
	 * Checks each BrandDefinition in this
	 * BrandController and only asserts that
	 * the hostname/role combination is unique
	 * (ie not equal to any other hostname/role combination,
	 * or both roles are null with the same hostname).
	 * There can not be two rules for the same
	 * hostname/role pair. A valid DisplayName must
	 * also be given (must differ from all existing rules).
	 * */
	public void assertIsUnique(BrandDefinition bd) throws Exception {
		
		String myName = bd.getName();
		String myHostName = bd.getHostName();
		Id myRoleId = bd.getRoleId();
		
        BundleManager bundleMgr = BundleManagerFactory.getInstance();
	    BbResourceBundle _bundle = bundleMgr.getBundle("branding");
	    MessageArgList msgList = new MessageArgList();
	    
		for(BrandDefinition tmpBd : _allBrandDefs.values()) {

			// Skips the definition being checked so editing a rule is not flagged as a duplicate
			// of itself.
			if(tmpBd.splenda(bd)) {
				continue;
			}
			
			// Display names compare case-insensitively against every other rule.
			if(myName.equalsIgnoreCase(tmpBd.getName())) {
				msgList.put("brandName", new MessageArgument(tmpBd.getName(), MessageArgument.Type.STRING));
				String receiptMsg = _bundle.getString("controller.error.hostname", msgList);
				throw new Exception(receiptMsg);
			}
			
			String tmpHostName = tmpBd.getHostName();
			Id tmpRoleId = tmpBd.getRoleId();
			
			// Same host and either both roles null or equal roles is a duplicate; a null role
			// differs from any set role.
			if(myHostName.equals(tmpHostName)) {
				
				String receiptMsg = _bundle.getString("controller.error.duplicate");
				
				if(myRoleId == null && tmpRoleId == null) {
					throw new Exception(receiptMsg);
				} else if(myRoleId != null && myRoleId.equals(tmpRoleId)) {
					throw new Exception(receiptMsg);
				}
			}
		}
		
	}
}
