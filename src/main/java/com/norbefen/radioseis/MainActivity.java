/*
 * Hosts Cordova's web page with a NorbefenJS object added to its WebView under the name
 * NorbefenJS; the object is made after init() creates appView and is destroyed before the
 * activity's own teardown.
 */
package com.norbefen.radioseis;

import android.os.Bundle;
import android.webkit.WebView;

import com.norbefen.NorbefenJS;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    private NorbefenJS norbefenJS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        norbefenJS = new NorbefenJS(this, cordovaInterface, appView, getIntent().getExtras());
        ((WebView) appView.getView()).addJavascriptInterface(norbefenJS, "NorbefenJS");
        loadUrl(launchUrl);
    }

    @Override
    public void onDestroy() {
        norbefenJS.destroy();
        super.onDestroy();
    }
}
