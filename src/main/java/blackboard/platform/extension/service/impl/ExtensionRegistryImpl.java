/*
 * Looks up extension points and extensions in an ExtensionManager and turns their registrations
 * into live instances, filtered by a Guava Predicate over Extension. The overloads that take a
 * boolean or no filter all end in the Predicate forms, and trustedFilter maps the boolean to a
 * predicate. Each instance comes from Extension.newInstance and is kept only if it is non-null and
 * assignable to the extension point's declared type. Every other outcome is logged through the
 * shared Log and dropped rather than thrown. getUniqueExtension is built on getExtensions, and the
 * two point lookups pass straight through to the manager.
 */
package blackboard.platform.extension.service.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.impl.ExtensionManager;
import blackboard.platform.extension.service.ExtensionPredicates;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Given an instance of an ExtensionManager, resolves and instantiates an extension from the contained
 * extension sources.
 *
 */
public class ExtensionRegistryImpl implements ExtensionRegistry
{
    public ExtensionRegistryImpl(ExtensionManager extensionManager)
    {
        // Uses the platform log from LogServiceFactory; the protected constructor below lets a
        // caller supply a different Log.
        this(extensionManager, LogServiceFactory.getInstance()); 
    }
    
    protected ExtensionRegistryImpl(ExtensionManager extensionManager, Log log)
    {
        _extensionManager = extensionManager;
        _log = log;
    }
    

