/*
 * Renders text from bitmap font strips. Each font is built from a grayscale glyph image plus
 * per-glyph advance tables, read either from bundled resources (source 0) or from a stored
 * custom-font record (source 1). The constructor reduces every image pixel to a 3-bit shade index
 * and lays the glyphs out left to right in rows that wrap at the image width. loadFonts fills two
 * static slots for even and odd styles, and getFont picks a font by style. Before drawing,
 * setColor must select or build a color slot; drawChar then colorizes one glyph row per color on
 * first use and caches it as an image, while the width methods sum advances plus letter spacing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * Scratch ARGB buffer shared by every font. setColor regrows it whenever a font's imageWidth
    * times glyphHeight exceeds its length, and drawChar fills it before each row image is created.
    */
   public static int[] rowBuffer;

   /**
    * Code-point table for slot 1 fonts, shared statically and filled only by the slot 1 even-style
    * constructor; a glyph's index is its position in this table. Null means slot 1 uses the fixed
    * mapping in charIndex.
    */
   public static int[] charCodes;

   public static final String[] resourceNames = new String[]{"F_b.ftb", "F_r.ftb", "F_b.png", "F_r.png", "cp.map", "cp.txt"};

   /**
    * Index 0 holds the font built from bundled resources and index 1 the one from the custom
    * record; evenStyleFonts are built with firstVariant false, oddStyleFonts with true.
    */
   public static final BitmapFont[] evenStyleFonts = new BitmapFont[2];

   public static final BitmapFont[] oddStyleFonts = new BitmapFont[2];

   public int imageWidth;

   public int glyphHeight;

   public int lineHeight;

   /**
    * Number of color slots in pages; setColor needs it above zero, since its round-robin step
    * takes a modulo by it.
    */
   public int pageCount;

   /**
    * Color slots. Each CachedImage keeps the color it was built for in its height field, its 8
    * ARGB shades in pixels, and one image per glyph row in frames, built on first use.
    */
   public CachedImage[] pages;

   public CachedImage currentPage;

   /**
    * Slot last filled by setColor, advanced round-robin to choose the next slot to overwrite; a
    * match found by the search does not move it.
    */
   public int currentPageIndex;

   /**
    * Alpha value for each of the 8 shade indices, from 0 (transparent) to 255.
    */
   public int[] palette;

   public byte[] glyphAdvances;

   public int[] glyphX;

   /**
    * Row of the image strip that holds each glyph, used as the index into a color slot's frames.
    */
   public int[] glyphPageIndex;

   public int letterSpacing;

   public int glyphCount;

   public boolean extendedCharset;

   /**
    * Shade index 0 to 7 for every pixel of the glyph image in row-major order, so glyph row r
    * starts at r times imageWidth times glyphHeight.
    */
   public byte[] pixelIndices;

   /**
    * Makes currentPage a color slot whose cached rows are drawn in rgb. It keeps the current slot
    * if it already matches, else reuses any slot with the same color, else overwrites the next
    * slot in turn and drops its cached row images. For example, with pageCount 4 and
    * currentPageIndex 3, slot 0 is overwritten. Each shade gets the low 24 bits of rgb with the
    * palette alpha, so rgb 0xFF0000 and palette[7] of 255 give 0xFFFF0000.
    */
   public final void setColor(int rgb) {
      if(this.currentPage == null || this.currentPage.frames == null || this.currentPage.height != rgb) {
         for(int index = 0; index < this.pageCount; index++) {
            if(rgb == this.pages[index].height && this.pages[index].frames != null) {
               this.currentPage = this.pages[index];
               return;
            }
         }

         this.currentPageIndex = (1 + this.currentPageIndex) % this.pageCount;
         this.currentPage = this.pages[this.currentPageIndex];
         // frames has lineHeight entries and is indexed by glyph row, so every row is rebuilt in
         // the new color when it is next drawn.
         this.currentPage.frames = new Image[this.lineHeight];
         if(rowBuffer == null || rowBuffer.length < this.imageWidth * this.glyphHeight) {
            rowBuffer = new int[this.imageWidth * this.glyphHeight];
         }

         this.currentPage.height = rgb;
         this.currentPage.pixels = new int[8];

         for(int shade = 0; shade < 8; shade++) {
            this.currentPage.pixels[shade] = rgb & 16777215 | this.palette[shade] << 24;
         }

      }
   }

   /**
    * Draws one character at x,y and returns the pen advance. Glyph 0 is never drawn but still
    * advances, and an index past the advance table falls back to glyph 120. setColor must have set
    * currentPage first. The whole row holding the glyph is colorized on first use, and the glyph's
    * slice, glyphAdvances wide and glyphHeight tall, is copied from it.
    */
   public final int drawChar(Graphics graphics, int ch, int x, int y) {
      int glyph = this.charIndex(ch);
      if(glyph != 0) {
         if(glyph >= this.glyphAdvances.length) {
            glyph = 120;
         }

         int row = this.glyphPageIndex[glyph];
         if(this.currentPage.frames[row] == null) {
            int rowSize = this.glyphHeight * this.imageWidth;
            int rowStart = row * rowSize;

            // Colorize the whole glyph row once and cache it for this color
            for(int pixel = 0; pixel < rowSize; pixel++) {
               rowBuffer[pixel] = this.currentPage.pixels[this.pixelIndices[pixel + rowStart]];
            }

            // The alpha flag keeps the palette alpha, so hidden shades stay transparent.
            this.currentPage.frames[row] = ImageUtils.createRgbImage(rowBuffer, this.imageWidth, this.glyphHeight, true);
         }

         graphics.drawRegion(this.currentPage.frames[row], this.glyphX[glyph], 0, this.glyphAdvances[glyph], this.glyphHeight, 0, x, y, 0);
      }

      return this.glyphAdvances[glyph] + this.letterSpacing;
   }

   /**
    * Sums advance plus letterSpacing for each character, with the same fallback to glyph 120 as
    * drawChar, so it matches the total x movement of drawing the string. The constructor reduced
    * glyph 0 by letterSpacing, so it adds back exactly its stored width: an advance of 4 with
    * spacing 1 is stored as 3 and counts as 4.
    */
   public final int stringWidth(String text) {
      int width = 0;
      int length = text.length();

      for(int index = 0; index < length; index++) {
         int glyph;
         if((glyph = this.charIndex(text.charAt(index))) >= this.glyphAdvances.length) {
            glyph = 120;
         }

         width = width + this.glyphAdvances[glyph] + this.letterSpacing;
      }

      return width;
   }

   public final int charWidth(int ch) {
      int glyph;
      if((glyph = this.charIndex(ch)) >= this.glyphAdvances.length) {
         glyph = 120;
      }

      return this.glyphAdvances[glyph] + this.letterSpacing;
   }

   /**
    * Loads one font variant. Source 0 reads the bundled data resource and skin images; any other
    * source reads the stored fnt record. firstVariant chooses the first table set and image, used
    * by odd styles; otherwise the second set is used, for even styles. On failure the object is
    * left partly built and reports through Core's slot flags, which loadFonts checks.
    */
   private BitmapFont(int source, boolean firstVariant) {
      DataInputStream stream = null;
      Image image = null;

      try {
         byte firstLineHeight;
         byte secondLineHeight;
         byte firstPageCount;
         byte secondPageCount;
         byte firstSpacing;
         byte secondSpacing;
         byte firstGlyphHeight;
         byte secondGlyphHeight;
         byte[] firstAdvances;
         byte[] secondAdvances;
         if(source == 0) {
            stream = Core.openDataResource(0);
            // A non-negative first byte selects the extended table with Cyrillic glyphs, 299
            // entries and line height 14; a negative one gives 225 entries and line height 10.
            this.extendedCharset = stream.readByte() >= 0;
            if(this.extendedCharset) {
               this.glyphCount = 299;
               firstLineHeight = 14;
            } else {
               this.glyphCount = 225;
               firstLineHeight = 10;
            }

            secondLineHeight = firstLineHeight;
            firstPageCount = 4;
            secondPageCount = 7;
            secondAdvances = new byte[this.glyphCount];
            firstAdvances = new byte[this.glyphCount];
            int advance = 0;
            secondGlyphHeight = stream.readByte();

            // Advances are stored as running deltas
            for(int index = 0; index < this.glyphCount; index++) {
               // Deltas 5, -1 and 0 give advances 5, 4 and 4.
               advance += stream.readByte();
               secondAdvances[index] = (byte)advance;
            }

            firstGlyphHeight = stream.readByte();

            for(int index = 0; index < this.glyphCount; index++) {
               // First-variant advances are per-glyph offsets from the second set, not running
               // sums: a second advance of 5 and a byte of 1 give 6.
               firstAdvances[index] = (byte)(secondAdvances[index] + stream.readByte());
            }

            firstSpacing = 0;
            secondSpacing = 0;
         } else {
            // Without the record only slot 1 is flagged, and the object is returned with no
            // tables, which loadFonts discards.
            if(!Core.hasRecord("fnt")) {
               Core.fontSlot1Failed = true;
               return;
            }

            stream = new DataInputStream(new ByteArrayInputStream(Core.readCustomFontData("fnt")));
            // This int is read and ignored. The record holds two headers of the same layout, then
            // two length-prefixed images.
            stream.readInt();
            this.glyphCount = (short)(0xff & stream.readByte());
            // A first byte up to 127 is the high byte of a two-byte count
            if(this.glyphCount <= 127) {
               // Bytes 0x01 and 0x2C give 300, while a first byte of 200 stands alone as 200.
               this.glyphCount = 0xff00 & this.glyphCount << 8 | (short)(0xff & stream.readByte());
            }

            firstLineHeight = stream.readByte();
            firstGlyphHeight = stream.readByte();
            firstSpacing = stream.readByte();
            firstPageCount = stream.readByte();
            firstAdvances = new byte[this.glyphCount];

            for(int index = 0; index < this.glyphCount; index++) {
               firstAdvances[index] = stream.readByte();
            }

            stream.readInt();
            this.glyphCount = (short)(0xff & stream.readByte());
            if(this.glyphCount <= 127) {
               this.glyphCount = 0xff00 & this.glyphCount << 8 | (short)(0xff & stream.readByte());
            }

            secondLineHeight = stream.readByte();
            secondGlyphHeight = stream.readByte();
            secondSpacing = stream.readByte();
            secondPageCount = stream.readByte();
            secondAdvances = new byte[this.glyphCount];

            for(int index = 0; index < this.glyphCount; index++) {
               secondAdvances[index] = stream.readByte();
            }
         }

         if(firstVariant) {
            if(source == 0) {
               image = Core.skinImage(4);
            } else {
               // The first image follows right after the second header's advances.
               byte[] data = new byte[stream.readInt()];
               stream.read(data);
               image = ImageUtils.decodeImageBasic(data, 0, data.length);
            }

            this.glyphAdvances = firstAdvances;
            this.letterSpacing = firstSpacing;
            this.glyphHeight = firstGlyphHeight;
            this.pageCount = firstPageCount;
            this.lineHeight = firstLineHeight;
         } else {
            if(source == 0) {
               image = Core.skinImage(5);
            } else {
               // Skips the first image's bytes to reach the second.
               stream.skip(stream.readInt());
               byte[] data = new byte[stream.readInt()];
               stream.read(data);
               image = ImageUtils.decodeImageBasic(data, 0, data.length);
               int tableSize;
               // The code table is optional; reaching the end of the stream here counts as size
               // zero and leaves charCodes null.
               try {
                  tableSize = stream.readInt();
               } catch (Exception e) {
                  tableSize = 0;
               }

               if(tableSize > 0) {
                  // tableSize is in bytes, two per code, so 20 bytes give 10 codes.
                  charCodes = new int[tableSize >> 1];

                  for(int index = 0; index < charCodes.length; index++) {
                     charCodes[index] = stream.readShort();
                  }
               } else {
                  charCodes = null;
               }
            }

            this.glyphAdvances = secondAdvances;
            this.letterSpacing = secondSpacing;
            this.glyphHeight = secondGlyphHeight;
            this.pageCount = secondPageCount;
            this.lineHeight = secondLineHeight;
         }
      } catch (Exception e) {
         // Any read error, even in the custom record, flags both slots, so loadFonts clears slot 0
         // too.
         Core.fontSlot0Failed = true;
         Core.fontSlot1Failed = true;
      } finally {
         Core.closeQuietly(stream);
      }

      // pages and the glyph tables stay null in this case.
      if(image == null) {
         Core.fontSlot0Failed = true;
         Core.fontSlot1Failed = true;
         return;
      }

      this.imageWidth = image.getWidth();
      int height = image.getHeight();
      this.pages = new CachedImage[this.pageCount];

      for(int index = 0; index < this.pageCount; index++) {
         this.pages[index] = new CachedImage();
      }

      this.currentPageIndex = 0;
      int[] rgbData = new int[height * this.imageWidth];
      image.getRGB(rgbData, 0, this.imageWidth, 0, 0, this.imageWidth, height);
      this.pixelIndices = new byte[height * this.imageWidth];
      this.palette = new int[8];
      int length = rgbData.length;

      // Reduce each pixel to one of 8 shades and remember its alpha
      for(int index = 0; index < length; index++) {
         // The index comes from the top three bits of the low byte, inverted: a low byte of 0
         // gives shade 7, 200 gives 7 - 6 = 1, and 224 or more gives 0.
         this.pixelIndices[index] = (byte)(7 - ((0xff & rgbData[index]) >> 5));
         // Alpha is 255 minus that byte, and the last pixel of each shade sets it, so a low byte
         // of 200 gives 55.
         this.palette[this.pixelIndices[index]] = 255 - (0xff & rgbData[index]);
      }

      // Shade 0 is always transparent, even when Core.alphaShades is set.
      this.palette[0] = 0;
      if(!Core.alphaShades) {
         // Without Core.alphaShades, alpha is made all-or-nothing: shades 0 to 2 are hidden and 3 to 7 are
         // opaque.
         for(int index = 0; index < this.palette.length; index++) {
            this.palette[index] = index >= 3?255:0;
         }
      }

      this.glyphX = new int[this.glyphCount];
      this.glyphPageIndex = new int[this.glyphCount];
      int x = 0;
      byte row = 0;

      for(int index = 0; index < this.glyphCount; index++) {
         // A glyph that would reach the image's right edge starts a new row at x 0: with
         // imageWidth 100, x 95 and advance 5, it wraps because 100 >= 100.
         if(x + this.glyphAdvances[index] >= this.imageWidth) {
            x = 0;
            ++row;
         }

         this.glyphX[index] = x;
         this.glyphPageIndex[index] = row;
         x += this.glyphAdvances[index];
      }

      // Offsets the letterSpacing that drawChar and the width methods add to every glyph, so glyph
      // 0 advances by its stored width.
      this.glyphAdvances[0] -= this.letterSpacing;
   }

   /**
    * Odd styles use oddStyleFonts. Styles below 6 use slot 1, which is null after a failed load.
    */
   public static BitmapFont getFont(int style) {
      boolean odd = (style & 1) != 0;
      return odd?(style < 6?oddStyleFonts[1]:oddStyleFonts[0]):(style < 6?evenStyleFonts[1]:evenStyleFonts[0]);
   }

   /**
    * Builds whichever of the four fonts are still null, then clears any slot whose flags report a
    * failure. A Throwable, such as running out of memory, frees memory, blocks all later loading
    * and drops the custom record data; both slots are then cleared below.
    */
   public static void loadFonts() {
      try {
         // Once Core.bitmapFontsFailed is set, no font is loaded again.
         if(!Core.bitmapFontsFailed) {
            if(evenStyleFonts[0] == null) {
               evenStyleFonts[0] = new BitmapFont(0, false);
            }

            if(oddStyleFonts[0] == null) {
               oddStyleFonts[0] = new BitmapFont(0, true);
            }

            // Slot 1 is built only while Core.fontSlot1State is not -1. Its even-style font is built first, and
            // that font fills charCodes.
            if(Core.fontSlot1State != -1 && evenStyleFonts[1] == null) {
               evenStyleFonts[1] = new BitmapFont(1, false);
            }

            if(Core.fontSlot1State != -1 && oddStyleFonts[1] == null) {
               oddStyleFonts[1] = new BitmapFont(1, true);
            }
         }
      } catch (Throwable e) {
         System.gc();
         Core.bitmapFontsFailed = true;
         Core.customFontData = null;
      }

      if(Core.fontSlot0Failed || Core.bitmapFontsFailed) {
         // Resetting the flag lets a later call retry slot 0, unless bitmapFontsFailed stays set.
         Core.fontSlot0Failed = false;
         evenStyleFonts[0] = null;
         oddStyleFonts[0] = null;
      }

      // Slot 1 is all-or-nothing. If either font is missing, both are dropped, and setting Core.fontSlot1State
      // to -1 stops later attempts.
      if(Core.fontSlot1Failed || Core.bitmapFontsFailed || evenStyleFonts[1] == null || oddStyleFonts[1] == null) {
         Core.fontSlot1Failed = false;
         evenStyleFonts[1] = null;
         oddStyleFonts[1] = null;
         charCodes = null;
         Core.fontSlot1State = -1;
      }

   }

   /**
    * Maps a character code to a glyph index, which can exceed the advance table; callers clamp
    * such indices to 120. Slot 0 fonts map 32 to 255 directly, so 'A' (65) is glyph 33. Slot 1
    * fonts search charCodes when it is present, otherwise use a fixed table with printable ASCII
    * at ch - 32 and Cyrillic 1040 to 1103 at ch - 880, so 1040 becomes 160. Unknown codes give 95
    * in slot 1.
    */
   private int charIndex(int ch) {
      if(this == evenStyleFonts[0] || this == oddStyleFonts[0]) {
         if(ch < 32 || ch > 255) {
            // In the extended set, Cyrillic 1040 to 1103 lands on glyphs 224 to 287, after the 224
            // glyphs for codes 32 to 255.
            if(ch >= 1040 && ch <= 1103 && this.extendedCharset) {
               return ch - 816;
            }

            if(this.extendedCharset) {
               switch(ch) {
               case 1025:
                  return 288;
               case 1030:
                  return 296;
               case 1031:
                  return 290;
               case 1038:
                  return 292;
               case 1105:
                  return 289;
               case 1110:
                  return 297;
               case 1111:
                  return 291;
               case 1118:
                  return 293;
               case 1168:
                  return 294;
               case 1169:
                  return 295;
               }
            }

            switch(ch) {
            case 8211:
               return 118;
            case 8212:
               return 119;
            case 8216:
               return 113;
            case 8217:
               return 114;
            case 8220:
               return 115;
            case 8221:
               return 116;
            case 8222:
               return 105;
            case 8224:
               return 103;
            case 8226:
               return 117;
            case 8230:
               return 101;
            case 8240:
               return 104;
            case 8364:
               return 102;
            case 8482:
               return 106;
            default:
               // Unmapped codes use the last glyph: 298 in the extended set, 224 otherwise.
               return this.glyphCount - 1;
            }
         }

         return ch - 32;
      } else if(charCodes != null) {
         int index = charCodes.length;

         // Searches from the end, so a code listed twice resolves to its higher index.
         while(true) {
            --index;
            if(index < 0) {
               return 95;
            }

            if(charCodes[index] == ch) {
               return index;
            }
         }
      } else if(ch >= 32 && ch <= 126) {
         return ch - 32;
      } else if(ch >= 1040 && ch <= 1103) {
         return ch - 880;
      } else {
         switch(ch) {
         case 134:
         case 8224:
            return 102;
         case 135:
         case 8225:
            return 103;
         case 160:
            return 128;
         case 164:
            return 132;
         case 166:
            return 134;
         case 167:
            return 135;
         case 169:
            return 137;
         case 171:
            return 139;
         case 172:
            return 140;
         case 173:
            return 141;
         case 174:
            return 142;
         case 176:
            return 144;
         case 177:
            return 145;
         case 181:
            return 149;
         case 182:
            return 150;
         case 183:
            return 151;
         case 187:
            return 155;
         case 1025:
            return 136;
         case 1026:
            return 96;
         case 1027:
            return 97;
         case 1028:
            return 138;
         case 1029:
            return 157;
         case 1030:
            return 146;
         case 1031:
            return 143;
         case 1032:
            return 131;
         case 1033:
            return 106;
         case 1034:
            return 108;
         case 1035:
            return 110;
         case 1036:
            return 109;
         case 1038:
            return 129;
         case 1039:
            return 111;
         case 1105:
            return 152;
         case 1106:
            return 112;
         case 1107:
            return 99;
         case 1108:
            return 154;
         case 1109:
            return 158;
         case 1110:
            return 147;
         case 1111:
            return 159;
         case 1112:
            return 156;
         case 1113:
            return 122;
         case 1114:
            return 124;
         case 1115:
            return 126;
         case 1116:
            return 125;
         case 1118:
            return 130;
         case 1119:
            return 127;
         case 1168:
            return 133;
         case 1169:
            return 148;
         case 8211:
            return 118;
         case 8212:
            return 119;
         case 8216:
            return 113;
         case 8217:
            return 114;
         case 8218:
            return 98;
         case 8220:
            return 115;
         case 8221:
            return 116;
         case 8222:
            return 100;
         case 8226:
            return 117;
         case 8230:
            return 101;
         case 8240:
            return 105;
         case 8249:
            return 107;
         case 8250:
            return 123;
         case 8364:
            return 104;
         case 8470:
            return 153;
         case 8482:
            return 121;
         default:
            return 95;
         }
      }
   }

   public static int getHeight(int style) {
      // Reports glyphHeight, not lineHeight, as the font height.
      return getFont(style).glyphHeight;
   }

   public static int getCharWidth(int style, int ch) {
      return getFont(style).charWidth(ch);
   }

   /**
    * Gives the same sum as stringWidth over the chars from offset up to offset + length; a length
    * of zero or less gives 0.
    */
   public final int charsWidth(char[] chars, int offset, int length) {
      int width = 0;

      for(int end = offset + length; offset < end; ++offset) {
         int glyph;
         if((glyph = this.charIndex(chars[offset])) >= this.glyphAdvances.length) {
            glyph = 120;
         }

         width = width + this.glyphAdvances[glyph] + this.letterSpacing;
      }

      return width;
   }
}
