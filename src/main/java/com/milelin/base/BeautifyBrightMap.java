/*
 * Reads an integer array for a given beta level from the beautify.properties asset, reopening and
 * parsing the file on every call.
 */
package com.milelin.base;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BeautifyBrightMap {

	public static int[] getBeautifyMap(Context context, int beta){
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open("beautify.properties");
			prop.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Example: beta 3 looks up key btymap3, and a value "10,20,30" yields {10, 20, 30}. A
		// missing key, or a failed load that left prop empty, returns null.
		String key = "btymap" + beta;
		String value = prop.getProperty(key);
		int[] retval;
		if(TextUtils.isEmpty(value))
			retval = null;
		else{
			String[] nums = value.split(",");
			retval = new int[nums.length];
			for (int i = 0; i < nums.length; i++) {
				// Entries must be plain integers with no spaces. Anything else throws
				// NumberFormatException to the caller.
				retval[i] = Integer.parseInt(nums[i]);
			}
		}
		return retval;
	}
}
