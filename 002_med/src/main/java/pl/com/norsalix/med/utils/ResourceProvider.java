/*
 * Loads a named resource from under "resources/" through this class's class loader, throwing
 * IOException instead of returning null when it is missing. The caller must close the returned
 * stream.
 */
package pl.com.norsalix.med.utils;

import java.io.IOException;
import java.io.InputStream;

public class ResourceProvider {


	public static InputStream getJarStream(String name) throws IOException {
    	String url = "resources/"+name;
    	InputStream resultStream = ResourceProvider.class.getClassLoader().getResourceAsStream(url);
    	if (resultStream == null) {
            throw new IOException("Unable to find resource '"+url+"'");
    	}	
    	return resultStream;
	}

}
