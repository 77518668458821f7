package pl.com.norsalix.med.utils.secure;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

public class KeystoreLoader {
	public static Logger logger = Logger.getLogger(KeystoreLoader.class.getName()); 

  /**
   * Loads build in keystore from resource path
   * e.g. pl/com/norsalix/med/utils/secure/keystores/keystore.ImportKey
   * 
   * @param resPath           - path to the keystore in resources
   * @param keystorePassword  - keystore password
   * @return loaded keystore, or null if it could not be created
   */
  public KeyStore loadResourceKeystore(String resPath, char[] keystorePassword){
	  KeyStore keyStore = null;
	  InputStream ksPath = null;
	  
		try {
		  keyStore = KeyStore.getInstance("JKS", "SUN");
			ksPath = KeystoreLoader.class.getClassLoader().getResourceAsStream(resPath);
			if(ksPath==null) logger.error("Could not import keystore from resource: "+ resPath + ".");
			keyStore.load(ksPath, keystorePassword);
			System.out.println(String.format("Keystore InputStream: %s",ksPath));
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		} catch (NoSuchProviderException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (CertificateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally{
			if(ksPath!=null){
				try {
					ksPath.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	  return keyStore;
  }
}
