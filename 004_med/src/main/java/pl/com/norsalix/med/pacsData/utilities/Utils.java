package pl.com.norsalix.med.pacsData.utilities;

import java.awt.Cursor;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.TagDictionary;
import org.dcm4che2.data.UID;
import org.dcm4cheri.dict.DictionaryFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.Serie;
import pl.com.norsalix.med.pacsData.Study;

/**
 * ---------------------------
 * Class containing useful static methods
 *
 */
public class Utils
{
    public static Logger logger = Logger.getLogger(Utils.class.getName());
    public static final boolean DEBUG = logger.isDebugEnabled();

    static char[] buf8 = new char[8];
    public final static char hexDigits[] =
            {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};


    //Format oclineo - preview
    public static final SimpleDateFormat aboutDateTimeFormat = new SimpleDateFormat("yyyy.MM.dd  HH:mm");

    //Formaty dat PRZY-wymyslone
    public static final SimpleDateFormat chazonDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    //Standardowe formaty dat i czasu DICOM
    public static final SimpleDateFormat dicomDateFormat = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat dicomTimeFormat = new SimpleDateFormat("HHmmss");
    public static final SimpleDateFormat dicomDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    //Dodatkowy
    public static final SimpleDateFormat dicomDateTimeMiliFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    //Chazon format oclineo
    public static final SimpleDateFormat chazonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
    public static final SimpleDateFormat chazonTimeFormat = new SimpleDateFormat("HH:mm");

    public static final SimpleDateFormat fullTimeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat longDateTimeFormat = new SimpleDateFormat("yyMMdd-HHmmss");
    public static final SimpleDateFormat dotDateFormat = new SimpleDateFormat("yyyy.MM.dd");

    private static int MAXDIRDEPTH = 20;

