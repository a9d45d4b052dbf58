package blackboard.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes memory used by an object recursively.
 * <p>
 * If available, {@link JavaInstrumentation#getShallowObjectSize(Object)} is used, otherwise it alternates
 * to Reflection to compute the memory.
 * <p>
 * The memory computation is approximate if the JVM is running in 64 bits.
 */
public class ObjectMemory {
   /** Starting capacity for the visited HashMap. */
   private final static int INITIAL_SIZE = 500 * 1024;
   
   /** 4 bytes for all versions, I know it's not the case for 64 bits
    * in the first place but we won't go into so much details. Mind 
    * you that this code is approximative on 64 bits.. 
    */
   private final static int SZ_REF = 4;
      
   /** Just a visited hashed map */
   private Map<String, Boolean> _visited = null;
   
   /** map holding size of primitives */
   private final static Map<Class<?>, Long> PRIMITIVE_SIZE_MAP = new HashMap<Class<?>, Long>();
 
   /**
    * Adds primitive sizes.
    */
   static {
      PRIMITIVE_SIZE_MAP.put(boolean.class, 1L);
      PRIMITIVE_SIZE_MAP.put(byte.class, 1L);
      PRIMITIVE_SIZE_MAP.put(char.class, 2L);
      PRIMITIVE_SIZE_MAP.put(short.class, 2L);
      PRIMITIVE_SIZE_MAP.put(int.class, 4L);
      PRIMITIVE_SIZE_MAP.put(long.class, 8L);
      PRIMITIVE_SIZE_MAP.put(float.class, 4L);
      PRIMITIVE_SIZE_MAP.put(double.class, 8L);
      PRIMITIVE_SIZE_MAP.put(void.class, 0L);
   }

   /**
    * Computes size of provided <code>object</code>.
    * 
    * @param object to compute the size for
    * @return size in bytes on the heap
    * @throws IllegalArgumentException if an exception occurred trying to get a field value while recurring
    * through the class
    */
   public long sizeof(Object object) throws IllegalArgumentException {
      if(null == object) {
         return 0;
      }
      // Each call starts with an empty visited map, so nothing counted by an earlier call is
      // skipped. finally drops the map, which is presized to 500 * 1024.
      _visited = new HashMap<String, Boolean>(INITIAL_SIZE);
      try {
         
         // The primitive check comes first so that a Class like int.class is sized as its
         // primitive and not walked as an object.
         Class<?> primitiveClass = getPrimitiveClass(object);
         if(null != primitiveClass) {
            // primitive single, ex: sizeof(int.class);
            return sizeofPrimitive(object, primitiveClass);
         }
         
         Class<?> objectClass = object.getClass();
         if(objectClass.isArray()) {
            // array
            return sizeofArray(object, objectClass);            
         }
         
         // object
         return sizeofObject(object, objectClass);
         
      } finally {
         _visited = null;
      }
   }

   /**
    * Gets the class if obj is primitive, otherwise null.
    * 
    * @param object to check
    * @return class of wrapper primitive otherwise <code>null</code>
    */
   protected Class<?> getPrimitiveClass(Object object) {
      Class<?> type = object.getClass();
      if(type.isPrimitive()) {
         // this won't return true on this path, would return true if called like: boolean.class.isPrimitive();
         return type;
      } else if(object instanceof Class) {
         Class<?> clazz = (Class<?>)object;
         if(clazz.isPrimitive()) {
            return clazz;
         }
      }
      return null;
   }
   
   /**
    * Computes a precise size of a primitive if {@link JavaInstrumentation#getShallowObjectSize(Object)} is available
    * otherwise computes using {@link #sizeofPrimitive(Class)}.
    * 
    * @param object not <code>null</code>
    * @param clazz type of <code>object</code>
    * @return size of provided <code>object</code>
    */
   private static long sizeofPrimitive(Object object, Class<?> clazz) {
      if(JavaInstrumentation.isAgentEnabled()) {
         return JavaInstrumentation.getShallowObjectSize(object);
      }
      return sizeofPrimitive(clazz);
   }

   /**
    * Computes size of <code>clazz</code> by using {@link ObjectMemory#PRIMITIVE_SIZE_MAP}.
    * 
    * @param clazz to compute size for
    * @return size of the class
    */
   private static long sizeofPrimitive(Class<?> clazz) {
      Long size = PRIMITIVE_SIZE_MAP.get(clazz);
      // Any type missing from the map is counted as SZ_REF, 4 bytes.
      return null == size ? SZ_REF: size;
   }

   /**
    * Computes a precise size of a primitive array provided
    * {@link JavaInstrumentation#getShallowObjectSize(Object)} is available
    * otherwise computes using {@link #sizeofPrimitive(Class)}.
    * 
    * @param array not <code>null</code> except possible first element
    * @param componentType of <code>array</code>
    * @return size of provided <code>array</code>
    */
   private long sizeofPrimitiveArray(Object array, Class<?> componentType) {
      // Without the agent the array header is not counted: an int[10] gives 10 * 4 = 40.
      if(!JavaInstrumentation.isAgentEnabled()) {
         // length * primitive size, ex: byte[size][(byte)1] -> size;
         return Array.getLength(array)
            // TODO could use Array.get(obj, i) to account for null component if decide to use that for single prim
            * sizeofPrimitive(componentType);
      }
      return JavaInstrumentation.getShallowObjectSize(array);
   }

   /**
    * Computes size of an array recursively.
    * 
    * @param array not <code>null</code> to compute size for
    * @param arrayClass of the <code>array</code>
    * @return size of provided <code>array</code>
    */
   private long sizeofArray(Object array, Class<?> arrayClass) {
      // assign array to class
      String arrayHash = getObjectHash(array, arrayClass);
      // Keys are built from the identity hash, not equals, so equal but distinct objects are each
      // counted. A repeated reference or a cycle adds 0, which keeps the recursion finite.
      if(null == arrayHash || _visited.containsKey(arrayHash)) {
         return 0;
      }
      _visited.put(arrayHash, Boolean.TRUE);
      
      long sz = 0;
      // get componentType
      Class<?> componentType = arrayClass.getComponentType();
      // check if primitive component
      if(null != getPrimitiveClass(componentType)) {
         sz = sizeofPrimitiveArray(array, componentType);
      } else {
         // going through each component
         for(int i = 0; i < Array.getLength(array); i++) {
            // use get on <code>array</code>; a null component counts 0
            sz += sizeofValue(Array.get(array, i));
         }
      }
      return sz;
   }

   /**
    * Computes size of provided <code>object</code> through reflection sequentially up it's class tree.
    * 
    * @param object not <code>null</code> object to compute size for
    * @param objectClass of <code>object</code> 
    * @return size of the <code>object</code>
    * @throws IllegalArgumentException 
    */
   private long sizeofObject(Object object, Class<?> objectClass) {      
      // map object to class
      String objectHash = getObjectHash(object, objectClass);
      if(null == objectHash || _visited.containsKey(objectHash)) {
         return 0;
      }
      _visited.put(objectHash, Boolean.TRUE);
      
      long sz = 0;
      // going up class tree
      Class<?> clazz = objectClass;
      while(null != clazz) {
         
         // Every class up to and including Object is visited; a null or empty field list is
         // skipped and the walk still climbs.
         List<Field> fields = JavaMemory.getDeclaredFields(clazz);
         if(fields != null && !fields.isEmpty()) {
         
            // going through each field
            for (int i = 0; i < fields.size(); i++) {
               Field field = fields.get(i);
               
               // get type
               Class<?> type = field.getType();
               Class<?> primitiveClass = getPrimitiveClass(type);
               if(null != primitiveClass) { // is primitive class
                  
                  // Objects are never passed to the agent. An object's size is the sum of its
                  // field sizes with no header: an int field plus a long field plus a null
                  // reference gives 12.
                  sz += sizeofPrimitive(primitiveClass);
                  
               } else if(type.isArray()) { // is array
                  
                  // A null array field has no hash and adds 0.
                  sz += sizeofArray(JavaMemory.getFieldValue(object, field), type);
                  
               } else {                    // class object
                  // recurse
                  sz += sizeofValue(JavaMemory.getFieldValue(object, field));
               }
            }
         }
         clazz = clazz.getSuperclass();
      }
      return sz;
   }

   /**
    * Computes size of an array component or field value by its runtime class.
    * 
    * @param value to compute size for
    * @return size of <code>value</code>, 0 if it is <code>null</code>
    */
   private long sizeofValue(Object value) {
      if(null == value) {
         return 0;
      }
      Class<?> valueClass = value.getClass();
      return valueClass.isArray() ? sizeofArray(value, valueClass) : sizeofObject(value, valueClass);
   }

   /**
    * Gets hash for <code>object</code>.
    * @param object to get hash from
    * @param objectClass of object
    * @return hash for the object
    *         <tt> null</tt> if <code>object</code> is null
    */
   private static String getObjectHash(Object object, Class<?> objectClass) {
      if(null != object) {
         // The key has the form class name, "@", identity hash, and it is unique only as far as
         // identity hashes are.
         return objectClass.getName() + "@" + System.identityHashCode(object);
      }
      return null;
   }
}
