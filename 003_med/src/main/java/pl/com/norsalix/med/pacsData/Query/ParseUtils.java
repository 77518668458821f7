/*
 * Turns eight-character DICOM date strings into dash-separated ones, and a two-sided range into
 * bracketed "[a TO b]" form. Input that does not fit is logged as a warning and yields null.
 */
package pl.com.norsalix.med.pacsData.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseUtils {
    
    public static final Logger LOGGER = LoggerFactory.getLogger(ParseUtils.class);

    public static String parseDicomDateRange(String dicomDateRange){
        String[] splitedDate = dicomDateRange.split("-");
        // String.split drops trailing empty strings, so an open range such as "12345678-" gives
        // one element and returns null.
        if(splitedDate.length!=2){
            LOGGER.warn("Unknown date format");
            return null;
        }
        String firstRange = splitedDate[0];
        String firstRangeParsed = parseDicomDate(firstRange);
        String secondRange = splitedDate[1];
        String secondRangeParsed = parseDicomDate(secondRange);
        if(firstRangeParsed != null && secondRangeParsed != null){
            return "["+firstRangeParsed+" TO "+secondRangeParsed+"]";
        }
        return null;
    }
    
    public static String parseDicomDate(String dicomDate){
        // Only the length is checked, not the digits, so "12345678" becomes "1234-56-78".
        if(dicomDate.length() != 8){
            LOGGER.warn("Unknown date format");
            return null;
        }
        String year = dicomDate.substring(0,4);
        String month = dicomDate.substring(4,6);
        String day = dicomDate.substring(6,8);
        return year+"-"+month+"-"+day;
    }
}
