/*
 * Serves css, js and image requests from a WebView out of a local copy under the app's files
 * directory, downloading a copy on first use. getWebResourceResponseFromLocalFilePath strips the
 * configured base and asset URLs so the remaining path mirrors the server path, then regex-matches
 * a hashed name such as "/static/app-3fa9.css". If that exact file is on disk it is streamed back;
 * otherwise other versions of the same name are deleted, the resource is downloaded from the full
 * URL, and the new file is streamed. getFileExt and getOverridableExtensions are static helpers
 * for callers deciding which URLs to route here.
 */
package com.alnorix.helpers;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.alnorix.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebviewResourceMappingHelper {

    private Context mContext;

    /**
     * Constructor that takes in the context for the main activity
     * so we can get the file path
     */
    public WebviewResourceMappingHelper(Context context) {
        mContext = context;
    }

    /**
     * Helper method to get a file extension from a resource URL.
     * Splits on . and takes the last element in the resulting array
     */
    public static String getFileExt(String resourceUrl) {
        String parts[] = resourceUrl.split("\\.");
        // With no dot the whole input comes back, e.g. "a/b" gives "a/b"; "lib.min.js" gives "js".
        return parts[parts.length-1];
    }

    /**
     * Helper method to get the supported extensions for file overrides
     */
    public static ArrayList<String> getOverridableExtensions() {
        ArrayList<String> acceptedTypes = new ArrayList<String>();
        acceptedTypes.add("css");
        acceptedTypes.add("js");
        acceptedTypes.add("png");
        acceptedTypes.add("jpg");

        return acceptedTypes;
    }

    public WebResourceResponse getWebResourceResponseFromLocalFilePath(
            String resourceUrl) throws Exception {

        // Strip the base URL or the asset URL
        String resourceLink = resourceUrl
                .replace(mContext.getString(R.string.base_url), "")
                .replace(mContext.getString(R.string.asset_url), "");

        Matcher matcher = getFileNamePartsFromResourceUrl(resourceLink);

        if (null != matcher) {
            // group(0) is the matched path, so the local file mirrors the server layout under
            // getFilesDir.
            String filePath = mContext.getFilesDir() + matcher.group(0);
            File resourceFile = new File(filePath);

            WebResourceResponse response;

            FileInputStream fileInputStream;

            // Unlisted extensions give a null MIME type, which is still passed to the response.
            String mimeType = getMimeType(matcher.group(3));

            if (resourceFile.exists()) {
                // The stream is handed to the response and not closed here.
                fileInputStream = new FileInputStream(resourceFile);
                response = new WebResourceResponse(mimeType, "UTF-8",
                        fileInputStream);
            }
            else  {
                // Check and delete if an old file exists
                deleteOldResource(filePath, matcher);

                // Add the new downloaded resource
                downloadNewResource(resourceUrl, filePath);

                fileInputStream = new FileInputStream(resourceFile);
                response = new WebResourceResponse(mimeType, "UTF-8",
                        fileInputStream);
            }

            return response;
        } else {
            // Any path without the name-hash-extension shape ends up here, so callers must catch
            // and fall back to a normal load.
            throw new Exception("No match found");
        }
    }

    /**
     * Regex the resource file path to get the file name parts
     */
    private Matcher getFileNamePartsFromResourceUrl(String resourcePath) {
        // Group 1 is greedy and may contain hyphens, so "/js/main-vendor-ab12.js" splits at the
        // last hyphen into "/js/main-vendor", "ab12" and ".js".
        Pattern p = Pattern.compile("([\\w/-]+)-(\\w+)(\\.\\w+)");

        Matcher m = p.matcher(resourcePath);
        if (!m.find())
            m = null;

        return m;
    }

    /**
     * Returns the mime type based on the file extension passed through
     */
    private String getMimeType(String extension) {
        String mimeType = null;

        if (extension.endsWith("css"))
            mimeType = "text/css";
        else if (extension.endsWith("js"))
            mimeType = "application/javascript";
        else if (extension.endsWith("png"))
            mimeType = "image/png";
        else if (extension.endsWith("jpg") ||
                extension.endsWith("jpeg"))
            mimeType = "image/jpg";

        return mimeType;
    }

    /**
     * Helper method to delete old files based on the API resource path.
     * This will only delete if the folder already exists and the file hash
     * doesn't match.
     */
    private void deleteOldResource(String filePath, Matcher m) {
        // Check and delete if an old file exists
        File resourceFile = new File(filePath);
        File parentFolder = new File(resourceFile.getParent());

        // If the parent folder already exists there may be
        // an old version of the file to replace
        if (parentFolder.exists()) {
            // For "/static/app-3fa9.css" this builds "/static/app.+\.css", found anywhere in each
            // full file path, so every stored hash of that name is matched.
            final Pattern p = Pattern.compile(m.group(1) + ".+\\" + m.group(3));

            File[] filesList = parentFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return p.matcher(file.toString()).find();
                }
            });

            // This runs only when the wanted file is absent, so everything matched is an older
            // version.
            for (File f : filesList) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * Method to download and store a new local file from a given resource url
     */
    private void downloadNewResource(String resourceUrl, String filePath)
            throws IOException {

        InputStream input = null;
        FileOutputStream output = null;

        URL url = new URL(resourceUrl);
        File resourceFile = new File(filePath);
        File parentFolder = new File(resourceFile.getParent());

        // Create the directory necessary to download the file to
        //noinspection ResultOfMethodCallIgnored
        parentFolder.mkdirs();

        try {
            input = url.openConnection().getInputStream();
            output = new FileOutputStream(resourceFile);

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (IOException e) {
            // Leave no partial file to be served as cached
            //noinspection ResultOfMethodCallIgnored
            resourceFile.delete();
            throw e;
        } finally {
            // Both streams are closed whether the copy finished or failed, output first.
            if (output != null)
                output.close();

            if (input != null)
                input.close();
        }
    }
}
