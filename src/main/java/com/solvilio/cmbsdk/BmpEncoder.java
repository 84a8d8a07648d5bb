package com.solvilio.cmbsdk;

import android.graphics.Bitmap;

import java.math.BigInteger;

/**
 * Builds an uncompressed 24-bit BMP file image in memory from an ARGB_8888 bitmap; grayscale input
 * is still written as three equal bytes per pixel.
 */
class BmpEncoder {

	enum Endianness {
		LITTLE_ENDIAN,
		BIG_ENDIAN
    }

	/**
	 * Returns the low "size" bytes of val in the requested order, or null when the
	 * two's-complement form of val needs more than "size" bytes; shorter values are zero-padded.
	 * For example, 40 with size 4 little-endian gives 28 00 00 00.
	 */
	private static byte[] intToBytes(int val, int size, Endianness endianness) {
		byte[] ret = new byte[size];

		// toByteArray is big-endian and may add a leading sign byte, so 255 becomes two bytes (00
		// FF) and still fits a size of 2.
		byte[] tmp = BigInteger.valueOf(val).toByteArray();
		int offset = tmp.length - size;
		if (offset > 0) {
			return null;
		} else {
			offset = -offset;
		}

		if (endianness == Endianness.LITTLE_ENDIAN) {
			for (int i = 0, j = tmp.length-1; i < size; i++, j--) {
				ret[i] = (j < 0) ? 0 : tmp[j];
			}
		} else {
			// Starting j at minus the padding count writes leading zeros first, so big-endian
			// output is right-aligned.
			for (int i = 0, j = -offset; j <= tmp.length-1; i++, j++) {
				ret[i] = (j < 0) ? 0 : tmp[j];
			}
		}
		
		return ret;
	}

	/**
	 * Returns null for a null bitmap or any config other than ARGB_8888, because the channel
	 * shifts below assume that pixel layout.
	 */
	public static byte[] bitmapToBmp(Bitmap bmp, boolean grayscale) {
		if (bmp == null) {
			return null;
		}
		if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
			return null;
		}

		int[] bmpData = null;
		int iWidth = bmp.getWidth();
		int iHeight = bmp.getHeight();
		int cnt = 0;

		int nchannels = 0;
		int bperchannel = 0;
		if (grayscale) {
			nchannels = 1;
			bperchannel = 8;
			bmpData = new int[iWidth * iHeight * nchannels];
			for (int i = 0; i < iHeight; i++) {
				for (int j = 0; j < iWidth; j++) {
					int clr = bmp.getPixel(j, i);
					// The grayscale path keeps only the green byte of each pixel as its gray
					// level.
					int gray = (clr >> 8) & 0xFF;
					bmpData[(i * iWidth * nchannels) + j] = gray;
				}
			}
		} else {
			nchannels = 3;
			bperchannel = 24;
			bmpData = new int[iWidth * iHeight * nchannels];
			for (int i = 0; i < iHeight; i++) {
				cnt = i * iWidth * nchannels;
				for (int j = 0; j < iWidth; j++) {
					int clr = bmp.getPixel(j, i);
					int r = (clr >> 16) & 0xFF;
					int g = (clr >> 8) & 0xFF;
					int b = (clr >> 0) & 0xFF;
					bmpData[cnt + j * 3 + 0] = r;
					bmpData[cnt + j * 3 + 1] = g;
					bmpData[cnt + j * 3 + 2] = b;
				}
			}
		}

