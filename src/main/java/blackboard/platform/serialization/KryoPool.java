/*
 * Keeps a soft-reference pool of Kryo instances in step with the serializers that extensions
 * contribute. Extension callbacks add or remove class-to-serializer entries in a shared concurrent
 * map. When get borrows an instance, the pool's activation step installs any entries that instance
 * has not yet received, recorded per instance in _applied. Callers pair each get with release, and
 * destroy closes the pool.
 */
package blackboard.platform.serialization;

import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;

import de.javakaffee.kryoserializers.UnmodifiableCollectionsSerializer;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;
import org.objenesis.instantiator.ObjectInstantiator;
import org.objenesis.strategy.InstantiatorStrategy;
import org.objenesis.strategy.StdInstantiatorStrategy;

public final class KryoPool extends AbstractExtensionLifecycleListener {
    private final Map<Class<?>, Serializer<?>> _serializers;
    /**
     * Soft references let the garbage collector drop idle instances under memory pressure;
     * KryoFactory makes replacements.
     */
    private final SoftReferenceObjectPool<Kryo> _internalPool;
    /**
     * Serializers already installed on each Kryo. Guava weak keys compare by identity and let an
     * entry vanish once its Kryo is collected.
     */
    private final Map<Kryo, Map<Class<?>, Serializer<?>>> _applied = new MapMaker().weakKeys().makeMap();

    KryoPool() {
        _serializers = Maps.newConcurrentMap();
        _internalPool = new SoftReferenceObjectPool<Kryo>(new KryoFactory());
    }

    public void extensionRegistered(final String extensionPoint, final String extensionId) {
        if (KryoSerializerFactory.EXTENSION_POINT.equals(extensionPoint)) {
            final KryoSerializerFactory factory = ExtensionRegistryFactory.getInstance().getExtension(extensionId);
            // putAll replaces any earlier serializer for the same class, so the latest
            // registration wins; pooled instances pick this up on their next borrow.
            _serializers.putAll(factory.getSerializers());
        }
    }

    public void extensionUnregistered(final String extensionPoint, final String extensionId) {
        if (KryoSerializerFactory.EXTENSION_POINT.equals(extensionPoint)) {
            final KryoSerializerFactory factory = ExtensionRegistryFactory.getInstance().getExtension(extensionId);
            // Removal is by class key alone, so a class is dropped even if another factory
            // registered it later.
            for (final Class<?> each : factory.getSerializers().keySet()) {
                _serializers.remove(each);
            }
        }
    }

    public Kryo get() throws Exception {
        // The pool makes a new Kryo when none is idle, then runs activateObject, so the returned
        // instance carries every currently registered serializer.
        return _internalPool.borrowObject();
    }

    public void release(final Kryo kryo) throws Exception {
        _internalPool.returnObject(kryo);
    }

    public void destroy() throws Exception {
        _internalPool.close();
    }

    private class KryoFactory implements PooledObjectFactory<Kryo> {
        public PooledObject<Kryo> makeObject() throws Exception {
            // doPrivileged builds the Kryo with this code's own permissions when a security
            // manager is installed.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<PooledObject<Kryo>>() {
                @Override
                public PooledObject<Kryo> run() {
                    final PooledObject<Kryo> kryo = new DefaultPooledObject<Kryo>(new Kryo());
                    kryo.getObject().setInstantiatorStrategy(new InstantiatorStrategy() {
                        @Override
                        public ObjectInstantiator newInstantiatorOf(@SuppressWarnings("rawtypes") Class type) {
                            try {
                                // With no arguments, getConstructor succeeds only for a public
                                // no-argument constructor; otherwise the Objenesis strategy in the
                                // catch creates objects without running a constructor.
                                type.getConstructor(); // If there's a public constructor then try instantiating with it
                                return new Kryo.DefaultInstantiatorStrategy().newInstantiatorOf(type);
                            } catch (NoSuchMethodException | SecurityException e) {
                                return new StdInstantiatorStrategy().newInstantiatorOf(type);
                            }
                        }
                    });
                    try {
                        UnmodifiableCollectionsSerializer.registerSerializers(kryo.getObject());
                    } catch (LinkageError e) {
                        // JDK 17 keeps java.util closed to this serializer's reflection unless the JVM
                        // runs with --add-opens java.base/java.util=ALL-UNNAMED; go on without it.
                    }
                    return kryo;
                }
            });
        }

        /**
         * Destroy, validation and passivation do nothing; all per-borrow work happens in
         * activateObject.
         */
        public void destroyObject(final PooledObject<Kryo> obj) throws Exception {}

        public boolean validateObject(final PooledObject<Kryo> obj) {
            return true;
        }

        public void activateObject(final PooledObject<Kryo> obj) throws Exception {
            final Kryo kryo = obj.getObject();
            Map<Class<?>, Serializer<?>> applied = _applied.get(kryo);
            if (applied == null) {
                applied = Maps.newHashMap();
                _applied.put(kryo, applied);
            }
            for (final Map.Entry<Class<?>, Serializer<?>> each : _serializers.entrySet()) {
                // Compared by reference, so a replaced serializer object is re-added. Example: Id
                // was applied with serializer A; after a registration maps Id to B, the next
                // borrow sees A != B, calls addDefaultSerializer(Id, B) and records B.
                if (applied.get(each.getKey()) != each.getValue()) {
                    kryo.addDefaultSerializer(each.getKey(), each.getValue());
                    applied.put(each.getKey(), each.getValue());
                }
            }
        }

        public void passivateObject(final PooledObject<Kryo> obj) throws Exception {}
    }
}
