/*
 * Part of the device stand-in (see Device): Robolectric's WebView keeps only the last URL it was asked to load, while
 * a browser runs every "javascript:" URL it is given. This shadow hands each one to the host's web pages.
 */
package stubs.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebViewShadow extends ShadowWebView {
    @RealObject
    private WebView mReal;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url != null && url.startsWith("javascript:")) {
            // The script reaches WebPages still percent-encoded, as it was in the URL; run decodes
            // it.
            WebPages.run(mReal, url.substring("javascript:".length()));
        } else if (url != null) {
            WebPages.requested(mReal, url);
        }
    }
}
