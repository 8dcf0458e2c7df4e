package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.WebViewUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal"})
public class WebViewFragment extends Fragment {

    // Created in setupBrowser and returned as the fragment's view. loadWebsite, onBackPressed,
    // refresh and the menu handler use it directly, so they must not run before onCreateView.
    protected PLWebView mBrowser;
    // Address currently shown. It is cleared by loadData and overwritten by loadWebsite and by
    // every link that passes the client's URL checks.
    protected String mAddress;
    // Address used by openIn for PDFs. It differs from mAddress only when a PDF is shown through
    // the viewer address built in CheckPdfTask.
    protected String mOriginalAddress;
    // Raw HTML to show when there is no address. loadWebsite and link navigation set it to null,
    // so at most one of mAddress and mContent drives onCreateView.
    protected String mContent;
    // Page title captured in onPageFinished and passed to PDFViewer when a pop-up window opens a
    // .pdf link.
    private String mTitle;

    protected MenuItem mRefreshMenuItem;

    // True from onPageStarted until onPageFinished or stopLoadingSpinner. It decides whether the
    // refresh item shows the progress layout.
    protected boolean mLoading = false;
    // Set only by the delayed task in PLWebView.invalidate once the page has drawn content.
    // reloadIfNotDone reads it.
    protected boolean mDoneLoading = false;
    // Guards onConsoleMessage so the external PDF intent is attempted at most once per fragment
    // instance.
    protected boolean mNoGooglePDFLoaded = false;
    // Lets pause and unpause call the WebView's onPause and onResume only when the state actually
    // changes, so repeated calls have no effect.
    protected boolean isPaused = false;

    private AlertDialog popupDialog;
    // Set to true in setupBrowser and by ordinary pop-up navigation, and set to false when a
    // pop-up link is handed off. onCreateWindow reads it when deciding whether to schedule the
    // dialog.
    private boolean showDialog = false;
    protected String oldUrl;
    protected WebView webViewPop;

    // Lowercase extensions with their leading dot, compared against the text from the last dot of
    // the last path segment. A match skips the HEAD request. For example, "photo.JPG" yields
    // ".jpg" and skips the check.
    private static ArrayList<String> safeExtensions = new ArrayList<String>() {
        {
            add(".jpg");
            add(".png");
            add(".bmp");
            add(".gif");
            add(".html");
            add(".css");
            add(".txt");
            add(".js");
            add(".zip");
            add(".tar");
            add(".tgz");
            add(".gz");
        }
    };
    // A URL whose scheme is not in this list, such as "ftp", skips the PDF check. A URL with no
    // scheme at all still gets checked.
    private static ArrayList<String> validSchemes = new ArrayList<String>() {
        {
            add("http");
            add("https");
        }
    };

    // Set by CheckPdfTask.onPostExecute after each checked link, so a later non-PDF link clears
    // it. openIn and onConsoleMessage read it.
    private boolean isPdf;

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isPdf() {
        return isPdf;
    }

    public void setPdf(boolean pdf) {
        isPdf = pdf;
    }

    public boolean getDoneLoading() {
        return mDoneLoading;
    }

    // Clears mAddress so onCreateView and the open-in path treat the page as raw HTML. If the
    // browser does not exist yet, the content is only stored and onCreateView loads it later.
    public void loadData(String content) {
        mContent = content;
        mAddress = null;
        if (mBrowser != null)
            mBrowser.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    public void loadWebsite(String url) {
        loadWebsite(url, url);
    }

    // The new state is stored before the link is classified, so even a link handed to another app
    // becomes the current address.
    public void loadWebsite(String url, String originalAddress) {

        mContent = null;
        mAddress = url;
        mOriginalAddress = originalAddress;

        // If the url is a youtube link, we would rather open in the client app
        if (mAddress.contains("youtube.com") || mAddress.contains("youtu.be")) {

            PLLog.debug("Loading YouTube video: " + mAddress);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mAddress));
            startActivity(i);
            // Finishing the host activity closes this screen once the video link is handed off.
            // The early return keeps the WebView from loading the link as well.
            getActivity().finish();

            return;
        }

        PLLog.debug("Loading Url: " + mAddress + ", originalAddress:" + mOriginalAddress);

