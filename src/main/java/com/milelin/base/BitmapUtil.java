/*
 * Static bitmap helpers, with no shared state: saving to a file or to MediaStore, reading image
 * bounds and decoding at a reduced sample size, converting to RGB_565, and per-pixel edits.
 * Size-limited decoding chains getBitmapSize, a pixel ratio, getBitmapDecodeSampleSizeByScale and
 * getResizedImageBitmap. Edge smoothing builds a normalised kernel with getGaussionKernel, tests
 * every src pixel with isPointBitmapAlphaEdge, and writes gaussianSmoothPixel results into a
 * separate dst. The mask blend and brightness remap also read one bitmap and write another, pixel
 * by pixel.
 */
package com.milelin.base;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {

	/**
	 * Encodes as PNG into a new file. It returns true once the file opens and false only when
	 * FileOutputStream cannot open it. The stream is closed in finally on both paths.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String filepath){
		File f = new File(filepath);
		FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(f);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	        return true;
	    } catch (FileNotFoundException e) {
	    } finally {
	       try{ if (out != null) out.close();} catch(IOException e){};
	    }
	    
	    return false;
	}
	 
	/**
	 * Same as saveBitmap, but encodes JPEG at quality 90.
	 */
	public static boolean saveJpeg(Bitmap bitmap, String filepath){
		File f = new File(filepath);
		FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(f);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        return true;
	    } catch (FileNotFoundException e) {
	    } finally {
	       try{ if (out != null) out.close();} catch(IOException e){};
	    }
	    
	    return false;
	}
	
	/**
	 * Registers the image in MediaStore first, then encodes the bitmap through the output stream
	 * of the new row. Returns false when no row is made or its stream fails.
	 */
	@SuppressLint("InlinedApi")
	public static boolean saveToLibrary(Context context, Bitmap bitmap, String filepath){        
		OutputStream out = null;
        try {
        	final File f = new File(filepath);
			
			final long mImageTime = System.currentTimeMillis();
			// DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED are stored
			// in seconds.
			final long dateSeconds = mImageTime / 1000;
	        ContentValues values = new ContentValues();
	        ContentResolver resolver = context.getContentResolver();
	        values.put(Images.Media.DATA, filepath);
	        values.put(Images.Media.TITLE, f.getName());
	        values.put(Images.Media.DISPLAY_NAME, f.getName());
	        values.put(Images.Media.DATE_TAKEN, mImageTime);
	        values.put(Images.Media.DATE_ADDED, dateSeconds);
	        values.put(Images.Media.DATE_MODIFIED, dateSeconds);
	        
	        // The suffix test is literal, so "a.jpg" takes the JPEG branch, while "a.jpeg" and
	        // "a.png" take the PNG branch. The same test picks the encoder below.
	        if(filepath.endsWith("jpg")){
	        	values.put(Images.Media.MIME_TYPE, "image/jpg");
	        }else{
	        	values.put(Images.Media.MIME_TYPE, "image/png");
	        }
	        // WIDTH and HEIGHT are only put on API 16 (JELLY_BEAN) and above.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	values.put(Images.Media.WIDTH, bitmap.getWidth());
	        	values.put(Images.Media.HEIGHT, bitmap.getHeight());
	        }
	        Uri uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);	        
	        if(uri == null) return false;
	        out = resolver.openOutputStream(uri);
	        if(filepath.endsWith("jpg")){
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        }else{
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	        }	
	        out.flush();
	        out.close();
	        // Values are cleared so that the update below changes only SIZE, which is taken from
	        // the file at filepath.
	        values.clear();
	        values.put(Images.Media.SIZE, f.length());
	        resolver.update(uri, values, null, null);
	        
	        
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
	       try{ if (out != null) out.close();} catch(IOException e){};
        }
	        
		return true;
	}
	
	/**
	 * Returns null for null input and the same instance when the bitmap is already RGB_565.
	 * Otherwise it draws the bitmap into a new RGB_565 bitmap, which has no alpha channel.
	 */
	public static Bitmap converttoBitmap565(Bitmap bitmap){
		Bitmap result = null;
		if(bitmap == null) result = null;
		else if (bitmap.getConfig() == Bitmap.Config.RGB_565) result = bitmap;
		else{
			Bitmap bmp565 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmp565);
			c.drawBitmap(bitmap, 0, 0, null);
			result = bmp565;
		}
		return result;
	}
	
	/**
	 * With inJustDecodeBounds only the header is read, so no pixel memory is used. BitmapFactory
	 * sets outWidth and outHeight to -1 when the data cannot be decoded.
	 */
	public static Point getBitmapSize(byte[] data){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		
		int x = opt.outWidth;
		int y = opt.outHeight;
		return new Point(x, y);
	}
	
	/**
	 * Reads only the bounds, as the byte[] overload does. The stream is consumed, and closing it
	 * is left to the caller.
	 */
	public static Point getBitmapSize(InputStream is){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		BitmapFactory.decodeStream(is, null, opt);
		
		int x = opt.outWidth;
		int y = opt.outHeight;
		return new Point(x, y);
	}
	
	/**
	 * get bitmap size
	 * @param filepath
	 * @return Point(width, height)
	 */
	public static Point getBitmapSize(String filepath){
		File f = new File(filepath);
		FileInputStream stream = null;
		Point p = null;
	    try {
	    	stream = new FileInputStream(f);
	        p = getBitmapSize(stream);
	    } catch (FileNotFoundException e) {
	    } finally {
	       try{ if (stream != null) stream.close();} catch(IOException e){};
	    }
	    
	    // p stays null when the file cannot be opened.
	    return p;
	}
	
	/**
	 * inSampleSize divides each side, and BitmapFactory rounds it down to a power of two. A value
	 * of 4 turns 4000x3000 into 1000x750. The stream is not closed here.
	 */
	public static Bitmap getResizedImageBitmap(InputStream input, int downscale){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = downscale;
		WsUtil.err("BitmapUtil decode resized bitmap,inSampleSize: " +downscale);
		return BitmapFactory.decodeStream(input, null, options);
	}
	
	/**
	 * Decodes the image file downscaled by the given sample size.
	 * 
	 * @param filepath
	 * @param downscale
	 *            A downscale of 2 will return a image half the size, 3 will
	 *            return a third of the size, ect..
	 * @return A resized bitmap, or null if the file can't be opened
	 */
	public static Bitmap getResizedImageBitmap(String filepath, int downscale) {
		File f = new File(filepath);
		FileInputStream stream = null;
		Bitmap result = null;
	    try {
	    	stream = new FileInputStream(f);
	        result = getResizedImageBitmap(stream, downscale);
	    } catch (FileNotFoundException e) {
	    } finally {
	       try{ if (stream != null) stream.close();} catch(IOException e){};
	    }
	    
	    return result;        
	}
	
	/**
	 * 使返回的 Bitmap 总像素尽量接近但低于 limitpixels
	 * @param file
	 * @param limitpixels
	 * @return
	 */
	public static Bitmap getResizedImageBitmapWithLimitPixel(File file, int limitpixels){
		Bitmap result = null;
		if(file != null && file.exists()){
			Point sz = BitmapUtil.getBitmapSize(file.getAbsolutePath());
			// scale is a ratio of pixel counts, while the sample size divides each side. For
			// example, 4000x3000 against the 720*960 limit gives 12,000,000 / 691,200 ≈ 17.4,
			// which selects 8, giving 500x375.
			float scale = (float)(sz.x * sz.y) / limitpixels ;
			int downsample = BitmapUtil.getBitmapDecodeSampleSizeByScale(scale);
			result = BitmapUtil.getResizedImageBitmap(file.getAbsolutePath(), downsample);
		}
		
		return result;	        
	}
	
	/**
	 * Smallest divisor that brings the ARGB byte size (width * height * 4)
	 * down to at most limitSize.
	 * @param size
	 * @param limitSize
	 * @return
	 */
	public static int downsampleLimitSize(Point size, int limitSize){
		int downsample = 1;
		int width = size.x;
		int height = size.y;
		int format = 4;
		int orgSize = width * height * format;
		int downsize = orgSize;
		while(downsize > limitSize){
			downsample ++;
			downsize = orgSize / downsample;
		}	
	    
		return downsample;
	} 
	
	
	/**
	 * The thresholds 1, 4 and 16 are the squares of the sample sizes 1, 2 and 4, because sampling
	 * shrinks the pixel count by the square. Any ratio above 16 is capped at 8.
	 */
	public static int getBitmapDecodeSampleSizeByScale(float scale){
		return scale <= 1? 1 : (scale <= 4? 2 : (scale <= 16? 4 : 8));
	}
	
	
	/**
	 * 720 * 960 = 691,200 pixels, for use as the limitpixels argument.
	 */
	public static final int recommLimitPixelSize(){
		return 720 * 960;
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded, or when decoding runs out of
	 * memory.
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName){
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		} finally {
			try{ if (is != null) is.close();} catch(IOException e){};
		}
		return image;
	}
	
    /**
     * 高斯矩阵
     * @param ksize 高斯矩阵的大小
     * @param sigma
     */
    public static double[][] getGaussionKernel(int ksize, double sigma){
    	// Offsets run from -halfksize. For ksize 3 they are -1..1. For an even ksize they are not
    	// symmetric: 4 gives -2..1.
    	int halfksize = ksize / 2;
		double[][] kernel = new double[ksize][ksize];
   	 
        double sumval = 0;   
        for(int y=0; y< ksize; y++)
        	for(int x=0; x< ksize; x++){
        		int uy = y - halfksize;
        		int ux = x - halfksize;
        		double exponential = -(ux*ux + uy*uy)/(2 * sigma*sigma);
        		double val = Math.exp(exponential) /  (2 * Math.PI*sigma*sigma);
        		kernel[y][x] = val;     
        		   
        		sumval+=val;   
        	}   
        // Dividing by the total makes the weights sum to 1, so the 2πσ² factor above cancels out.
        for(int y=0;y <ksize;y++){
        	for(int x=0;x<ksize;x++){
        		kernel[y][x] /= sumval;  
        	}
    	}   
        return kernel;
    } 
    
    /**
     * True only for a non-null bitmap and a point inside 0..width-1 and 0..height-1.
     */
    public static boolean checkBitmapPoint(Bitmap src, int x, int y){
    	return src != null && x >= 0 && y >=0 && x < src.getWidth() && y < src.getHeight();
    }
    
    /**
     * True when any sampled pixel's alpha differs from the point's alpha. The window is clipped to
     * the bitmap and scanned with inclusive bounds, so edgesize 7 at x 10 covers x 7 to 13. Points
     * outside the bitmap give false.
     */
    public static boolean isPointBitmapAlphaEdge(Bitmap src, int px, int py, int edgesize){
		//get edge
		boolean isedge = false; 
		if(checkBitmapPoint(src, px, py)){   	
			{//an edge point has a neighbour with a different alpha
					int halfsize = edgesize / 2;
					int bw = src.getWidth();
					int bh = src.getHeight();
			        int left = Math.max(0, px - halfsize);
			        int right = Math.min(bw - 1, px + halfsize);
			        int top = Math.max(0, py - halfsize);
			        int bottom = Math.min(bh - 1, py + halfsize);
			        
			        // Only alpha is compared, so a colour change at equal alpha is not an edge.
			        int pixelalpha = src.getPixel(px, py);
			        pixelalpha = Color.alpha(pixelalpha);
			        
			        for(int y = top; y <= bottom; y++)
			        	for(int x = left; x <= right; x++){
			        		int alpha = src.getPixel(x, y);
			        		alpha = Color.alpha(alpha);
			        		if (pixelalpha != alpha){
			        			return true;
			        		}
			        	}
			}	
			
		}
		return isedge;
	} 
	/**
	 * Here ksize is the radius, kernel.length / 2. Weights are indexed from the clipped window's
	 * top-left corner, so where the window is clipped at the left or top the kernel is not centred
	 * on the pixel. Right and bottom bounds are inclusive, as in isPointBitmapAlphaEdge.
	 */
	public static int gaussianSmoothPixel(Bitmap src, int px, int py, int constColor, double[][] kernel){
		int ksize = kernel.length / 2;  
				
		int pixelval = src.getPixel(px, py);
		int pixelAlpha = Color.alpha(pixelval);
		
		int constred = Color.red(constColor);
		int constgreen = Color.green(constColor);
		int constblue = Color.blue(constColor);
		
        int bw = src.getWidth();
        int bh = src.getHeight();

        int left = Math.max(0, px-ksize);
        int right = Math.min(bw - 1, px+ksize);
        int top = Math.max(0, py-ksize);
        int bottom = Math.min(bh - 1, py+ksize);
        
        double dstalpha = 0, dstred = 0;	double dstgreen = 0; double dstblue = 0;
        for(int y = top; y<=bottom; y++)
        	for(int x = left; x<=right; x++){
        		double[] kerneloffset = kernel[y-top];        		
        		int pixel = src.getPixel(x, y);
        		// A fully transparent sample is replaced. If the centre has any alpha, the centre
        		// pixel, including its alpha, stands in. If the centre is transparent too,
        		// constColor supplies RGB and contributes no alpha.
        		if(Color.alpha(pixel) ==0){        			
        			if(pixelAlpha >0){//transparent sample next to an opaque center: use the center color
	        			dstalpha += Color.alpha(pixelval) * kerneloffset[x-left];
						dstred += Color.red(pixelval) * kerneloffset[x-left];
					    dstgreen += Color.green(pixelval) * kerneloffset[x-left];
					    dstblue += Color.blue(pixelval) * kerneloffset[x-left];
        			}else{
						dstred += constred * kerneloffset[x-left] ;
					    dstgreen += constgreen * kerneloffset[x-left] ;
					    dstblue += constblue * kerneloffset[x-left];
        			}				    
        		}else{
                		dstalpha += Color.alpha(pixel) * kerneloffset[x-left];
    					dstred += Color.red(pixel) * kerneloffset[x-left];
    				    dstgreen += Color.green(pixel) * kerneloffset[x-left];
    				    dstblue += Color.blue(pixel) * kerneloffset[x-left];
        		}      		
        	}
        
        // At a clipped border the weights that are used sum to less than 1, so channels come out
        // scaled down. The clamp keeps each channel within 0..255.
        int alpha = (int) Math.max(0, Math.min(dstalpha, 255));
        int red = (int) Math.max(0, Math.min(dstred, 255));
    	int green = (int) Math.max(0, Math.min(dstgreen, 255));
    	int blue = (int) Math.max(0, Math.min(dstblue, 255));
        
    	return Color.argb(alpha, red, green, blue);
	}
	/**
	 * Logs each kernel row through WsUtil.err as its values joined with trailing commas.
	 */
	public static void outputKenerl(double[][] kernel){
		for(int y=0;y<kernel.length;y++){
			double[] line = kernel[y];
			String str = "";
			for(int x=0;x<line.length;x++){
				 str += line[x] + ",";				
			}
			WsUtil.err(str);
		}
	}
	
	/** edge sample**/
	public static boolean edgeGaussianSmooth(Bitmap src, Bitmap dst, int ksize, double sigma, int constColor) {
		// dst must be ARGB_8888, since setPixel writes full ARGB values. The size check and the
		// src != dst check follow.
		if(src!=null && dst != null && dst.getConfig() == Bitmap.Config.ARGB_8888){
			if(ksize%2 ==0){
				WsUtil.err("edgeGaussianSmooth ksize Must be odd number");
				return false;
			}
			int edgecount = 0;         
			int bw = src.getWidth();
	        int bh = src.getHeight();			
			if(src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()){
				WsUtil.err("edgeGaussianSmooth dst and src size Must equal");
				return false;
			}else{
				boolean srcequaldst = (src == dst);
				if(srcequaldst){
					WsUtil.err("edgeGaussianSmooth src,dst Must be different bitmap");
					return false;
				}
				if(sigma <=0){
					// The default sigma is derived from ksize. For ksize 5: ((5-1)*0.5 - 1)*0.3 +
					// 0.8 = 1.1.
					sigma = ((ksize-1) * 0.5 - 1) * 0.3 + 0.8;   
				}
				double kernel[][] = getGaussionKernel(ksize, sigma);
				WsUtil.err("Gaussion kernel(" + ksize + "," +sigma + ")==> ");
				outputKenerl(kernel);
				
				
				// edgesize 7 gives halfsize 3, so each edge test scans up to a 7x7 window.
				int edgesize = 7;
				for(int y = 0; y < bh; y++)
		        {
					for(int x = 0; x < bw; x++)
					{
						// Edges are found in src, so pixels already written to dst do not change them.
						boolean isedge = BitmapUtil.isPointBitmapAlphaEdge(src, x, y, edgesize);
						// Only edge pixels are written. Every other dst pixel keeps whatever it
						// held before the call.
						if(isedge) {
		        			int val = BitmapUtil.gaussianSmoothPixel(src, x, y, constColor, kernel);
		        			dst.setPixel(x, y, val);
		        			
		        			{
		        				edgecount++;
		        			}
		        		}
					}
		        }
				WsUtil.err("edgeGuassBlur edgecount " +edgecount);
				return true;
			}
			
		}
		WsUtil.err("edgeGaussianSmooth src and dst MUST not null and is ARGB_8888 bitmap");
		return false;		
		
	}
	
	/**
	 * Sizes of all three bitmaps must match. The mask's red channel drives the result: 255 copies
	 * src, 0 writes a fully transparent pixel, and any other value blends src RGB toward bgColor
	 * with alpha equal to the mask value.
	 */
	public static boolean edgeGaussianBlurWithMask(Bitmap src, Bitmap mask, Bitmap dst, int bgColor){
		if(src == null || mask == null || dst == null) return false;
		boolean equalsize = src.getWidth() == mask.getWidth() && src.getHeight() == mask.getHeight();
		if(!equalsize) return false;
		equalsize = src.getWidth() == dst.getWidth() && src.getHeight() == dst.getHeight();
		if(!equalsize) return false;
		boolean srcequaldst = (src == dst);
		
		int bw = src.getWidth();
        int bh = src.getHeight();
        int edgecount = 0;
        
        int bgred = Color.red(bgColor);
    	int bggreen = Color.green(bgColor);
    	int bgblue = Color.blue(bgColor);
        
		for(int y = 0; y < bh; y++)
		{
			for(int x = 0; x < bw; x++)
			{
				int maskpixel = mask.getPixel(x, y);
				int maskchannel = Color.red(maskpixel);
				if(maskchannel == 255){
					// Copying is skipped when dst is src, since the pixel is already there.
					if(!srcequaldst){
						dst.setPixel(x, y, src.getPixel(x, y));
					}
				}else if(maskchannel == 0){
					dst.setPixel(x, y, 0);
				}else{
					int pixelval = src.getPixel(x, y);
					int red = Color.red(pixelval);
			    	int green = Color.green(pixelval);
			    	int blue = Color.blue(pixelval);
			    	
					// Uses integer weighting. With mask 128, src red 200 and bg red 0: (128*200 +
					// 127*0) / 255 = 100.
					red = (maskchannel * red + (255 - maskchannel) * bgred) / 255;
					green = (maskchannel * green + (255 - maskchannel) * bggreen) / 255;
					blue = (maskchannel * blue + (255 - maskchannel) * bgblue) / 255;
					
					dst.setPixel(x, y, Color.argb(maskchannel, red, green, blue));
					edgecount++;
				}
			}
		}
		WsUtil.err("edgeGaussianBlurWithMask edge count "+edgecount);
		return true;
	}
	
	
	public static void beautifyBitmap(Context context, Bitmap src, Bitmap dst, int beta){
		// Nothing is written when the sizes differ, a bitmap is null, or beta is not positive.
		boolean condition = src != null && dst != null && src.getWidth() == dst.getWidth() && src.getHeight() == dst.getHeight() && beta > 0;
		if(!condition) return;
		
		if(beta > 100) beta = 100;
		// Clamping to 1..100 and then decrementing gives a 0-based index of 0..99 for the map
		// lookup.
		beta--;
		int[] map = BeautifyBrightMap.getBeautifyMap(context, beta);
		
		int bw = src.getWidth();
        int bh = src.getHeight();
        
        float[] hsv = new float[3];
		for(int y = 0; y < bh; y++)
        {
			for(int x = 0; x < bw; x++)
			{
				int val = src.getPixel(x, y);
				Color.RGBToHSV(Color.red(val), Color.green(val), Color.blue(val), hsv);
				// HSV value lies in 0..1, so brightness lies in 0..255 and indexes the returned
				// map. The new value is divided back into 0..1. Hue, saturation and alpha are
				// kept.
				int brightness = (int) (hsv[2] * 255f);
				hsv[2] = map[brightness]/255f;
				val = Color.HSVToColor(Color.alpha(val), hsv);
				dst.setPixel(x, y, val);
			}
        }
	}	
}
