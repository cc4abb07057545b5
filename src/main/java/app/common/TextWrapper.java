/*
 * Wraps text into lines either by a fixed character cell width or by a Font's measured widths.
 * Both methods copy the text into a buffer with '|' between output lines, treating a '|' in the
 * input as a forced break, and count lines as they go. splitLines then cuts the buffer at each '|'
 * and trims the pieces. Words longer than a line are broken across lines.
 */
package app.common;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
  
  public static final String[] wrapByChars(String textToWrap, int wrapWidth,
                                           int cellWidth) {
    StringBuffer outText = new StringBuffer();
    
    int len = textToWrap.length();
    // cellWidth must be nonzero; wrapWidth 60 and cellWidth 6 give 10 characters per line.
    int maxCharsPerLine = wrapWidth / cellWidth;
    int numParas = 1;
    
    // Text that fits is copied unchanged; only its own '|' breaks add lines.
    if (len <= maxCharsPerLine) {
      for (int i = 0; i < textToWrap.length(); ++i) {
        if (textToWrap.charAt(i) == '|') {
          ++numParas;
        }
      }
      outText.append(textToWrap);
    }
    else {
      
    // next, wrap the text as in wrapByWidth()

    int lineCharCount = 0;
    int wordStart = 0;

    for (int pos = 0; pos < len; ++pos) {
      // A word ends at a space, a '|', or the last character; at the last character lineBreakPos
      // becomes len so that character stays in the word.
      if ((textToWrap.charAt(pos) == ' ') || (pos == len-1) ||
          (textToWrap.charAt(pos) == '|')) {
        int lineBreakPos = pos;
        if (pos == len-1)
          lineBreakPos = len;
        
        // if we have 0 characters, skip
        
        int wordCharCount = lineBreakPos - wordStart;
        
        if (wordCharCount != 0) {
          // split word if it's too long to fit on a single line
          if (wordCharCount > maxCharsPerLine) {
            int splitPos = wordStart;
            // A nearly empty line is topped up first: with 10 per line, 3 used and a 15-character
            // word, 7 characters go here and the other 8 start a new line.
            if (lineCharCount < maxCharsPerLine / 2) {
              // fill up the rest of the current line first
              int splitEnd = splitPos + maxCharsPerLine - lineCharCount;
              outText.append(textToWrap.substring(splitPos, splitEnd));
              splitPos = splitEnd;
            }
            while (splitPos < lineBreakPos) {
              int splitEnd = splitPos + maxCharsPerLine;
              if (splitEnd > lineBreakPos) {
                splitEnd = lineBreakPos;
              }
              
              // each remaining piece starts on a new line
              
              if (splitPos != 0) {
                outText.append('|');
              }
              outText.append(textToWrap.substring(splitPos, splitEnd));
              
              lineCharCount = splitEnd - splitPos;
              splitPos = splitEnd;
              
              ++numParas;
            }
          }
          else {
            // if we need room for the word, then wrap
            
            if ((lineCharCount + wordCharCount) > maxCharsPerLine) {
              
              // Move the word to a new line, but write no '|' when the word begins the text, so
              // the output does not start with a separator.
              if (wordStart != 0) {
                outText.append('|');
              }
              
              outText.append(textToWrap.substring(wordStart, lineBreakPos));
              
              lineCharCount = wordCharCount;
              
              ++numParas;
            }
            else {
              // otherwise, just append the word
              
              outText.append(textToWrap.substring(wordStart, lineBreakPos));
              
              lineCharCount += wordCharCount;
            }
          }
        }
        
        /*
         * Determine how much to increment the counts by
         */
        if (textToWrap.charAt(pos) == '|') {
          // An input '|' ends the line whatever its length.
          outText.append('|');
          ++numParas;
          lineCharCount = 0;
        }
        else if ((lineBreakPos < len-1) && (lineCharCount != 0) && 
                 (lineCharCount <= (maxCharsPerLine-1))) {
          // A space follows a word only when more text remains and the line still has room; 'hello
          // big world' at 10 per line becomes 'hello big ' then '|world'.
          outText.append(" ");
          ++lineCharCount;
        }
        
        wordStart = pos + 1;
      }
    }
    }
    // splitLines sizes its array from numParas, so each '|' written above is matched by one
    // increment.
    return splitLines(outText, numParas);
  }
  
  public static final String[] wrapByWidth(String textToWrap, int wrapWidth,
                                           Font font) {
    
    StringBuffer outText = new StringBuffer();
    int len = textToWrap.length();
    int numParas = 1;
    
    if (font.stringWidth(textToWrap) <= wrapWidth) {
      for (int i = 0; i < textToWrap.length(); ++i) {
        if (textToWrap.charAt(i) == '|') {
          ++numParas;
        }
      }
      outText.append(textToWrap);
    }
    else {
    
    // next, wrap the text word by word

    int lineWidth = 0;
    int wordStart = 0;

    for (int pos = 0; pos < len; ++pos) {
      if ((textToWrap.charAt(pos) == ' ') || (pos == len-1) ||
          (textToWrap.charAt(pos) == '|')) {
        int lineBreakPos = pos;
        if (pos == len-1)
          lineBreakPos = len;
        
        // if we have 0 characters, skip
        
        int wordWidth = font.substringWidth(textToWrap,
                                                wordStart,
                                                lineBreakPos - wordStart);
        
        if (wordWidth != 0) {
          // split word if it's too long to fit on a single line
          if (wordWidth > wrapWidth) {
            int splitPos = wordStart;
            // Fill the current line first: grow the prefix until it overflows, then step back one
            // character to the longest prefix that fits.
            if (lineWidth < wrapWidth / 2) {
              // determine how many characters will be split off
              int splitEnd = wordStart;
              while (lineWidth + font.substringWidth(textToWrap, wordStart, splitEnd - wordStart) <= wrapWidth)
                ++splitEnd;
              --splitEnd;
              outText.append(textToWrap.substring(wordStart, splitEnd));
              splitPos = splitEnd;
            }
            while (splitPos < lineBreakPos) {
              int splitEnd = splitPos;
              // Each piece takes at least one character, so even a glyph wider than wrapWidth
              // moves the loop forward.
              while ((splitEnd < lineBreakPos) && ((splitEnd == splitPos)
                     || (font.substringWidth(textToWrap, splitPos, splitEnd + 1 - splitPos) <= wrapWidth)))
                ++splitEnd;
              
              // each remaining piece starts on a new line
              
              if (splitPos != 0) {
                outText.append('|');
              }
              outText.append(textToWrap.substring(splitPos, splitEnd));
              
              // lineWidth becomes the measured width of the last piece, so following words
              // continue after it.
              lineWidth = font.substringWidth(textToWrap, splitPos, splitEnd - splitPos);
              splitPos = splitEnd;
              ++numParas;
            }
          }
          else {
            // if we need room for the word, then wrap
            
            if (lineWidth + wordWidth > wrapWidth) {
              
              if (wordStart != 0) {
                outText.append('|');
              }
              
              outText.append(textToWrap.substring(wordStart, lineBreakPos));
              
              lineWidth = wordWidth;
              
              ++numParas;
            }
            else {
              // otherwise, just append the word
              
              outText.append(textToWrap.substring(wordStart, lineBreakPos));
              
              lineWidth += wordWidth;
            }
          }
        }
        
        /*
         * Determine how much to increment the counts by
         */
        if (textToWrap.charAt(pos) == '|') {
          outText.append('|');
          ++numParas;
          lineWidth = 0;
        }
        else if ((lineBreakPos < len-1) && (lineWidth != 0) && 
                 (lineWidth <= (wrapWidth-font.stringWidth(" ")))) {
          outText.append(" ");
          lineWidth += font.stringWidth(" ");
        }
        
        wordStart = pos + 1;
      }
    }
    }
    return splitLines(outText, numParas);
  }
  
  /**
   * numLines must be one more than the '|' count. Empty text leaves the single slot null, and a
   * trailing '|' leaves the last slot null.
   */
  private static final String[] splitLines(StringBuffer text, int numLines) {
    int curLine = 0;
    int curPos = 0;
    String[] retLines = new String[numLines];

    int textLen = text.length();
    
    for (int i = 0; i < textLen; ++i) {
      if (text.charAt(i) == '|') {
        retLines[curLine] = 
          text.toString().substring(curPos, i).trim();
        ++curLine;
        curPos = i+1;
      }
      else if (i == textLen-1) {
        retLines[curLine] = 
          text.toString().substring(curPos, i+1).trim();
      }
    }
    return retLines;
  }
}
