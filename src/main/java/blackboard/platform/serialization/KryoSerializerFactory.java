/*
 * Contract for extensions that contribute class-to-serializer mappings, which KryoPool collects
 * under EXTENSION_POINT.
 */
package blackboard.platform.serialization;

import com.esotericsoftware.kryo.Serializer;

import java.util.Map;

public interface KryoSerializerFactory {

    public static final String EXTENSION_POINT = "blackboard.platform.kryoSerializerFactory";

    public Map<Class<?>, Serializer<?>> getSerializers();
}
