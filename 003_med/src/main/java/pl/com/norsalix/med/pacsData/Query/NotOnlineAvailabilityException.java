package pl.com.norsalix.med.pacsData.Query;

import java.io.IOException;

import pl.com.norsalix.med.pacsData.DicomData;

/**
 * The class Not Online Availability Exception is throw exception when PACS store is not online.
 */
public class NotOnlineAvailabilityException extends RuntimeException {

  /**
   * Unchecked, so callers are not forced to catch it.
   */
  private static final long serialVersionUID = 105940360336244104L;
  /**
   * The object whose retrieval failed. It stays null unless set by the IOException constructor or
   * the setter.
   */
  private DicomData objectToBeRetrieved;
  
  /**
   * Instantiates a new not online availability exception.
   */
  public NotOnlineAvailabilityException() {
    super();
  }

  /**
   * Instantiates a new not online availability exception.
   *
   * @param message the message
   * @param cause the cause
   */
  public NotOnlineAvailabilityException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Instantiates a new not online availability exception.
   *
   * @param message the message
   */
  public NotOnlineAvailabilityException(String message) {
    super(message);
  }

  /**
   * Instantiates a new not online availability exception.
   *
   * @param cause the cause
   */
  public NotOnlineAvailabilityException(Throwable cause) {
    super(cause);
  }

  public NotOnlineAvailabilityException(IOException ex, DicomData objectToBeRetrieved) {
    // The IOException becomes the cause, so the message is the cause's toString().
    this(ex);
    this.setObjectToBeRetrieved(objectToBeRetrieved);
  }

  /**
   * @return the objectToBeRetrieved
   */
  public DicomData getObjectToBeRetrieved() {
    return objectToBeRetrieved;
  }

  /**
   * @param objectToBeRetrieved the objectToBeRetrieved to set
   */
  public void setObjectToBeRetrieved(DicomData objectToBeRetrieved) {
    this.objectToBeRetrieved = objectToBeRetrieved;
  }
  
  
}
