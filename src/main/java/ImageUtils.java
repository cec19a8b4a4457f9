/*
 * Loads, decodes, scales and caches MIDP images, and draws the program's interface pieces onto a
 * Graphics: translucent panels, rounded boxes, bevels, tabs, progress bars, shadows and text.
 * Image bytes from files, resources or arrays pass through loadImageWithFallback or
 * decodeImageFull, then resizePixels and createRgbImage, and decodeImage adds an identity-keyed
 * cache and icon sizing on top. Drawing methods take colors from the shared palette array and
 * reuse static tiles, corners and edge images built on first need, rebuilding the tile only when
 * the requested color changes. Clipping goes through pushClip and popClip, which share Core's clip
 * fields and stack and must be called in pairs. warmUpImages times scaling and blitting and may
 * switch visual effects off in Core.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtils
{

    /**
     * Alpha of the color the shared tile and corners were last built for in drawPanel; drawPanel
     * rebuilds them whenever this or cachedColor differs from the request.
     */
    public static int cachedAlpha;
    /**
     * decodeImage's cache, keyed by the byte array passed in; null until first use, or after
     * clearCache while caching is off.
     */
    public static TripleSlotTable imageCache;
    /**
     * Shadow pieces built once by drawShadow from small painted sources.
     */
    public static Image shadowHorizontal;
    /**
     * Colors by index for all drawing here; this class only reads the entries.
     */
    public static final int[] palette = new int[113];
    /**
     * Full ARGB color held in tilePixels and tileImage.
     */
    public static int cachedColor;
    public static Image shadowVertical;
    public static int[] spareBuffer;
    /**
     * 8x8 image made from tilePixels, drawn when Core.useDrawRgb is off.
     */
    public static Image tileImage;
    public static int[] tilePixels = new int[64];
    /**
     * 5x5 image of cornerPixels, drawn with a different transform at each corner.
     */
    public static Image cornerImage;
    public static int[] patternPixels;
    /**
     * Edge pieces cut from skin image 2 by loadCornerImages; null until that has run.
     */
    public static Image cornerNW;
    public static int[] cornerPixels;
    public static Image cornerNE;
    public static int[] rotatedPixels;
    public static Image cornerSW;
    public static int[] flippedPixels;
    public static Image sideH;
    public static int[] mirroredPixels;
    public static Image sideV;

    /**
     * Draws sContent in a box whose left edge is iCenterX and whose top is y 0, and returns the
     * text width plus the 3-pixel pad. An outer rounded box in palette[46] is 3 pixels larger than
     * the label, an inner default-colored box sits one pixel in, and the text goes 3 pixels right
     * of iCenterX at y 2 in palette[46].
     */
    public static int     drawLabelBox(Graphics g, int iCenterX, int iY, String sContent)
    {
        byte bPad = 3;
        int iLabelW = bPad + Core.stringWidth(0, sContent, 0);
        int iFontH = Core.fontHeight(0, 0);
        int iLabelH;
        // A font height of 13 or 14 (below 15, but above it once the pad is added) becomes a label
        // height of 16, and other heights are kept; with height 14 the outer box is therefore 19
        // tall.
        if ( iFontH < 15 && iFontH + bPad > 15 ) {
            iLabelH = 16;
        } else {
            iLabelH = iFontH;
        }
        // The width gets the same rule: a width of 13 or 14 becomes 16.
        if ( iLabelW < 15 && iLabelW + bPad > 15 ) {
            iLabelW = 16;
        }
        drawRoundedBox(g, iCenterX, 0, iLabelW + bPad, iLabelH + bPad, palette[46], true);
        fillRectDefault(g, iCenterX + 1, 1, iLabelW + 1, iLabelH + 1, true);
        g.setColor(palette[46]);
        drawText(g, 0, sContent, iCenterX + bPad, 2, Graphics.TOP | Graphics.LEFT, 0);
        return iLabelW;
    }

    /**
     * Returns null instead of throwing when the platform cannot create a blank mutable image of
     * this size, for example when memory runs out; warmUpImages relies on this for its
     * screen-sized buffers.
     */
    private static Image  createImageSafe(int w, int h)
    {
        try
        {
            return Image.createImage(w, h);
        } catch (Throwable t)
        {
            return null;
        }
    }
    /**
     * Builds a small ARGB corner shadow in iColor, 3x3 when bSmall and 5x5 otherwise, filling only
     * the top-left triangle along its anti-diagonals and leaving every other pixel at 0, fully
     * transparent. The bands use darkened copies of iColor: soft darkened by 1 at alpha 122, mid
     * by 2 at alpha 147 and dark by 5 at alpha 204, while the outermost pixels use iColor itself
     * at alpha 204 or 255.
     */
    public static Image  createShadowImage(int iColor, boolean bSmall)
    {
        int iSize = ( bSmall ? 3 : 5);
        int[] pixels = new int[( iSize * iSize)];
        int iAlphaBig = 204;
        int iAlphaSmall = 147;
        int iSoftColor = makeColor(122, darkenColor(0, iColor, -1));
        int iDarkColor = makeColor(iAlphaBig, darkenColor(0, iColor, -5));
        int iMidColor = makeColor(iAlphaSmall, darkenColor(0, iColor, -2));
        if ( bSmall )
        {
            pixels[1] = iMidColor;
            pixels[2] = makeColor(iAlphaBig, iColor);
            pixels[( 0 + iSize)] = iSoftColor;
            pixels[( 1 + iSize)] = iDarkColor;
            pixels[0 + ( 2 * iSize)] = iMidColor;
        } else
        {
            pixels[2] = iMidColor;
            pixels[3] = makeColor(iAlphaBig, iColor);
            pixels[4] = makeColor(255, iColor);
            pixels[( 1 + iSize)] = iSoftColor;
            pixels[( 2 + iSize)] = iDarkColor;
            pixels[( 3 + iSize)] = iMidColor;
            pixels[0 + ( 2 * iSize)] = iMidColor;
            pixels[1 + ( 2 * iSize)] = iDarkColor;
            pixels[2 + ( 2 * iSize)] = iSoftColor;
            pixels[0 + ( 3 * iSize)] = makeColor(iAlphaBig, iColor);
            pixels[1 + ( 3 * iSize)] = iMidColor;
            pixels[0 + ( 4 * iSize)] = makeColor(255, iColor);
        }
        // Alpha processing is requested so the zero pixels stay see-through; the result can be
        // null.
        return createRgbImage(pixels, iSize, iSize, true);
    }

    /**
     * Opens the named resource through Core.openResource and lets the platform decode it; any
     * exception, including a missing resource, yields null.
     */
    public static Image  loadImage(String strResourceName)
    {
        try
        {
            return Image.createImage(Core.openResource(strResourceName));
        } catch (Exception exp)
        {
            return null;
        }
    }
    public static Image  loadImageWithFallback(String strPath, byte[] dataFallback)
    {
        Image img = null;
        InputStream in = null;
        FileConnection2 file = null;
        if ( strPath != null )
        {
            try
            {
                // The file is opened with mode 1; stream and connection are both closed in finally
                // whether or not decoding succeeds.
                file = (FileConnection2) FileManager.openFile(null, strPath, 1);
                in = file.openInputStream();
                img = Image.createImage(in);
            } catch (Throwable t)
            {
            } finally
            {
                Core.closeQuietly(in);
                Core.closeQuietly(file);
            }
        }
        if ((img == null ) && (!Core.skipResources) && (dataFallback == null))
        {
            try
            {
                // The loaded resource bytes replace dataFallback, so every later step works on
                // them.
                dataFallback = Resources.loadBytes(strPath);
                img = createImageFromBytes(dataFallback, 0, dataFallback.length);
            } catch (Throwable t)
            {
            }
        }
        if ( img == null)
        {
            try
            {
                img = decodeImageBasic(dataFallback, 0, dataFallback.length);
            } catch (Throwable t)
            {
            }
        }
        if ( img == null && strPath != null )
        {
            try
            {
                img = Image.createImage(Cp1251Text.concat2("file:///", strPath));
            } catch (Throwable t)
            {
            }
        }
        if ( img == null && dataFallback != null)
        {
            // decode at growing reduction steps until it fits or is no wider than the screen
            int iSize = 0;
            while (true)
            {
                ImageDecoder decoder;
                int iFullSize;
                try
                {
                    decoder = new ImageDecoder();
                    // A probe-only decode (last argument true) returns packed size information
                    // whose upper 16 bits give the full size compared with the screen width below;
                    // a failing probe ends the loop.
                    iFullSize = decoder.decode(dataFallback, 0, dataFallback.length, 0, true) >> 16;
                } catch (Throwable t)
                {
                    break;
                }
                try
                {
                    // Decodes at reduction step iSize; a failure here only moves on to the next
                    // step.
                    decoder.decode(dataFallback, 0, dataFallback.length, iSize, false);
                    img = createRgbImage(decoder.pixels, decoder.width, decoder.height, false);
                } catch (Throwable t)
                {
                }
                iSize++;
                if ( img != null )
                {
                    break;
                }
                try
                {
                    // Example: a full size of 960 on a 240-wide screen tries steps 0 and 1, then
                    // stops, because 960 >> 2 is 240 and no longer wider than the screen.
                    if ( (iFullSize >> iSize) <= MainCanvas.instance.getWidth())
                    {
                        break;
                    }
                } catch (Throwable t)
                {
                    break;
                }
            }
        }
        if ( img == null && dataFallback != null)
        {
            // Final attempt at full size, 256 standing for no scaling.
            img = decodeImageFull(dataFallback, 0, dataFallback.length, 256, null);
        }
        return img;
    }
    /**
     * Makes the white background of a painted source nearly transparent: each 0xFFFFFF pixel
     * becomes palette[32]'s color at alpha 0x20, and every other pixel keeps its color at alpha
     * 0xA0. w and h must match the image size.
     */
    private static Image  makeWhiteTransparent(Image img, int w, int h)
    {
        int[] arr = new int[( w * h )];
        img.getRGB(arr, 0, w, 0, 0, w, h);
        for (int i = 0; i < arr.length; i++)
        {
            int color = arr[i] & 0xFFFFFF;
            if ( color == 0xFFFFFF)
            {
                arr[i] = 0x20000000 | ( palette[32] & 0xFFFFFF);
                continue;
            }
            arr[i] = 0xa0000000 | color;
        }
        return createRgbImage(arr, w, h, true);
    }

    /**
     * Copies the w x h region at (sx, sy) into a new image. With RGB processing enabled it goes
     * through getRGB and createRgbImage; otherwise, or when that yields null, the platform crops
     * it and applies iTransform, with values of 0 or below passed as TRANS_NONE.
     */
    public static Image  cropImage(Image img, int sx, int sy, int w, int h, int iTransform)
    {
        int newWidth = w;
        int newHeight = h;
        Image newImage = null;
        if ( !Core.noRgbProcessing)
        {
            int[] arr = new int[( w * h )];
            img.getRGB(arr, 0, w, sx, sy, w, h);
            // For TRANS_ROT270 only width and height are swapped and the pixels stay in reading
            // order, so a 1x4 strip becomes a 4x1 strip with the same pixel sequence.
            if ( iTransform == Sprite.TRANS_ROT270)
            {
                newWidth = h;
                newHeight = w;
            }
            // Without alpha support, any pixel that is not fully opaque has its alpha byte cleared
            // to 0, so only alpha 255 and alpha 0 remain.
            if ( !Core.alphaSupported)
            {
                int iAlpha = 255;
                for (int i = 0; i < arr.length; i++)
                {
                    if ( arr[i] >>> 24 != iAlpha)
                    {
                        arr[i] = arr[i] & 0xFFFFFF;
                    }
                }
            }
            newImage = createRgbImage(arr, newWidth, newHeight, true);
        }
        if ( newImage == null )
        {
            newImage = Image.createImage(img, sx, sy, w, h, (iTransform > 0 ? iTransform : 0 ) );
        }
        return newImage;
    }
    /**
     * Scales img keeping its aspect ratio: when newW is -1 the width follows from newH, otherwise
     * the height follows from newW and newH is ignored. Example: a 120x80 image with newW -1 and
     * newH 40 gets width 60 and height 40. The same object comes back when img is null or already
     * that size.
     */
    public static Image  scaleImage(Image img, int newW, int newH, boolean bAlpha, boolean bPreserveAspect)
    {
        if ( img != null )
        {
            int height = img.getHeight();
            int width = img.getWidth();
            int iTargetHeight = newH;
            if ( newW == -1)
            {
                newW = scaleRatio(width, height, newH);
            }else{
                iTargetHeight = scaleRatio(height, width, newW);
            }
            if ((width != newW ) || (height != iTargetHeight))
            {
                int[] arrPixels = new int[width * height];
                img.getRGB(arrPixels, 0, width, 0, 0, width, height);
                int[] scaledArrPixels = resizePixels(arrPixels, width, height, iTargetHeight, bAlpha, bPreserveAspect);
                // resizePixels sizes its result by height, so the width is recovered from the
                // array length.
                return createRgbImage(scaledArrPixels, scaledArrPixels.length / iTargetHeight, iTargetHeight, true);
            }
        }
        return img;
    }
    /**
     * Returns dividend * factor / divisor, at least 1: width 120, height 80 and a new height of 40
     * give 60.
     */
    public static int scaleRatio(int dividend, int divisor, int factor)
    {
        return Core.max(1, dividend * factor / divisor);
    }
    /**
     * Decodes image bytes to an icon-sized image, reusing a cached image when the same byte array
     * was decoded for the same size. Raw 'R' and 'C' data come back as pixels when alpha or RGB
     * processing is unavailable and are flattened onto white; other images are scaled by height. A
     * result wider than the target is then scaled down to that width, and the result is stored in
     * imageCache unless the fallback icon was used.
     */
    public static Image  decodeImage(byte[] data, int iMaxSize)
    {
        Object[] decodedPixels = new Object[3];
        // -1 selects MainCanvas.iconSize, and -2 is resolved below. A request larger than the icon
        // size only ever shrinks the image.
        int iSize = ( iMaxSize == -1 ? MainCanvas.iconSize : iMaxSize );
        boolean bShrinkOnly = iSize > MainCanvas.iconSize;
        Image imgDecoded;
        boolean bSkipDecode;
        if ((data != null ) && ( data.length != 0))
        {
            if (Core.imageCacheEnabled )
            {
                if (imageCache == null )
                {
                    initCache();
                }
                TripleSlotTable cache = imageCache;
                Object[] cacheEntry = null;
                // Scans the slots from the top down; equals on a byte array compares identity, so
                // only the very same array instance is found, never an equal copy.
                for (int k = cache.keys.length - 1; k >= 0; k--)
                {
                    if ( data.equals(cache.keys[k]))
                    {
                        cacheEntry = new Object[2];
                        cacheEntry[0] = cache.values[k];
                        cacheEntry[1] = cache.extras[k];
                        break;
                    }
                }
                // A hit needs a non-null Image value whose stored size equals iSize.
                if ( ( cacheEntry != null) && (cacheEntry[0] != null) && (cacheEntry[0] instanceof Image) && (Core.intAt(cacheEntry, 1) == iSize))
                {
                    return (Image) cacheEntry[0];
                }
            }
            // decodedPixels is passed only when alpha is unsupported or RGB processing is off; 'R'
            // and 'C' data then return as raw pixels in it and imgDecoded is null.
            imgDecoded = decodeImageFull(data, 0, data.length, 256, (Core.alphaSupported && !Core.noRgbProcessing ? null : decodedPixels));
            bSkipDecode = false;
        } else
        {
            // Null or empty data fall back to MainCanvas.icons[17] and are never cached.
            imgDecoded = MainCanvas.icons[17];
            bSkipDecode = true;
        }
        int iTargetSize = iSize;
        // With -2 the target becomes twice the icon size, for example 48 for an icon size of 24,
        // and growing is allowed; if nothing was decoded the target stays -2.
        if ( iSize == -2)
        {
            if ( imgDecoded != null)
            {
                iTargetSize = MainCanvas.iconSize << 1;
            }
            bShrinkOnly = false;
        }
        Image imgResult;
        if ((!bSkipDecode ) && (decodedPixels[0] != null ))
        {
            // Resizes to the target height unless shrink-only is set and the pixels are no taller
            // than the target. Example with icon size 24 and iMaxSize 32: a 40-tall image shrinks
            // to 32, while a 20-tall one stays 20.
            if ((!bShrinkOnly && ( iTargetSize != ((Integer) decodedPixels[2] ).intValue() ))
                    || ((((Integer) decodedPixels[2] ).intValue() > iTargetSize ) ))
            {
                decodedPixels[0] = resizePixels((int[]) decodedPixels[0], ((Integer) decodedPixels[1] ).intValue(), ((Integer) decodedPixels[2] ).intValue(), iTargetSize, true, true);
                decodedPixels[1] = new Integer(((int[]) decodedPixels[0]).length / iTargetSize);
                decodedPixels[2] = new Integer(iTargetSize);
            }
            // The background is one white pixel, so every row is blended over 0xFFFFFF.
            imgResult = blendFrames(decodedPixels, new int[]
            {
                0xFFFFFF
            }, 0);
        } else if ( imgDecoded != null && ((( !bShrinkOnly && ( imgDecoded.getHeight() != iTargetSize) ) || (( imgDecoded.getHeight() > iTargetSize )) ))
                     && ( !Core.noRgbProcessing))
        {
            imgResult = scaleImage(imgDecoded, -1, iTargetSize, true, true);
        } else
        {
            imgResult = imgDecoded;
        }
        // A width above the target is brought down to the target, the height following the aspect
        // ratio.
        if ( imgResult != null && imgResult.getWidth() > iTargetSize && ( !Core.noRgbProcessing))
        {
            imgResult = scaleImage(imgResult, iTargetSize, -1, true, true);
        }
        if ( ( !bSkipDecode) && Core.imageCacheEnabled )
        {
            imageCache.put(data, imgResult, new Integer(iMaxSize));
        }
        return imgResult;
    }
    /**
     * Uses the platform decoder when Core.nativeImageDecoding is set or the first byte is 137,
     * otherwise ImageDecoder at full size, where a nonzero return or a source size of 0 or less
     * means failure. Decoding starts at index 0 of data, and any error yields null.
     */
    public static Image  decodeImageBasic(byte[] data, int offset, int length)
    {
        try
        {
            if (( Core.nativeImageDecoding) || ((byte) 137 == data[0]))
            {
                return createImageFromBytes(data, 0, length);
            }
            ImageDecoder decoder = new ImageDecoder();
            if ( ( decoder.decode(data, 0, length, 0, false) != 0) || decoder.sourceWidth <= 0 || decoder.sourceHeight <= 0 )
            {
                return null;
            }
            return createRgbImage(decoder.pixels, decoder.width, decoder.height, false);
        }
        catch (Throwable t)
        {
            return null;
        }
    }
    /**
     * Decodes length bytes from offset; iMaxSize 256 means full size, and a smaller value scales
     * the height to iMaxSize/256 of the source. Tagged raw data ('R' or 'C') is read directly;
     * other data goes to ImageDecoder unless native decoding is set or the first byte is -119, in
     * which case the platform decodes it. After an uncaught error it tries once more following
     * Core.collectGarbage.
     */
    public static Image  decodeImageFull(byte[] data, int offset, int length, int iMaxSize, Object[] decodedPixels)
    {
        int iAttempt = 1;
        Image imgDecoded = null;
        while( true )
        {
            Image imgResult = imgDecoded;
            try
            {
                // With Core.copyBeforeDecode, data not starting at index 0 is copied out so the
                // decoders see it at offset 0.
                if ( Core.copyBeforeDecode && offset != 0 )
                {
                    byte[] dataCopy = new byte[length];
                    System.arraycopy(data, offset, dataCopy, 0, length);
                    offset = 0;
                    data = dataCopy;
                }
                if (( ( data[offset] == 82)) || ((data[offset] == 67)))
                {
                    // raw pixels: 'R' is 32-bit ARGB, 'C' is deflated 16-bit ARGB
                    int iW = data[( offset + 1)];
                    // Width and height are the two signed bytes after the tag; pixel data starts
                    // at offset + 3.
                    int iH = data[( offset + 2)];
                    try
                    {
                        int[] iPixels = new int[iW * iH];
                        if ( data[offset] == 82)
                        {
                            int i = offset + 3;
                            for (int k = 0; k < ( iW * iH); k++)
                            {
                                // Four bytes per pixel, read in order as alpha, red, green and
                                // blue.
                                iPixels[k] = ((0xFF & data[i]) << 24) + (( (0xFF & data[( i + 1)]) << 16) + (( (0xFF & data[( i + 2)]) << 8) + (0xFF & data[( i + 3)])));
                                i += 4;
                            }
                        } else{
                            // The inflated buffer holds exactly 2 bytes for each of the width x
                            // height pixels.
                            byte[] arrBuffer = new byte[( iW * iH ) << 1];
                            InflateEngine imgInflater = new InflateEngine(arrBuffer, (byte) 0);
                            imgInflater.appendData(data, offset + 3, length - 3);
                            imgInflater.inflate(null, 0, arrBuffer.length);
                            for (int j = 0; j < ( iW * iH) << 1; j += 2)
                            {
                                // Each 4-bit nibble is widened to 8 bits by repeating it: the
                                // first byte's high nibble is alpha and low nibble red, the second
                                // byte's high nibble green and low nibble blue. Example: bytes
                                // 0xA5 and 0x3C give pixel 0xAA5533CC.
                                int iHigh = ( (arrBuffer[j] & 0xF0) >>> 4) | arrBuffer[j] & 0xF0;
                                int iLow = ( (arrBuffer[j] & 0xF) << 4) | arrBuffer[j] & 0xF;
                                int iHigh2 = ( (arrBuffer[j + 1] & 0xF0) >>> 4) | arrBuffer[j + 1] & 0xF0;
                                int iLow2 = ( (arrBuffer[j + 1] & 0xF) << 4) | arrBuffer[j + 1] & 0xF;
                                iPixels[( j + 1) >> 1] = iLow2 + (( iHigh << 24) + ( iLow << 16) + ( iHigh2 << 8));
                            }
                        }
                        // A caller passing a 3-slot array gets pixels, width and height in it and
                        // null as the return value; decodeImage depends on this.
                        if (( decodedPixels != null ) && ((decodedPixels.length == 3)))
                        {
                            decodedPixels[0] = iPixels;
                            decodedPixels[1] = new Integer(iW);
                            decodedPixels[2] = new Integer(iH);
                            return null;
                        }
                        return createRgbImage(iPixels, iW, iH, true);
                    }
                    catch (Throwable t2)
                    {
                        return null;
                    }
                }
                if ( !Core.nativeImageDecoding && ( (byte) -119 != (data[offset]) ) )
                {
                    ImageDecoder decoder = new ImageDecoder();
                    // At 256 the image is decoded at full size with no scaling.
                    if ( iMaxSize == 256 )
                    {
                        if (( decoder.decode(data, offset, length, 0, false) == 0 ) && ( ( decoder.width != 0 ) && ( decoder.height != 0) ) )
                        {
                            imgResult = createRgbImage(decoder.pixels, decoder.width, decoder.height, false);
                        }
                    } else {
                        // Scaled decoding is refused outright once warmUpImages has found scaling
                        // too slow.
                        if (Core.scalingTooSlow )
                        {
                            return null;
                        }
                        // Picks the decode reduction: iScale drops from 3 while 256 >> iScale is
                        // no larger than iMaxSize. Example: iMaxSize 48 stops at 2, a quarter-size
                        // decode, since 64 > 48; iMaxSize 20 keeps 3.
                        int iScale = 3;
                        while ( ( 256 >> iScale ) <= iMaxSize )
                        {
                            iScale--;
                        }
                        int iInfo = decoder.decode(data, offset, length, iScale, true);
                        // The probe with the reduction applied must leave both packed dimensions
                        // nonzero.
                        if (( ( ~0xFFFF & iInfo) >> (16 + iScale ) ) == 0 || ((iInfo & 0xFFFF) >> iScale ) == 0)
                        {
                            return null;
                        }
                        if ( decoder.decode(data, offset, length, iScale, false) == 0 ) {
                            // The height is iMaxSize/256 of the source height, rounded up: with
                            // iMaxSize 48 and a 400-pixel source, 48 * 400 << 8 is 4915200, and
                            // adding 0xFFFF then shifting right by 16 gives 75.
                            int iScaledHeight = 0xFFFF + (iMaxSize * decoder.sourceHeight << 8) >> 16;
                            int[] iPixels = resizePixels(decoder.pixels, decoder.width, decoder.height, iScaledHeight, true, false);
                            imgResult = createRgbImage(iPixels, iPixels.length / iScaledHeight, iScaledHeight, true);
                        }
                    }
                }
                else
                {
                    // Platform decoding; a scaled request then returns null when Core.useDrawRgb,
                    // Core.noPngScaling or Core.scalingTooSlow is set.
                    imgResult = createImageFromBytes(data, offset, length);
                    if ( iMaxSize != 256 )  {
                        if ( Core.useDrawRgb || Core.noPngScaling || Core.scalingTooSlow )
                        {
                            return null;
                        }
                        int iScaledHeight = 0xFFFF + (iMaxSize * imgResult.getHeight() << 8) >> 16;
                        // Same rounded-up height as above; scaleImage's last flag is true only
                        // when the first byte is -119.
                        imgResult = scaleImage(imgResult, -1, iScaledHeight, true, data[offset] == -119);
                    }
                }
                // An image of height 0 counts as a failure.
                if ( imgResult != null && imgResult.getHeight() == 0 )
                {
                    return null;
                }
                return imgResult;
            } catch (Throwable t3)
            {
                // keeps what was decoded so far and falls through to the retry
            }
            // Reached only after an exception; whatever imgResult holds by then, such as an
            // unscaled platform decode whose scaling threw, is returned, and otherwise one retry
            // follows.
            if ( imgResult != null || iAttempt >= 2)
            {
                return imgResult;
            }
            int iPrevAttempt = iAttempt - 1;
            // (iPrevAttempt | -iPrevAttempt) >>> 31 is 1 for any nonzero value and 0 for zero; the
            // retry only follows attempt 1, so the argument passed is 0.
            Core.collectGarbage(3 * ((iPrevAttempt | -iPrevAttempt) >>> 31), null);
            iAttempt++;
            imgDecoded = imgResult;
        }
    }

    /**
     * Builds an image from ARGB pixels, first as asked and, if that throws, once more without
     * alpha processing; null when the second try throws an Exception, which callers treat as
     * failure.
     */
    public static Image  createRgbImage(int[] rgb, int width, int height, boolean processAlpha)
    {
        try
        {
            return Image.createRGBImage(rgb, width, height, processAlpha);
        }
        catch ( Throwable e)
        {
            try
            {
                return Image.createRGBImage(rgb, width, height, false);
            } catch (Exception e1)
            {
                return null;
            }
        }
    }

    /**
     * Flattens the pixels in frame (pixels, width, height) onto a background taken from nextPixels
     * and returns an opaque image, or null when frame is not a 3-slot array. Row y uses background
     * index y + nextPixels.length - height - 1 clamped into the array, so a one-element array
     * gives the same color on every row.
     */
    private static Image  blendFrames(Object[] frame, int[] nextPixels, int i)
    {
        if ( frame != null && ( frame.length == 3 ) ) {
            int width = ((Integer) frame[1]).intValue();
            int height = ((Integer) frame[2]).intValue();
            int[] oldPixels = (int[]) frame[0];
            int[] pixels = new int[( width * height )];
            for (int y = 0; y < height; y++)
            {
                int iSrcYClamped = Core.clamp(-1 + (y + nextPixels.length - height), 0, -1 + nextPixels.length);
                for (int x = 0; x < width ; x++)
                {
                    int idx = x + y * width;
                    // iAlpha runs from 1 to 256; above 4 each channel becomes (iAlpha * pixel +
                    // (256 - iAlpha) * background) >>> 8, masked back into place. Example: black
                    // at alpha 0x7F over white gives iAlpha 128 and 0x7F per channel, gray
                    // 0x7F7F7F.
                    int iAlpha = 1 + ( (oldPixels[idx] >>> 24));
                    int iMask = 0xFF0000;
                    if ( iAlpha > 4)
                    {
                        for (int iColor = 0; iColor < 3; iColor++)
                        {
                            pixels[idx] |= iMask & iAlpha * (iMask & oldPixels[idx]) + (256 - iAlpha) * (iMask & nextPixels[iSrcYClamped]) >>> 8;
                            iMask >>= 8;
                        }
                        continue;
                    }
                    if ( iAlpha > 0xFC)
                    {
                        pixels[idx] = oldPixels[idx];
                        continue;
                    }
                    // Pixels with alpha 3 or less show only the background color.
                    pixels[idx] = nextPixels[iSrcYClamped];
                }
            }
            return createRgbImage(pixels, width, height, false);
        }
        return null;
    }
    /**
     * Tests how the device draws a Sprite set to TRANS_ROT90 whose source image changes between
     * paints. The source is painted with a black top-left quarter, then repainted white with a
     * black top-right quarter and painted again 10 pixels lower; a 90-degree clockwise turn moves
     * that square to the bottom-right, so pixel (9, 19) should be black. Any other color there
     * sets Core.spriteTransformBug.
     */
    public static void probeSpriteTransform()
    {
        Image imgResult = Image.createImage(10, 20);
        Graphics gImg = imgResult.getGraphics();
        Image imgSrc = Image.createImage(10, 10);
        Sprite spr = new Sprite(imgSrc);
        Graphics gSrc = imgSrc.getGraphics();
        spr.setTransform(Sprite.TRANS_ROT90);
        gSrc.setColor(0);
        gSrc.fillRect(0, 0, 5, 5);
        spr.setPosition(0, 0);
        spr.paint(gImg);
        gSrc.setColor(0xFFFFFF);
        gSrc.fillRect(0, 0, 10, 10);
        gSrc.setColor(0);
        gSrc.fillRect(5, 0, 5, 5);
        spr.setPosition(0, 10);
        spr.paint(gImg);
        int[] pixel = new int[1];
        imgResult.getRGB(pixel, 0, 1, 9, 19, 1, 1);
        if ((pixel[0] & 0xFFFFFF) != 0)
        {
            Core.spriteTransformBug = true;
        }
    }

    /**
     * Draws the title with counts as "(done/total)", each the sum of items and extras, then texts
     * 218 and 219 centered on two lines just above the command bar, and footerInfo centered in the
     * command bar area when the clip reaches into it and the text is narrower than the screen
     * width less 2.
     */
    public static void drawStatusBar(Graphics g)
    {
        int iMidX = MainCanvas.screenWidth >> 1;
        g.setColor(palette[59]);
        drawText(g, 0, Cp1251Text.concat6(Core.statusTitle(), "(", Cp1251Text.formatNumber(Core.itemsDone + Core.extraDone), "/", Cp1251Text.formatNumber(Core.itemsTotal + Core.extraTotal), ")"), (byte) ( 2 + Core.titleX()), 0, Graphics.TOP | Graphics.LEFT, 0);
        int iLineH = Core.fontHeight(0, 0);
        String s = Core.getText(218);
        int iCenterX = iMidX - (Core.stringWidth(0, s, 0) >> 1);
        g.setColor(palette[59]);
        drawText(g, 0, s, iCenterX, MainCanvas.screenHeight - MainCanvas.commandBarHeight - iLineH * 2, Graphics.TOP | Graphics.LEFT, 0);
        // Appends the character held in the upper 16 bits of Core.keyChars[59] to text 219.
        String s1 = new StringBuffer(Core.getText(219)).append((char) (Core.keyChars[59] >>> 16)).toString();
        drawText(g, 0, s1, iMidX - (Core.stringWidth(0, s1, 0) >> 1), MainCanvas.screenHeight - ( iLineH + MainCanvas.commandBarHeight ), Graphics.TOP | Graphics.LEFT, 0);
        if ( g.getClipY() + g.getClipHeight() > MainCanvas.screenHeight - MainCanvas.commandBarHeight)
        {
            int iFooterY = MainCanvas.screenHeight - MainCanvas.commandBarHeight;
            String s2 = Cp1251Text.nullToEmpty(MainCanvas.footerInfo);
            if ( 2 + Core.stringWidth(1, s2, 0) < MainCanvas.screenWidth)
            {
                drawText(g, 1, s2, MainCanvas.screenWidth >> 1, iFooterY + 2, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
    }

    /**
     * Draws the edge images along the right and bottom of the box when shadows, alpha and RGB
     * processing are all enabled: one corner at the top-right, a vertical strip on each row from
     * iY + 4, a corner at the bottom-right, a horizontal strip on each column from iX + 4, and a
     * corner at the bottom-left. The images come from loadCornerImages, which must have run first.
     */
    public static void  drawBorderImages(Graphics g, int iX, int iY, int iWidth, int iHeight)
    {
        if (( Core.drawShadows) && ( Core.alphaSupported) && ( !Core.noRgbProcessing))
        {
            g.drawImage(cornerNW, iX + iWidth, iY, 0);
            for (int i = iY + 4; i < iY + iHeight; i++)
            {
                g.drawImage(sideV, iX + iWidth, i, 0);
            }
            g.drawImage(cornerSW, iX + iWidth, iY + iHeight, 0);
            for (int i = iX + 4; i < iX + iWidth; i++)
            {
                g.drawImage(sideH, i, iY + iHeight, 0);
            }
            g.drawImage(cornerNE, iX, iY + iHeight, 0);
        }
    }
    /**
     * Fills the box with iColor, color correction allowed, then draws a dark outline and a light
     * one inside it; drawRect covers iWidth + 1 pixels, so the outer line reaches iX + iWidth.
     */
    public static void  drawFrameBox(Graphics g, int iX, int iY, int iWidth, int iHeight, int iColor)
    {
        fillRectColor(g, iX, iY, iWidth, iHeight, iColor, false);
        g.setColor(0x5C5C5C);
        g.drawRect(iX, iY, iWidth, iHeight);
        g.setColor(0xD0D0D0);
        g.drawRect(iX + 1, iY + 1, iWidth - 2, iHeight - 2);
    }

    /**
     * Paints a rectangle in an ARGB color, translucent where alpha is supported, optionally with
     * rounded 5x5 corners. Alpha 0 draws nothing, 0xFE and 0xFF fill opaque with bFill deciding
     * exact color, 0xFC and 0xFD fill opaque with the exact color, and any lower alpha without
     * alpha support draws nothing. The translucent path tiles an 8x8 color block over the area
     * clamped to the screen, then with a radius adds side columns and four corners.
     */
    public static void  drawPanel(Graphics g, int iX, int iY, int iW, int iH, int iColor, int iRadius, boolean bFill)
    {
        int iAlpha = iColor >>> 24;
        if ( iAlpha != 0)
        {
            if (iAlpha >= 0xFE)
            {
                fillRectColor(g, iX, iY, iW, iH, 0xFF000000 | iColor, bFill);
                return;
            }
            if (( iAlpha >= 0xFC ))
            {
                fillRectColor(g, iX, iY, iW, iH, 0xFF000000 | iColor, true);
                return;
            }
            if ( Core.alphaSupported )  {
                // With a radius the tiled body is narrowed by iRadius on each side; the side
                // columns and corners cover that margin afterwards.
                if ( iRadius != 0)
                {
                    iX += iRadius;
                    iW -= ( iRadius << 1);
                }
                if (intersects(iX, iY, iW, iH, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight))
                {
                    // The part left of or above 0 is cut from the size before the position is
                    // clamped, e.g. iX -10 with iW 50 becomes 40 wide at x 0; nothing is drawn
                    // when the area misses the screen.
                    if ( iX < 0)
                    {
                        iW += iX;
                    }
                    if ( iY < 0)
                    {
                        iH += iY;
                    }
                    int iClampX = Core.clamp(iX, 0, MainCanvas.screenWidth);
                    iW = Core.clamp(iW, 0, MainCanvas.screenWidth);
                    int iClampY = Core.clamp(iY, 0, MainCanvas.screenHeight);
                    iH = Core.clamp(iH, 0, MainCanvas.screenHeight);
                    // The tile and corner data are rebuilt only when the color or alpha differs
                    // from the cached pair, or when corners are wanted and were built for another
                    // color or never: cornerPixels[0], of full alpha, is the color they were built for.
                    if (( ImageUtils.cachedColor != iColor) || (ImageUtils.cachedAlpha != iAlpha) || (( iRadius != 0) && (( cornerPixels == null) || ( cornerPixels[0] != iColor))))
                    {
                        for (int i = 0; i < tilePixels.length; i++)
                        {
                            tilePixels[i] = iColor;
                        }
                        // With Core.warmUpRgb an opaque white 8x8 image is created from
                        // patternPixels and dropped; only the creation itself takes effect.
                        if ( Core.warmUpRgb )
                        {
                            if ( patternPixels == null)
                            {
                                patternPixels = new int[64];
                                for (int i = 0; i < patternPixels.length; i++)
                                {
                                    patternPixels[i] = 0xFFFFFFFF;
                                }
                            }
                            createRgbImage(patternPixels, 8, 8, false);
                        }
                        if (!Core.useDrawRgb )  {
                            tileImage = createRgbImage(tilePixels, 8, 8, true);
                        }
                        ImageUtils.cachedColor = iColor;
                        ImageUtils.cachedAlpha = iAlpha;
                        if ( iRadius != 0)
                        {
                            // Alpha map of the corner, row by row: full alpha fading through two
                            // thirds and one third to 0 toward the bottom-right, so drawn
                            // untransformed it rounds a bottom-right corner.
                            cornerPixels = new int[25];
                            cornerPixels[0] = iAlpha;
                            cornerPixels[1] = iAlpha;
                            cornerPixels[2] = iAlpha;
                            cornerPixels[3] = iAlpha;
                            cornerPixels[4] = ( iAlpha << 1) / 3;
                            cornerPixels[5] = iAlpha;
                            cornerPixels[6] = iAlpha;
                            cornerPixels[7] = iAlpha;
                            cornerPixels[8] = iAlpha;
                            cornerPixels[9] = iAlpha / 3;
                            cornerPixels[10] = iAlpha;
                            cornerPixels[11] = iAlpha;
                            cornerPixels[12] = iAlpha;
                            cornerPixels[13] = ( iAlpha << 1) / 3;
                            cornerPixels[14] = 0;
                            cornerPixels[15] = iAlpha;
                            cornerPixels[16] = iAlpha;
                            cornerPixels[17] = ( iAlpha << 1) / 3;
                            cornerPixels[18] = 0;
                            cornerPixels[19] = 0;
                            cornerPixels[20] = ( iAlpha << 1) / 3;
                            cornerPixels[21] = iAlpha / 3;
                            cornerPixels[22] = 0;
                            cornerPixels[23] = 0;
                            cornerPixels[24] = 0;
                            for (int i = 0; i < cornerPixels.length; i++)
                            {
                                // Each entry becomes iColor's RGB with that alpha; entry 0 keeps
                                // full alpha and so equals iColor.
                                cornerPixels[i] = ( 0xFFFFFF & iColor) | ( cornerPixels[i] << 24);
                            }
                            if (Core.useDrawRgb )
                            {
                                rotatedPixels = new int[25];
                                flippedPixels = new int[25];
                                mirroredPixels = new int[25];
                                int iIdx = 0;
                                for (int i = 0; i < 5 ; i++)
                                {
                                    for (int j = 0; j < 5 ; j++)
                                    {
                                        // rotatedPixels is the corner turned 180 degrees,
                                        // flippedPixels is upside down and mirroredPixels is
                                        // mirrored left to right. The map is symmetric about its
                                        // main diagonal, so these match TRANS_ROT270 and TRANS_ROT90
                                        // in the drawRegion branch.
                                        rotatedPixels[iIdx] = cornerPixels[( ( 4 - i) * 5) + ( 4 - j)];
                                        flippedPixels[iIdx] = cornerPixels[j + ( ( 4 - i) * 5)];
                                        mirroredPixels[iIdx++] = cornerPixels[( i * 5) + ( 4 - j)];
                                    }
                                }
                            } else
                            {
                                cornerImage = createRgbImage(cornerPixels, 5, 5, true);
                            }
                        }
                    }
                    // The clip keeps the last row and column of 8x8 tiles from spilling past the
                    // area.
                    pushClip(g, iClampX, iClampY, iW, iH);
                    final byte iTileSize = 8;
                    for (int iTileX = iClampX; iTileX < iClampX + iW; iTileX += iTileSize)
                    {
                        for (int iTileY = iClampY; iTileY < iClampY + iH; iTileY += iTileSize)
                        {
                            if ( Core.useDrawRgb )
                            {
                                g.drawRGB(tilePixels, 0, 8, iTileX, iTileY, iTileSize, iTileSize, true);
                                continue;
                            }
                            g.drawImage(tileImage, iTileX, iTileY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    popClip(g);
                    if ( iRadius != 0)
                    {
                        int iRowY;
                        // Back to the full width: the side columns run between the corners, from
                        // iClampY + iRadius for iH - 2 * iRadius rows.
                        int iFlippedX = iClampX - iRadius;
                        int iFlippedY = iClampY + iRadius;
                        iW += ( iRadius << 1);
                        int iMirrorH = iH - ( iRadius << 1);

                        pushClip(g, iFlippedX, iFlippedY, iW, iMirrorH);
                        iRowY = iFlippedY;
                        while( iRowY < iFlippedY + iMirrorH)
                        {
                            if (Core.useDrawRgb )
                            {
                                // Tiles placed at x - 3 and at the right edge - 5 are cut by the
                                // clip into 5-pixel-wide columns at each side.
                                g.drawRGB(tilePixels, 0, 8, ( iFlippedX - 3), iRowY, iTileSize, iTileSize, true);
                                g.drawRGB(tilePixels, 0, 8, ( iFlippedX + iW - 5), iRowY, iTileSize, iTileSize, true);
                            } else
                            {
                                g.drawImage(tileImage, ( iFlippedX - 3), iRowY, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(tileImage, ( iFlippedX + iW - 5), iRowY, Graphics.TOP | Graphics.LEFT);
                            }
                            iRowY += iTileSize;
                        }
                        popClip(g);
                        // The corner clip covers the whole panel height again, and each corner is
                        // a 5x5 block at one of the four corners.
                        iMirrorH += ( iRadius << 1);
                        iFlippedY -= iRadius;
                        pushClip(g, iFlippedX, iFlippedY, iW, iMirrorH);
                        if (Core.useDrawRgb )
                        {
                            g.drawRGB(flippedPixels, 0, 5, ( iFlippedX + iW - 5), iFlippedY, 5, 5, true);
                            g.drawRGB(cornerPixels, 0, 5, ( iFlippedX + iW - 5), ( iFlippedY + iMirrorH - 5), 5, 5, true);
                            g.drawRGB(rotatedPixels, 0, 5, iFlippedX, iFlippedY, 5, 5, true);
                            g.drawRGB(mirroredPixels, 0, 5, iFlippedX, ( iFlippedY + iMirrorH - 5), 5, 5, true);
                        } else
                        {
                            g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT180, iFlippedX, iFlippedY, Graphics.TOP | Graphics.LEFT);
                            g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT270, ( iFlippedX + iW - 5), iFlippedY, Graphics.TOP | Graphics.LEFT);
                            g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT90, iFlippedX, ( iFlippedY + iMirrorH - 5), Graphics.TOP | Graphics.LEFT);
                            g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_NONE, ( iFlippedX + iW - 5), ( iFlippedY + iMirrorH - 5), Graphics.TOP | Graphics.LEFT);
                        }
                        popClip(g);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fills the inside inset by one pixel, darkened by the 0xCCCCCC mask when bDim (white becomes
     * 0xCCCCCC, and the alpha byte is cleared), then draws the four edges stopping 2 pixels short
     * of each corner and fills the gaps with single lighter pixels, giving rounded corners.
     */
    public static void  drawBevelFrame(Graphics g, int iX,int iY, int iW, int iH, int iColor, boolean bDim)
    {
        int iFillColor;
        if ( bDim)
        {
            iFillColor = iColor & 0xCCCCCC;
        }
        else
        {
            iFillColor = iColor;
        }
        fillRectColor(g, iX + 1, iY + 1, iW - 2, iH - 2, iFillColor, false);
        g.setColor(0xFDB0B0B0);
        g.drawLine(iX + 2, iY, iX + iW - 2, iY);
        g.drawLine(iX + 2, iY + iH - 1, iX + iW - 2, iY + iH - 1);
        g.drawLine(iX, iY + 2,  iX, iY + iH - 2);
        g.drawLine(iX + iW - 1, iY + 2,  iX + iW - 1, iY + iH - 2);
        g.setColor(0xFDBEBEBE);
        g.drawLine(iX, iY + 1, iX + 1, iY + 1);
        g.drawLine(iX + 1, iY, iX + 1, iY);
        g.drawLine(iX, iY + iH - 2, iX + 1, iY + iH - 2);
        g.drawLine(iX + 1, iY + iH - 1, iX + 1, iY + iH - 1);
        g.drawLine(iX + iW - 2, iY + 1, iX + iW - 1, iY + 1);
        g.drawLine(iX + iW - 2, iY, iX + iW - 2, iY);
        g.drawLine(iX + iW - 2, iY + iH - 2, iX + iW - 1, iY + iH - 2);
        g.drawLine(iX + iW - 2, iY + iH - 1, iX + iW - 2, iY + iH - 1);
    }

    /**
     * Draws one progress track: a palette[18] to palette[19] gradient across iInnerW, two
     * highlight lines along the top, then the filled part as a palette[16] to palette[17]
     * gradient, with every bit of those colors flipped when bInverted. The filled part is iFill
     * wide from iX, or with bDouble a 10-pixel band starting at iX + iFill.
     */
    private static void  drawSunkenFrame(Graphics g, int iX, int iY, int iInnerW, int iH, int iFill, boolean bInverted, boolean bDouble)
    {
        drawGradient(g, null, iX, iY, iInnerW, iH + 1, palette[18], palette[19], 1);
        g.setColor(palette[21]);
        g.drawLine(iX + 1, iY, iX + iInnerW - 2,  iY);
        g.setColor(palette[22]);
        g.drawLine(iX,  iY + 1, iX + iInnerW - 1, iY + 1);

        int iHighlightX;
        int iHighlightW;
        int iHighlightH;
        int iTopColor;
        int iBottomColor;
        int iShadowStart;
        int iShadowW;

        if ( bDouble )
        {
            iHighlightX = iX + iFill;
            iHighlightW = 10;
        }
        else
        {
            iHighlightX = iX;
            iHighlightW = iFill;
        }
        if ( iHighlightW > 0)
        {
            iHighlightH = iH + 1;
            iTopColor = (bInverted ? (palette[16] ^ 0xFFFFFFFF) : palette[16]);
            iBottomColor = (bInverted ? (palette[17] ^ 0xFFFFFFFF) : palette[17]);
            drawGradient(g, null, iHighlightX, iY, iHighlightW, iHighlightH, iTopColor, iBottomColor, 1);
            iShadowStart = iHighlightX + iHighlightW;
            iShadowW = iX + iInnerW - iShadowStart;
            // A remaining width of 1 draws one shade column after the fill, 2 adds a second, 3 or
            // more a third.
            if ( iShadowW > 0)
            {
                g.setColor(palette[20]);
                g.drawLine(iShadowStart - 1 + 1, iY + 1, iShadowStart - 1 + 1,  iY - 2 + iH);
                g.drawLine(iShadowStart - 1, iY - 1 + iH, iShadowStart - 1, iY - 1 + iH);
            }
            if ( iShadowW >= 2)
            {
                g.setColor(palette[21]);
                g.drawLine(iShadowStart + 1, iY + 1, iShadowStart + 1,  iY - 2 + iH);
                g.drawLine(iShadowStart, iY - 1 + iH, iShadowStart, iY - 1 + iH);
            }
            if ( iShadowW >= 3)
            {
                g.setColor(palette[22]);
                g.drawLine(iShadowStart + 2, iY + 2, iShadowStart + 2, iY - 2 + iH);
                g.drawLine(1 + iShadowStart, iY - 1 + iH, 1 + iShadowStart, iY - 1 + iH);
            }
        }
    }

    /**
     * Fills iVal / iMax of iW; the product is taken in long so large values do not overflow, and
     * iMax 0 gives an empty bar. A value above iMax is clamped and switches to inverted colors.
     * Example: 30 of 120 on width 180 fills 45 pixels.
     */
    public static void  drawProgressBar(Graphics g, int iX, int iY, int iW, int iH, long iVal, long iMax, boolean bInverted, boolean bDouble)
    {
        if ( iVal > iMax)
        {
            iVal = iMax;
            bInverted = true;
        }
        int iFill = (int) ( iMax == 0L ? 0L : ( iVal * iW / iMax));
        drawSunkenFrame(g, iX, iY, iW, iH, iFill, bInverted, false);
        // The second call repaints the track and draws a 10-pixel band ending at the fill edge.
        if ( bDouble)
        {
            drawSunkenFrame(g, iX, iY, iW, iH, iFill - 10, bInverted, true);
        }
    }

    /**
     * Fills with the last highlight color or the first normal color, exact, with no color
     * correction.
     */
    public static void  drawPanelHighlight(Graphics g, int iX, int iY, int iW, int iH, boolean bHighlighted)
    {
        int iColor = bHighlighted ? MainCanvas.highlightColors[MainCanvas.highlightColorCount() - 1] : MainCanvas.normalColors[0];
        fillRectColor(g, iX, iY, iW, iH, iColor, true);
    }

    /**
     * Draws nothing unless bActive or bDown: pressed tabs get a palette[51] to palette[52]
     * gradient from y + 1, active tabs an outline with corner pixels shaped like drawBevelFrame's.
     * Either way g is left with palette[26], or palette[27] when pressed, as its color.
     */
    public static void  drawTabFrame(Graphics g, int x, int y, int width, int height, boolean bActive, boolean bDown)
    {
        if ( bActive || bDown )
        {
            if ( bDown)
            {
                drawGradient(g, null, x, y + 1, width, height - 1, palette[51], palette[52], 1);
            }
            if ( bActive)
            {
                g.setColor(0xFDA0A0A0);
                g.drawLine(x + 2, y, x + width - 3, y);
                g.drawLine(x + 2, y + height - 1, x + width - 3, y + height - 1);
                g.drawLine(x, y + 2, x, y + height - 3);
                g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 3);
                g.setColor(0xFDAEAEAE);
                g.drawLine(x, y + 1, x + 1, y + 1);
                g.drawLine(x + 1, y, x + 1, y);
                g.drawLine(x, y + height - 2, x + 1, y + height - 2);
                g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
                g.drawLine(x + width - 2, y + 1, x + width - 1, y + 1);
                g.drawLine(x + width - 2, y, x + width - 2, y);
                g.drawLine(x + width - 2, y + height - 2, x + width - 1, y + height - 2);
                g.drawLine(x + width - 2, y + height - 1, x + width - 2, y + height - 1);
            }
            if ( !bDown)
            {
                g.setColor(palette[26]);
            } else{
                g.setColor(palette[27]);
            }
        }
    }

    /**
     * Draws one tab in palette[28] to [31]: outer edges, fill, then light and dark inner edges.
     * When bSelected, lines and fill extend by amounts based on Core.tabHeight, and bFirst decides
     * which outer edge gets the extension; unselected vertical tabs also get a closing dark line
     * at the bottom.
     */
    public static void  drawTab(Graphics g, int x, int y, int width, int height, boolean bVertical, boolean bSelected, boolean bFirst)
    {
        g.setColor(palette[28]);
        int iLeftOuter = x - 1;
        int iRight = x + width - 1;
        int iRightInner = iRight - 1;
        int iBottom = y + height - 1;
        int iBottomInner = iBottom - 1;
        int iLeft1 = x + 1;
        int iLeft2 = x + 2;
        int iTop1 = y + 1;
        int iTop2 = y + 2;
        int iFillExtend = bSelected ? Core.tabHeight : 1;
        int iEdgeExtend = bSelected ? Core.tabHeight : 0;
        int iFirstExtend = ( bSelected && bFirst ) ? Core.tabHeight - 1 : 0;
        int iOtherExtend = ( bSelected && !bFirst ) ? Core.tabHeight - 1 : 0;
        if ( bVertical )
        {
            g.drawLine(x, y, x, iBottom + iFirstExtend);
            g.drawLine(iRight, y, iRight, iBottom + iOtherExtend);
            g.setColor(palette[29]);
            g.fillRect(iLeft2, iTop1, width - 4, iFillExtend + (height - 3));
            g.setColor(palette[30]);
            g.drawLine(iLeft1, y, iLeft1, iBottom + iEdgeExtend);
            g.drawLine(iLeft1, y, iRightInner, y);
            g.setColor(palette[31]);
            int iShadowExtend = bSelected ? Core.tabHeight - 2 : 0;
            g.drawLine(iRightInner, iTop1, iRightInner, iShadowExtend + iBottom);
            if ( !bSelected )
            {
                g.drawLine(iLeft2, iBottom, iRightInner, iBottom);
            }
            return;
        }
        g.drawLine(iLeftOuter, y, width, y);
        g.drawLine(iLeftOuter - iFirstExtend, iBottom, iEdgeExtend + width, iBottom);
        g.setColor(palette[29]);
        g.fillRect(iLeft1 - iFirstExtend, iTop2, iFillExtend + (width - 3), Core.tabHeight - 4);
        g.setColor(palette[30]);
        if ( !bSelected || !bFirst )
        {
            g.drawLine(x, iTop1, x, iBottomInner);
        }
        int iHighlightExtend = bSelected ? 1 : 0;
        g.drawLine(iLeftOuter, iTop1, iHighlightExtend + width, iTop1);
        g.setColor(palette[31]);
        if ( !bSelected || bFirst )
        {
            g.drawLine(iRight, iTop2, iRight, iBottomInner);
        }
        g.drawLine(x - iFirstExtend, iBottomInner, iOtherExtend + iRight, iBottomInner);
    }

    /**
     * Draws sText with the font index from Core.fontIndex. Indexes below 6 that are not bitmap
     * fonts use the platform Font from Core.fontTable, with the anchor passed through and y
     * shifted by Core.fontOffsets. Others go character by character through BitmapFont in g's
     * current color, where only the horizontal part of the anchor applies, by subtracting all or
     * half of the string width, and an empty string draws nothing.
     */
    public static void  drawText(Graphics g, int iFontID, String sText, int iX, int iY, int iAnchor, int iStyleFlags)
    {
        int iFontAdjusted = Core.fontIndex(iFontID, iStyleFlags);
            if (iFontAdjusted < 0x6  && ( !Core.isBitmapFont(iFontAdjusted)) )
            {
                g.setFont(Core.fontTable[iFontAdjusted]);
                g.drawString(sText, iX, iY + Core.fontOffsets[iFontAdjusted], iAnchor);
            }
            else
            {
                BitmapFont bmpFont = BitmapFont.getFont(iFontAdjusted);
                int strLen = sText.length();
                if ( strLen != 0)
                {
                    if (( iAnchor & Graphics.HCENTER) != 0)
                    {
                        iX -= bmpFont.stringWidth(sText) >> 1;
                    }
                    else if ( (( iAnchor & Graphics.RIGHT) != 0x0))
                    {
                        iX -= bmpFont.stringWidth(sText);
                    }
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    bmpFont.setColor(g.getColor());
                    int iCurrentX = iX;
                    int iCharIndex = 0;
                    while( iCharIndex < strLen)
                    {
                        char c = sText.charAt(iCharIndex);
                        // The y offset applies only to bitmap font indexes; a non-bitmap index of
                        // 6 or more gets none.
                        int iDrawYOffset = ( Core.isBitmapFont(iFontAdjusted) ? Core.fontOffsets[iFontAdjusted] : 0);
                        int iAdvance = bmpFont.drawChar(g, c, iCurrentX, iY + iDrawYOffset);
                        if ( ( ( iCurrentX + iAdvance) > Integer.MAX_VALUE ) )
                        {
                            int iClipLeftEdge = Core.max(Integer.MAX_VALUE, clipX);
                            g.setClip(iClipLeftEdge, clipY, ( clipW + clipX) - iClipLeftEdge, clipH);
                            --iCharIndex;
                        } else {
                            iCurrentX += iAdvance;
                        }
                        iCharIndex++;
                    }
                    // The clip read before the loop is set back afterwards.
                    g.setClip(clipX, clipY, clipW, clipH);
                }
            }
    }

    /**
     * Chooses fonts as drawText does for iCharCount characters from iCharOffset, always anchored
     * top-left. With Core.noDrawChars the characters are copied into a String for drawString
     * first; the bitmap path moves x on by the width each drawn character returns.
     */
    public static void  drawChars(Graphics g, int iFontID, char[] charData, int iCharOffset, int iCharCount, int iX, int iY, int iStyleFlags)
    {
        int iFontAdjusted = Core.fontIndex(iFontID, iStyleFlags);
            if (iFontAdjusted  < 0x6  && ( ( !Core.isBitmapFont(iFontAdjusted)) ) )
            {
                g.setFont(Core.fontTable[iFontAdjusted]);
                if (!Core.noDrawChars )
                {
                    g.drawChars(charData, iCharOffset, iCharCount, iX, iY + Core.fontOffsets[iFontAdjusted], Graphics.TOP | Graphics.LEFT);
                    return;
                }
                String tempStr = new String(charData, iCharOffset, iCharCount);
                g.drawString(tempStr, iX, iY + Core.fontOffsets[iFontAdjusted], Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                BitmapFont bmpFont = BitmapFont.getFont(iFontAdjusted);
                bmpFont.setColor(g.getColor());
                for (int i = iCharOffset; i < iCharOffset + iCharCount; i++)
                {
                    char c = charData[i];
                    int iDrawYOffset = ( Core.isBitmapFont(iFontAdjusted) ? Core.fontOffsets[iFontAdjusted] : 0);
                    iX += bmpFont.drawChar(g, c, iX, iY + iDrawYOffset);
                }
            }
    }

    /**
     * Draws only the four corners, all from the top-left cornerW x cornerH of img; the other three
     * use Sprite.TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_MIRROR_ROT90.
     */
    public static void  drawNineSlice(Graphics g, Image img,int iX, int iY, int iW, int iH,int cornerW, int cornerH)
    {
        g.drawRegion(img, 0, 0, cornerW, cornerH, Sprite.TRANS_NONE, iX, iY, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, cornerW, cornerH, Sprite.TRANS_MIRROR, iX + iW - cornerW, iY, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, cornerW, cornerH, Sprite.TRANS_MIRROR_ROT180, iX, iY + iH - cornerH, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(img, 0, 0, cornerW, cornerH, Sprite.TRANS_MIRROR_ROT90, iX + iW - cornerW, iY + iH - cornerH, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * One horizontal line per color, iStripCount lines downward from iY, each from x 0 to iWidth;
     * colors must hold at least iStripCount entries.
     */
    public static void  drawColorStrips(Graphics g, int[] colors, int iX, int iY, int iWidth, int iStripCount)
    {
        for (int i = 0; i < iStripCount; i++)
        {
            g.setColor(colors[i]);
            g.drawLine(0, iY + i, iWidth, iY + i);
        }
    }
    /**
     * Draws a vertical gradient from colorTop toward colorBottom, one line per row for rows iY
     * through iY + iH - 2, so iH - 1 rows in all; callers pass iH + 1 to cover a full height. With
     * g null the row colors go into pixels, indexed by row number. iPadding shortens the first and
     * last drawn rows by that many pixels at each end.
     */
    public static void  drawGradient(Graphics g,int[] pixels,int iX, int iY,int iW, int iH,int colorTop,int colorBottom,int iPadding)
    {
        if ( ( iW <= 0 ) || ( iH <= 0))
        {
            return;
        }
        // channels are kept in 8.8 fixed point
        int iR = 0xFF00 & ( colorTop >> 8 );
        int iG = 0xFF00 & colorTop;
        int iB = 0xFF00 & ( colorTop << 8 );
        // Each step is the 8.8 difference divided by iH. Example: black to 0xFF0000 with iH 5
        // steps red by 0x3300, giving red 0x00, 0x33, 0x66 and 0x99 on the four rows drawn.
        int iRStep = ( ( 0xFF00 & ( colorBottom >> 8 ) ) - iR ) / iH;
        int iGStep = ( ( 0xFF00 & colorBottom ) - iG ) / iH;
        int iBStep = ( ( 0xFF00 & ( colorBottom << 8 ) ) - iB ) / iH;
        int iRight = ( iX + iW ) - 1;
        int iBottom = ( iY + iH ) - 1;
        for (int i = iY; i < iBottom ; i++)
        {
            int iColorR = ( 0xFF00 & iR ) << 8;
            int iColorG = ( 0xFF00 & iG );
            int iColorB = 0xFF & ( iB >> 8 );
            int iFinalColor = iColorR | iColorG | iColorB;
            if ( g != null)
            {
                g.setColor(iFinalColor);
                if ((iPadding != 0) && ( ( i == iY) || ( i == iBottom - 1)) )
                {
                    g.drawLine(iX + iPadding, i, iRight - iPadding, i);
                }
                else
                {
                    g.drawLine(iX, i, iRight, i);
                }
            }
            else if ( pixels != null)
            {
                pixels[i] = iFinalColor;
            }
            iR += iRStep;
            iG += iGStep;
            iB += iBStep;
        }

    }

    /**
     * Strict overlap test: rectangles that only touch, or have a width or height of 0, do not
     * intersect.
     */
    public static boolean  intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return ( x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2 );
    }

    /**
     * Copies the icon found by Resources.iconIndex into an opaque mutable image, draws icons[62]
     * anchored by its bottom-right corner at its own width and height less one, one pixel up and
     * left of the top-left, and returns the result PNG-encoded, or null on any error.
     * MainCanvas.refresh runs in every case.
     */
    public static byte[]  encodeImageResource(String strName)
    {
        Image imgIcon = MainCanvas.icons[Resources.iconIndex(strName, false)];
        Image imgDest = Image.createImage(imgIcon.getWidth(), imgIcon.getHeight());
        Graphics gDest = imgDest.getGraphics();
        gDest.drawImage(imgIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
        Image imgOverlay = MainCanvas.icons[62];
        gDest.drawImage(imgOverlay, imgOverlay.getWidth() - 0x1, imgOverlay.getHeight() - 0x1, Graphics.BOTTOM | Graphics.RIGHT);
        try
        {
            return ImageEncoder.encodePng(imgDest, true);
        } catch (Throwable t)
        {
            return null;
        } finally {
            MainCanvas.refresh();
        }
    }
    /**
     * Re-encodes raw 'R' or 'C' data as PNG when Core.recompressImages is set; other data, a null
     * encoder result or any error returns the input array itself.
     */
    public static byte[]  recompressImage(byte[] data)
    {
        byte[] result = data;
        try
        {
            if (( Core.recompressImages)
                    && (( ( data[0] == 67 ) || ( data[0] == 82)) ))
            {
                Image imgDecoded = decodeImageFull(data, 0, data.length, 256, null);
                byte[] pngResult = ImageEncoder.encodePng(imgDecoded);
                return ( pngResult != null ? pngResult : data);
            }
        } catch (Throwable t)
        {
            return result;
        }
        return result;
    }
    /**
     * Draws up to four images in a 2x2 grid on a gradient square and returns it PNG-encoded, or
     * null on any error, with MainCanvas.refresh run in every case. The square is 6 + 2 * iconSize
     * wide, e.g. 54 for icon size 24, with 2-pixel gaps.
     */
    public static byte[]  composeImageSheet(Object[] images)
    {
        byte[] result = null;
        int iOuterSize = 6 + ( MainCanvas.iconSize << 1);
        Image imgDest = Image.createImage(iOuterSize,iOuterSize);
        Graphics gDest = imgDest.getGraphics();
        // iOuterSize + 1 because drawGradient paints one row fewer than the height it is given.
        drawGradient(gDest, null, 0, 0, iOuterSize + 1, iOuterSize + 1, palette[77], palette[78], 0);
        try
        {
            // up to four images in a 2x2 grid
            for (int i = 0; i < images.length; i++)
            {
                byte[] imageData = (byte[]) images[i];
                if ( imageData != null )
                {
                    int iInnerSize = MainCanvas.iconSize;
                    Image imgDecoded = decodeImage(imageData, iInnerSize);
                    // The cell column is bit 0 of the index and the row bit 1, so image 3 lands at
                    // (28, 28) for icon size 24; image 4 and later fall into cells already used,
                    // and null entries leave their cell as background.
                    int iCellX = i & 1;
                    int iCellY = ( i & 2) >> 1;
                    iInnerSize = MainCanvas.iconSize;
                    gDest.drawImage(imgDecoded, 2 + iCellX * iInnerSize + ( iCellX << 1), 2 + iCellY * iInnerSize + ( iCellY << 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            result = ImageEncoder.encodePng(imgDest, true);
        } catch (Throwable t)
        {
            result = null;
        } finally {
            MainCanvas.refresh();
        }
        return result;
    }

    /**
     * Resizes to newHeight with the width following the aspect ratio, using one 8.8 fixed-point
     * step (source pixels per destination pixel) for both axes; the same array comes back when the
     * size is unchanged. bFilter blends the four neighboring source pixels instead of taking the
     * nearest one. bPostProcess keeps and filters alpha; otherwise only red, green and blue are
     * filtered and every pixel is made opaque.
     */
    private static int[]  resizePixels(int[] original, int iW, int iH, int newHeight, boolean bFilter, boolean bPostProcess)
    {
        int newWidth = scaleRatio(iW, iH, newHeight);
        if ((iW == newWidth) && (iH == newHeight))
        {
            return original;
        }
        // Example: 80 rows to 40 gives ratio 512, so destination column 10 reads source column 20
        // with fraction 0.
        int ratio = ( iH << 8 ) / newHeight;
        int[] newPixels = new int[( newWidth * newHeight )];
        for (int i = 0; i < newHeight; i++)
        {
            int iSrcY = ( i * ratio ) >> 8;
            iSrcY = Core.min(iSrcY, iH);
            int iFracY = ( i * ratio - ( iSrcY << 8 ) );
            for (int j = 0; j < newWidth; j++)
            {
                int iShift;
                int iSrcX = ( j * ratio ) >> 8;
                iSrcX = Core.min(iSrcX, iW);
                int iDstIdx = j + newWidth * i;
                if (bFilter)
                {
                    int iFracX = j * ratio - ( iSrcX << 8);
                    int iSrcXRight = Core.min(iSrcX + 1, iW - 1);
                    int iSrcYDown = Core.min(iSrcY + 1, iH - 1);
                    int iColor1 = original[iSrcX + iW * iSrcY];
                    int iColor2 = original[iSrcXRight + iW * iSrcY];
                    int iColor3 = original[iSrcX + iW * iSrcYDown];
                    int iColor4 = original[iSrcXRight + iW * iSrcYDown];
                    newPixels[iDstIdx] = 0;
                    if (bPostProcess)
                    {
                        iShift = 24;
                    }
                    else
                    {
                        iShift = 16;
                    }
                    while( iShift >= 0)
                    {
                        // The four weights use fractions from 0 to 255 and add up to 255 * 255 =
                        // 65025, the divisor below.
                        int w00 = ( 255 - iFracX ) * ( 255 - iFracY );
                        int w10 = iFracX * ( 255 - iFracY);
                        int w01 = iFracY * ( 255 - iFracX );
                        int w11 = iFracY * iFracX;
                        int iChannel1 = Core.channel(iColor1, iShift);
                        int iChannel2 = Core.channel(iColor2, iShift);
                        int iChannel3 = Core.channel(iColor3, iShift);
                        int iChannel4 = Core.channel(iColor4, iShift);
                        newPixels[iDstIdx] += ( ( w00 * iChannel1 + w10 * iChannel2 + w01 * iChannel3 + w11 * iChannel4 ) / 65025 << iShift);
                        iShift -= 8;
                    }
                } else{
                    newPixels[iDstIdx] = original[iSrcX + iW * iSrcY];
                }
                if (!bPostProcess)
                {
                    newPixels[iDstIdx] = (0xFF000000 | newPixels[iDstIdx]);
                }
            }

        }
        return newPixels;
    }
    /**
     * Puts iAlpha in the top byte above iRGB's low 24 bits: makeColor(204, 0x123456) is
     * 0xCC123456.
     */
    private static int  makeColor(int iAlpha, int iRGB)
    {
        return ( ~0xFFFFFF & iAlpha << 24) | ( 0xFFFFFF & iRGB);
    }

    private static int  clampSum(int iValue, int iDelta)
    {
        return Core.clamp(iValue + iDelta, 0, 255);
    }
    /**
     * Adds iDelta to red, green and blue, each clamped to 0..255, and drops alpha; a negative
     * delta darkens. Example: darkenColor(0, 0x103050, -5) is 0x0B2B4B.
     */
    private static int  darkenColor(int iMode, int color, int iDelta)
    {
        return ( 0xFF0000 & ( clampSum(0xFF & color >> 16, iDelta) << 16)) | ( 0xFF00 & ( clampSum(0xFF & color >> 8, iDelta) << 8)) | ( 0xFF & clampSum(0xFF & color, iDelta));
    }
    /**
     * Platform decode of a byte range; any error, including running out of memory, returns null.
     */
    public static Image  createImageFromBytes(byte[] data,int offset, int length)
    {
        try{
            return Image.createImage(data, offset, length);
        }catch ( Throwable e)
        {
            return null;
        }
    }

    /**
     * Runs each speed benchmark only while its counter in Core is still negative, and turns off
     * smooth scrolling, animations and transitions when the device proves slow.
     */
    public static void  warmUpImages()
    {
        if ( Core.scaleBenchmark < 0)
        {
            // counts how many scalings fit into one second
            Image dummy = Image.createImage(80, 80);
            // The scaling count rises from its negative start with each scale of an 80x80 dummy,
            // for at most one second and up to 10; with Core.skipScaleBenchmark it is simply set
            // to 3.
            if (!Core.skipScaleBenchmark)
            {
                long timeoutBase = 1000L + System.currentTimeMillis();
                do
                {
                    int iScaleSize = 80 - (Core.scaleBenchmark << 1);
                    dummy = scaleImage(dummy, -1, iScaleSize, true, true);
                    Core.scaleBenchmark = 1 + Core.scaleBenchmark;
                } while ( System.currentTimeMillis() < timeoutBase && Core.scaleBenchmark < 10);
            }
            else{
                Core.scaleBenchmark = 3;
            }
            // A count that never rose above 0 also sets Core.scalingTooSlow, which makes
            // decodeImageFull refuse scaled decodes.
            if ( Core.scaleBenchmark <= 0)
            {
                Core.scalingTooSlow = true;
                Core.smoothScrolling = false;
                Core.animations = false;
                Core.transitions = false;
            }
        }
        if ( Core.blitBenchmark < 0) {
            // counts full-screen blits within half a second
            Image imgSrc = createImageSafe(MainCanvas.screenWidth, MainCanvas.screenHeight);
            Image imgDst = createImageSafe(MainCanvas.screenWidth, MainCanvas.screenHeight);
            // When the screen-sized buffers cannot be created the count is set to 0 and the
            // effects are turned off.
            if ( ( ( imgSrc != null ) && ( imgDst != null ) ) )
            {
                Graphics gDst = imgDst.getGraphics();
                long timeoutBase = 500L + System.currentTimeMillis();
                do
                {
                    Core.blitBenchmark = 1 + Core.blitBenchmark;
                    gDst.drawImage(imgSrc, 0, 0, Graphics.TOP | Graphics.LEFT);
                } while (System.currentTimeMillis() < timeoutBase);

                // The blits needed in half a second are 87 when Core.platformKind is 0 and 10
                // otherwise; fewer turn the effects off.
                int iRequiredSpeed = ( Core.platformKind == 0 ? 0x57 : 0xA);
                if (Core.blitBenchmark < iRequiredSpeed) {
                    Core.smoothScrolling = false;
                    Core.animations = false;
                    Core.transitions = false;
                    return;
                }
            } else
            {
                Core.blitBenchmark = 0;
                Core.smoothScrolling = false;
                Core.animations = false;
                Core.transitions = false;
            }
        }
    }
    /**
     * Draws a progress bar and a centered line of text. The bar is centered at screen height minus
     * 45 on screens up to 225 tall, else at 80 percent of the height, e.g. 256 on a 320-tall
     * screen; it is at most 180 wide and 5 to 8 tall. Progress counts 128 for each loadProgress
     * unit plus 128, and 512 for each load step reached.
     */
    public static void  drawLoadingScreen(Graphics g)
    {
        int iProgressBarY = ( MainCanvas.screenHeight <= 0xE1 ? MainCanvas.screenHeight - 45 : ( 80 * MainCanvas.screenHeight ) / 100);
        int iBarMaxWidth = 180;
        int iBarWidth = Core.min(MainCanvas.screenWidth - 10, iBarMaxWidth);
        int iBarTop = iProgressBarY - 4;
        int iFontH = Core.fontHeight(0, 0);
        int iBarBottom = iProgressBarY + 4;
        int iTextY = iBarBottom + Core.min(15, ( MainCanvas.screenHeight - iBarBottom - iFontH ) / 2);
        int iBarBase = 128 * ( 1 + MainCanvas.loadProgress );
        int iBarValue;
        int iBarMax;
        String sLoadText;
        if ( Core.isConnecting())
        {
            iBarMax = 1280 + ( Core.loadSteps.length << 9);
            if ( Core.loadComplete)
            {
                iBarValue = iBarBase + ( Core.loadSteps.length << 9);
            }
            else
            {
                iBarValue = iBarBase + ( Core.max(0, Core.loadStep) << 9);
                // While the same step stays current, up to 512 more units are added linearly over
                // 30 seconds, and a new step resets Core.loadStepTime. Example: 4 steps give a
                // maximum of 3328; step 2 after 15 seconds with loadProgress 0 gives 128 + 1024 +
                // 256 = 1408.
                if ((Core.loadStep == Core.lastLoadStep) && ( Core.loadStep != -1))
                {
                    iBarValue += ( ( 0x200 * Core.clamp((int) ( System.currentTimeMillis() - Core.loadStepTime), 0, 30000)) / 30000 );
                }
                else
                {
                    Core.loadStepTime = System.currentTimeMillis();
                    Core.lastLoadStep = Core.loadStep;
                }
            }
            // animated dots after the text
            int iAnimFrame = 3 & (int) ( System.currentTimeMillis() - Core.loadStepTime >> 9);
            // iAnimFrame changes every 512 ms through 0 to 3, and the loop blanks the last 3 -
            // iAnimFrame characters of text 113, so that text needs at least three characters.
            StringBuffer buffer = new StringBuffer(Core.getText(113));
            int iAnimX = -4 + buffer.length() + iAnimFrame;
            for (int i2 = 3 - iAnimFrame; i2 > 0; i2--)
            {
                buffer.setCharAt(( iAnimX + i2), ' ');
            }
            sLoadText = buffer.toString();
        } else
        {
            // Without a connection text 134 shows, and the bar stays at its base value out of
            // 1280.
            sLoadText = Core.getText(134);
            iBarMax = 1280;
            iBarValue = iBarBase;
        }
        drawProgressBar(g, ( MainCanvas.screenWidth - iBarWidth) / 2, iBarTop, iBarWidth, Core.clamp(MainCanvas.screenHeight / 32, 5, 8), iBarValue, iBarMax, false, false);
        g.setColor(palette[59]);
        drawText(g, 0, sLoadText, MainCanvas.screenWidth >> 1, iTextY, Graphics.TOP | Graphics.HCENTER, 0);
    }
    /**
     * Saves the current clip, then narrows it to the intersection with the rectangle, or to an
     * empty clip when they do not overlap. The newest saved clip lives in Core's clip fields,
     * marked by Core.clipSaved, and one already there is pushed onto Core.clipStack first. Each
     * call must be matched by exactly one popClip.
     */
    public static void  pushClip(Graphics g, int iX, int iY, int iWidth, int iHeight)
    {
        if ( Core.clipSaved)
        {
            Core.clipStack.push(new int[]
            {
                Core.clipX, Core.clipY, Core.clipWidth, Core.clipHeight
            });
        }
        Core.clipSaved = true;
        Core.clipX = g.getClipX();
        Core.clipY = g.getClipY();
        Core.clipWidth = g.getClipWidth();
        Core.clipHeight = g.getClipHeight();
        int iClipX = Core.clipX;
        int iClipY = Core.clipY;
        int iClipW = Core.clipWidth;
        int iClipH = Core.clipHeight;
        if (intersects(iX, iY, iWidth, iHeight, iClipX, iClipY, iClipW, iClipH))
        {
            int iLeft = Core.max(iX, iClipX);
            int iTop = Core.max(iY, iClipY);
            // Example: clip (0, 0, 240, 320) and request (-10, 300, 50, 40) give (0, 300, 40, 20).
            if ( iX >= iClipX)
            {
                if (iClipX + iClipW <= iX + iWidth)
                {
                    iWidth = iClipX + iClipW - iX;
                }
            }
            else if ( iX + iWidth <= iClipX + iClipW)
            {
                iWidth = iX + iWidth - iClipX;
            }
            else
            {
                iWidth = iClipW;
            }
            if (iY >= iClipY)
            {
                if ( iClipY + iClipH <= iY + iHeight)
                {
                    iHeight = iClipY + iClipH - iY;
                }
            }
            else if (iY + iHeight <= iClipY + iClipH)
            {
                iHeight = iY + iHeight - iClipY;
            }
            else
            {
                iHeight = iClipH;
            }
            g.setClip(iLeft, iTop, iWidth, iHeight);
        }
        else
        {
            g.setClip(0, 0, 0, 0);
        }
    }
    /**
     * Draws a filled box, with radius 5 when bRounded and both sides exceed 15, radius 1 when
     * bRounded otherwise, and square corners when not bRounded. With alpha support the color is
     * masked with 0xB9FFFFFF, so full alpha becomes 0xB9, and drawPanel draws it translucent.
     */
    public static void  drawRoundedBox(Graphics g,int iX, int iY,int iWidth, int iHeight,int iColor,boolean bRounded)
    {
        byte iRadius = 0;
        if ( bRounded )
        {
            iRadius = (byte) ( Core.min(iWidth, iHeight) > 15 ? 5 : 1 );
        }
        if ( Core.alphaSupported)
        {
            iColor &= 0xB9FFFFFF;
            drawPanel(g, iX, iY, iWidth, iHeight, iColor, iRadius, true);
        }
        else
        {
            pushClip(g, iX, iY, iWidth, iHeight);
            fillRectColor(g, iX, iY + iRadius, iWidth, iHeight - ( iRadius << 1), iColor, true);
            // Without alpha, rows at the top and bottom are shortened: the width starts at 4 *
            // radius, each row halves it and adds 1, and half of that is the inset. With radius 5
            // the insets are 5, 3, 2, 1 and 1 pixels.
            int iRowWidth = iRadius << 2;
            for (int iRow = 0; iRow < iRadius; iRow++)
            {
                iRowWidth = 1 + ( iRowWidth >> 1);
                int iLineStartX = ( iRowWidth >> 1);
                g.drawLine(iX + iLineStartX, iY + iRow, iX + iWidth - 1 - iLineStartX, iY + iRow);
                g.drawLine(iX + iLineStartX, iY + iHeight - 1 - iRow, iX + iWidth - 1 - iLineStartX, iY + iHeight - 1 - iRow);
            }
            popClip(g);
        }
    }
    /**
     * With alpha support, once painting has begun (lastPaintTime not -1), draws a soft edge from
     * two small images built on first use: a 4-pixel-wide vertical strip at x - 1 when bRounded,
     * else a 4-pixel-tall horizontal strip at y - 1, with end pieces at both ends. Otherwise draws
     * an opaque shaded rectangle in palette[32] to [35].
     */
    public static void  drawShadow(Graphics g, int iX, int iY, int iWidth, int iHeight, boolean bRounded)
    {
        if (( MainCanvas.instance.lastPaintTime ) != -1L && ( Core.alphaSupported))
        {
            if (( shadowHorizontal == null) || (shadowVertical == null))
            {
                // The sources are painted on white, which makeWhiteTransparent turns nearly
                // invisible.
                Image shadowSrc = Image.createImage(4, 3);
                Graphics gShadow = shadowSrc.getGraphics();
                gShadow.setColor(0xFFFFFF);
                gShadow.fillRect(0, 0, 4, 3);
                gShadow.setColor(palette[32]);
                gShadow.drawLine(1, 0,  2, 0);
                gShadow.drawLine(0, 1,  0, 1);
                gShadow.drawLine(3, 1,  3, 1);
                gShadow.drawLine(1, 2,  2, 2);
                gShadow.setColor(palette[33]);
                gShadow.drawLine(1,1,  1,1);
                gShadow.setColor(palette[34]);
                gShadow.drawLine(2,1,  2,1);
                shadowHorizontal = makeWhiteTransparent(shadowSrc, 4, 3);
                shadowSrc = Image.createImage(3, 4);
                gShadow = shadowSrc.getGraphics();
                gShadow.setColor(0xFFFFFF);
                gShadow.fillRect(0, 0, 3, 4);
                gShadow.setColor(palette[32]);
                gShadow.drawLine(1, 0, 1, 0);
                gShadow.drawLine(0, 1, 0, 2);
                gShadow.drawLine(2, 1, 2, 2);
                gShadow.drawLine(1, 3, 1, 3);
                gShadow.setColor(palette[33]);
                gShadow.drawLine(1,1,  1,1);
                gShadow.setColor(palette[34]);
                gShadow.drawLine(1,2,  1,2);
                shadowVertical = makeWhiteTransparent(shadowSrc, 3, 4);
            }
            if ( bRounded )
            {
                int iLeft = iX - 1;
                g.drawRegion(shadowHorizontal, 0, 0, 4, 1, Sprite.TRANS_NONE, iLeft, iY, Graphics.TOP | Graphics.LEFT);
                for (int i = iY + 1; i <= iY + iHeight - 1; i++)
                {
                    g.drawRegion(shadowHorizontal, 0, 1, 4, 1, Sprite.TRANS_NONE, iLeft, i, Graphics.TOP | Graphics.LEFT);
                }
                g.drawRegion(shadowHorizontal, 0, 2, 4, 1, Sprite.TRANS_NONE, iLeft, iY + iHeight, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int iTop = iY - 1;
            g.drawRegion(shadowVertical, 0, 0, 1, 4, Sprite.TRANS_NONE, iX, iTop, Graphics.TOP | Graphics.LEFT);
            for (int i = iX + 1; i <= iX + iWidth - 2; i++)
            {
                g.drawRegion(shadowVertical, 1, 0, 1, 4, Sprite.TRANS_NONE, i, iTop, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(shadowVertical, 2, 0, 1, 4, Sprite.TRANS_NONE, iX + iWidth - 1, iTop, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(palette[32]);
        g.drawRect(iX, iY, iWidth, iHeight);
        g.setColor(palette[33]);
        g.fillRect(iX + 2, iY + 2, iWidth - 3, iHeight - 3);
        g.setColor(palette[34]);
        g.drawLine(iX + 1, iY + 1, iX + 1, iY + iHeight - 2);
        g.drawLine(iX + 1, iY + 1, iX + iWidth - 1, iY + 1);
        g.setColor(palette[35]);
        g.drawLine(iX + iWidth - 1,  iY + 2, iX + iWidth - 1, iY + iHeight - 1);
        g.drawLine(iX + 1, iY + iHeight - 1, iX + iWidth - 1, iY + iHeight - 1);
    }
    /**
     * Cuts the 4x4 corners and 1x4 sides from skin image 2 at y 40, only once, guarded by
     * cornerNW. sideV is the sideH strip turned by TRANS_ROT270.
     */
    public static void  loadCornerImages()
    {
        if (( Core.alphaSupported) && ((cornerNW == null)))
        {
            Image cornerSet = Core.skinImage(2);
            if ((cornerSet != null))
            {
                cornerNW = cropImage(cornerSet, 0, 40, 4, 4, Sprite.TRANS_NONE);
                cornerNE = cropImage(cornerSet, 4, 40, 4, 4, Sprite.TRANS_NONE);
                cornerSW = cropImage(cornerSet, 0, 44, 4, 4, Sprite.TRANS_NONE);
                sideH = cropImage(cornerSet, 4, 44, 1, 4, Sprite.TRANS_NONE);
                sideV = cropImage(cornerSet, 4, 44, 1, 4, Sprite.TRANS_ROT270);
            }
        }
    }
    /**
     * Restores the clip saved by the matching pushClip: from Core's clip fields when they hold
     * one, clearing the flag, otherwise from the top of Core.clipStack, so nested pushes come back
     * in reverse order.
     */
    public static void popClip(Graphics g)
    {
        if (Core.clipSaved )
        {
            Core.clipSaved = false;
            g.setClip(Core.clipX, Core.clipY, Core.clipWidth, Core.clipHeight);
        }
        else{
            int[] clipData = (int[]) Core.clipStack.pop();
            g.setClip(clipData[0], clipData[1], clipData[2], clipData[3]);
        }
    }
    /**
     * Sets iColor and fills the rectangle. Unless bExactColor, with Core.colorCorrection the color
     * is masked with palette[109], and a result equal to palette[110] or palette[111] gets
     * 0xFF111111 ORed in. With Core.clipFill the fill goes through pushClip, covers only the part
     * inside the current clip, and draws nothing when that part is empty.
     */
    public static void  fillRectColor(Graphics g, int iX, int iY, int iW, int iH, int iColor, boolean bExactColor)
    {
        if (!bExactColor && Core.colorCorrection )
        {
            int iDesatLevel;
            if ( ( ( iColor & palette[109] ) != palette[110] ) && ( ( iColor & palette[109] ) != palette[111] ) )  {
                iDesatLevel = iColor & palette[109];
            } else  {
                iDesatLevel = ( iColor | 0xFF111111 ) & palette[109];
            }
            if ( ( iDesatLevel != palette[110] ) && ( iDesatLevel != palette[111] ) ) {
                iColor = iDesatLevel;
            } else  {
                iColor = iDesatLevel | 0xFF111111;
            }
        }
        g.setColor(iColor);
        if ( Core.clipFill)
        {
            pushClip(g, iX, iY, iW, iH);
            int iClipX = g.getClipX();
            int iClipY = g.getClipY();
            int iClipW = g.getClipWidth();
            int iClipH = g.getClipHeight();
            if (( iClipH > 0 ) && ( iClipW > 0)) 
            {
                g.fillRect(iClipX, iClipY, iClipW, iClipH);
                g.drawLine(iClipX, iClipY + iClipH - 1, iClipX + iClipW - 1, iClipY + iClipH - 1);
            }
            popClip(g);
            return;
        }
        g.fillRect(iX, iY, iW, iH);
    }
    /**
     * Draws a default-colored box, palette[44] with alpha support and palette[45] without;
     * bExactColor is passed on as drawRoundedBox's rounding flag.
     */
    public static void  fillRectDefault(Graphics g, int iX, int iY, int iW, int iH, boolean bExactColor)
    {
        int iBgColor = ( Core.alphaSupported ? palette[44] : palette[45]);
        drawRoundedBox(g, iX, iY, iW, iH, iBgColor, bExactColor);
    }

    /**
     * Drops every cached decodeImage result; with caching enabled an empty cache replaces it at
     * once.
     */
    public static void  clearCache()
    {
        imageCache = null;
        if (Core.imageCacheEnabled)
        {
            initCache();
        }
    }

    /**
     * Draws a palette[36] outline exactly iW x iH, then fills the inside with a palette[37] to
     * palette[38] gradient when palette[37] is opaque or alpha is unsupported, else with a
     * translucent drawPanel, and adds the edge images last. A null g draws nothing.
     */
    public static void  drawFrame(Graphics g, int iX, int iY, int iW, int iH, boolean bDouble)
    {
        if ( g == null )
        {
            return;
        }
        g.setColor(palette[36]);
        g.drawRect(iX, iY, iW - 1, iH - 1);
        if ( ( palette[37] >>> 24 == 0xFF ) || !Core.alphaSupported)
        {
            drawGradient(g, null, iX + 1, iY + 1, iW - 2, iH - 1, palette[37], palette[38], 0);
        }
        else
        {
            drawPanel(g, iX + 1, iY + 1, iW - 2, iH - 1, palette[37], 0, true);
        }
        drawBorderImages(g, iX, iY, iW, iH);
    }

    /**
     * Creates the empty decodeImage cache; decodeImage calls this on first use and clearCache on
     * reset.
     */
    private static void  initCache()
    {
        imageCache = new TripleSlotTable(20);
    }
}
