/*
 * Abstract base that fixes every subclass's hook type as PreInstall.
 */
package blackboard.db.schema.hook;

public abstract class B2DbPreInstallHook implements B2DbInstallHook {

	/**
	 * Final, so subclasses cannot change the type.
	 */
	@Override
	public final B2DbInstallHookType getHookType() {
		return B2DbInstallHookType.PreInstall;
	}

}