        // This dereference requires setupBrowser to have run already.
        mBrowser.loadUrl(mAddress);

    }

    public void reloadIfNotDone() {
        if (!mDoneLoading)
            loadWebsite(mAddress, mOriginalAddress);
    }

    public void reload() {
        loadWebsite(mAddress, mOriginalAddress);
    }

    // A true result means the WebView went back a page, so the caller should skip its own back
    // handling.
    public boolean onBackPressed() {

        // Return True if web view is handling back
        if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
            // Do not go back if the previous entry is the same page.
            WebBackForwardList list = mBrowser.copyBackForwardList();
            // canGoBack ensures there is an entry at index current minus one. When that entry has
            // the same URL as the current one, going back would show the same page, so false is
            // returned and the caller handles back instead.
            if (!list.getCurrentItem().getUrl().equals(list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl())) {
                mBrowser.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "address", "content" and "refresh" argument keys are read here. The options menu is
        // registered only when refresh is enabled, which is the default.
        Bundle args = getArguments();
        if (args != null) {
            mAddress = args.getString("address");
            mContent = args.getString("content");
            mShowRefresh = args.getBoolean("refresh", true);
        }
        setHasOptionsMenu(mShowRefresh);

    }

    // Request code passed to startActivityForResult in onShowFileChooser and matched in
    // onActivityResult.
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;
    // Callback from the page's file input that is waiting for a result. At most one is kept:
    // onShowFileChooser completes an older one with null before storing a new one.
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    private boolean mShowRefresh;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.webview, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
        // A load that started before the menu was inflated shows progress immediately, because
        // onPageStarted found no menu item to update.
        if (mLoading) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }

    }

    // A new browser is built on each call. A stored address takes precedence over stored content.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setupBrowser();

        if (mAddress != null)
            loadWebsite(mAddress);
        else if (mContent != null)
            loadData(mContent);

        isPaused = false;
        return mBrowser;

    }

    public View getFragmentView() {
        return mBrowser;
    }

    // The "showAsMobile" argument defaults to false, which turns on overview mode, a wide viewport
    // and zoom controls. Passing true turns all three off.
    protected void setupBrowser() {

        mBrowser = new PLWebView(getActivity());

        boolean showAsMobile = false;
        Bundle args = getArguments();
        if (args != null) {
            showAsMobile = getArguments().getBoolean("showAsMobile", false);
        }

        WebSettings browserSettings = WebViewUtils.getWebViewSettings(mBrowser);
        browserSettings.setLoadWithOverviewMode(!showAsMobile);
        browserSettings.setUseWideViewPort(!showAsMobile);
        browserSettings.setBuiltInZoomControls(!showAsMobile);

        showDialog = true;

        mBrowser.setWebViewClient(new PLWebViewClient());
        mBrowser.setWebChromeClient(new WebChromeClient() {
            // Backs each new window the page opens with a second WebView inside an AlertDialog.
            // The showDialog check happens when the window is created, not when the delayed task
            // runs 2000 ms later.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {


                Toast.makeText(WebViewFragment.this.getContext(), "Loading...", Toast.LENGTH_SHORT).show();

                webViewPop = new WebView(requireContext());
                webViewPop.setWebViewClient(new WebViewClient(){

                    // Links containing "send-token" close the dialog and load inside the pop-up
                    // view. Links containing ".pdf" close it and open PDFViewer with the URL and
                    // the last page title. Any other link returns false so the pop-up loads it.
                    // Exceptions are printed and also end in false.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                        try {

                            String url = request.getUrl().toString();

                            if (url.contains("send-token")){

                                showDialog = false;

                                popupDialog.dismiss();
                                view.loadUrl(url);
                                return true;

                            }


                            if (url.contains(".pdf")){

                                popupDialog.dismiss();

                                showDialog = false;

                                Intent i = new Intent(requireActivity(), PDFViewer.class);
                                i.putExtra("url", url);
                                i.putExtra("title", mTitle);
                                startActivity(i);
                                return true;
                            }else{
                                showDialog = true;
                            }

                            return false;


                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        return false;
                    }
                });


                // Starts from the shared settings helper, then forces desktop-style overview, wide
                // viewport and zoom whatever showAsMobile is.
                WebSettings browserSettings = WebViewUtils.getWebViewSettings(webViewPop);
                browserSettings.setLoadWithOverviewMode(true);
                browserSettings.setUseWideViewPort(true);
                browserSettings.setBuiltInZoomControls(true);

                WebSettings webSettings = webViewPop.getSettings();

                webViewPop.setVerticalScrollBarEnabled(false);
                webViewPop.setHorizontalScrollBarEnabled(false);
                webSettings.setBuiltInZoomControls(true);
                webViewPop.setScrollbarFadingEnabled(true);
                webViewPop.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                webSettings.setJavaScriptEnabled(true);
                webSettings.setSaveFormData(true);
                // The user agent is set to the value the view already reports, so it stays the
                // default.
                webSettings.setUserAgentString(webViewPop.getSettings().getUserAgentString());

                popupDialog = new AlertDialog.Builder(requireActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();

                popupDialog.setTitle("");
                popupDialog.setView(webViewPop);

                // The Close button destroys the pop-up WebView before dismissing the dialog.
                popupDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
                        (dialog, which) -> {
                            webViewPop.destroy();
                            dialog.dismiss();
                        });

                if (showDialog){
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            popupDialog.show();
                            // Clearing these window flags lets inputs inside the embedded page
                            // take focus and bring up the soft keyboard, which an AlertDialog
                            // without its own text field otherwise blocks.
                            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        }
                    }, 2000);
                }

                // The message object carries the transport. Setting the pop-up view and sending
                // the message attaches the new window to it, and returning true tells WebView the
                // window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webViewPop);
                resultMsg.sendToTarget();

                return true;
            }

            // Each cleanup step is in its own try block, so a failure in one does not skip the
            // other. For example, if no window was ever created, webViewPop is null and that
            // exception is caught.
            @Override
            public void onCloseWindow(WebView window) {

                try {
                    webViewPop.destroy();
                }catch (Exception e){
                    Log.d("Webview Destroy Error: ", e.getStackTrace().toString());
                }

                try {
                    popupDialog.dismiss();
                }catch (Exception ef){
                    Log.d("Builder Dismiss Error: ", ef.getStackTrace().toString());
                }


            }

            // Runs for every console message and always returns true, marking the message handled.
            // Only when the current page is a PDF and no fallback has been tried does it look for
            // an app that can view mOriginalAddress, the real PDF address, as application/pdf.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                PLLog.debug("vtected error!");
                PLLog.debug(consoleMessage.toString());

                if (!mNoGooglePDFLoaded && isPdf) {
                    // The flag is set before the activity and viewer checks, so a missing activity
                    // or a missing viewer still prevents any retry.
                    mNoGooglePDFLoaded = true;
                    // The intent carries the PDF's own address and type, and is started only
                    // when an installed app can view it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(mOriginalAddress), "application/pdf");

                    FragmentActivity ac = getActivity();
                    if (ac == null) {
                        PLLog.debug("Screen went out of scope -- no activity");
                        return true;
                    }

                    Application app = ac.getApplication();
                    if (app == null) {
                        PLLog.debug("Screen went out of scope -- no application");
                        return true;
                    }

                    PackageManager pm = app.getPackageManager();
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // startActivity is called only when at least one installed activity matches,
                    // which avoids ActivityNotFoundException.
                    if (activities.size() > 0) {
                        startActivity(intent);
                        PLLog.debug("Alternative viewer available");
                    } else {
                        PLLog.debug("Can't view this -- no pdf viewer available");
                        return true;
                    }

                }

                return true;
            }

            // Returning true promises that uploadMessage will be completed later in
            // onActivityResult. Returning false, when no picker activity exists, tells WebView
            // that no chooser was shown, and the stored callback is dropped.
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams){

                if(uploadMessage != null){
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                // Allow images and PDFs
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});

                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e){

                    uploadMessage = null;
                    Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;

                }

                return true;

            }

        });
    }

    // Each redraw of a page with content height above zero posts a task that marks loading done
    // and stops the spinner 3000 ms later. Repeated redraws post several tasks, and each one only
    // sets the same flags again.
    public class PLWebView extends WebView {
        public PLWebView(Context context) {
            super(context);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            if (getContentHeight() > 0) {
                // Mark loading as done after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDoneLoading = true;
                        stopLoadingSpinner();
                    }
                }, 3000);
            }
        }
    }

    public class PLWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner is cleared here as well as by PLWebView, so it stops even when no redraw
            // happens.
            mLoading = false;
            if (mRefreshMenuItem != null)
                mRefreshMenuItem.setActionView(null);

            // Cookies are accepted and flushed to persistent storage after every finished page, so
            // a session set during this load survives the app being closed.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().flush();

            mTitle = view.getTitle();

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoading = true;

            if (mRefreshMenuItem != null) {

                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            PLLog.debug(">>> Auth Request: " + host + " - " + realm);
            final String[] httpAuthUsernamePassword = view.getHttpAuthUsernamePassword(host, realm);
            // Credentials saved for this host and realm are reused only when the handler allows
            // it. Otherwise the user is asked through showLoginAlert.
            if (httpAuthUsernamePassword != null && handler.useHttpAuthUsernamePassword()) {
                PLLog.debug("Using stored credentials for username: " + httpAuthUsernamePassword[0]);
                handler.proceed(httpAuthUsernamePassword[0], httpAuthUsernamePassword[1]);
            } else {
                PLLog.debug("Asking user for login credentials.");
                // Ask the user for login details
                showLoginAlert(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled at once, without waiting for the user's choice. The dialog
            // only offers to open the page in another app through openIn.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.ssl_error_title);
            builder.setMessage(R.string.ssl_error_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.open_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openIn();
                }
            });
            builder.show();
            handler.cancel();
        }

        /**
         * tel: and mailto: links go to the dialer or a mail app and return true, so WebView never
         * tries to load them. The page is reloaded after dialing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            }

            if (url.startsWith("mailto:")) {
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(Uri.parse(url));
                startActivity(mailIntent);
                return true;
            }

            boolean fallBack = false;
            if (url.startsWith("intent://")) {

                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        oldUrl = fallbackUrl;
                        fallBack = isFallBack(fallbackUrl);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }else if(url.startsWith("https://www.schoolcafe.com")){

                // A link starting with this one site prefix is handed to an external app and this
                // activity is finished. If no app can take it, a toast is shown. Either way,
                // control continues to the PDF check below.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try {
                    startActivity(intent);
                    requireActivity().finish();
                }catch (ActivityNotFoundException e){
                    Toast.makeText(getContext(), "No application can handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
                }

            }

            // Every link that reaches this point starts a PDF check and becomes both the current
            // and the original address. Returning false lets WebView load it, unless an intent
            // link's fallback address is already loading in its place.
            new CheckPdfTask(url).execute();
            mAddress = url;
            mOriginalAddress = url;
            mContent = null;

            return fallBack;
        }

        /**
         * Loads the fallback in the main browser. It returns true only when a fallback existed,
         * and that becomes the value shouldOverrideUrlLoading returns.
         */
        private boolean isFallBack(String fallbackUrl) {
            if (fallbackUrl != null) {
                mBrowser.loadUrl(fallbackUrl);
                return true;
            }
            return false;
        }

        /**
         * The entered credentials are stored for this host and realm before proceeding, so the
         * next request to the same host and realm takes the stored-credentials branch in
         * onReceivedHttpAuthRequest. Cancel aborts the request.
         */
        private void showLoginAlert(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View alertView = getActivity().getLayoutInflater().inflate(R.layout.login_dialog, null);
            ((TextView)alertView.findViewById(R.id.login_message)).setText(getString(R.string.website_requires_login, host));

            builder.setView(alertView);
            builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String user = ((EditText)alertView.findViewById(R.id.login_username)).getText().toString();
                    String password = ((EditText)alertView.findViewById(R.id.login_password)).getText().toString();
                    view.setHttpAuthUsernamePassword(host, realm, user, password);
                    handler.proceed(user, password);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setTitle(R.string.log_in);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    // Each task owns its own HTTP client and shuts down the client's connection manager in
    // doInBackground, so one task performs at most one request.
    private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
        private HttpClient client = new DefaultHttpClient();
        private String url;

        public CheckPdfTask(String url) {
            // The value returned by PLUtil.safeUrl is what gets checked and later passed to the
            // viewer.
            this.url = PLUtil.safeUrl(url);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Uri uri = Uri.parse(url);

            // make certain the URL scheme is safe
            boolean safeCheck = true;
            String scheme = uri.getScheme();
            if (scheme != null) {
                if (!validSchemes.contains(scheme)) {
                    safeCheck = false;
                }
            }

            // check file extensions to determine safe checks to skip
            // do white list checks on hopefully safe extensions
            String filename = uri.getLastPathSegment();
            if (filename != null) {
                if (filename.contains(".")) {
                    // Lowercasing comes before taking the text from the last dot, so
                    // "archive.TAR.GZ" yields ".gz".
                    String extension = filename.toLowerCase();
                    extension = extension.substring(extension.lastIndexOf("."));

                    PLLog.debug("Checking extension: " + extension);
                    if (safeExtensions.contains(extension)) {
                        PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
                        safeCheck = false;
                    }
                }
            }

            if (safeCheck) {
                PLLog.debug("Checking for PDF at URL: " + url);

                try {
                    // URI.create throws IllegalArgumentException for a malformed address. That
                    // exception is caught below and the method returns false.
                    HttpHead head = new HttpHead(URI.create(url));

                    HttpResponse response = client.execute(head);
                    Header[] contentTypes = response.getHeaders("Content-Type");

                    if (contentTypes.length > 0) {
                        // Only the first header of each kind is read. The content type must equal
                        // application/pdf exactly, while the disposition only needs to contain
                        // ".pdf", as an attachment filename would.
                        if (contentTypes[0].getValue().equals("application/pdf")) {
                            return true;
                        }
                    }

                    Header[] contentDisp = response.getHeaders("Content-Disposition");
                    if (contentDisp.length > 0) {
                        if (contentDisp[0].getValue().contains(".pdf")) {
                            return true;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early returns of true, so the connections
                    // are released whatever the outcome.
                    client.getConnectionManager().shutdown();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean isPdf) {

            // Runs on the main thread, so setPdf and loadWebsite can safely touch fragment state
            // and the WebView.
            setPdf(isPdf);
            if (isPdf) {

                // Load the url with google docs viewer
                Uri uri = Uri.parse("https://docs.google.com/gview?embedded=true");
                // The PDF address is added as an encoded "url" query parameter to the viewer
                // address. loadWebsite then sets mOriginalAddress to the PDF itself, so openIn
                // still works with the real file.
                String googleDocsUrl = uri.buildUpon().appendQueryParameter("url", url).build().toString();

                // Load it, but keep the originalAddress as the URL for opening in a new app
                loadWebsite(googleDocsUrl, url);
            }
        }
    }

    private void launchExternalBrowser() {

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);

            if (mAddress.startsWith("intent://")){
                mAddress = oldUrl;
            }

            i.setData(Uri.parse(mAddress));
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            PLUtil.getAlertDialogBuilder(getContext()).setMessage(R.string.no_app_found_for_url).show();
        }
    }

    // For a PDF, FileLauncher receives the real file address. Each of its callbacks falls back to
    // launchExternalBrowser. Anything else goes straight to the external browser.
    private void openIn() {

        if (isPdf()) {

            PLUtil.executeSerialAsyncTask(new FileLauncher(mOriginalAddress, getActivity(), new FileLauncher.FileLauncherCallback() {
                @Override
                public boolean exceptionThrown(Exception e) {
                    // don't display a message for exceptions
                    launchExternalBrowser();
                    return true;
                }

                @Override
                public void noFileTypeHandlerFound() {
                    // don't display a message if there is no file type handler
                    launchExternalBrowser();
                }

                @Override
                public boolean noPotentialActivities() {
                    launchExternalBrowser();
                    return true;
                }
            }));
        } else {
            launchExternalBrowser();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh calls WebView.reload directly rather than loadWebsite, so the video-link check
        // and the address fields are left as they are. A false result leaves the item to other
        // handlers.
        if (item.getItemId() == R.id.menu_refresh) {
            mBrowser.reload();
            return true;
        }

        if (item.getItemId() == R.id.menu_open) {
            openIn();
            return true;
        }

        return false;
    }

    public void refresh() {
        mBrowser.reload();
    }

    // Lets a host activity supply its own refresh item. The item is synced with mLoading
    // immediately, since load events may already have passed.
    public void setRefreshMenuItem(MenuItem refreshItem) {
        mRefreshMenuItem = refreshItem;

        if (mRefreshMenuItem != null) {
            if (mLoading)
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            else
                mRefreshMenuItem.setActionView(null);
        }
    }

    public void startLoadingSpinner() {
        mLoading = true;
        if (mRefreshMenuItem != null)
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
    }

    public void stopLoadingSpinner() {
        mLoading = false;
        if (mRefreshMenuItem != null)
            mRefreshMenuItem.setActionView(null);
    }

    // Results with other request codes are ignored. parseResult turns the picker result into the
    // array form the page's callback expects, and the callback is cleared so the next chooser
    // starts fresh.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the paused state so that unpause can resume the WebView later.
        if (mBrowser != null) {
            mBrowser.onPause();
            isPaused = true;
        }
    }

    public void pause() {
        if (mBrowser != null && !isPaused) {
            mBrowser.onPause();
            isPaused = true;
        }
    }

    public void unpause() {
        if (mBrowser != null && isPaused) {
            mBrowser.onResume();
            isPaused = false;
        }
    }

    @Override
    public void onResume() {
        // This does not resume mBrowser; that is left to unpause. A pop-up dialog still showing
        // when the fragment returns is dismissed, but its WebView is not destroyed here.
        super.onResume();

        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }

    }

}
