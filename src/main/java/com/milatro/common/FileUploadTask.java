/*
 * Uploads a message's file, and for video and photo messages a thumbnail as well, as multipart
 * HTTP POSTs on a background thread. The file URLs returned by the server are then stored in the
 * message, saved to the chat database and sent through EventRequests. If there is no file URL, the
 * status listener registered under callbackId gets an error instead. The same listener, looked up
 * in CommonState, receives percentage progress while the main file is sent. The message uploaded
 * is the one given to the constructor, not the one passed to execute.
 */
package com.milatro.common;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.storage.ChatDatabase;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress goes straight to the status listener from the entity callback rather than through
 * publishProgress and onProgressUpdate.
 */
public final class FileUploadTask extends AsyncTask<Message, Integer, String[]> {
    private MilatroClient client;
    private int callbackId;
    private Message message;

    private HttpClient httpClient;
    private HttpPost httpPost;
    /**
     * Written in upload() before execute and read by the progress callback, so each percentage is
     * measured against the size of the whole entity.
     */
    private long contentLength = 0;

    public FileUploadTask(MilatroClient client, int callbackId, Message message) {
        this.client = client;
        this.callbackId = callbackId;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String[] doInBackground(Message[] params) {
        // The params array is ignored; upload() works on the message field.
        return upload();
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
    }

    @Override
    protected void onPostExecute(String[] result) {
        // upload() always returns two entries. Either one may be an empty string when its upload
        // or JSON parse failed. Without a file URL the message is not sent and its listener gets
        // an error.
        if (result != null && result.length > 0 && result[0].length() > 0) {
            message.fileUrl = result[0];
            if (result.length > 1) {
                message.thumbnailUrl = result[1];
            }
            // The database copy gets the new URLs before the send request is issued.
            ChatDatabase.getInstance(client.context).updateMessageFile(message);
            EventRequests.sendMessageRequest(client, callbackId, message);
        } else {
            // A missing listener means the failure is dropped silently.
            StatusListener listener = CommonState.statusListeners.get(callbackId);
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to upload the file"));
            }
        }
    }

    private String[] upload() {
        String result = null;
        String thumbnailResult = null;
        try {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(client.uploadUrl);
            // The same HttpPost is reused for the thumbnail, so this header is sent with both
            // requests.
            httpPost.addHeader("X-MILATRO-AUTH", client.accessToken);
            // Looked up once and captured as final so the anonymous progress listener can use it.
            final StatusListener listener = CommonState.statusListeners.get(callbackId);
            ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                @Override
                public void onProgress(long progress) {
                    if (listener != null) {
                        // Float division keeps the fraction; for example, 512 of 2048 bytes gives
                        // 0.25 × 100 = 25, where integer division would give 0.
                        int p = (int) ((progress / (float) contentLength) * 100);
                        listener.onProgress(p);
                    }
                }
            });
            File file = new File(message.getFilePath());
            entity.addPart("file", new FileBody(file));
            httpPost.setEntity(entity);
            // Read after the file part is added so that it covers the file's size.
            contentLength = entity.getContentLength();

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // A successful body is expected to be JSON with an "r" code and a "filename".
                result = EntityUtils.toString(resEntity);
            } else {
                // A non-200 reply becomes plain text, so the JSON parse below fails and the file
                // path stays empty. Its body is consumed so that the connection is free again.
                EntityUtils.consume(resEntity);
                result = "Error occurred! Http Status Code: " + statusCode;
            }

            // Message types 3 and 2 also carry a thumbnail to upload
            int type = message.getType();
            if (type == Message.TYPE_VIDEO || type == Message.TYPE_PHOTO) {
                File thumbnailFile = new File(message.getThumbnail());
                MultipartEntity thumbnailEntity = new MultipartEntity();
                thumbnailEntity.addPart("file", new FileBody(thumbnailFile));
                // This plain MultipartEntity reports no progress, so the listener only sees the
                // main file's progress.
                httpPost.setEntity(thumbnailEntity);
                HttpResponse thumbnailResponse = httpClient.execute(httpPost);
                HttpEntity thumbnailResEntity = thumbnailResponse.getEntity();
                if (thumbnailResponse.getStatusLine().getStatusCode() == 200) {
                    thumbnailResult = EntityUtils.toString(thumbnailResEntity);
                } else {
                    EntityUtils.consume(thumbnailResEntity);
                    thumbnailResult = "Error occurred! Http Status Code: " + statusCode;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shuts down the connections of both requests, even after an IOException.
            httpClient.getConnectionManager().shutdown();
        }

        // Empty strings are the failure values that onPostExecute checks for.
        String filePath = "";
        String thumbnailPath = "";

        // Null here means an IOException was thrown before the main reply was read.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int r = jsonObject.getInt("r");
                // Any other "r" value leaves the path empty, so the upload counts as failed.
                if (r == 0) {
                    filePath = jsonObject.getString("filename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Null for message types other than video and photo, and when an IOException came
            // first, so thumbnailPath stays "".
            if (thumbnailResult != null) {
                JSONObject jsonObject = new JSONObject(thumbnailResult);
                int r = jsonObject.getInt("r");
                if (r == 0) {
                    thumbnailPath = jsonObject.getString("filename");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fixed order: index 0 is the file URL and index 1 is the thumbnail URL.
        String[] array = new String[2];
        array[0] = filePath;
        array[1] = thumbnailPath;
        return array;
    }
}
