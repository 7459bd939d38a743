package com.mivorio.dev516013.app688815;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page /7.html of the server of a stream URL and parses its seven
 * comma-separated fields. On success the listener gets the status; on failure it gets
 * onFailure(url, code) with the URL given to execute, then the empty status. A cancelled task
 * calls nothing.
 */
public class MetadataTask2 extends MetadataTask<String, ShoutcastStatus>
{
    /** The page was read but is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or the read failed. */
    static final int NETWORK_ERROR = -2;
    /** The server answered with something else than a text page, or the URL is bad. */
    static final int BAD_RESPONSE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public interface ResultListener
    {
        void onStatusReceived(ShoutcastStatus status);

        /** code is -1 (not a status page), -2 (network) or -3 (bad response or URL). */
        void onFailure(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int failure;

    public MetadataTask2(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls)
    {
        url = urls[0];
        String page;
        try
        {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            // the server sends its page instead of the stream only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            try
            {
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                if (code != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/"))
                {
                    failure = BAD_RESPONSE;
                    return null;
                }
                if (isCancelled())
                    return null;
                page = readPage(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (MalformedURLException | ClassCastException e)
        {
            failure = BAD_RESPONSE;
            return null;
        }
        catch (IOException e)
        {
            failure = NETWORK_ERROR;
            return null;
        }
        if (page == null)
        {
            failure = BAD_RESPONSE;
            return null;
        }
        if (isCancelled())
            return null;

        // the title is last and may itself hold commas
        String[] fields = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6)
        {
            failure = NOT_A_STATUS_PAGE;
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        }
        catch (NumberFormatException e)
        {
            failure = NOT_A_STATUS_PAGE;
            return null;
        }
        String title = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
        return new ShoutcastStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }

    /** Reads the page as UTF-8, or returns null when it is longer than MAX_PAGE_BYTES. */
    private static String readPage(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                page.write(buffer, 0, n);
                if (page.size() > MAX_PAGE_BYTES)
                    return null;
            }
            return page.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status)
    {
        if (status == null)
        {
            listener.onFailure(url, failure);
            status = ShoutcastStatus.empty();
        }
        listener.onStatusReceived(status);
    }
}
