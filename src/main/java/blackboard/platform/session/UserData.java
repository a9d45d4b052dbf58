package blackboard.platform.session;

/**
 * A piece of per-user data kept by the {@link UserDataService}.
 */
public interface UserData
{
}
