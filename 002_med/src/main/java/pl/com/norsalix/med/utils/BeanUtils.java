package pl.com.norsalix.med.utils;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class BeanUtils {

	/**  Logger */
	private final static Logger LOGGER = Logger.getLogger(BeanUtils.class);

	public static final String PATH_JAVA_LANG = "java.lang";


	/**
	 * Odatwania pojedynczej wartosci typu Long z beana
	 *
	 * @param name
	 *            MBean name
	 * @param type
	 *            MBean type
	 * @param property
	 *            property name
	 *
	 * @return wartosc atrybutu typu Long; -1 sygnalizuje blad
	 */
	public static long getLongProperty(String name, String type, String property) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// With name java.lang and type OperatingSystem, this gives the ObjectName
			// java.lang:type=OperatingSystem.
			ObjectName objectName = new ObjectName(name, "type", type);
			Object attribute = server.getAttribute(objectName, property);
			if (attribute == null) {
				return -1;
			}
			// An attribute whose text is not a whole number ends in the catch and returns -1, the
			// same as a missing bean.
			return Long.parseLong(attribute.toString());
		} catch (Exception e) {
			LOGGER.error("", e);
			return -1;
		}
	}

	/**
	 * Ilość wątków w systemie (zabezpieczenia jeśli się mbean nie wykupił)
	 *
	 * @return ilość wątków w systemie
	 */
	public static int mBeanGetAvailableProcessors() {
		int nCores = (int) getLongProperty(PATH_JAVA_LANG,
				"OperatingSystem", "AvailableProcessors");
		// Falls back to 4 when the lookup failed (-1) or reported no processors.
		if (nCores <= 0)
			nCores = 4;
		return nCores;
	}
}