    public static final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);


    public static short[] convertBytesToShorts(byte[] pixels) {
        if (pixels == null) return(null);

        short[] shorts = new short[pixels.length/2];
        if (shorts.length*2 != pixels.length){
            System.err.println("Invalid length of data: " + pixels.length);
            return(null);
        }
        for(int ii = 0; ii < shorts.length; ii++) {
            int b0 = ((int)pixels[ii*2]) & 0x00ff;
            int b1 = ((int)pixels[ii*2+1]) & 0x0000ff;
            shorts[ii] = (short)((b1 << 8) | b0);
        }
        return shorts;
    }

    public static short[] convertBytesToShorts(byte[] pixels, int subtract) {
        short[] shorts = new short[pixels.length/2];
        if (shorts.length*2 != pixels.length){
            System.err.println("Invalid length of data: " + pixels.length);
            return(null);
        }
        for(int ii = 0; ii < shorts.length; ii++) {
            int b0 = ((int)(pixels[ii*2])) & 0x00ff;
            int b1 = ((int)(pixels[ii*2+1])) & 0x0000ff;
            shorts[ii] = (short)((b1 << 8) | b0);
            shorts[ii]+=subtract;
        }
        return shorts;
    }


    public static int calculateAge(Date studyDate, Date patBirthDate) {
        if (patBirthDate == null) return(-1);
        if (studyDate == null) return(-1);
        try{
            GregorianCalendar cal = new GregorianCalendar();
            long age = studyDate.getTime() - patBirthDate.getTime();
            cal.setTimeInMillis(age);
            return(cal.get(Calendar.YEAR) - 1970);
        }catch(Exception e) {
            logger.warn("Unable to calculate age: " + e.toString());
            return(-1);
        }
    }


    public static String delocalize(String localizedText) {
        return StringUtils.stripAccents(localizedText);
    }

    /**
     * Checks if can create and delete file in given directory
     */
    public static boolean canWriteToDirectory(String dirPath) {
        try{
            File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();
            for(;;){
                long time = System.currentTimeMillis();
                File testFile = new File(dirPath, "writeTest" + String.valueOf(time));
                if (!testFile.exists()){
                    testFile.createNewFile();
                    testFile.delete();
                    return(true);
                }
            }
        }catch (Exception e){
            return(false);
        }
    }

    public static String reverseString(String s)
    {
        int len = s.length();
        StringBuffer dest = new StringBuffer(len);

        for (int i = len - 1; i >= 0; i--){
            dest.append(s.charAt(i));
        }
        return dest.toString();
    }

    public static int string2int(String reversed) {
        if(reversed == null) return -1;
        int length = reversed.length();
        if(length > 4) return -1;
        int result = 0;
        for (int i = 0; i < length; i++) {
            result += reversed.charAt(i) << (8 * (length - i - 1));
        }
        return result;
    }


    public static final boolean isNumeric(char ch){
        return (ch >= '0' && ch <= '9')?true:false;
    }
    public static final boolean equalsCharAtPos(char[] arr, int pos, char needle){
        if(pos < 0 || pos >= arr.length) return false;
        if(arr[pos] == needle) return true;
        else return false;
    }
    
    public static double extractNumber(String value){
        return extractNumber(value, '.');
    }
    
    public static double extractNumber(String value, char decimalSeparator){
        double mult = 1;
        if(decimalSeparator != '\u0000'){
            value = value.replace('.', decimalSeparator);
            value = value.replace(',', decimalSeparator);
        }
        char[] chars = value.toCharArray();
    
        int start = 0;
        for(;start < chars.length; start++){
            if(Utils.isNumeric(chars[start])) break;//Check if numeric (is a valid number)
        }
        int end = start;
        boolean dotOccured = false;
        for(;end<chars.length;end++){
            if(!Utils.isNumeric(chars[end])){//Check if numeric (is a valid number)
                if(!dotOccured && Utils.equalsCharAtPos(chars, end, decimalSeparator)){
                    dotOccured = true;
                }
                else
                    break;
            }
        }
    
        if(Utils.equalsCharAtPos(chars, start-1, '-')){//Check for negative value
            mult = -1;
        }
        double dblVal;
        if(start < end){
            dblVal = mult * (Double.valueOf(value.substring(start, end).replace(decimalSeparator, '.')));
        }else{
            dblVal = 0;
        }
    
        return dblVal;
    }

    public static double string2double(String val) {
        Double num;
        try{
            num = Double.valueOf(val);
        }catch(NumberFormatException nfe){
            return 0;
        }
        return (num!=null?num:0);
    }

    public static String int2hex(int v) {
        for (int i = 7; i >= 0; --i) {
            buf8[i] = hexDigits[v & 0x0f];
            v >>>= 4;
        }
        return new String(buf8);
    }

    public static String int2string(int v)
    {
        String s = "";
        v = SwitchBytes(v);
        while (v > 0)
        {
            s += (char)(v & 0xff);
            v >>>= 8;
        }
        return s;
    }

    public static char[] string2twoChars(String s)
    {
        char[] c = new char[2];
        if (s.length() < 2) return(c);
        c[0] = s.charAt(0);
        c[1] = s.charAt(1);
        return(c);
    }

    public static char[] int2twoChars(int v)
    {
        char[] c = new char[2];
        c[0] = (char)(v & 0xff);
        c[1] = (char)(v >> 8);
        return(c);
    }

    public static int SwitchWords(int v)
    {
        return (( v >> 16) & 0xffff) | ((v & 0xffff)<< 16);
    }

    public static short SwitchBytes(int v)
    {
        return (short)(((v >> 8) & 0xff) | ((v & 0xff)<< 8));
    }

    public static byte[] switchToBytes(short[] dat)
    {
        byte[] data = new byte[dat.length * 2];
        for (int i=0; i<dat.length; i++)
        {
            data[2*i] =(byte)(dat[i] & 0xFF);
            data[2*i+1] = (byte)((dat[i] >> 8) & 0xFF);
        }
        return data;
    }

    public static String arrayToString(byte[] arr)
    {
        return(arrayToString(arr, Integer.MAX_VALUE, " "));
    }

    public static String arrayToString(byte[] arr, int max, String separator)
    {
        StringBuffer sb = new StringBuffer();
        if (arr == null) return("null");
        for (int i=0; i<arr.length && i < max; i++) {
            sb.append(arr[i]).append(separator);
        }
        return(sb.toString());
    }

    public static String arrayToString(Object[] arr, String separator)
    {
        StringBuffer sb = new StringBuffer();
        if (arr == null) return("null");
        for (Object obj : arr) {
            sb.append(obj).append(separator);
        }
        return(sb.toString());
    }

    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return((BufferedImage)image);
        } else  {


            ImageIcon icon = new ImageIcon(image);
            image = icon.getImage();
            boolean hasAlpha = false;//To nie bedzie wystepowac w obrazach SC--

            BufferedImage bimage = null;
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            try {
                int transparency = Transparency.OPAQUE;
                if (hasAlpha) {
                    transparency = Transparency.BITMASK;
                }

                GraphicsDevice gs = ge.getDefaultScreenDevice();
                GraphicsConfiguration gc = gs.getDefaultConfiguration();
                bimage = gc.createCompatibleImage(
                        image.getWidth(null), image.getHeight(null), transparency);
            } catch (HeadlessException e) {
            }

            if (bimage == null) {
                int type = BufferedImage.TYPE_INT_RGB;
                if (hasAlpha) {
                    type = BufferedImage.TYPE_INT_ARGB;
                }
                bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
            }

            Graphics g = bimage.createGraphics();

            g.drawImage(image, 0, 0, null);
            g.dispose();

            return bimage;
        }


    }

    public static Date parseDicomDateString(String dicomDate) {
        if (dicomDate == null || dicomDate.length() == 0) return(null);
        char firstChar = dicomDate.charAt(0);
        if (firstChar == '0' || firstChar == '9') return(null);

        return(parseDateString(dicomDate, dicomDateFormat));
    }
    
    public static Date parseDicomTimeString(String dicomTime) {

        if (dicomTime == null || dicomTime.length() == 0) return(null);
        return(parseDateString(dicomTime, dicomTimeFormat));
    }
    
    public static Date parseDicomDateTime(String dicomDate, String dicomTime) {
        if (dicomDate == null || dicomDate.length() == 0) return(null);
        char firstChar = dicomDate.charAt(0);
        if (firstChar == '0' || firstChar == '9') return(null);

        if (dicomTime!=null && dicomTime.length() != 0){
            Date d = parseDateString(dicomDate + dicomTime, dicomDateTimeFormat);
            if (d==null){//w dicomie czasem bywaja bledy (kropki w datach itp)
                d = Utils.parseDateAndTimeStrings(
                        dicomDate, dicomTime, Utils.dotDateFormat, Utils.fullTimeFormat);
            }
            return d;
        }
        else{
            return(parseDateString(dicomDate, dicomDateFormat));
        }
    }
    
    public static String getFormattedDate(Date date, SimpleDateFormat dformat, String defaultValue){
        String dateStr = defaultValue;
        if (date == null) return(dateStr);
        try{
            dateStr = dformat.format(date);
        }catch (Exception e){
            logger.warn("#PD014# (date: " + date + ")");
        }
        return(dateStr);
    }

    public static Date parseDateString(String dateString, SimpleDateFormat dformat) {
        if (dateString == null || dateString.length() == 0) return(null);
        if (dateString.length() == 12 || dateString.length() == 4){//brak sekund
            dateString += "00";
        }
        Date studyDateTime = null;
        try{
            studyDateTime = dformat.parse(dateString);
        }catch (Exception e){
            if (logger.isDebugEnabled()){
                String ext = "";
                if (dformat != null) ext = " using format: " + dformat.toPattern();
                logger.debug("Unable to parse dateString: " + dateString + ext);
            }
        }
        return(studyDateTime);
    }

    public static Date parseDateAndTimeStrings(
            String dicomDate, String dicomTime, SimpleDateFormat dTime, SimpleDateFormat dDate){
        try{
            String dt = dicomDate + " " + dicomTime;
            SimpleDateFormat dformat = new SimpleDateFormat(dTime.toPattern() + " " + dDate.toPattern());
            Date date = dformat.parse(dt);
            return date;
        }catch(Throwable t){
            String[] formats = {dTime.toPattern(), dDate.toPattern()};
            String[] values = {dicomDate, dicomTime};
            logger.info("Unable to parse strings: "
                    + Arrays.toString(values) + " with formats: " + Arrays.toString(formats));
        }
        return null;
    }


    public static void appendXmlTextElement(Document document, Element appendTo, String textValue, String tagName, Object tagContent){
        appendTo.appendChild(document.createTextNode(textValue));
        Element tagElement = document.createElement(tagName);
        tagElement.setTextContent(String.valueOf(tagContent));
        appendTo.appendChild(tagElement);
    }
    
    public static String formatForDcm4cheQuery(
            String s, boolean delocalize, boolean uppercase, boolean allowContinue, boolean allAfter,
            boolean allSpaces)
    {
        String result = "";
        if (s == null) return(result);
        s = s.trim();
        if (s.length() == 0) return(result);
        result = s;
        if (uppercase) result = result.toUpperCase();
        if (delocalize) result = Utils.delocalize(result);
        if (allSpaces) result = result.replaceAll(" +", "*");
        if (allowContinue) result = "*" + result;
        if (allAfter) result = result + "*";
        result = result.replaceAll("\\*+", "*");
        return(result);
    }
    
    public static String formatAsDcm4chePatientSearch(String s)
    {
        return(Utils.formatForDcm4cheQuery(s, true, true, false, true, true));
    }
    
    public static String formatAsDcm4chePatientUnique(String s)
    {
        return(Utils.formatForDcm4cheQuery(s, true, true, false, false, false));
    }
    
    public static String formatAsDcm4cheUID(String s)
    {
        return formatForDcm4cheQuery(s, true, true, false, false, false);
    }
    
    public static String formatAsDcm4cheDescription(String s)
    {
        return(Utils.formatForDcm4cheQuery(s, true, true, true, true, true));
    }
    
    public static String anonymizeDate(String orgDate) {
        if (orgDate != null && orgDate.length() > 0)
            return(Utils.dicomDateFormat.format(new Date()));
        else return(null);
    }

    /**
     *
     * @param orgString
     * @return un-reversible hash string
     *
     */
    public static String anonymizeToString(String orgString) throws NoSuchAlgorithmException {
        return(Utils.anonymize(orgString, ('z' - 'a' + 1), (int)'a'));
    }
     /**
     *
     * @param orgString
     * @return un-reversible hash string
     *
     */
    public static String anonymizeToDigits(String orgString) throws NoSuchAlgorithmException {
        return(Utils.anonymize(orgString, 10, (int)'0'));
    }

    public static String anonymize(String orgString, int modulo, int base)
            throws NoSuchAlgorithmException {
        if (orgString == null || orgString.length() <= 0) return(null);
        byte[] output = Utils.calculateMd5Sum(orgString.trim());
        StringBuilder sb = new StringBuilder();
        for (byte element : output) {
            char c = (char)(base + (Math.abs(element) % modulo));
            sb.append(c);
        }
        return(sb.toString());
    }

    public static byte[] calculateMd5Sum(String what) throws NoSuchAlgorithmException{
        byte[] input = what.getBytes();
        MessageDigest cript = MessageDigest.getInstance("MD2"); //$NON-NLS-1$
        for (byte element : input) {
            cript.update(element);
        }
        byte[] output = cript.digest();
        return(output);
    }

    public static BigInteger calculateMd5Sum(File file) throws
            NoSuchAlgorithmException, FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(file);
        try{
            return(calculateMd5Sum(fis));
        }finally{
            fis.close();
        }
    }
    public static BigInteger calculateMd5Sum(InputStream inputStream) throws
            NoSuchAlgorithmException, FileNotFoundException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read = 0;

        while( (read = inputStream.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
        byte[] md5sum = digest.digest();
        BigInteger bigInt = new BigInteger(1, md5sum);
        inputStream.close();
        return(bigInt);
    }


    public static String createStatistics(Vector<Double> durVector){
        if(durVector.size() == 0) return "empty population";
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        double mean = 0;
        double sumOfSquares = 0;
        for(int c=0;c<durVector.size();c++){
            double val = durVector.get(c);
            if(min > val) min = val;
            if(max < val) max = val;
            sumOfSquares += val*val;
            mean  += val;
        }
        mean /= durVector.size();
        double stdDev = Math.sqrt(sumOfSquares/durVector.size() - mean*mean);

        return String.format(
                " pop=%3d; \t avg=%2.1f; \t stdDev=%2.1f; \t min=%2.1f; \t max=%2.1f",
                        durVector.size(), mean, stdDev, min, max);
    }
    
    public static double calculateAverage(Vector<Double> vect){
        if(vect.size() == 0) return 0;
        double val = 0;
    
        for(int i = 0; i < vect.size(); i++){
            val += vect.get(i);
        }
        val /= vect.size();
    
        return val;
    }

    public static int[] formatMessage(String s){
        int[] out = new int[s.length()];
        for(int i = 0; i < s.length(); i++){
            int tmp = s.charAt(i);
            tmp -= 20;
            out[i] = tmp * 3;
        }
        return out;
    }

    public static String formatMessage(int[] o){
        StringBuilder r = new StringBuilder();
        for(int tmp : o){
            tmp /= 3; tmp += 20;
            r.append((char)tmp);
        }
        return r.toString();
    }
    
    public static int makeEven(int val){
        return (val+1)&~1;
    }
    
    public static boolean renameFile(
            String oldPath, String newPath, boolean forceOverwrite) throws IOException{
        File srcFile = new File(oldPath);
        File destFile = new File(newPath);
        if(!srcFile.canRead()) throw new IOException(
                "Cant read src file: " + srcFile.getAbsolutePath());
        if(destFile.exists()){
            if(!forceOverwrite){
                throw new IOException(
                        "Unable to rename to file '" + destFile.getAbsolutePath() + "' - already exist");
            }
            if(!destFile.delete()){
                throw new IOException("Unable to overwrite destFile" + destFile.getAbsolutePath());
            }
        }
    
        boolean result = srcFile.renameTo(destFile);
        if(!result){
            throw new IOException("Unable to rename file '" + srcFile.getAbsolutePath() +
                    "' to file '" + destFile.getAbsolutePath() + "'");
        }
        return result;
    }
    
    public static boolean containsNotPrintableChars(byte[] bytes){
        for(byte b : bytes){
            if(b == 0) return true;
        }
        return false;
    }

    /**
     * Returns the name of the UID constant for the given UID value.
     */
    public static String getNameForUID(String key){

        return(getUIDToNameMap().get(key));

    }

    private static HashMap<String, String> uidToNameMap = null;
    public static HashMap<String, String> getUIDToNameMap(){
        if(uidToNameMap == null) {
            uidToNameMap = new HashMap<String, String>();
            Field[] fields = UID.class.getFields();
            for(Field f : fields) {
                String fName = f.getName();
                try{
                    String val = UID.forName(fName);
                    uidToNameMap.put(val, fName);
                }catch(Exception e) { //Nie wiem dlaczego ale czasami jakis nie pase
                }
            }
        }
        return uidToNameMap;
    }

    public static TagDictionary tagDictionary =
            DictionaryFactoryImpl.getInstance().getDefaultTagDictionary();


    
    public static File generateBackupFile(String filePath) throws IOException{
        File oldFile = new File(filePath);
        String newPath = oldFile.getParent()+"/";
        File newFile = null;
        int i = 1;
        do{
            newFile = new File(newPath+"copy_"+i+"_of_"+oldFile.getName());
            i++;
        }while(newFile.exists() && i < 1000);
        if(i >= 1000 && newFile.exists()){
            throw new IOException("Unable to generate backup file in 1000 iterations");
        }
        return newFile;
    }


    public static byte[] duplicateStreamFromResources(String classPathFile) throws IOException{
        InputStream is = Utils.class.getResourceAsStream(classPathFile);
        if (is == null) throw new IOException("Unable to load resource: " + classPathFile);
        return duplicateStream(is);
    }
    
    public static byte[] duplicateStream(InputStream is) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream(is.available());
        copyStream(is, bos);
        return bos.toByteArray();
    }
    
    public static void copyStream(InputStream is, OutputStream os) throws IOException{
        int read;
        byte[] buff = new byte[4096];
        while((read = is.read(buff)) >= 0){
            os.write(buff, 0, read);
        }
        os.close();
        is.close();
    }
    
    public static String getAppTemporaryDirectory(){
        return System.getProperty("java.io.tmpdir");
    }
    
    
    public static void addDirToJavaLibraryPath(String additionalDir) throws IOException{
        try {
            Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
            usrPathsField.setAccessible(true);
            String[] paths = (String[]) usrPathsField.get(null);
            for(String path : paths){
                if(additionalDir.equals(path)) return;
            }
            String[] newPaths = new String[paths.length+1];
            System.arraycopy(paths, 0, newPaths, 0, paths.length);
            newPaths[paths.length] = additionalDir;
            usrPathsField.set(null, newPaths);
        } catch (IllegalAccessException e) {
            throw new IOException("Failed to get permissions to set library path");
        } catch (NoSuchFieldException e) {
            throw new IOException("Failed to get field handle to set library path");
        }
    }
    
    public static double degToRad(double val){
        return val * Math.PI / 180D;
    }
    
    public static double radToDeg(double val){
        return val * 180D / Math.PI;
    }
    
    public static String getMyIp() throws UnknownHostException, IOException{
        String myIp = InetAddress.getLocalHost().getHostAddress();
        if(myIp != null && myIp.length() != 0) return myIp;
        throw new IOException("empty ip");
    }
    
    public static String getChoosenSystemProperties(){
        String RC = "\n\t";
        StringBuilder out = new StringBuilder();
        appendSystemProperty("sun.boot.library.path", out, RC);
        appendSystemProperty("user.dir", out, RC);
        appendSystemProperty("java.endorsed.dirs", out, RC);
        appendSystemProperty("java.io.tmpdir", out, RC);
        appendSystemProperty("user.home", out, RC);
        appendSystemProperty("java.home", out, RC);
        appendSystemProperty("java.ext.dirs", out, RC);
        appendSystemProperty("sun.boot.class.path", out, RC);
        appendSystemProperty("java.version", out, RC);
    
        return out.toString();
    }
    
    private static void appendSystemProperty(String propName, StringBuilder appendTo, String RC){
        appendTo.append(RC).append(propName).append("\t-> ").append(System.getProperty(propName));
    }
    
    public static String getGraphicsEnvironment(){
        StringBuilder toString = new StringBuilder();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for(GraphicsDevice gDev : ge.getScreenDevices()){
            toString.append("gDev: " + gDev.toString() + "\n");
            for(DisplayMode dm : gDev.getDisplayModes()){
                toString.append("\t").append(dm.getBitDepth() + "\t" + dm.getWidth() + "/" + dm.getHeight() + "\n");
            }
            GraphicsConfiguration[] confs = gDev.getConfigurations();
            for(GraphicsConfiguration conf : confs){
                ColorSpace cs = conf.getColorModel().getColorSpace();
                toString.append("\t" + cs.getType() + "\t" + Utils.getColorSpaceInfo(cs)+"\n");
            }
        }
        return(toString.toString());
    }
    
    public static String getColorSpaceInfo(ColorSpace cs){
        StringBuilder tS = new StringBuilder();
        for(int i = 0; i < cs.getNumComponents(); i++){
            tS.append(cs.getName(i)).append(" [").append(cs.getMinValue(i));
            tS.append(",").append(cs.getMaxValue(i)).append("]  ");
        }
        return tS.toString();
    }

    public static void saveAsTxt(String path, short[] image, int xRes) throws IOException{
        FileOutputStream fos = new FileOutputStream(path);
        try{
        int last = 0;
        for(int i = 0; i < image.length; i++){
            int dif = image[i] - last;
            if(dif == 0){
                fos.write(String.format("%6d:\n", i + xRes).getBytes());
            }else{
                fos.write(String.format("%6d: %d\n", i + xRes, dif).getBytes());
            }
        }
        }finally{
            fos.close();
        }
    }
    
    public static Vector<URL> createUrlFileList(URL[] urls){
        Vector<URL> fileList = new Vector<URL>();
        appendUrlFilesRecursively(urls, fileList, 0);
        return fileList;
    }
    
    private static void appendUrlFilesRecursively(URL[] urls, Vector<URL> fList, int level){
        if(urls == null) return;
        for(URL url : urls){
            if(level < MAXDIRDEPTH){
                appendUrlFilesRecursively(getDirURLsFromURL(url), fList, level + 1);
            }
            URL[] files = getFilesFromURLDir(url);
            if(files != null) for(URL fUrl : files) fList.add(fUrl);
        }
    }
    
    
    
    // Table of URLs - Subdirs of given URL to search
    // The HTML dir listing is read twice: first pass counts entries, second pass fills the array.
    public static URL[] getDirURLsFromURL(URL server_url_in) {
        int next_element = 0;
        int number_of_elements = 0;
        URL[] stored_filenames = null;
        String subfolder_path = server_url_in.getPath();
        String URL_path_without_resource = server_url_in.getProtocol()+"://" +
                server_url_in.getHost() + subfolder_path;
        
        try {
            for (int pass = 0; pass < 2; pass++) {
                String filenames = "";
                String filename = "";
                BufferedReader inputStream = null;
                
                inputStream = new BufferedReader(
                        new InputStreamReader (server_url_in.openStream ()));
                
                // Second pass, so construct the array of URLs.
                if (pass == 1) {
                    stored_filenames = new URL[number_of_elements];
                    // count from zero
                    next_element = -1;
                }
                
                try {
                String line;
                while ((line = inputStream.readLine()) != null) {
                    int position = 0, position2 = 0;
                    
                    if( ((position = line.indexOf("DIR")) >= 0 || (position2 = line.indexOf("dir")) >= 0)
                            && (((position = line.indexOf("<a href=")) >= 0) || ((position = line.indexOf("<A HREF="))>= 0))
                            && (line.indexOf("Name") < 0)
                            && (line.indexOf("modified") < 0)
                            && (line.indexOf("opis.txt") < 0)
                            && (line.indexOf("Opis.txt") < 0) )   {
                        
                        line = line.substring(position + 9);
                        filename = line.substring(0, line.indexOf(">") - 1);
                        if( (position = filename.indexOf("<")) >= 0)
                            filename = filename.substring(0, position);
                        if(line.indexOf("Parent") < 0){
                            next_element++;
                            if (stored_filenames != null){
                                filename = URL_path_without_resource + filename;
                                stored_filenames[next_element] = new URL(filename);
                            }
                        }
                        filenames = filenames + filename;
                        filenames = filenames + "\r\n";
                    }
                }
                } finally {
                    inputStream.close();
                }
                
                if (pass == 0) {
                    number_of_elements = next_element;
                    next_element = -1;
                }
            }
        } catch (MalformedURLException e) {
            logger.error(
                "!!! Bad URL string while parsing dir listing HTML - Sub dir search");
        } catch (IOException e) {
            logger.debug("!!!" + e.toString());
        }
        return(stored_filenames);
    }

    // Table of URLs - wszystkie pliki w danym katalogu server_url_in
    public static URL[] getFilesFromURLDir(URL server_url_in) {
        int next_element = 0;
        int number_of_elements = 0;
        URL[] stored_filenames = null;
        String subfolder_path = server_url_in.getPath();
        String URL_path_without_resource = server_url_in.getProtocol()+"://" +
                server_url_in.getHost() + subfolder_path;
        
        try {
            for (int pass = 0; pass < 2; pass++) {
                String filenames = "";
                String filename = "";
                BufferedReader inputStream = null;
                
                inputStream = new BufferedReader(
                        new InputStreamReader (server_url_in.openStream ()));
                
                // Second pass, so construct the array of URLs.
                if (pass == 1) {
                    stored_filenames = new URL[number_of_elements];
                    // count from zero
                    next_element = -1;
                }
                
                try {
                String line;
                while ((line = inputStream.readLine()) != null) {
                    int position = 0;
                    
                    if (
                            ((position = line.indexOf("<a href=")) >= 0) ||
                            ((position = line.indexOf("<A HREF=")) >= 0))
                        if (line.indexOf("Name") < 0 &&
                                line.indexOf("modified") < 0 &&
                                line.indexOf("opis.txt") < 0 &&
                                line.indexOf("Opis.txt") < 0 &&
                                line.indexOf("DIR") < 0 &&
                                (((position = line.indexOf("<A HREF=")) >= 0) ||
                                ((position = line.indexOf("<a href=")) >= 0))) {
                            line = line.substring(position + 1);
                            line = line.substring(line.indexOf(">") + 1);
                            filename = line.substring(0, line.indexOf("<"));
                            if(filename.indexOf("Parent") < 0){
                                next_element++;
                                if (stored_filenames != null){
                                    filename = URL_path_without_resource + filename;
                                    stored_filenames[next_element] = new URL(filename);
                                }
                            }
                            filenames = filenames + filename;
                            filenames = filenames + "\r\n";
                        }
                }
                } finally {
                    inputStream.close();
                }
                
                if (pass == 0) {
                    number_of_elements = next_element;
                    next_element = -1;
                }
            }
        } catch (MalformedURLException e) {
            logger.error(
                    "!!! Bad URL string while parsing dir listing HTML - Files search");
        } catch (IOException e) {
            logger.error("!!!" + e.toString());
        }
        return(stored_filenames);
    }

   public static class VRs {
       public static final int AE = 0x4145; //$NON-NLS-1$
       public static final int AS = 0x4153; //$NON-NLS-1$
       public static final int AT = 0x4154; //$NON-NLS-1$
       public static final int CS = 0x4353; //$NON-NLS-1$
       public static final int DA = 0x4441; //$NON-NLS-1$
       public static final int DS = 0x4453; //$NON-NLS-1$
       public static final int DT = 0x4454; //$NON-NLS-1$
       public static final int FD = 0x4644; //$NON-NLS-1$
       public static final int FL = 0x464c; //$NON-NLS-1$
       public static final int IS = 0x4953; //$NON-NLS-1$
       public static final int LO = 0x4c4f; //$NON-NLS-1$
       public static final int LT = 0x4c54; //$NON-NLS-1$
       public static final int OF = 0x4f46; //$NON-NLS-1$
       public static final int PN = 0x504e; //$NON-NLS-1$
       public static final int SH = 0x5348; //$NON-NLS-1$
       public static final int SL = 0x534c; //$NON-NLS-1$
       public static final int SS = 0x5353; //$NON-NLS-1$
       public static final int ST = 0x5354; //$NON-NLS-1$
       public static final int TM = 0x544d; //$NON-NLS-1$
       public static final int UI = 0x5549; //$NON-NLS-1$
       public static final int UL = 0x554c; //$NON-NLS-1$
       public static final int US = 0x5553; //$NON-NLS-1$
       public static final int UT = 0x5554; //$NON-NLS-1$
       
       public static final int OB = 0x4f42; //$NON-NLS-1$
       public static final int OW = 0x4f57; //$NON-NLS-1$
       public static final int SQ = 0x5351; //$NON-NLS-1$
       public static final int UN = 0x554e; //$NON-NLS-1$
       public static final int QQ = 0x3f3f; //$NON-NLS-1$
       
       public static final int AUTO = -1;// auto detect VR for known tags (UL or OW)
       public static final int IMPLICIT_VR = 0x2d2d;// implicit VR
       
       public static int getMaxLen(int vr){
           switch(vr){
               case VRs.AE:
                   return 16;
               case VRs.AS:
                   return 4;
               case VRs.AT:
                   return 4;
               case VRs.CS:
                   return 16;
               case VRs.DA:
                   return 8;
               case VRs.DS:
                   return 16;
               case VRs.DT:
                   return 26;
               case VRs.FD:
                   return 8;
               case VRs.FL:
                   return 4;
               case VRs.IS:
                   return 12;
               case VRs.LO:
                   return 64;
               case VRs.LT:
                   return 10240;
               case VRs.OF:
                   return Integer.MAX_VALUE;
               case VRs.PN:
                   return 64;
               case VRs.SH:
                   return 16;
               case VRs.SL:
                   return 4;
               case VRs.SS:
                   return 2;
               case VRs.ST:
                   return 1024;
               case VRs.TM:
                   return 16;
               case VRs.UI:
                   return 64;
               case VRs.UL:
                   return 4;
               case VRs.US:
                   return 2;
               case VRs.UT:
                   return Integer.MAX_VALUE;
               default:
                   return Integer.MAX_VALUE;
           }
       }
   }
    
    public static String datasetToString(Dataset dataset){
        if(dataset == null) return "null";
        StringBuilder str = new StringBuilder();
        datasetToString(dataset, str, "\t");
        return str.toString();
    }
    
    private static void datasetToString(Dataset dataset, StringBuilder str, String offset){
        if(dataset == null){
            str.append(offset).append("[null]\n");
            return;
        }
        for(Iterator it = dataset.iterator(); it.hasNext();){
            DcmElement el = (DcmElement)it.next();
            str.append(offset);
            str.append(tagDictionary.toString(el.tag()));
            str.append(",").append(org.dcm4che.dict.VRs.toString(el.vr()));
            if((el.vr() == VRs.SQ || el.getByteBuffer() == null)){
                str.append(" [size=").append(el.countItems()).append("]");
                str.append("\n");
                for(int i=0; i < el.countItems(); i++){
                    Dataset item = el.getItem(i);
                    str.append(offset).append(" > Item-").append(i+1);
                    str.append(" [size=").append(item.size()).append("]\n");
                    if(item != null){
                        Utils.datasetToString(item, str, offset+"\t>");
                    }
                }
            }else{
                str.append(",*").append(el.vm(null));
                str.append(",#").append(el.length());
                String strValue = org.dcm4cheri.util.StringUtils.promptValue(el.vr(), el.getByteBuffer(), 64);
                strValue = strValue.replaceAll("\n", " / ");
                strValue = strValue.replaceAll("\r", "");
                str.append(",[").append(strValue).append("]");
                str.append(" [").append(el.getClass().getSimpleName()).append("]");
                str.append("\n");
            }
        }
    }

    public static String getSerieKey(Serie serie){
        return getSerieKey(serie.getSerInsUID(), serie.getPropertyByTag(Source.SOURCE_ID_PARAM_TAG));
    }

    public static String getSerieKey(String serInsUID,String sourceId){
        return(serInsUID+sourceId);
    }

    public static String getStudyKey(Study study){
        return getStudyKey(study.getStuInsUID(), study.getPropertyByTag(Source.SOURCE_ID_PARAM_TAG));
    }

    public static String getStudyKey(String stuInsUID, String sourceId){
        return(stuInsUID+sourceId);
    }

    public static String getFrameKey(String fairKey, int frame){
        return(fairKey+"f"+frame);
    }

    public static String getSubgroupKey(String prefix, String subgroup, int index) {
        return(prefix+subgroup+index);
    }

}
