package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for sslSettingsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="sslSettingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="sslMode" type="{}sslModeType"/>
 *         &lt;element name="tlsEncryption" type="{}tlsEncryptionType"/>
 *         &lt;element name="trustStore" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sslSettingsType", propOrder = {
    "sslMode",
    "tlsEncryption",
    "trustStore"
})
public class SslSettingsType {

    @XmlElement(required = true)
    protected SslModeType sslMode;
    @XmlElement(required = true)
    protected TlsEncryptionType tlsEncryption;
    @XmlElement(required = true)
    protected String trustStore;

    /**
     * Gets the value of the sslMode property.
     * 
     * @return
     *     possible object is
     *     {@link SslModeType }
     *     
     */
    public SslModeType getSslMode() {
        return sslMode;
    }

    /**
     * Sets the value of the sslMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link SslModeType }
     *     
     */
    public void setSslMode(SslModeType value) {
        this.sslMode = value;
    }

    /**
     * Gets the value of the tlsEncryption property.
     * 
     * @return
     *     possible object is
     *     {@link TlsEncryptionType }
     *     
     */
    public TlsEncryptionType getTlsEncryption() {
        return tlsEncryption;
    }

    /**
     * Sets the value of the tlsEncryption property.
     * 
     * @param value
     *     allowed object is
     *     {@link TlsEncryptionType }
     *     
     */
    public void setTlsEncryption(TlsEncryptionType value) {
        this.tlsEncryption = value;
    }

    /**
     * Gets the value of the trustStore property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTrustStore() {
        return trustStore;
    }

    /**
     * Sets the value of the trustStore property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTrustStore(String value) {
        this.trustStore = value;
    }
}
