/*
 * Supplies the platform's own Kryo serializers: a BbEnum travels as its field name and is looked
 * up again on read, while an Id goes through a Kryo FieldSerializer chosen per concrete class and
 * has setContainer called after reading. Each getSerializers call builds a fresh map with new
 * serializer instances.
 */
package blackboard.platform.serialization;

import blackboard.base.BbEnum;
import blackboard.persist.Id;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.util.Map;

public class PlatformKryoSerializerFactory implements KryoSerializerFactory {

    @Override
    public Map<Class<?>, Serializer<?>> getSerializers() {
        final Map<Class<?>, Serializer<?>> serializers = Maps.newHashMap();
        serializers.put(BbEnum.class, new BbEnumSerializer());
        serializers.put(Id.class, new IdSerializer());
        return serializers;
    }

    public static class BbEnumSerializer extends Serializer<BbEnum> {
        /**
         * Sets immutable to <code>true</code> since {@link BbEnum} is immutable.
         */
        public BbEnumSerializer() {
            // Marking the serializer immutable lets Kryo's copy return the same object rather than
            // serializing it.
            setImmutable(true);
        }

        /**
         * Writes just the field name.
         */
        public void write(final Kryo kryo, final Output output, final BbEnum object) {
            output.writeString(object.getFieldName());
        }

        /**
         * Reads the field name and uses {@link BbEnum#fromFieldName(String, Class)} to re-create the instance.
         */
        public BbEnum read(final Kryo kryo, final Input input, @SuppressWarnings("rawtypes") final Class<BbEnum> type) {
            // The requested type is passed along, so the name is resolved within that BbEnum
            // class.
            return BbEnum.fromFieldName(input.readString(), type);
        }
    }

    public static class IdSerializer extends Serializer<Id> {
        /**
         * One FieldSerializer per concrete Id class, built on first use with whichever Kryo was
         * passed at that time.
         */
        private Cache<Class<Id>, FieldSerializer<Id>> _cache = CacheBuilder.newBuilder().build();

        public void write(final Kryo kryo, final Output output, final Id object) {
            // Uses the runtime class, so a subclass of Id is written with its own fields and not
            // only those declared on Id.
            getSerializer(kryo, (Class<Id>) object.getClass()).write(kryo, output, object);
        }

        public Id read(final Kryo kryo, final Input input, final Class<Id> type) {
            final Id id = getSerializer(kryo, type).read(kryo, input, type);
            // Runs on every read result before it is returned.
            id.setContainer();
            return id;
        }

        private FieldSerializer<Id> getSerializer(final Kryo kryo, final Class<Id> type) {
            if (_cache.getIfPresent(type) == null) {
                _cache.put(type, new FieldSerializer<Id>(kryo, type));
            }

            return _cache.getIfPresent(type);
        }
    }
}
