/*
 * Reads string values from a resource laid out as {key}{value} record pairs, each key a decimal
 * number. open positions a fresh stream and readNext asks for keys 0, 1, 2 in turn. The stream
 * only moves forward, so each lookup scans on from where the last one stopped; records must appear
 * in ascending key order, and a skipped record is not found later. Values are decoded as UTF-8.
 */
package app.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceReader
{
  private String resourcePath = null;
  private int index = 0;
  
  private InputStream stream = null;
  
  public final void open(String path, int numEntries) {
    if (path == null)
      return;
    resourcePath = path; index = 0;
    if (stream != null) {
      try { stream.close(); } catch(Exception e) { }
      stream = null;
    }
    // getResourceAsStream returns null when the resource is missing, and readNext then returns
    // null.
    stream = this.getClass().getResourceAsStream(resourcePath);
  }
  
  public final String readNext() {
    if ((index < 0) || (resourcePath == null) || (stream == null))
      return null;
    
    String data = readEntry(index, stream);
    ++index;
    return data;
  }
  
  /**
   * Collects one UTF-8 character: the lead byte, then one more byte per set bit after its top bit;
   * lead 0xE2 has two such bits, giving three bytes.
   */
  private static byte[] readSequence(int ch, InputStream in) {
    byte[] ret = null;
    ByteArrayOutputStream bst = new ByteArrayOutputStream();
    try {
      if (ch != -1) {
        // handle unicode, if so
        bst.write(ch);
        if ((((byte)ch) & 0x80) != 0) {
          for (int j = 1; j < 6; ++j) {
            if ((((byte)ch << j) & 0x80) == 0)
              break;
            bst.write(in.read());
          }
        }
        
        ret = bst.toByteArray();
      }
    }
    catch (Exception e) { }
    return ret;
  }
 
  private final String readEntry(int index, InputStream in) {
    if ((index < 0) || (in == null))
      return null;
    
    String ret = null;
    try {
      // read up to the requested entry
      
      ByteArrayOutputStream bst = new ByteArrayOutputStream();
      
      // -2 is neither -1 nor '{', so the first scan always reads.
      int lastInt = -2;
      boolean found = false;
      while ((lastInt != -1) && (!found))  {
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '{'))) {
          lastInt = in.read();
        }
        
        StringBuffer buf = new StringBuffer();
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '}'))) {
          lastInt = in.read();
          if ((lastInt != -1) &&
              ((((byte)lastInt & 0x80) != 0) ||
               ((char)lastInt != '}'))) {
            buf.append((char)lastInt);
          }
        }
        
        // A non-numeric or empty key, including the empty one read at end of stream, throws here
        // and the catch returns null.
        Integer parsedInt = Integer.valueOf(buf.toString());
        
        if (parsedInt.intValue() == index)
          found = true;
        
        // read to next record, if needed
        
        if (!found) {
          // Skip the value record belonging to the unmatched key.
          while ((lastInt != -1) &&
                 ((((byte)lastInt & 0x80) != 0) ||
                   ((char)lastInt != '{'))) {
            lastInt = in.read();
          }
          while ((lastInt != -1) &&
                 ((((byte)lastInt & 0x80) != 0) ||
                   ((char)lastInt != '}'))) {
            lastInt = in.read();
          }
        }
      }
      
      // if we found it, return the rest of this record
      
      if (found) {
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '{'))) {
          lastInt = in.read();
        }
        
        // The value ends at the first '}', so a value cannot contain one; bytes with the top bit
        // set are copied as whole UTF-8 sequences.
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '}'))) {
          lastInt = in.read();
          if (lastInt != -1) {
            if ((((byte)lastInt & 0x80) != 0)) {
              bst.write(readSequence(lastInt, in));
            }
            else {
              if ((char)lastInt != '}') {
                bst.write(lastInt);
              }
            }
          }
        }
        
        ret = new String(bst.toByteArray(), "UTF-8");
      }
    }
    catch (Exception e) { }
    return ret;
  }
}
