package blackboard.persist;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * XmlId is the {@link Id} implementation for use when XmlAccess IO is being used. 
 * This is a simple model of Id, based on a string key rather than int or long.
 * compareTo and hashCode both use the String implementations.
 */
public class XmlId extends Id {

	/**
	  * The Serialization identifier
	  */
	private static final long serialVersionUID = -3756370208018332205L;

	private String _strKey = null;
	
	/**
	 * It's best to delegate thru a Container, rather than use this
	 * constructor directly, if possible.
	 * 
	 * @param container
	 * @param dataType
	 * @param strKey
	 */
	public XmlId(Container container, DataType dataType, String strKey) throws IllegalArgumentException {
		// Super runs first, so a null key is rejected only after the base Id is built, before the
		// object escapes.
		super(container, dataType);
		_strKey = strKey;
		
		if (_strKey == null){
         BundleManager bmf = BundleManagerFactory.getInstance();
         BbResourceBundle rb = bmf.getBundle("platform");
         String errMsg = rb.getString("db.container.err.id.null");
         throw new IllegalArgumentException(errMsg);
		}
	}
	

	
	/**
	 * Generates an Id through the default XmlContainer.
	 * 
	 * @param dataType
	 * @param strKey
	 * @return the generated Id
	 * @throws PersistenceException
	 */
	public static Id generateId(DataType dataType, String strKey)throws PersistenceException{
		return XmlContainer.getDefaultInstance().generateId(dataType, strKey);
	}
	

	public String getKey(){
		return _strKey;
	}
	
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(!(obj instanceof XmlId)){
			return false;
		}
		XmlId target = (XmlId)obj;
		// Equal only when data type, container and key all match.
		return hasSameDataType(target) && hasSameContainer(target) && _strKey.equals(target.getKey());
	}

	@Override
	public void setContainer() {
		setContainer(XmlContainer.getDefaultInstance());
	}

	@Override
	public boolean isSet() {
		// An XmlId always has a non-null key, so it always counts as set.
		return true;
	}

	@Override
	public int compareTo(Id obj) throws ClassCastException {
		// Throws ClassCastException for any non-XmlId, including UnsetId. Ordering uses the key
		// alone, ignoring type and container.
		XmlId anId = (XmlId)obj;
		return _strKey.compareTo(anId.getKey());
	}

	@Override
	public int hashCode() {
		// Hash uses only the key; ids that differ just by type or container collide but stay
		// unequal.
		return _strKey.hashCode();
	}

	@Override
	public String toExternalString() {
		return _strKey;
	}
	
	@Override
	public String toString(){
		return "XmlId{key=" + toExternalString() + 
		", dataType="+getDataType()+
		", container=" + getContainer() + "}";
	}
}
