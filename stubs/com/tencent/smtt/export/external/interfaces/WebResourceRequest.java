// Stand-in for Tencent X5's WebResourceRequest (a browser engine, not served by any registry).
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public interface WebResourceRequest {
	Uri getUrl();
}
