package blackboard.platform.security;

import blackboard.platform.api.PublicAPI;

/**
 * Base interface for a collection of <code>Entitlement</code>s.
 * 
 */
@PublicAPI
public interface Entitlements extends Iterable<Entitlement> {
	/**
	 * Checks to see if this collection contains at least one of the supplied
	 * <code>Entitlement</code>s.
	 * 
	 * @param otherVisitor
	 *          The collection of <code>Entitlement</code>s to check.
	 * @return <code>true</code> if this collection contains at least one of
	 *         the Entitlements in the passed in collection; <code>false</code>
	 *         otherwise.
	 */
	public boolean hasAny(Entitlements otherVisitor);

	/**
	 * Checks to see if this collection contains all of the supplied
	 * <code>Entitlement</code>s.
	 * 
	 * @param otherVisitor
	 *          The collection of <code>Entitlement</code>s to check.
	 * @return <code>true</code> if this collection contains all of the
	 *         Entitlements in the passed in collection; <code>false</code>
	 *         otherwise.
	 */
	public boolean hasAll(Entitlements otherVisitor);

	/**
	 * Checks to see if this collection contains the supplied
	 * <code>Entitlement</code>.
	 * 
	 * @param anEntitlement
	 *          The <code>Entitlement</code> to check.
	 * @return <code>true</code> if this collection contains the passed in
	 *         Entitlement; <code>false</code> otherwise.
	 */
	public boolean has(Entitlement anEntitlement);
}
