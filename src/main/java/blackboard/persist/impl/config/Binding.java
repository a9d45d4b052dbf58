package blackboard.persist.impl.config;

import blackboard.base.AppVersion;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * One configured binding: an app name plus lists of versions and types mapped to an implementation
 * class name. A version matches only if all three agree.
 */
class Binding
{
    private final String _appName;
    private final List<String> _versions;
    private final List<String> _types;
    private final String _implClassName;

    Binding(String appName, List<String> types, List<String> versions, String implClassName)
    {
        _appName = appName;
        _types = types;
        _versions = versions;
        _implClassName = implClassName;
    }

    /**
     * Return true if this binding can match the version spec. Note that the
     * version spec given here will only match one version/type tuple.
     * 
     * @param ver
     * @return true if this binding can match the version spec
     */
    boolean isMatch(AppVersion ver)
    {
        return _appName.equals(ver.getAppName()) && _versions.contains(ver.getVersionNum()) && _types.contains(ver.getType());
    }

    /**
     * Create and return an instance of the implementation class specified in
     * this binding. If a no-arg constructor is not present, this method throws.
     * 
     * @return an instance of a class which implements this binding.
     * @throws PersistenceException if the object can't be instantiated.
     */
    Object getImplInstance() throws blackboard.persist.PersistenceException
    {
        Class cls = null;
        try {
            try
            {
                // The class is looked up first with this class's own loader. Only a
                // ClassNotFoundException leads to a retry through the thread's context class
                // loader, and a failure there is wrapped like any other.
                cls = Class.forName(_implClassName);
            }
            catch (ClassNotFoundException cnf)
            {
                // Fall back to the context class loader
                cls = Class.forName(_implClassName, true, Thread.currentThread().getContextClassLoader());
            }
            // This needs an accessible no-arg constructor, and a new object is built on every
            // call. Any Exception, including one thrown by the constructor, becomes a
            // PersistenceException naming the class.
            return cls.newInstance();
        }
        catch (Exception e)
        {
            throw new blackboard.persist.PersistenceException("Exception while instantiating loader/persister instance: " + _implClassName, e);
        }
    }
}