    /**
     * @param onlyTrusted if true, filter out extensions that are from an untrusted source.
     * @return A filter to apply.
     */
    protected Predicate<Extension> trustedFilter(boolean onlyTrusted)
    {
        // true selects ExtensionPredicates.trustedSources() and false selects
        // ExtensionPredicates.all(); the boolean overloads then behave exactly as if that
        // predicate had been passed.
        return onlyTrusted ? ExtensionPredicates.trustedSources() : ExtensionPredicates.all(); 
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensions(java.lang.String)
     */
    public Collection getExtensions(String extensionPointId)
    {
        // With no filter argument every extension of the point is considered, unlike
        // getUniqueExtension(Class, String), whose default is trustedSources().
        return getExtensions(extensionPointId, ExtensionPredicates.all());
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensions(java.lang.String, boolean)
     */
    public Collection getExtensions(String extensionPointId, boolean onlyTrusted)
    {
        return getExtensions(extensionPointId, trustedFilter(onlyTrusted));
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensions(java.lang.String, com.google.common.base.Predicate)
     */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getExtensions(String extensionPointId, Predicate<Extension> predicate)
    {
        // An unknown point id is not an error: the caller gets an empty, unmodifiable list.
        ExtensionPoint point = _extensionManager.getExtensionPoint(extensionPointId);
        if (null == point)
            return Collections.emptyList();
        
        Collection<Extension> extensions = point.getExtensions();
        // Sized to the full extension count as an upper bound, since filtering and failures can
        // only shrink the result.
        ArrayList<T> instances = new ArrayList<T>(extensions.size());

        for (Extension ex : extensions)
        {
            // A null predicate accepts every extension. A rejecting predicate skips the extension
            // before newInstance is called, so filtered-out extensions are never instantiated.
            if (predicate!=null && !predicate.apply(ex))
                continue;
            
            try
            {
                Object instance = ex.newInstance();
                // newInstance may yield null; the extension is then logged as unavailable and
                // skipped rather than added as a null element.
                if (null == instance)
                {
                    _log.logWarning(String.format("Extension %s is not currently available.", ex.getUniqueIdentifier()));
                    continue;
                }
                
                // The check is against the point's declared type, not the caller's T, so the
                // unchecked cast requires the caller to pick a T compatible with that type.
                if (point.getExtensionType().isAssignableFrom(instance.getClass()))
                    instances.add((T)instance);
                else
                {
                 String msg = "Extension %s (%s) does not implement expected extension point type %s. Extension will not be available.";
                 // The format arguments are, in order, the instance class name, the extension id
                 // and the expected type name.
                 _log.logWarning(String.format(msg, instance.getClass().getName(), ex.getUniqueIdentifier(), point.getExtensionType().getName()));                    
                }
            }
            catch (Throwable err)
            {
                // Any Throwable from instantiation, including Errors, is caught so one broken
                // extension cannot stop the loop. ExceptionUtil.checkForThreadDeath sees the error
                // before it is logged and swallowed.
                ExceptionUtil.checkForThreadDeath(err);
                
                String msg = "Extension %s is not currently available. An exception was thrown during instantiation.";
                _log.logError(String.format(msg, ex.getUniqueIdentifier()), err);                    
            }
        }

        // Order follows the iteration order of point.getExtensions(), and the unmodifiable wrapper
        // stops callers from altering the result.
        return Collections.unmodifiableCollection(instances);
    }


    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getModuleIdentifiers(java.lang.String)
     */
    public Collection<String> getModuleIdentifiers(String extensionPointId)
    {
        // Repeats the instantiation and type check of getExtensions but collects the module
        // identifier of each extension that passes. No predicate is applied, so every extension of
        // the point is instantiated. Two passing extensions with the same module identifier
        // produce two entries.
        List<String> identifiers = new ArrayList<String>();
        
        ExtensionPoint point = _extensionManager.getExtensionPoint(extensionPointId);
        // An unknown point returns the empty list created above.
        if (null == point)
            return identifiers;
        
        Collection<Extension> extensions = point.getExtensions();
        for (Extension ex : extensions)
        {
            try
            {
                Object instance = ex.newInstance();
                if (null == instance)
                {
                    _log.logWarning(String.format("Extension %s is not currently available.", ex.getUniqueIdentifier()));
                    continue;
                }
                
                if (point.getExtensionType().isAssignableFrom(instance.getClass()))
                    identifiers.add(ex.getModuleIdentifier());
                else
                {
                 String msg = "Extension %s (%s) does not implement expected extension point type %s. Extension will not be available.";
                 _log.logWarning(String.format(msg, instance.getClass().getName(), ex.getUniqueIdentifier(), point.getExtensionType().getName()));                    
                }
            }
            catch (Throwable err)
            {
                // As in getExtensions, a failing extension is logged and left out rather than
                // aborting the scan.
                ExceptionUtil.checkForThreadDeath(err);
                
                String msg = "Extension %s is not currently available. An exception was thrown during instantiation.";
                _log.logError(String.format(msg, ex.getUniqueIdentifier()), err);                    
            }
        }
        
        return Collections.unmodifiableCollection(identifiers);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtension(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtension(String extensionId)
    {
        // Delegates with ExtensionPredicates.all(), so no source filtering is applied; the cast to
        // T is unchecked.
        Object o = getExtension(extensionId, ExtensionPredicates.all());
        T t = (T)o;
        return t;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtension(java.lang.String, boolean)
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtension(String extensionId, boolean onlyTrusted)
    {
        return (T)getExtension(extensionId, trustedFilter(onlyTrusted));
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtension(java.lang.String, com.google.common.base.Predicate)
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtension(String extensionId, Predicate<Extension> predicate)
    {
        // Looks the extension up directly by its own id rather than through a point; the type
        // check below uses the extension's own point.
        Extension ex = _extensionManager.getExtension(extensionId);
        // A missing id and a predicate rejection both fall through to the final null without any
        // log entry.
        if ((null != ex) && (predicate==null || predicate.apply(ex)))
        {
            try
            {
                // Every failure path below returns null. A null result alone therefore cannot
                // distinguish a null instance, a wrong type or an instantiation error; only the
                // log records which one occurred.
                Object instance = ex.newInstance();
                if (null == instance)
                {
                    _log.logWarning(String.format("Extension %s is not currently available.", ex.getUniqueIdentifier()));
                    return null;
                }
                
                if (ex.getExtensionPoint().getExtensionType().isAssignableFrom(instance.getClass()))
                    return (T)instance;
                else
                {
                 String msg = "Extension %s (%s) does not implement expected extension point type %s. Extension will not be available.";
                 _log.logWarning(String.format(msg, instance.getClass().getName(), ex.getUniqueIdentifier(), ex.getExtensionPoint().getExtensionType().getName()));                    
                 return null;
                }
            }
            catch (Throwable err)
            {
                ExceptionUtil.checkForThreadDeath(err);
                
                String msg = "Extension %s is not currently available. An exception was thrown during instantiation.";
                _log.logError(String.format(msg, ex.getUniqueIdentifier()), err);                    
                return null;
            }
        }
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getUniqueExtension(java.lang.Class, java.lang.String)
     */
    public <T> T getUniqueExtension(Class<T> type, String extPointName)
    {
        // Defaults to trustedSources(), unlike the getExtension and getExtensions overloads
        // without a filter, which use all().
        return getUniqueExtension(type, extPointName, ExtensionPredicates.trustedSources());
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getUniqueExtension(java.lang.Class, java.lang.String, boolean)
     */
    public <T> T getUniqueExtension(Class<T> type, String extPointName, boolean onlyTrusted)
    {
        return getUniqueExtension(type, extPointName, trustedFilter(onlyTrusted));
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getUniqueExtension(java.lang.Class, java.lang.String, com.google.common.base.Predicate)
     */
    public <T> T getUniqueExtension(Class<T> type, String extPointName, Predicate<Extension> predicate)
    {
        // getExtensions instantiates every matching extension, but only the first in the point's
        // iteration order is returned, or null when none pass.
        Collection<T> extDefs = getExtensions(extPointName, predicate);
        return (null != extDefs && !extDefs.isEmpty()) ? extDefs.iterator().next() : null;
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensionPoint(java.lang.String)
     */
    public ExtensionPoint getExtensionPoint(String pointId)
    {
        // The manager's result is returned as-is; getExtensions treats a null from this same call
        // as an unknown point.
        return _extensionManager.getExtensionPoint(pointId);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensionPointByType(java.lang.Class)
     */
    public ExtensionPoint getExtensionPointByType(Class<?> type)
    {
        return _extensionManager.getExtensionPointByType(type);
    }
    
    /**
     * Receives warnings for unavailable or mistyped extensions and errors for instantiation
     * failures.
     */
    private final Log _log;
    /**
     * The only source of extension points and extensions. This class keeps no cache of its own, so
     * each query calls newInstance again.
     */
    private final ExtensionManager _extensionManager;
}
