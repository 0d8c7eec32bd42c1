/*
 * Performs one HTTP GET for a URL fixed at construction and hands the response body to a
 * subclass's fromData. The status, message, data or error comes back in a DownloadResults. A
 * subclass may override getLastModifiedDate so that download adds an If-Modified-Since header. The
 * nested string variant turns the body into one String and unzips it first when the response was
 * gzip encoded.
 */
package com.bririlin.appstudio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * <p>
 * Utility for downloading resources over HTTP. Keeps the connection details in here and
 * makes it easy on the consumers of this.
 * </p>
 * <p>
 * It supports If-Modified-Since headers through {@link #getLastModifiedDate()}.
 * </p>
 */
public abstract class HttpClientDownloader<T> {

    private static final String TAG = "HttpClientDownloader";

    /**
     * Used with Locale.US and, through getDateAsHttpHeaderString, the GMT zone, so the output has
     * English day and month names followed by "GMT", as HTTP date headers expect.
     */
    public static final String RFC1123_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    public static final String HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";

    private static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * The URL supplied to this constructor should be encoded already. We do no checking for valid
     * url encoded keys.
     * 
     * @param resourceUrl
     *            The resource URL.
     */
    public HttpClientDownloader(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    private String resourceUrl;

    private SimpleDateFormat format = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);

    /**
     * Copies in 4 KB chunks until read returns -1, then flushes once; neither stream is closed
     * here, so the caller owns both.
     */
    public void copyAndFlush(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = new byte[IO_BUFFER_SIZE];
        int count;
        while ((count = in.read(bytes)) != -1) {
            out.write(bytes, 0, count);
        }
        out.flush();
    }

    /**
     * The base version returns null, so download sends no If-Modified-Since header unless a
     * subclass overrides this.
     */
    public Date getLastModifiedDate() {
        return null;
    }

    public String getDateAsHttpHeaderString(Date date) {
        // Setting GMT on each call makes the output independent of the device's default time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public DownloadResults<T> download() {
        DownloadResults<T> resultObject = new DownloadResults<T>();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(resourceUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(25000);
            conn.setConnectTimeout(25000);
            conn.setRequestMethod("GET");
            // Calculate and set the If-Modified-Since header:
            Date lastModified = getLastModifiedDate();
            if (lastModified != null) {
                String httpDateHeaderStr = getDateAsHttpHeaderString(lastModified);
                conn.setRequestProperty(HTTP_HEADER_IF_MODIFIED_SINCE, httpDateHeaderStr);
            }
            // getResponseCode sends the request, so the header must be set before this line; the
            // code is recorded before any body is read.
            int statusCode = conn.getResponseCode();
            resultObject.setStatusCode(statusCode);
            InputStream stream = conn.getInputStream();
            if (statusCode != 200) {
                resultObject.setStatusMessage(conn.getResponseMessage());
            } else {
                if (stream != null) {
                    String contentEncoding = conn.getContentEncoding();
                    // A null encoding means plain content; the comparison ignores case, so "GZIP"
                    // counts as well.
                    boolean isZiped = contentEncoding == null ? false : contentEncoding
                            .equalsIgnoreCase("gzip");
                    T result = fromData(stream, isZiped);
                    resultObject.setData(result);
                }
            }
        } catch (Throwable tr) {
            // Any failure, including one thrown inside fromData, ends up here: it is logged, its
            // message is stored as the error, and any status set before the failure stays in the
            // result.
            Log.w(TAG, "Error while retrieving data from " + resourceUrl, tr);
            resultObject.setTeapotError(tr.getMessage());
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, and only after fromData has finished reading
                // the stream.
                conn.disconnect();
            }
        }

        return resultObject;
    }

    /**
     * Called only for a 200 response with a non-null stream; when isZiped is true the
     * implementation must unwrap the gzip data itself.
     */
    public abstract T fromData(InputStream stream, boolean isZiped) throws IOException;

    public static abstract class HttpClientStringResourceDownloader extends
            HttpClientDownloader<String> {

        public HttpClientStringResourceDownloader(String resourceUrl) {
            super(resourceUrl);
        }

        @Override
        public String fromData(InputStream stream, boolean isZiped) throws IOException {
            return stringFromEntity(stream, isZiped);
        }

        protected final String stringFromEntity(InputStream stream, boolean isZiped)
                throws IOException {
            StringBuilder generatedString = new StringBuilder();
            if (isZiped) {
                stream = new GZIPInputStream(stream);
            }
            InputStreamReader entityStream = new InputStreamReader(stream);

            BufferedReader bufferedReader = new BufferedReader(entityStream);
            String nextLine;
            // readLine strips line endings and none are added back, so a body of "a\nb" comes out
            // as "ab"; the reader decodes with the platform default charset.
            while ((nextLine = bufferedReader.readLine()) != null) {
                generatedString.append(nextLine);
            }

            return generatedString.toString();
        }
    }
}
