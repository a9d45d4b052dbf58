package blackboard.util;

import blackboard.persist.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * This class contains functionality to serialize and De serialize Object Instances.
 */
public class ObjectSerializer
{

   /**
    * Serializes an Object to String using Base 64 Encoding
    * 
    * @param objValue
    *           The Object to serialize
    * @return The Serialized String
    * @throws PersistenceException
    *            Indication of a problem while serializing.
    */
   public static String serializeObject(Object objValue) throws PersistenceException
   {
      try
      {
         ByteArrayOutputStream bytOstream = new ByteArrayOutputStream();
         ObjectOutputStream objOstream = new ObjectOutputStream(bytOstream);

         objOstream.writeObject(objValue);
         objOstream.flush();
         // close completes the serialization stream before its bytes are read; a
         // ByteArrayOutputStream still returns its contents after close.
         objOstream.close();

         return Base64Codec.encode(bytOstream.toByteArray());

      }
      catch (Throwable exc)
      {
         // Every Throwable, errors included, is wrapped in PersistenceException after the
         // thread-death check.
         ExceptionUtil.checkForThreadDeath(exc);
         throw new PersistenceException(exc);
      }
   }

   /**
    * DeSerializes a String to an Object using Base 64 Decoding
    * 
    * @param strValue
    *           The String to De serialize
    * @return The DeSerialized Object
    * @throws PersistenceException
    *            Indication of a problem while De serializing.
    */
   public static Object deSerializeObject(String strValue) throws PersistenceException {

      try {
         InputStream is = new ByteArrayInputStream(Base64Codec.decodeString(strValue));
         final ObjectInputStream objInputStream = new ThreadClassLoadingObjectInputStream(is);
         return objInputStream.readObject();

      } catch (Throwable exc) {
         ExceptionUtil.checkForThreadDeath(exc);
         throw new PersistenceException(exc);
      }

   }
   
   /**
    * Object input stream that resolves the class using the context classloader if the class was not found
    *
    */
   public static final class ThreadClassLoadingObjectInputStream extends ObjectInputStream {

      public ThreadClassLoadingObjectInputStream(InputStream in) throws IOException {

         super(in);
      }

      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

         try {
            // Default resolution is tried first; the context class loader is used only when that
            // throws ClassNotFoundException.
            return super.resolveClass(desc);
         }
         catch (ClassNotFoundException e) {
            // initialize=false means static initializers do not run during resolution. If this
            // loader also fails, its ClassNotFoundException propagates.
            return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
         }
      }
   }


}
