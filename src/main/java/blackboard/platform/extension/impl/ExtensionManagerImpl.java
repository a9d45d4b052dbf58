/*
 * Registers modules, extension points and extensions read from extension sources. Modules are kept
 * by namespace, and extensions sit in a cache keyed by extension point identifier.
 * addExtensionSource walks each module template, reusing or creating the module, then registers
 * its extension points before its extensions. An extension whose point is not known yet is parked
 * in a deferred list and registered later, when addExtensionPoint adds that point.
 * removeExtensionSource undoes this work: it fires unregistered events, invalidates singletons and
 * re-defers the extensions of removed points. Classes load through each source's own class loader
 * and are gated by a license check.
 */
package blackboard.platform.extension.impl;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionFactory;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.ExtensionUtil;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.source.ExtensionImplTemplate;
import blackboard.platform.extension.source.ExtensionPointTemplate;
import blackboard.platform.extension.source.ExtensionRegistration;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ExtensionTemplate;
import blackboard.platform.extension.source.ModuleTemplate;
import blackboard.platform.extension.util.ExtensionLifecycleListenerHelper;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Default implementation of ExtensionManager.
 */
public class ExtensionManagerImpl extends AbstractExtensionManager {

    /**
     * Modules keyed by namespace, with a null namespace stored under the empty string by
     * safeNamespace. The constructor arguments are initial capacity 128, load factor 0.90 and
     * concurrency level 1, a sizing hint for about one concurrent writer.
     */
    private final Map<String, Module> _modules = new ConcurrentHashMap<String, Module>(128, 0.90F, 1);

    private final Log _log = LogServiceFactory.getInstance();

    /**
     * Extensions whose target point was not registered when they arrived. A LinkedList is not
     * thread-safe, so code that adds or removes entries synchronizes on this list itself.
     */
    private final List<DeferredExtensionRegistration> _deferredRegistrations = new LinkedList<DeferredExtensionRegistration>();

    /**
     * Maps an extension point unique identifier to a map of extension unique identifier to
     * extension. The loader creates an empty map on first lookup, so looking up any identifier,
     * even one never registered, leaves a lasting entry for it.
     */
    private final LoadingCache<String, Map<String, Extension>> _extensionCache;

    /**
     * When true, load and initialization failures are logged at debug level instead of warning or
     * error.
     */
    private boolean _ignoreMissing = false;

