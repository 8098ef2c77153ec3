/*
 * Shows the help page in a WebView and attaches the user's API token prefix and an app version to
 * the requests that page makes. Page loads are intercepted and replayed through HttpURLConnection,
 * with the request's headers copied onto the connection, so the WebView receives the fetched
 * stream. Link navigation is redirected through loadUrl with extra headers and an "h=a" query
 * parameter. isHelpHost decides where the token prefix may be sent.
 */
package com.evmero.android.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmero.android.R;
import com.evmero.android.app.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends AppCompatActivity {

    /**
     * Starting page, and the reference host for isHelpHost.
     */
    static String helpUrl = "https://messaging.example/app/help";

    /** The user's token prefix is sent only to the help page's own host. */
    static boolean isHelpHost(Uri uri) {
        // Compares hosts case-insensitively; a URI with no host gives null, and
        // equalsIgnoreCase(null) is false, so such a URI never matches.
        return Uri.parse(helpUrl).getHost().equalsIgnoreCase(uri.getHost());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        WebView webView = findViewById(R.id.webview);

        WebViewClient webClient = new WebViewClient()
        {
            // Returning null tells the WebView to load the resource itself; that happens for
            // non-GET requests and whenever the connection throws one of the caught exceptions.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Map<String, String> data = null;

                // getRequestHeaders and getUrl on WebResourceRequest exist from API 21, hence the
                // version check alongside the host check.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                        && isHelpHost(request.getUrl()))
                {
                    data = request.getRequestHeaders();

                    data.put("UserId",MessageManager.getInstance(getApplicationContext()).getApiTokenPrefix());
                    data.put("AppVer","release."+android.os.Build.VERSION.SDK_INT+".9");


                    Log.d("DEBUG", "shouldInterceptRequest new header UserId:" + MessageManager.getInstance(getApplicationContext()).getApiTokenPrefix());

                }

                data = new HashMap<>();
                data.put("UserId2",MessageManager.getInstance(getApplicationContext()).getApiTokenPrefix());
                data.put("AppVer","9.release."+ Build.VERSION.SDK_INT);

                WebResourceResponse response = null;
                URL redirectUrl;
                // only a GET can be replayed here: the request's body is not at hand
                if (!"GET".equalsIgnoreCase(request.getMethod())) return null;

                // load the page here so that the request carries the headers set above
                try {
                    String url = request.getUrl().toString();

                    redirectUrl = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) redirectUrl.openConnection();

                    // Copies every header in request.getRequestHeaders() onto the outgoing
                    // connection.
                    for(Map.Entry<String,String> header : request.getRequestHeaders().entrySet()){
                        urlConnection.setRequestProperty(header.getKey(),header.getValue());
                    }

                    // The platform default charset is kept when the response names none.
                    String charset = Charset.defaultCharset().displayName();
                    String mimeType = null;

                    // the content type carries the MIME type and, as a parameter, the charset
                    if(urlConnection.getContentType()!=null) {
                        // Example: "text/html; charset=UTF-8" splits into "text/html" as mimeType
                        // and " charset=UTF-8", whose trimmed text after the 8-character
                        // "charset=" prefix gives "UTF-8". With no content type, mimeType stays
                        // null.
                        String[] parts = urlConnection.getContentType().split(";");
                        mimeType = parts[0].trim();
                        for (String part : parts) {
                            if (part.trim().toLowerCase().startsWith("charset=")) charset = part.trim().substring(8);
                        }
                    }

                    // The open stream is handed to the WebView, which reads the body from it.
                    InputStream inputStream = urlConnection.getInputStream();
                    response = new WebResourceResponse(mimeType, charset, inputStream);

                } catch (IllegalStateException e ) {
                } catch (IOException e) {
                }

                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("DEBUG", "shouldOverrideUrlLoading url ");
                Map<String, String> data = new HashMap<>();
                if (isHelpHost(Uri.parse(url))) data.put("UserId2",MessageManager.getInstance(getApplicationContext()).getApiTokenPrefix());
                data.put("AppVer","9.release."+ Build.VERSION.SDK_INT);

                view.loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("h", "a").build().toString(),data);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Map<String, String> data = new HashMap<>();
                if (isHelpHost(request.getUrl())) data.put("UserId4",MessageManager.getInstance(getApplicationContext()).getApiTokenPrefix());
                data.put("AppVer","9.release."+ Build.VERSION.SDK_INT);

                Log.d("DEBUG", "shouldOverrideUrlLoading" );
                view.loadUrl(request.getUrl().buildUpon().appendQueryParameter("h", "a").build().toString(),data);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

            }
        };

        webView.setWebViewClient(webClient);

        // Loads the help page after the client is set, so this first load already passes through
        // the callbacks above.
        webView.loadUrl(helpUrl);
    }
}
