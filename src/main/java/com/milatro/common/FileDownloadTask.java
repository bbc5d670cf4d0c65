/*
 * Runs a download as an AsyncTask for the Message given to the constructor. doInBackground checks
 * for a URL and calls downloadFile, which streams the HTTP body into a file created by MediaFiles
 * and reports percentages to the listener as it goes. onPostExecute then receives the saved path
 * or null. With a path it stores it on the message and in ChatDatabase and notifies the listener
 * and change listener; with null it reports an error.
 */
package com.milatro.common;

import android.content.Context;
import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.storage.ChatDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads a message's file into local media storage. The result is the saved path, or null when
 * the download failed.
 */
public final class FileDownloadTask extends AsyncTask<Message, Integer, String> {

    /**
     * The streams and connection are fields so the finally block in downloadFile can close
     * whichever ones were opened.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private HttpURLConnection connection = null;
    private Message message;

    private Context context;
    private MilatroClient client;
    private StatusListener listener;

    public FileDownloadTask(Context context, MilatroClient client, Message message, StatusListener listener) {
        this.context = context;
        this.client = client;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Message... messages) {
        String fileUrl = message.getFileUrl();
        // With no URL there is nothing to download, so onPostExecute reports an error.
        if (fileUrl == null || fileUrl.length() == 0) return null;

        return downloadFile();
    }

    private String downloadFile() {
        String fileUrl = message.getFileUrl();
        int count = -1;
        String result = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A status other than 200 returns null, so nothing is stored and the listener gets an
            // error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            // The length is -1 when the server sends none, and then no progress is reported.
            int contentLength = connection.getContentLength();

            inputStream = connection.getInputStream();

            String[] parts = fileUrl.split("/");
            // The file name is the last path segment of the URL, so a URL ending in media/a.jpg is
            // saved as a.jpg.
            String name = parts[parts.length - 1];

            // Audio and generic files share the other type; any type not listed passes an empty
            // string to MediaFiles.
            String type = "";
            switch (message.getType()) {
                case Message.TYPE_PHOTO:
                    type = "image/jpeg";
                    break;
                case Message.TYPE_VIDEO:
                    type = "video/mp4";
                    break;
                case Message.TYPE_AUDIO:
                case Message.TYPE_FILE:
                    type = "other";
                    break;
                default:
                    break;
            }
            File file = MediaFiles.createFile(name, context, type);
            outputStream = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long total = 0;
            while ((count = inputStream.read(data)) != -1) {
                // Cancellation is checked once per 4096-byte chunk and ends with null; the finally
                // block still closes the streams.
                if (isCancelled()) {
                    inputStream.close();
                    return null;
                }
                total += count;

                if (contentLength > 0) {
                    // total is a long, so multiplying by 100 cannot overflow; for example, 8192
                    // bytes of 20000 gives 819200 / 20000 = 40 percent after truncation.
                    int percentage = (int)(total * 100 / contentLength);
                    if (listener != null) {
                        // The listener is called directly from the background thread, not through
                        // publishProgress.
                        listener.onProgress(percentage);
                    }
                }

                outputStream.write(data, 0, count);
            }

            // The path is returned only once the whole body has been copied; any exception above
            // leaves result null.
            result = file.getAbsolutePath();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioException) {
            }
            // Disconnect still happens if closing a stream threw, since that error is swallowed
            // just above.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }


    @Override
    protected void onPostExecute(String result) {
        // Any non-null result is saved to the database first, then the listener is called, then
        // the change event is sent. A null result is a failed download.
        if (result != null) {
            // The path is set on the in-memory message before updateMessageFile runs, so the
            // database receives the new path.
            message.setFilePath(result);
            ChatDatabase.getInstance(context).updateMessageFile(message);

            if (listener != null) {
                listener.onSuccess();
            }

            ChangeEventListenter changeListener = client.changeEventListener;
            if (changeListener != null) {
                changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
            }
        } else if (listener != null) {
            listener.onError(new MilatroError(-1, "Failed to download the file"));
        }
    }
}
