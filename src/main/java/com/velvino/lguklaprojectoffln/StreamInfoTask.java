package com.velvino.lguklaprojectoffln;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status page (/7.html on the stream's server) and hands the parsed
 * StreamInfo to the listener. When that fails the listener first gets onError with the stream URL
 * and a code, then onResult(null). Codes -1 (no page body) and -3 (a body that is not the status
 * line) mean the server gave a page that is not a status page; -2 means no page was fetched; a
 * positive code is the HTTP status of a failed request.
 */
public class StreamInfoTask
        extends TrackInfoTask<String, StreamInfo>
{
    public interface ResultListener
    {
        void onResult(StreamInfo info);

        void onError(String url, int code);
    }

    static final int NO_BODY = -1;
    static final int NOT_FETCHED = -2;
    static final int NOT_STATUS = -3;
    /** Enough for any status page; a server that sends the stream instead is cut off here. */
    private static final int MAX_PAGE = 16384;

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        url = urls[0];
        String page;
        try
        {
            page = fetch(new URL(new URL(url), "/7.html"));
        }
        catch (IOException e)
        {
            errorCode = NOT_FETCHED;
            return null;
        }
        if (page == null)
        {
            return null;
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0)
        {
            errorCode = NO_BODY;
            return null;
        }
        StreamInfo info = StreamInfo.parse(page.substring(start + "<body>".length(), end));
        if (info == null)
        {
            errorCode = NOT_STATUS;
        }
        return info;
    }

    /**
     * The page's text, or null (with errorCode set to the HTTP status) when the server refused it.
     */
    private String fetch(URL statusUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try
        {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends the status page to a browser; to any other client it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                errorCode = status;
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while (page.length() < MAX_PAGE && (read = reader.read(buffer)) > 0)
            {
                page.append(buffer, 0, read);
            }
            reader.close();
            return page.toString();
        }
        finally
        {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (info == null)
        {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }
}
