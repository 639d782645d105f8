// Stand-in for the Face++ offline SDK helper (com.faceplusplus.api.Utils): encodes a bitmap as the
// JPEG bytes that a detection request uploads.
package com.faceplusplus.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Utils {
	public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
