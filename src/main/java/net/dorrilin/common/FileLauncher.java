/*
 * Downloads the file at a URL into the activity's cache directory on a background thread. Then, on
 * the main thread, it opens the file with an ACTION_VIEW intent through a FileProvider content
 * URI. Each run ends in exactly one outcome: exceptionThrown, noFileTypeHandlerFound,
 * noPotentialActivities, or the viewer starting.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads a file into the cache dir and opens it with ACTION_VIEW.
public class FileLauncher extends AsyncTask<Void, Void, Uri> {

    public interface FileLauncherCallback {
        boolean exceptionThrown(Exception e);

        void noFileTypeHandlerFound();

        boolean noPotentialActivities();
    }

    private String mUrl;
    private Activity mActivity;
    private FileLauncherCallback mCallback;
    private String mMimeType;
    private Exception mException;

    public FileLauncher(String url, Activity activity, FileLauncherCallback callback) {
        mUrl = url;
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    protected Uri doInBackground(Void... params) {
        try {
            // Named by the URL's last path segment, so downloading the same name again overwrites
            // the earlier copy.
            File file = new File(mActivity.getCacheDir(), Uri.parse(mUrl).getLastPathSegment());
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                // Taken from the response's Content-Type header; null when the server sends none.
                mMimeType = connection.getContentType();
            } finally {
                connection.disconnect();
            }
            if (mMimeType != null)
                mMimeType = mMimeType.split(";")[0].trim(); // drop parameters such as charset
            else
                mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(mUrl));
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; a file outside its configured paths throws here.
            return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // The exception is checked first, so a failed download never reaches the MIME type or
        // intent steps.
        if (mException != null) {
            mCallback.exceptionThrown(mException);
            return;
        }
        if (mMimeType == null) {
            mCallback.noFileTypeHandlerFound();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mMimeType);
        // Lets the receiving app read the content URI without needing storage access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mCallback.noPotentialActivities();
        }
    }
}
