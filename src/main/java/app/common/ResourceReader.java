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
    stream = this.getClass().getResourceAsStream(resourcePath);
  }
  
  public final String readNext() {
    if ((index < 0) || (resourcePath == null) || (stream == null))
      return null;
    
    String data = readEntry(index, stream);
    ++index;
    return data;
  }
  
  private static byte[] readSequence(int ch, InputStream str) {
    byte[] ret = null;
    ByteArrayOutputStream bst = new ByteArrayOutputStream();
    try {
      int i = ch;
      if (i != -1) {
        // handle unicode, if so
        bst.write(i);
        if ((((byte)i) & 0x80) != 0) {
          for (int j = 1; j < 6; ++j) {
            if ((((byte)i << j) & 0x80) == 0)
              break;
            bst.write(str.read());
          }
        }
        
        ret = bst.toByteArray();
      }
    }
    catch (Exception e) { }
    return ret;
  }
 
  private final String readEntry(int index, InputStream str) {
    if ((index < 0) || (str == null))
      return null;
    
    String ret = null;
    try {
      // read up to the requested entry
      
      ByteArrayOutputStream bst = new ByteArrayOutputStream();
      
      int lastInt = -2;
      boolean found = false;
      while ((lastInt != -1) && (!found))  {
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '{'))) {
          lastInt = str.read();
        }
        
        StringBuffer buf = new StringBuffer();
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '}'))) {
          lastInt = str.read();
          if ((lastInt != -1) &&
              ((((byte)lastInt & 0x80) != 0) ||
               ((char)lastInt != '}'))) {
            buf.append((char)lastInt);
          }
        }
        
        Integer parsedInt = Integer.valueOf(buf.toString());
        
        if (parsedInt.intValue() == index)
          found = true;
        
        // read to next record, if needed
        
        if (!found) {
          while ((lastInt != -1) &&
                 ((((byte)lastInt & 0x80) != 0) ||
                   ((char)lastInt != '{'))) {
            lastInt = str.read();
          }
          while ((lastInt != -1) &&
                 ((((byte)lastInt & 0x80) != 0) ||
                   ((char)lastInt != '}'))) {
            lastInt = str.read();
          }
        }
      }
      
      // if we found it, return the rest of this record
      
      if (found) {
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '{'))) {
          lastInt = str.read();
        }
        
        while ((lastInt != -1) &&
               ((((byte)lastInt & 0x80) != 0) ||
                ((char)lastInt != '}'))) {
          lastInt = str.read();
          if (lastInt != -1) {
            if ((((byte)lastInt & 0x80) != 0)) {
              bst.write(readSequence(lastInt, str));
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
