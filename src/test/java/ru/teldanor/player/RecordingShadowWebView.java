/*
 * A Robolectric shadow of WebView that records every script passed to evaluateJavascript, in
 * order, and then passes each one on to ShadowWebView. The list is a CopyOnWriteArrayList, so it
 * can be read while scripts are added from another thread.
 */
package ru.teldanor.player;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** ShadowWebView keeps only the last evaluated script; this one keeps them all. */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    private final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public List<String> getEvaluatedScripts() {
        return scripts;
    }
}
