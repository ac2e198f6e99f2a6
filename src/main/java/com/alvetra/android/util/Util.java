/*
 * Static helpers shared across the app: reading length-prefixed UTF-8 strings and big-endian
 * numbers, reading text lines and whole streams from the app's assets, loading and scaling PNG or
 * JPG images, splitting, replacing and percent-encoding strings, blending colors and rounding.
 * Asset paths may start with '/', which is stripped, and must not be empty. Most readers swallow
 * I/O errors and return null or what was read so far. addDownloadIntoServer posts a SOAP request
 * built from SectionManager's app id and version and reports whether the reply status was 200.
 */
package com.alvetra.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.fs.FileSystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Util {
  
  public static final String IMG_EXT        = ".png";
  
  
  /**
   * Reads a one-byte length, read as 0 to 255; 0 gives null, and 255 means a two-byte length
   * follows. Bytes 03 61 62 63 give "abc", and FF 01 2C is followed by 300 bytes. Any exception
   * gives null.
   */
  public static String getString(DataInputStream dis){
    String out = null;
    
    try {
      int size = dis.readByte() & 0xFF;
      if (size != 0){
        
        if (size > 254)
          size = dis.readShort();
        
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++){
          b[i] = dis.readByte();
        }
        
        out = new String(b, "UTF-8");
      }
      
      
    } catch (Exception e){
      
    }
    return out;
  }
  
  /**
   * Reads the same format as getString, and the unsigned read cast back to byte yields the same
   * bytes.
   */
  public static String getStringF(DataInputStream dis){
    String out = null;
    
    try {
      int size = dis.readByte() & 0xFF;
      if (size != 0){
        
        if (size > 254)
          size = dis.readShort();
        
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++){
          b[i] = (byte)dis.readUnsignedByte();
        }
        
        out = new String(b, "UTF8");
      }
      
      
    } catch (Exception e){
      
    }
    return out;
  }
  
  
  /**
   * Big-endian: bytes 00 00 01 02 give 258, and 80 00 00 00 gives Integer.MIN_VALUE.
   */
  public static int readInt(byte[] buffer, int offset){
    return 
      ((buffer[offset + 0] & 0xFF) << 24) | 
      ((buffer[offset + 1] & 0xFF) << 16) |
      ((buffer[offset + 2] & 0xFF) << 8 ) |
      ((buffer[offset + 3] & 0xFF));
  }
  
  /**
   * Big-endian and signed: bytes FF FE give -2.
   */
  public static short readShort(byte[] buffer, int offset){
    return (short)(
      ((buffer[offset + 0] & 0xFF) << 8 ) |
      ((buffer[offset + 1] & 0xFF)));
  }
  
  
  /**
   * Reads bytes up to a line feed, which is dropped while a carriage return is kept, and maps each
   * byte to a char from 0 to 255 without UTF-8 decoding. A blank line gives "", and end of stream
   * with nothing read gives null.
   */
  public static String loadLine(InputStream stream){
    if (stream == null) return null;
    
    char bufx[] = new char[256];
    String line = "";
    
    int c;
    short bytes = 0;
    try {
      do {
        c = stream.read();
        
        // In a do-while, continue jumps to the loop test, which then ends the loop on 10 or -1.
        if (c == 10 || c == -1) continue;
        
        bufx[bytes] = (char)(c & 0xFF);
        
        bytes++;
        
        
        // The 256-char buffer is flushed into line when full, so lines of any length are kept.
        if (bytes >= 256){
          line += new String(bufx, 0, bytes);
          bytes = 0;
        }
        
      } while (c!=10 && c != -1);
      
      if (c == -1 && bytes == 0){
        return null;
      }
      
      line += new String(bufx, 0, bytes);
      
      return line;
      
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public static String[] loadLines(FileSystem fs, int fileIndex){
    InputStream is = fs.getFileStream(fileIndex);
    return Util.loadLines(is);
  }
  
  public static String[] loadLines(String url){
    InputStream is = Util.getResourceAsStream(url);
    return Util.loadLines(is);
  }
  
  /**
   * Blank lines are kept as "". The stream is closed, and a stream with no lines gives null rather
   * than an empty array.
   */
  public static String[] loadLines(InputStream is){
    
    if (is == null) return null;
    
    Vector vLines = new Vector();

    try {
      
      String l = null;
      do {
        l = Util.loadLine(is);
        if (l != null){
          vLines.addElement(l);
        }
      } while (l != null);
      
      is.close();
      
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    
    if (vLines.size() == 0) 
      return null;
    
    String out[] = new String[vLines.size()];
    vLines.copyInto(out);
    vLines.removeAllElements();
    
    return out;
  }
  
  public static Bitmap loadImage(String url){
    if (url.charAt(0) == '/') url = url.substring(1);
    InputStream is;
    
    Bitmap img;
    
    BitmapFactory.Options opt = new BitmapFactory.Options(); 
    // RGB_565 uses 2 bytes per pixel and drops any alpha channel.
    opt.inPreferredConfig = Bitmap.Config.RGB_565;
    
    is = getResourceAsStream(url+".png");
    // The .png file wins when both exist; if neither does, decodeStream gets null and the result
    // is null.
    if (is == null)
      is = getResourceAsStream(url+".jpg");
    
    img = BitmapFactory.decodeStream(is, null, opt);
    try {
      if (is != null) is.close();
    } catch (IOException e) {
    }
    
    return img;
    
  }
  
  /**
   * Loads an image and returns a Bitmap scaled in its ratio
   * @param url    image path without extension
   * @param width  target width
   */
  public static Bitmap loadScaledImage(String url, int width){
    // The image must exist, as scaleBitmap reads its size.
    if (url.charAt(0) == '/') url = url.substring(1);

    InputStream is;
    Bitmap img;
    
    is = getResourceAsStream(url+".png");
    if (is == null)
      is = getResourceAsStream(url+".jpg");
    
    img = BitmapFactory.decodeStream(is);
    try {
      if (is != null) is.close();
    } catch (IOException e) {
    }
    
    return scaleBitmap(img, width);
    
  }
    
    /**
     * Loads an image and returns a Bitmap scaled in its ratio
     * @param url     image path without extension
     * @param height  if -1, the image isn't scaled
     */
    public static Bitmap loadScaledImagePerHeight(String url, int height){
      if (url.charAt(0) == '/') url = url.substring(1);

      InputStream is;
      Bitmap img;
      
      is = getResourceAsStream(url+".png");
      if (is == null)
        is = getResourceAsStream(url+".jpg");
      
      img = BitmapFactory.decodeStream(is);
      try {
        if (is != null) is.close();
      } catch (IOException e) {
      }
      
      if (height != -1) {
        img = scaleBitmapPerHeight(img, height);
      }
      
      return img; 
    }
  
  /**
   * Keeps the aspect ratio, truncating the height: 400x300 at width 200 gives 200x150.
   */
  public static Bitmap scaleBitmap(Bitmap b, int width){
    float ratio = (float)width / (float)b.getWidth();
    int height = (int)(b.getHeight() * ratio);
    return Bitmap.createScaledBitmap(b, width , height, true);
  }
  
  /**
   * Keeps the aspect ratio, truncating the width: 400x300 at height 150 gives 200x150.
   */
  public static Bitmap scaleBitmapPerHeight(Bitmap b, int height){
  	float ratio = (float)height / (float)b.getHeight();
  	int width = (int)(b.getWidth() * ratio);
  	return Bitmap.createScaledBitmap(b, width , height, true);
  }
  
  public static InputStream getResourceAsStream(String url){
    if (url.charAt(0) == '/') url = url.substring(1);
    InputStream out = null;
    try {
      // Opens a file under the app's assets, whose paths have no leading '/'; a missing file gives
      // null.
      out = App.app.getAssets().open(url);
    } catch (IOException e) {
      
    }
    
    return out;
  }
  
  public static DataInputStream getResourceStream(String url){
    DataInputStream out = null;
    InputStream in = getResourceAsStream(url);
    if (in != null)
      out = new DataInputStream(in);
    return out;
  }
  
  /**
   * Returns null for a stream with no bytes, and after an IOException returns the bytes read so
   * far. Each chunk copies the whole array again, and the stream is left open.
   */
  public static byte[] loadByteArrayFromStream(InputStream stream){
    byte data[] = null;
    try {
      int pos=0;
      byte bufx[] = new byte[2048];
      int bytes;
      
      // Reading goes on to the end of the stream, as a read may return fewer than 2048 bytes
      // before it, and the array is regrown for each chunk.
      do {
        bytes = stream.read(bufx);
        if (bytes == -1)
          break;
        
        byte temp[] = new byte[(data != null ? data.length : 0) + bytes];
        
        if (data != null)
          System.arraycopy(data, 0, temp, 0, data.length);
        
        pos = (data != null ? data.length : 0);
        for(int i=0; i<bytes; i++){
          temp[pos] = (byte)(bufx[i] & 0xFF);
          pos++;
        }
        data = temp;
      } while(true);
      
      bufx = null;
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return data;
    
  }

  /**
   * Each byte becomes a char from 0 to 255. Like loadByteArrayFromStream, this reads to the end
   * of the stream, with 1024-byte reads.
   */
  public static char[] loadResource(InputStream stream){
    // Returns null for a stream with no bytes, and after an IOException returns the chars read so
    // far.
    char data[] = null;
    try {
      int pos=0;
      byte bufx[] = new byte[1024];
      int bytes;
      
      do {
        bytes = stream.read(bufx);
        if (bytes == -1)
          break;
        
        char temp[] = new char[(data != null ? data.length : 0) + bytes];
        
        if (data != null)
          System.arraycopy(data, 0, temp, 0, data.length);
        
        pos = (data != null ? data.length : 0);
        for(int i=0; i<bytes; i++){
          temp[pos] = (char)(bufx[i] & 0xFF);
          pos++;
        }
        data = temp;
      } while(true);
      
      bufx = null;
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return data;
    
  }
  
  /**
   * Writes the length-prefixed format that getString reads: the length in bytes, then the UTF-8
   * bytes.
   */
  public static void writeString(DataOutputStream dos, String data){
    byte in[] = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    int size = in.length;
    
    try {
      // Lengths below 255 take one byte. From 255 up, the byte 255 is followed by a two-byte
      // length, so 300 bytes are written as FF 01 2C. An empty string writes 0, which getString
      // reads back as null.
      if (size < 255){
        dos.writeByte(size & 0xff);
      } else {
        dos.writeByte(255);
        dos.writeShort(size);
      }
      
      for(int i=0; i<size; i++){
        dos.writeByte(in[i]);
      }
    } catch (Exception e){
      
    }
  }
  
  /**
   * Empty pieces between adjacent separators are kept, but not a trailing one: "a,,b," with ','
   * gives "a", "", "b". An empty str gives one "" piece unless the separator is char 0.
   */
  public static String[] split(String str, char separator){
    Vector v = new Vector();
    int start_index = 0, index = 0;
    char ch = 0;

    // Because index is advanced before the test, it is always above start_index when a separator
    // is met.
    while(index < str.length()){
      ch = str.charAt(index++);
      if (ch == separator) {
        if (index > start_index)
          v.addElement(str.substring(start_index, index - 1));
  
        start_index = index;
      }
    }
    if (ch != separator){
      v.addElement(str.substring(start_index, index));
    }
    
    String out[] = new String[v.size()];
    for(int i=0; i<v.size(); i++){
    }
    v.copyInto(out);
    return out;
  }
  
  
  /**
   * Each pass searches on from the end of the last replacement, so newText is not searched
   * again; oldText must be non-empty, or the loop never ends.
   */
  public static String replace(String source, String oldText, String newText){
    String out = source;
    
    int len = oldText.length();
    int index = 0;
    
    // Traced on "aaa" with "a" replaced by "ba": the result grows to "baaa", then "babaa", then
    // "bababa", with index moving past each insert.
    while ((index = out.indexOf(oldText, index)) != -1){
      String aux = out.substring(0, index) + newText;
      out = aux + (index + len < out.length() ? out.substring(index + len) : "");
      index = aux.length();
    }
    
    return out;
  }
  
  public static void freeArray(Object array[]){
    if (array == null) return;
    // Only the slots are cleared; the array itself stays in use.
    for (int i = array.length - 1; i >= 0; i--){
      array[i] = null;
    }
  }
  
  public static void freeArray(Object array[][]){
    if (array == null) return;
    for (int i = array.length - 1; i >= 0; i--){
      if (array[i] != null){
        for (int j = array[i].length - 1; j >= 0; j--){
          array[i][j] = null;
        }
      }
      
      // The inner slots are cleared before the outer reference is dropped.
      array[i] = null;
    }
  }
  
  /**
   * Returns the index of the last equal element, or appends str and returns -1, after which str
   * sits at size() - 1.
   */
  public static int insertStringInVector(Vector array, String str){
    for (int i = array.size() - 1; i >= 0; i--){
      if (str.equals((String)array.elementAt(i)))
        return i;
    }
    
    array.addElement(str);
    
    return -1;
  }
  
  /**
   * Mixes colorIndex/totalColors of colorA with the rest of colorB per channel, with alpha set to
   * 255. totalColors must not be 0, and colorIndex runs from 0 to totalColors. For red A, blue B,
   * 1 of 4: r = 255/4 = 63 and b = 765/4 = 191, giving 0xFF3F00BF.
   */
  public static int getColor(int colorA, int colorB, int colorIndex, int totalColors){

    int iCB = totalColors - colorIndex;
    
    int r = (((colorA & 0x00FF0000) >> 16) * colorIndex +
             ((colorB & 0x00FF0000) >> 16) * iCB) / totalColors & 0x000000FF;

    int g = (((colorA & 0x0000FF00) >> 8) * colorIndex +
             ((colorB & 0x0000FF00) >> 8) * iCB) / totalColors & 0x000000FF; 
        
    int b = ((colorA & 0x000000FF) * colorIndex +
             (colorB & 0x000000FF) * iCB) / totalColors & 0x000000FF;
        
    return 0xFF000000 | ((r << 16) & 0x00FF0000) |  ((g << 8) & 0x0000FF00) | b;
     
  }
  
  
  /**
   * Percent-encodes every UTF-8 byte, not only reserved ones, in two hex digits: 'A' gives %41, a
   * newline %0a and 'é' %c3%a9.
   */
  public static String urlencode(String text){
    // Both null and the empty string give "".
    if (text == null || text.length() == 0) return "";
    
    byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    StringBuffer newText = new StringBuffer(bytes.length * 3);
    
    for (int i = 0; i < bytes.length; i++){
      newText.append(String.format("%%%02x", bytes[i] & 0xFF));
    }
    
    return newText.toString();
  }

	public static int getMicroDegrees(float degrees){
		// Truncates toward zero: 12.5 gives 12500000. The int range covers about ±2147 degrees.
		return (int)((1000 * 1000) * degrees);
	}
	
	
  /**
   * roundingMode takes BigDecimal's int constants, such as ROUND_HALF_UP. BigDecimal(double) keeps
   * the exact binary value, so 2.675 is just below 2.675 and rounds to 2.67 at precision 2.
   */
  public static double round(double unrounded, int precision, int roundingMode)
  {
      BigDecimal bd = new BigDecimal(unrounded);
      BigDecimal rounded = bd.setScale(precision, roundingMode);
      return rounded.doubleValue();
  }
  
  /**
   * Searches from the end, so it returns the last match; every element must be non-null.
   */
  public static int getIndex(String[] array, String value) {
    for (int i=array.length-1; i>=0; i--)
      if (array[i].equals(value))
        return i;
    return -1;
  }
  
  /**
   * Try add a download into the server.
   * @return true if download was added
   */
  public static boolean addDownloadIntoServer() {
    
    String SERVER_URL = "http://stats.example/ws/server.php";
    String SOAP_ACTION = "addDownload";
    
    StringBuffer soap = new StringBuffer();
    String app_id = "", app_version = "";
    HttpResponse response = null;  
    String soap_val = "";
    
    soap_val += "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://stats.example/\"><SOAP-ENV:Body><ns1:addDownloadParams>";
    app_id = SectionManager.instance.app_id;
    soap_val += "<idApp>" + app_id + "</idApp>";
    
    app_version = SectionManager.instance.app_version;
    soap_val += "<versionApp>" + app_version + "</versionApp>";
    
    soap_val += "<source>android</source> <os>Android</os> </ns1:addDownloadParams></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    
    HttpParams httpParameters = new BasicHttpParams();
    // Set the timeout in milliseconds until a connection is established.
    int timeoutConnection = 15000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    int timeoutSocket = 35000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    
    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
    HttpPost httppost = new HttpPost(SERVER_URL);
    httppost.setHeader("SOAPAction", SOAP_ACTION);
    httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
    System.out.println("executing request" +  httppost.getRequestLine());
    
    soap.append(""+soap_val);
    Log.i("SOAP Request", ""+ soap.toString());
    
    try
    {
      HttpEntity entity = new StringEntity(soap.toString(), "UTF-8"); 
      httppost.setEntity(entity);     
      response = httpclient.execute(httppost);  
      
      // setting HttpResponse to HttpEntity
      HttpEntity r_entity = response.getEntity();
      
      //Print for debugging
      Log.i("Reponse Header", "StatusLine:"+ response.getStatusLine());
      Header[] headers = response.getAllHeaders(); 
      for (Header h : headers) { 
              Log.i("Reponse Header", "" + h.getName() + ": " + h.getValue()); 
      } 
      
      if (r_entity != null) {
        // The body is read into a buffer sized by Content-Length, and only from a streaming
        // entity; it is not used afterwards.
        byte[] result = new byte[(int)r_entity.getContentLength()];
        if (r_entity.isStreaming()) {
          DataInputStream is = new DataInputStream(r_entity.getContent());
          is.readFully(result);
        }
  
      }
      
    }
    catch (Exception e)
    {
      Log.i("Exception While Connecting", "" + e.getMessage());
      e.printStackTrace();
    }
    httpclient.getConnectionManager().shutdown();
    
    boolean result = false;
    try {
      // Matches status lines such as "HTTP/1.1 200 OK". When the request failed, response is null
      // and the caught exception gives false.
      result = response.getStatusLine().toString().contains("200");
    } catch (Exception e) {
      result = false;
    }
    return result;
  }
  

}
