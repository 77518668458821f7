package pl.com.norsalix.med.utils.secure;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

public class SignTools {
  public static Logger logger = Logger.getLogger(SignTools.class.getName());
  String digestAlgorithm = "SHA1withRSA";

  /**
   *
   * @param fileStream
   * @param privateKey
   * @return - encoded sign in byte array.
   */
  public byte[] getFileSign(FileInputStream fileStream, KeyStore.PrivateKeyEntry privateKey) {
    return getFileSign(fileStream, privateKey.getPrivateKey());
  }

  /**
   * Calculates sign from given file
   * 
   * @param filePath
   * @param keystore - keystore that contains private key
   * @param keyAlias - allias of key
   * @param keyPass - password for key
   * @return - sign in byte array
   */
  public byte[] getFileSign(String filePath, KeyStore keystore, String keyAlias, String keyPass){
      char[] password = keyPass.toCharArray();
      KeyStore.PrivateKeyEntry pkEntry;
      byte[] fileSig = null;
      try {
          pkEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(keyAlias, new KeyStore.PasswordProtection(password));
          System.out.println(String.format("***********************\nPrivateKey: %s",pkEntry));
          fileSig = getFileSign(filePath, pkEntry);
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
          logger.error(e.getMessage());
      } catch (UnrecoverableEntryException e) {
          e.printStackTrace();
          logger.error(e.getMessage());
      } catch (KeyStoreException e) {
          e.printStackTrace();
          logger.error(e.getMessage());
      } finally {
      }


    return fileSig;
  }
  /**
   *
   * @param filePath
   * @param privateKey
   * @return - encoded sign in byte array.
   */
  private byte[] getFileSign(String filePath, KeyStore.PrivateKeyEntry privateKey) {
    return getFileSign(filePath, privateKey.getPrivateKey());
  }
  public byte[] getFileSign(String filePath, PrivateKey privateKey) {
    FileInputStream fin;
    try {
      fin = new FileInputStream(filePath);
      return getFileSign(fin, privateKey);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      logger.error("Could not find file: " + filePath + "; " + e.getMessage());
      return null;
    }
  }
  public byte[] getFileSign(FileInputStream fin, PrivateKey privateKey) {
    Signature sg;
    BufferedInputStream buf;
    byte[] dataBytes=null;
    int len=0;
    byte[] signature=null;

    try{
      sg = Signature.getInstance(digestAlgorithm);
      sg.initSign(privateKey);
      buf = new BufferedInputStream(fin);
      dataBytes = new byte[1024];
      while (buf.available() != 0) {
        len = buf.read(dataBytes);
        sg.update(dataBytes, 0, len);
      }
      buf.close();
      signature = sg.sign();      
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
    } catch (SignatureException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
    } finally {
      closeQuietly(fin);
    }
    return signature;
  }

  /**
   * Gets sign of the data using default private key
   * 
   * @param data 
   * @return - byte[] with sign
   */
  public byte[] getSign(byte[] data) {
      return getSign(data, null, DefaultCertificateFactory.getDefaultPrivateKey());
  }

  /**
   * Gets sign of the data using provided private key.
   * 
   * @param data - byte[] to sign
   * @param sign - value returned if signing fails
   * @param privateKey
   * @return - byte[] with sign
   */
  public byte[] getSign(byte[] data, byte[] sign, PrivateKey privateKey) {
    Signature sg;

    try {
      sg = Signature.getInstance(digestAlgorithm);
      sg.initSign(privateKey);
      sg.update(data, 0, data.length );
      sign = sg.sign();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();    
      logger.error(e.getMessage());
    } catch (InvalidKeyException e) {
      e.printStackTrace();    
      logger.error(e.getMessage());
    } catch (SignatureException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
    } finally {		
    }
    return sign;
  }

