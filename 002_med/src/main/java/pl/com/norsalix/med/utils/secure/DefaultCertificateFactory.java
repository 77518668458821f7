/*
 * Reads a certificate and a private key from a JKS keystore bundled on the classpath, both stored
 * under one alias. Each call loads the keystore afresh through KeystoreLoader, using the same
 * password for the store and for the key entry. If the keystore lookup throws, the error is
 * printed and the method returns null.
 */
package pl.com.norsalix.med.utils.secure;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

public class DefaultCertificateFactory {
  public static Logger logger = Logger.getLogger(DefaultCertificateFactory.class.getName());
  /**
   * Classpath resource path, resolved by KeystoreLoader through the class loader, not a
   * file-system path.
   */
  static String keystorePath = "pl/com/norsalix/med/utils/secure/keystores/keystore.ImportKey";
  static String keyAlias = "importkey";
  static String keyPass = "importkey";

  /**
   * gets public certificate for keystore pl/com/norsalix/med/utils/secure/keystores/keystore.ImportKey
   * 
   * @return certificate, or null if it could not be read
   */
  public static Certificate getDefaultCertificate() {

      char[] password = keyPass.toCharArray();
      KeyStore keystore = new KeystoreLoader().loadResourceKeystore(keystorePath, password);
      Certificate retCert = null;
      try {
        retCert = keystore.getCertificate(keyAlias);
      } catch (KeyStoreException e) {
        logger.error("Could not get certificate " + keyAlias + " from keystore " + keystorePath + ".");
        e.printStackTrace();
      }
      return retCert;
  }

  /**
   * Gets default private key from file
   * pl/com/norsalix/med/utils/secure/keystores/keystore.ImportKey
   * 
   * @return private key, or null if it could not be read
   */
  protected static PrivateKey getDefaultPrivateKey(){
      char[] password = keyPass.toCharArray();
      KeyStore keystore = new KeystoreLoader().loadResourceKeystore(keystorePath, password);
      PrivateKey prvKey = null;
      try {
          // The cast assumes the alias holds a private-key entry. getEntry returns null for an
          // unknown alias, which the next line turns into a null result.
          KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(keyAlias, new KeyStore.PasswordProtection(password));
          if (pkEntry != null) prvKey = pkEntry.getPrivateKey();
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      } catch (UnrecoverableEntryException e) {
          e.printStackTrace();
      } catch (KeyStoreException e) {
          e.printStackTrace();
      }
      return prvKey;
  }
}
