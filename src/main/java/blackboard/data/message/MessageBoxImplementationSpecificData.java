package blackboard.data.message;

/**
 * Interface used to attach implementation-specific data/info to a MessageBox
 * object.
 */
public interface MessageBoxImplementationSpecificData
{


}