    /**
     * Creates the extension manager.
     */
    @SuppressWarnings("synthetic-access")
    public ExtensionManagerImpl() {
        // No size limit or expiry is configured, so cached maps stay until removed by this class.
        _extensionCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Map<String, Extension>>() {
            public Map<String, Extension> load(String key) {
                return new ConcurrentHashMap<String, Extension>(16, 0.90F, 1);
            }
        });
    }

    /**
     * ConcurrentHashMap rejects null keys, so null is mapped to the empty string before any module
     * lookup or store.
     */
    private String safeNamespace(String namespace) {
        return namespace == null ? "" : namespace;
    }

    @Override
    public Module getModule(String namespace) {
        return _modules.get(safeNamespace(namespace));
    }

    @Override
    public Collection<Extension> getExtensions(String extensionPointId) {
        // Returns a read-only live view of the cached map, so later registrations and removals
        // show through it. An unknown point yields an empty collection, not null.
        return Collections.unmodifiableCollection(getExtensionCache(extensionPointId).values());
    }

    /**
     * Sets whether extension points and extensions that cannot be loaded should be logged only at debug level. By default, this
     * value is false and missing types or extension points log a warning.
     * 
     * @param ignoreMissing
     *        whether or not to ignore missing extension types
     */
    public void setIgnoreMissing(boolean ignoreMissing) {
        _ignoreMissing = ignoreMissing;
    }

    /**
     * Guava reports loader failures as ExecutionException; it is logged as fatal and rethrown
     * unchecked so callers need no checked handling.
     */
    private Map<String, Extension> getExtensionCache(String extensionPointId) {
        try {
            return _extensionCache.get(extensionPointId);
        }
        catch (ExecutionException exc) {
            LogServiceFactory.getInstance().logFatal("Failure managing extension cache", exc);
            throw new NestedRuntimeException(exc);
        }
    }

    @Override
    public void addModule(ModuleDefinition module) {
        // A module with the same namespace is replaced. Every extension the module holds is then
        // pushed into the cache, so calling this again for the same module re-adds its extensions
        // without creating duplicates.
        _modules.put(safeNamespace(module.getNamespace()), module);

        for (ExtensionDefinition ex : module.getExtensions().values()) {
            addExtension(ex);
        }
    }

    /**
     * Keyed by unique identifier, so a second extension with the same identifier on the same point
     * replaces the first.
     */
    public void addExtension(ExtensionDefinition ex) {
        Map<String, Extension> extCache = getExtensionCache(ex.getExtensionPointIdentifier());
        extCache.put(ex.getUniqueIdentifier(), ex);
    }

    /**
     * Removes one extension from the cache of its point. The event and singleton invalidation only
     * happen when the extension was actually cached, so a repeated removal does nothing.
     */
    private void removeExtension(String extensionPoint, String extension) {
        Map<String, Extension> extCache = getExtensionCache(extensionPoint);
        Extension ext = extCache.remove(extension);

        if (null != ext) {
            ExtensionLifecycleListenerHelper eventHelper = ExtensionLifecycleListenerHelper.Factory.getInstance();
            eventHelper.fireExtensionUnregisteredEvent(extensionPoint, extension);
            
            // A singleton is invalidated both in its SingletonExtensionImpl wrapper and in
            // ExtensionProxyFactory.
            if (ext.isSingleton()) {
                if (ext instanceof SingletonExtensionImpl) {
                    ((SingletonExtensionImpl) ext).invalidate();
                }
                ExtensionProxyFactory.invalidateSingleton(ext);
            }
        }
    }

    private boolean isLicensed(Class<?> cls) {
        return LicenseManagerFactory.getInstance().isLicensed(cls);
    }

    /**
     * Scans every extension point of every module and keeps those whose source handle matches.
     * Points with no source info are skipped. This assumes every stored module is a ModuleImpl.
     */
    public List<ExtensionPoint> getExtensionPointsFromExtensionSource(String uniqueHandle) {
        List<ExtensionPoint> list = new LinkedList<ExtensionPoint>();
        for (Module module : _modules.values()) {
            ModuleImpl impl = (ModuleImpl) module;
            for (ExtensionPoint ext : impl.getExtensionPoints().values()) {
                if (null != ext.getSourceInfo() && ext.getSourceInfo().getUniqueHandle().equals(uniqueHandle)) {
                    list.add(ext);
                }
            }
        }

        return list;
    }

    /**
     * Same scan as getExtensionPointsFromExtensionSource, but over module extensions instead of
     * extension points.
     */
    public List<Extension> getExtensionsFromExtensionSource(String uniqueHandle) {
        List<Extension> list = new LinkedList<Extension>();
        for (Module module : _modules.values()) {
            ModuleImpl impl = (ModuleImpl) module;
            for (Extension ext : impl.getExtensions().values()) {
                if (null != ext.getSourceInfo() && ext.getSourceInfo().getUniqueHandle().equals(uniqueHandle)) {
                    list.add(ext);
                }
            }
        }

        return list;
    }

    /**
     * A namespace already in use is shared instead of rejected; the new templates are merged into
     * the existing module, and only an info message is logged.
     */
    public void addExtensionSource(ExtensionSource source) {
        List<ModuleTemplate> modules = source.getModuleTemplates();
        for (ModuleTemplate template : modules) {
            ModuleImpl module = (ModuleImpl) getModule(template.getNamespace());
            if (null == module) {
                module = new ModuleImpl(template.getNamespace());
                // The new module is registered before its templates are processed, so lookups made
                // while adding extensions can find it.
                addModule(module);
            }
            else {
                // Sources without info are reported without a plugin handle.
                if (null == source.getInfo()) {
                    String msg = "Adding extensions to module %s. This module namespace was already defined in another plugin or in the system core. Please use unique module namespaces.";
                    _log.logInfo(String.format(msg, module.getNamespace()));
                }
                else {
                    String msg = "Adding extensions from plugin %s to module %s. This module namespace was already defined in another plugin or in the system core. Please use unique module namespaces.";
                    _log.logInfo(String.format(msg, source.getInfo().getUniqueHandle(), module.getNamespace()));
                }
            }

            addExtensions(template.getExtensions(), module, source);
        }
    }

    /**
     * A null source or a namespace that was never registered is ignored.
     */
    public void removeExtensionSource(ExtensionSource source) {
        if (null == source) {
            return;
        }

        List<ModuleTemplate> modules = source.getModuleTemplates();
        for (ModuleTemplate template : modules) {
            ModuleImpl module = (ModuleImpl) getModule(template.getNamespace());
            if (null == module) {
                continue;
            }

            for (ExtensionTemplate et : template.getExtensions()) {
                if (et instanceof ExtensionImplTemplate) {
                    // The module stores extensions by their module-local id, while the cache uses
                    // the unique identifier built from module and id, so both keys are needed.
                    ExtensionDefinition def = module.getExtensions().get(et.getId());
                    String uniqueId = ExtensionUtil.getUniqueIdentifier(et.getModule(), et.getId());
                    if (null != def) {
                        removeExtension(((ExtensionImplTemplate) et).getPoint(), uniqueId);
                        module.getExtensions().remove(et.getId());
                    }

                    // Pending registrations for this extension are purged whether or not it was
                    // registered, so an extension from a removed source is never registered later
                    // when its point appears.
                    synchronized (_deferredRegistrations) {
                        Iterator<DeferredExtensionRegistration> i = _deferredRegistrations.iterator();
                        while (i.hasNext()) {
                            DeferredExtensionRegistration reg = i.next();

                            if (ExtensionUtil.getUniqueIdentifier(reg._template.getModule(), reg._template.getId()).equals(uniqueId)) {
                                i.remove();
                            }
                        }
                    }
                }
                else {
                    // Any template that is not an ExtensionImplTemplate is treated as an extension
                    // point definition.
                    ExtensionPointDefinition ep = (ExtensionPointDefinition) module.getExtensionPoints().remove(et.getId());
                    if (null != ep) {
                        // Takes a snapshot, because ep.getExtensions() is a live view of the same
                        // cache map that removeExtension removes from.
                        Collection<Extension> epExtensions = new ArrayList<Extension>(ep.getExtensions());

                        for (Extension ex : epExtensions) {
                            removeExtension(ep.getUniqueIdentifier(), ex.getUniqueIdentifier());

                            if (ex instanceof ExtensionDefinition) {
                                ExtensionDefinition def = (ExtensionDefinition) ex;

                                // Each extension of the removed point that has a template is
                                // re-deferred. If the point is registered again, addExtensionPoint
                                // replays these extensions and they return.
                                if (null != def.getTemplate()) {
                                    synchronized (_deferredRegistrations) {
                                        _deferredRegistrations.add(new DeferredExtensionRegistration(def.getTemplate(), (ModuleImpl) def
                                                .getModule(), def.getSource()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works in two passes so that an extension targeting a point declared in the same template
     * list finds that point instead of being deferred. Registered events fire only after both
     * passes finish, and only for extensions that were actually registered.
     */
    private void addExtensions(List<ExtensionTemplate> templates, ModuleImpl module, ExtensionSource source) {
        //First register all of the extension points
        for (ExtensionTemplate template : templates) {
            if (template instanceof ExtensionPointTemplate) {
                addExtensionPoint((ExtensionPointTemplate) template, module, source);
            }
        }

        //Now register all of the extensions
        List<ExtensionDefinition> installedExts = new ArrayList<ExtensionDefinition>();
        for (ExtensionTemplate template : templates) {
            if (!(template instanceof ExtensionPointTemplate)) {
                // addExtensionImpl returns null for deferred, unsigned, unlicensed or unloadable
                // extensions, and no event fires for those.
                ExtensionDefinition ed = addExtensionImpl((ExtensionImplTemplate) template, module, source);
                if (null != ed) {
                    installedExts.add(ed);
                }
            }
        }

        ExtensionLifecycleListenerHelper eventHelper = ExtensionLifecycleListenerHelper.Factory.getInstance();

        for (ExtensionDefinition ed : installedExts) {
            eventHelper.fireExtensionRegisteredEvent(ed.getExtensionPointIdentifier(), ed.getUniqueIdentifier());
        }
    }

    /**
     * Returns the new point, or null when its class is missing or unlicensed, or when an
     * equivalent point already exists. After the point is stored, pending extensions that target
     * it are registered.
     */
    private ExtensionPointDefinition addExtensionPoint(ExtensionPointTemplate template, ModuleImpl module, ExtensionSource source) {
        ExtensionPointImpl exp = null;

        String id = template.getId();
        try {
            // Resolved through the source's class loader, so a plugin's classes are visible only
            // through its own source.
            Class<?> type = source.getClassLoader().loadClass(template.getClassName());
            if (isLicensed(type)) {
                exp = new ExtensionPointImpl(this, template, type, source);
            }
            else {
                String msg = "Extension point %s.%s will not be registered due to licensing.";
                _log.logInfo(String.format(msg, template.getModule(), id));
            }
        }
        catch (ClassNotFoundException e) {
            StringBuilder msg = new StringBuilder();
            msg.append("Extension point type ").append(template.getClassName());
            if (null != source.getInfo()) {
                msg.append(" from plugin ");
                msg.append(source.getInfo().getUniqueHandle());
            }
            msg.append(" could not be found. ");
            msg.append("Extension point ").append(id).append(" will not be registered.");

            if (_ignoreMissing) {
                _log.logDebug(msg.toString(), e);
            }
            else {
                _log.logWarning(msg.toString(), e);
            }
        }

        if (null == exp) {
            return null;
        }

        // Looked up by the module-local id, so two templates with the same id in one module
        // collide here.
        ExtensionPoint expImpl = module.getExtensionPoint(exp.getModuleIdentifier());
        if (null != expImpl) {
            // Types are compared by class name, not by Class identity. The same interface loaded
            // by two class loaders counts as a duplicate and is ignored, while a different
            // interface under the same id throws.
            if (StringUtil.isEqual(expImpl.getExtensionType().getName(), exp.getExtensionType().getName())) {
                return null;
            }
            throw new RuntimeException("Extension registration for mixed interfaces has occurred: " + id);
        }

        synchronized (module) {
            module.getExtensionPoints().put(exp.getModuleIdentifier(), exp);
        }

        // Each matching entry is removed before register() runs, so it leaves the list first. Java
        // monitors are reentrant, so the nested synchronized blocks on this list along the
        // register path do not deadlock.
        synchronized (_deferredRegistrations) {
            Iterator<DeferredExtensionRegistration> i = _deferredRegistrations.iterator();
            while (i.hasNext()) {
                DeferredExtensionRegistration reg = i.next();

                // Deferred templates name their point by unique identifier, so they are matched
                // against the unique identifier of the new point, not its module-local id.
                if (reg._template.getPoint().equals(exp.getUniqueIdentifier())) {
                    i.remove();
                    reg.register();
                }
            }
        }

        return exp;
    }

    /**
     * Resolves the target point first. If the point is absent, the template, module and source are
     * queued for replay, and null is returned.
     */
    private ExtensionDefinition addExtensionImpl(ExtensionImplTemplate template, ModuleImpl module, ExtensionSource source) {
        ExtensionPointDefinition point = (ExtensionPointDefinition) getExtensionPoint(template.getPoint());
        if (null == point) {
            synchronized (_deferredRegistrations) {
                _deferredRegistrations.add(new DeferredExtensionRegistration(template, module, source));
            }
            return null;
        }

        ExtensionDefinition ex = null;

        String id = template.getId();
        String className = template.getClassName();

        ExtensionFactory<?> factory = null;

        boolean licensed = true;

        // A point that accepts only signed extensions rejects unsigned plugin sources. Sources
        // without info are not checked.
        if (point.getTemplate().isOnlyTrusted() && null != source.getInfo() && !source.getInfo().isSigned()) {
            String pluginSuffix = " from plugin " + source.getInfo().getUniqueHandle();
            String msg = "Extension type %s%s is not signed and the extension point %s requires signed extensions. Extension %s will not be registered.";

            _log.logInfo(String.format(msg, className, pluginSuffix, point.getUniqueIdentifier(), id));
            return null;
        }

        // With a factory template, the named class must be an ExtensionFactory and is created
        // through its no-argument constructor. Otherwise the named class itself is wrapped in a
        // SimpleExtensionFactory.
        if (template.isUseFactory()) {
            try {
                Class<?> factoryClass = source.getClassLoader().loadClass(className);
                if (isLicensed(factoryClass)) {
                    factory = (ExtensionFactory<?>) factoryClass.newInstance();
                }
                else {
                    licensed = false;
                }
            }
            catch (ClassNotFoundException err) {
                StringBuilder msg = new StringBuilder();
                msg.append("Extension type ").append(className);
                if (null != source.getInfo()) {
                    msg.append(" from plugin ");
                    msg.append(source.getInfo().getUniqueHandle());
                }
                msg.append(" could not be found. ");
                msg.append("Extension ").append(id).append(" will not be registered.");
                if (_ignoreMissing) {
                    _log.logDebug(msg.toString());
                }
                else {
                    _log.logWarning(msg.toString());
                }
            }
            catch (Throwable t) {
                ExceptionUtil.checkForThreadDeath(t);
                String pluginSuffix = null == source.getInfo() ? "" : (" from plugin " + source.getInfo().getUniqueHandle());
                String msg = "Extension type %s%s could not be initialized. Extension %s will not be registered";
                if (_ignoreMissing) {
                    _log.logDebug(String.format(msg, className, pluginSuffix, id), t);
                }
                else {
                    _log.logError(String.format(msg, className, pluginSuffix, id), t);
                }
            }
        }
        else {
            try {
                Class<?> extensionClass = source.getClassLoader().loadClass(className);
                if (isLicensed(extensionClass)) {
                    factory = new SimpleExtensionFactory(extensionClass);
                }
                else {
                    licensed = false;
                }
            }
            catch (ClassNotFoundException err) {
                StringBuilder msg = new StringBuilder();
                msg.append("Extension type ").append(className);
                if (null != source.getInfo()) {
                    msg.append(" from plugin ");
                    msg.append(source.getInfo().getUniqueHandle());
                }
                msg.append(" could not be found. ");
                msg.append("Extension ").append(id).append(" will not be registered.");

                if (_ignoreMissing) {
                    _log.logDebug(msg.toString());
                }
                else {
                    _log.logWarning(msg.toString());
                }
            }
            catch (Throwable t) {
                ExceptionUtil.checkForThreadDeath(t);
                String pluginSuffix = null == source.getInfo() ? "" : (" from plugin " + source.getInfo().getUniqueHandle());
                String msg = "Extension type %s%s could not be initialized. Extension %s will not be registered: ";
                if (_ignoreMissing) {
                    _log.logDebug(String.format(msg, className, pluginSuffix, id), t);
                }
                else {
                    _log.logError(String.format(msg, className, pluginSuffix, id), t);
                }
            }
        }

        // licensed is false only when the class loaded but failed the license check. Load failures
        // keep it true, leave factory null and log only their own message.
        if (!licensed) {
            String msg = "Extension %s.%s will not be registered due to licensing.";
            _log.logInfo(String.format(msg, template.getModule(), id));
        }

        if (null != factory) {
            ex = new ExtensionImpl(this, template, factory, source);
            if (template.isSingleton()) {
                // Singleton templates are wrapped, which lets removeExtension invalidate the
                // cached instance later.
                ex = new SingletonExtensionImpl(ex);
            }

            // The module lock serializes writes to its extension map. addModule then re-puts the
            // module and copies all of its extensions into the cache, which is how the new
            // extension becomes visible through getExtensions.
            synchronized (module) {
                module.getExtensions().put(ex.getModuleIdentifier(), ex);
                addModule(module);
            }

            return ex;
        }

        return null;
    }

    /**
     * Captures everything addExtensionImpl needs to retry a registration later. register() replays
     * it through addExtensions, so the registered event fires for it like any other extension.
     */
    private class DeferredExtensionRegistration implements ExtensionRegistration {
        public final ExtensionSource _source;
        public final ModuleImpl _module;
        public final ExtensionImplTemplate _template;

        public DeferredExtensionRegistration(ExtensionImplTemplate template, ModuleImpl module, ExtensionSource source) {
            _template = template;
            _module = module;
            _source = source;
        }

        public void register() {
            addExtensions(Collections.singletonList((ExtensionTemplate) _template), _module, _source);
        }

        public ExtensionSource getSource() {
            return _source;
        }

        public ExtensionImplTemplate getTemplate() {
            return _template;
        }
    }

    /**
     * Returns a read-only snapshot of the pending registrations whose target point identifier
     * equals extensionPoint. The result is empty when none are pending.
     */
    public Set<ExtensionRegistration> getDeferredRegistrations(String extensionPoint) {
        HashSet<ExtensionRegistration> regSet = new HashSet<ExtensionRegistration>();

        Iterator<DeferredExtensionRegistration> i = _deferredRegistrations.iterator();
        while (i.hasNext()) {
            DeferredExtensionRegistration reg = i.next();

            if (reg._template.getPoint().equals(extensionPoint)) {
                regSet.add(reg);
            }
        }

        return Collections.unmodifiableSet(regSet);
    }

    /**
     * Matches by exact Class equality, so a same-named type from another class loader does not
     * match. Returns null when no point matches and throws when two or more do.
     */
    public ExtensionPoint getExtensionPointByType(Class<?> type) throws IllegalStateException {
        ExtensionPoint point = null;
        for (Module m : _modules.values()) {
            ModuleImpl impl = (ModuleImpl) m;

            for (ExtensionPoint ep : impl.getExtensionPoints().values()) {
                if (ep.getExtensionType().equals(type)) {
                    if (null != point) {
                        throw new IllegalStateException(String.format("More than one extension point matches type %s", type));
                    }
                    point = ep;
                }
            }
        }

        return point;
    }

    /**
     * Builds an HTML fragment: one h2 heading per cached point, then each extension's unique
     * identifier with its source info and properties when present.
     */
    @Override
    public String getReadableExtensionList() {
        StringBuilder res = new StringBuilder();

        // Iterates the whole cache, including the empty maps created by lookups of unknown points,
        // which appear as headings with no extensions under them.
        for (Map.Entry<String, Map<String, Extension>> extensionPoint : _extensionCache.asMap().entrySet()) {
            res.append("<h2>");
            res.append(extensionPoint.getKey());
            res.append("</h2>");
            Map<String, Extension> extensions = extensionPoint.getValue();
            for (Map.Entry<String, Extension> extension : extensions.entrySet()) {
                res.append(extension.getKey());
                res.append("<br>");
                Extension ext = extension.getValue();

                ExtensionSourceInfo sourceInfo = ext.getSourceInfo();
                if (sourceInfo != null) {
                    res.append("&nbsp;&nbsp;");
                    res.append(sourceInfo.toString());
                }

                Properties props = ext.getProperties();
                if (props != null) {
                    res.append("<br>&nbsp;&nbsp;");
                    res.append(props.toString());
                }
                res.append("<br>");
            }
        }
        return res.toString();
    }
}
