/*
 * Abstract base that fixes every subclass's hook type as PostInstall.
 */
package blackboard.db.schema.hook;

public abstract class B2DbPostInstallHook implements B2DbInstallHook {

	/**
	 * Final, so subclasses cannot change the type.
	 */
	@Override
	public final B2DbInstallHookType getHookType() {
		return B2DbInstallHookType.PostInstall;
	}

}