  /**
   * Saves sign to file
   * 
   * @param sign
   * @param sigFilePath
   * @return - true if signature saved correctly
   */
  public boolean saveFileSign(byte[] sign, String sigFilePath){
    FileOutputStream fout = null;
    boolean wasSigSaved = false;

    try {
      fout = new FileOutputStream(sigFilePath);
      fout.write(sign);
      fout.close();
      wasSigSaved = true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      logger.error("Could not create file: " + sigFilePath + "; " + e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      logger.error("Could not save sign to file: " + sigFilePath + "; " + e.getMessage());
    } finally {
      closeQuietly(fout);
    }
    return wasSigSaved;
  }

  /**
   * Verifies sign of a file. Certificate has to be supplied from keystore
   * 
   * @param filePath
   * @param signPath
   * @param keystore
   * @param myAlias
   * @return - true if signing was done correctly
   */
  public boolean verifySign(String filePath, String signPath, KeyStore keystore, String myAlias) {
    boolean isSigCorrect = false;
    FileInputStream fIn = null;
    try {

      fIn = new FileInputStream(filePath);
      isSigCorrect = verifySign(fIn, 
                                new FileInputStream(signPath),
                                keystore.getCertificate(myAlias));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } finally {
      closeQuietly(fIn);
    }

    return isSigCorrect;
  }
  /**
   * Verifies sign of a file. Certificate has to be prepared
   * 
   * @param filePath
   * @param signPath
   * @param certificate
   * @return - true if signing was done correctly
   */
  public boolean verifySign(String filePath, String signPath, Certificate certificate) {
    boolean isSigCorrect=false;
    FileInputStream fIn = null;
    try {
      fIn = new FileInputStream(filePath);
      isSigCorrect = verifySign(fIn, new FileInputStream(signPath), certificate);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      closeQuietly(fIn);
    }
    return isSigCorrect;
  }

  /**
   * Verify sign for given fileStream using default certificate
   * 
   * @param fIn  - file input stream 
   * @param sIn  - sign input stream, raw sign bytes
   * @return - true if user sign is from user certificate and data has not been changed
   * 
   */
  public boolean verifySign(FileInputStream fIn, FileInputStream sIn){
      return verifySign(fIn, sIn, DefaultCertificateFactory.getDefaultCertificate());
  }
  /**
   * Verify sign for given fileInput
   * 
   * @param fIn  - file input stream 
   * @param sIn  - sign input stream, raw sign bytes
   * @param cert - public certificate
   * @return - true if user sign is from user certificate and data has not been changed
   * 
   */
  public boolean verifySign(FileInputStream fIn, FileInputStream sIn, Certificate cert) {
    boolean isSigCorrect=false;
    byte b[];
    try {
      b = new byte[sIn.available()];
      sIn.read(b);
      sIn.close();    
      BufferedInputStream bufIn = new BufferedInputStream(fIn);

      isSigCorrect = verifySign(bufIn, b, cert);
    } catch (IOException e) {
      e.printStackTrace();
    } 
    return isSigCorrect;
  }
  /**
   * Verify sign for given data stream
   * 
   * @param dataSignedStrm - stream with signed data
   * @param sign - bytes with sign
   * @param cert - public certificate
   * @return - true if user sign is from user certificate
   */
  
  public boolean verifySign(BufferedInputStream dataSignedStrm, byte[] sign, Certificate cert) {
    boolean isSigCorrect=false;
    byte[] dataBytes;
    int len=0;
    Signature sg;

    try {
      sg = Signature.getInstance(digestAlgorithm);
      sg.initVerify(cert);
      dataBytes = new byte[1024];
      while (dataSignedStrm.available() != 0) {
          len = dataSignedStrm.read(dataBytes);
          sg.update(dataBytes, 0, len);
      }
      isSigCorrect = sg.verify(sign);
    } catch (IOException e) {
      e.printStackTrace();    
    } catch (NoSuchAlgorithmException e) {
      logger.error("Algorithm " + digestAlgorithm + " is not available in the environment.");
      e.printStackTrace();
    } catch (SignatureException e) {
      logger.error("Signature object was propably not properly initialized. Check digest algorithm (used: " + digestAlgorithm + ").");      
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } finally {
      closeQuietly(dataSignedStrm);
    }
    return isSigCorrect;
  }

  /**
   * Verify sign for given data
   * 
   * @param data - signed bytes
   * @param sign - bytes with sign
   * @param cert - public certificate
   * @return - true if user sign is from user certificate
   */
  public boolean verifySign(byte[] data, byte[] sign, Certificate cert) {
    boolean isSigCorrect=false;
    Signature sg;

    try {
      sg = Signature.getInstance(digestAlgorithm);
      sg.initVerify(cert);
      sg.update(data, 0, data.length);
      isSigCorrect = sg.verify(sign);
    } catch (NoSuchAlgorithmException e) {
      logger.error("Algorithm " + digestAlgorithm + " is not available in the environment.");
      e.printStackTrace();
    } catch (SignatureException e) {
      logger.error("Signature object was propably not properly initialized. Check digest algorithm (used: " + digestAlgorithm + ").");      
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }
    return isSigCorrect;
  }

  /**
   * Verify sign for given data
   * 
   * @param data - signed bytes
   * @param sign - bytes with sign
   * 
   * @return - true if user sign is from user default certificate
   */
  public boolean verifySign(byte[] data, byte[] sign) {
      
      return verifySign(data, sign, DefaultCertificateFactory.getDefaultCertificate());

  }  

  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        logger.error(e.getMessage());
      }
    }
  }

  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
  }

}
