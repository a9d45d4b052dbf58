/*
 * Encrypts and decrypts archive files with Blowfish in CBC mode with PKCS5 padding, using a key
 * string that each subclass supplies through getKey. getInstance picks the subclass from the
 * archive Type. decrypt and encrypt open the source file buffered, wrap it in a CipherInputStream
 * and let FileUtil write the transformed bytes to the target file. I/O failures are rethrown as
 * GeneralSecurityException, and cipher setup failures carry a localized message from the platform
 * bundle.
 */
package blackboard.util;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.impl.EpackPackageCryptor;
import blackboard.util.impl.VistaArchivePackageCryptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class PackageCryptor {
   
   /**
    * Types of known archives that are encrypted.
    */
   public enum Type {
      VISTA_ARCHIVE,
      WEBCT_EPACK;
   }

   /**
    * Names the key type for SecretKeySpec, while TRANSFORM names the full cipher, mode and padding
    * requested from Cipher.getInstance.
    */
   private static final String ALGORITHM = "Blowfish";
   private static final String TRANSFORM = "Blowfish/CBC/PKCS5Padding";
   
   protected PackageCryptor(){}
   
   /**
    * Returns an instance of this class.
    * 
    * @param type of archive
    */
   public static final PackageCryptor getInstance(Type type) {
      // A null type makes this enum switch throw NullPointerException before any case is reached.
      switch(type) {
         case VISTA_ARCHIVE: return new VistaArchivePackageCryptor();
         case WEBCT_EPACK: return new EpackPackageCryptor();
         default: throw new IllegalArgumentException("Unrecognized type");
      }
   }
   
   /**
    * Perform key for encryption/decryption.
    * 
    * @return string to use for cryption
    */
   protected abstract String getKey();
   
   
   /**
    * Calls {@link #getDecryptedInputStream(InputStream)} and writes stream to file.
    * 
    * @param fileToDecrypt to decrypt
    * @param targetFile to write to
    * 
    * @throws GeneralSecurityException
    */
   public void decrypt(File fileToDecrypt, File targetFile) throws GeneralSecurityException
   {
      // Declared outside the try so the finally block can close whichever stream was assigned
      // last, which after reassignment is the cipher stream wrapping the buffered file stream.
      InputStream is = null;
      try
      {
         is = new BufferedInputStream(new FileInputStream(fileToDecrypt));
         is = getDecryptedInputStream(is);
         
         // Bytes are decrypted lazily as FileUtil reads from the cipher stream, so decryption
         // errors surface here as IOException.
         FileUtil.writeStreamToFile(is, targetFile);
         
      } catch (IOException ioe)
      {
         throw new GeneralSecurityException(ioe);
      }
      finally
      {
         if (is != null)
            try { is.close(); } catch (IOException ignored) {}
      }
   }
   
   /**
    * Calls {@link #getEncryptedInputStream(InputStream)} and writes stream to file.
    * 
    * @param fileToEncrypt to encrypt
    * @param targetFile to write to
    * 
    * @throws GeneralSecurityException
    */
   public void encrypt(File fileToEncrypt, File targetFile) throws GeneralSecurityException
   {
      InputStream is = null;
      try
      {
         is = new BufferedInputStream( new FileInputStream(fileToEncrypt) );
         is = getEncryptedInputStream(is);
         
         FileUtil.writeStreamToFile(is, targetFile);
         
      } catch (IOException ioe)
      {
         throw new GeneralSecurityException(ioe);
      }
      finally
      {
         if(is != null) try{ is.close(); }catch(IOException ioe2){}
      }
   }

   public InputStream getDecryptedInputStream(InputStream in) throws GeneralSecurityException
   {
      try
      {
         // The key is the UTF-8 encoding of getKey, so the same string always yields the same key
         // bytes.
         SecretKeySpec skeySpec = new SecretKeySpec(getKey().getBytes("UTF8"), ALGORITHM);
         Cipher cipher = Cipher.getInstance(TRANSFORM);
         // Blowfish has an 8-byte block, so the IV is 8 bytes; encryption uses the same fixed IV,
         // so output from encrypt decrypts here with the same subclass.
         cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[8]));
         
         return new CipherInputStream(in, cipher);
         
      }
      catch(Exception e)
      {
         String message = BundleManagerFactory.getInstance().getBundle("platform").getString("decryption.clientmsg.decrypt.input.stream.error");
         throw new GeneralSecurityException(message,e);
      }
   }
   
   /**
    * Private, so callers outside the class can reach encryption only through encrypt, which writes
    * the result to a file.
    */
   private InputStream getEncryptedInputStream(InputStream in) throws GeneralSecurityException
   {
      try
      {
         SecretKeySpec skeySpec = new SecretKeySpec(getKey().getBytes("UTF8"), ALGORITHM);
         Cipher cipher = Cipher.getInstance(TRANSFORM);
         cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[8]));

         return new CipherInputStream(in, cipher);
      }
      catch(Exception e)
      {
         String message = BundleManagerFactory.getInstance().getBundle("platform").getString("encryption.clientmsg.encrypt.input.stream.error");
         throw new GeneralSecurityException(message,e);
      }
   }

   
}
