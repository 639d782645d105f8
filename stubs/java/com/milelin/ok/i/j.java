// Stand-in for an obfuscated library class (com.milelin.ok.i.j) whose source is not available.
// a(Context) does nothing.
package com.milelin.ok.i;

import android.content.Context;

public class j {
	public static void a(Context context) {}
}