		return buildBmp(bmpData, 0, nchannels, bperchannel, iWidth, iHeight, grayscale);
	}
	

	/**
	 * Only uncompressed data is accepted: compression must be 0 and channels/bits must match the
	 * grayscale flag, or null is returned.
	 */
	private static byte[] buildBmp(
			int[] bmpData,
			int compression,
			int channels,
			int bits,
			int iWidth,
			int iHeight,
			boolean grayscale)
    {
        if (grayscale == true)
        {
	        if (bmpData == null || compression != 0 || channels != 1 || bits != 8 || bmpData.length < (iWidth * iHeight * channels))
	            return null;
        }
        else
        {
            if (bmpData == null || compression != 0 || channels != 3 || bits != 24 || bmpData.length < (iWidth * iHeight * channels))
                return null;
        }

        // *******BITMAPFILEHEADER********************
        // char bfType[2]; // "BM"
        // int bfSize; // Size of file
        // short bfReserved1; // zero
        // short bfReserved2; // zero
        // int bfOffBits; // file offset that the BMP is located in
        int nBmpHeaderSize = 14;
        // **************************************

        // *********BITMAPINFOHEADER*************
        // int biSize; // Size of info header
        // int biWidth; // Width of image
        // int biHeight; // Height of image
        // short biPlanes; // Number of color planes. Must be 1
        // short biBitCount; // Number of bits per pixel
        // int biCompression; // Type of compression to use
        // int biSizeImage; // Size of image data. May be zero for BI_RGB bitmaps
        // int biXPelsPerMeter; // horizontal resolution in pixels per meter
        // int biYPelsPerMeter; // vertical resolution in pixels per meter
        // int biClrUsed; // Number of color indexes in the color table. Use 0 for the max number of colors allowed by the bbp.
        // int biClrImportant; // Number of important color indexes. Will be ignored.
        int nInfoHeaderSize = 40;
        // **************************************

        // The length of each line must be a multiple of 4 bytes
        int nPadding = (4 - ((iWidth * 3) % 4)) % 4;

        // Pixel data is always 3 bytes per pixel plus row padding. For example, a width of 5 gives
        // 15 bytes per row, 1 padding byte, and 16 bytes per row in all.
        int nImageSize = (iWidth * iHeight * 3) + (nPadding * iHeight);
        int nTotalLen = nImageSize + nBmpHeaderSize + nInfoHeaderSize;

        byte[] buffBmp = new byte[nTotalLen];

        int nCurrLoc = 0;
        buffBmp[nCurrLoc++] = 'B';
        buffBmp[nCurrLoc++] = 'M';

        // Start all fields as "Little Endian"
        Endianness endian = Endianness.LITTLE_ENDIAN;

        // Fill in the rest of the data
        byte[] nFile = intToBytes(nTotalLen, 4, endian);
        // Null means the total length did not fit in 4 bytes.
        if (nFile == null)
        {
            return null;
        }
        for (int i = 0; i < nFile.length; i++)
        {
            buffBmp[nCurrLoc++] = nFile[i]; // file size
        }
        buffBmp[nCurrLoc++] = 0; // reserved
        buffBmp[nCurrLoc++] = 0; // reserved
        buffBmp[nCurrLoc++] = 0; // reserved
        buffBmp[nCurrLoc++] = 0; // reserved

        // Pixel data starts right after both headers, at offset 54.
        byte[] nOffBits = intToBytes(nBmpHeaderSize + nInfoHeaderSize, 4, endian);
        for (int i = 0; i < nOffBits.length; i++)
        {
            buffBmp[nCurrLoc++] = nOffBits[i]; // Bitmap offset
        }

        byte[] nBitmapInfoSize = intToBytes(nInfoHeaderSize, 4, endian);
        for (int i = 0; i < nBitmapInfoSize.length; i++)
        {
            buffBmp[nCurrLoc++] = nBitmapInfoSize[i]; // Bitmap information size
        }

        byte[] nWidth = intToBytes(iWidth, 4, endian);
        if (nWidth == null)
        {
            return null;
        }
        for (int i = 0; i < nWidth.length; i++)
        {
            buffBmp[nCurrLoc++] = nWidth[i]; // width in pixels
        }

        // A positive height marks the rows as stored bottom-up, which is why the rows below are
        // written from the last one to the first.
        byte[] nHeight = intToBytes(iHeight * 1, 4, endian);
        if (nHeight == null)
        {
            return null;
        }
        for (int i = 0; i < nHeight.length; i++)
        {
            buffBmp[nCurrLoc++] = nHeight[i]; // height in pixels
        }

        byte[] nPlanes = intToBytes(1, 2, endian);
        for (int i = 0; i < nPlanes.length; i++)
        {
            buffBmp[nCurrLoc++] = nPlanes[i]; // number of color planes
        }

        // Always 24 bits per pixel, even in grayscale, to match the three-byte pixels written
        // below.
        byte[] nBitCount = intToBytes(24, 2, endian);
        for (int i = 0; i < nBitCount.length; i++)
        {
            buffBmp[nCurrLoc++] = nBitCount[i]; // bit per pixel
        }

        // compression is always 0 here, which marks the data as uncompressed.
        byte[] nCompression = intToBytes(compression, 4, endian);
        for (int i = 0; i < nCompression.length; i++)
        {
            buffBmp[nCurrLoc++] = nCompression[i]; // Compression style
        }

        byte[] nSizeImage = intToBytes(nImageSize, 4, endian);
        for (int i = 0; i < nSizeImage.length; i++)
        {
            buffBmp[nCurrLoc++] = nSizeImage[i]; // Size of bitmap
        }

        byte[] nXPelsPerMeter = intToBytes(2835 /* 72 DPI x 39.3701 inches per meter yields 2834.6472*/, 4, endian);
        for (int i = 0; i < nXPelsPerMeter.length; i++)
        {
            buffBmp[nCurrLoc++] = nXPelsPerMeter[i]; // Horizontal resolution
        }

        byte[] nYPelsPerMeter = intToBytes(2835 /* 72 DPI x 39.3701 inches per meter yields 2834.6472*/, 4, endian);
        for (int i = 0; i < nYPelsPerMeter.length; i++)
        {
            buffBmp[nCurrLoc++] = nYPelsPerMeter[i]; // Vertical resolution
        }

        byte[] nClrUsed = intToBytes(0, 4, endian);
        for (int i = 0; i < nClrUsed.length; i++)
        {
            buffBmp[nCurrLoc++] = nClrUsed[i]; // Number of colors used
        }

        byte[] nClrImportant = intToBytes(0, 4, endian);
        for (int i = 0; i < nClrImportant.length; i++)
        {
            buffBmp[nCurrLoc++] = nClrImportant[i]; // Number of important colors
        }

        if (grayscale == false)
        {
            // BMP stores bottom-up rows with pixels in B,G,R order, so source rows are walked in
            // reverse and each RGB triple is swapped.
            for (int i = iHeight - 1; i >= 0; i--)
            {
                int iHPosNewLine = i * iWidth * 3;

                for (int k = 0; k < iWidth; k++)
                {
                    buffBmp[nCurrLoc++] = ((byte) bmpData[iHPosNewLine + k * 3 + 2]);
                    buffBmp[nCurrLoc++] = ((byte) bmpData[iHPosNewLine + k * 3 + 1]);
                    buffBmp[nCurrLoc++] = ((byte) bmpData[iHPosNewLine + k * 3 + 0]);
                }

                for (int k = 0; k < nPadding; k++)
                {
                    buffBmp[nCurrLoc++] = 0;
                }
            }
        }
        else
        {
            // Each gray value is repeated into all three bytes so the file stays 24-bit without a
            // palette.
            for (int i = iHeight - 1; i >= 0; i--)
            {
                int iHPosNewLine = i * iWidth;

                for (int k = 0; k < iWidth; k++)
                {
                    buffBmp[nCurrLoc++] = ((byte) bmpData[iHPosNewLine + k]);
                    buffBmp[nCurrLoc++] = ((byte) bmpData[iHPosNewLine + k]);
                    buffBmp[nCurrLoc++] = ((byte) bmpData[iHPosNewLine + k]);
                }

                for (int k = 0; k < nPadding; k++)
                {
                    buffBmp[nCurrLoc++] = 0;
                }
            }
        }

        return buffBmp;
    }
}
