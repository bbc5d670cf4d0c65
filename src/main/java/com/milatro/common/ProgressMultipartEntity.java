/*
 * Extends a multipart entity so that writing it reports progress. writeTo wraps the target stream
 * in ProgressOutputStream, which passes every write through and calls the listener with the
 * running byte total.
 */
package com.milatro.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public final class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public interface ProgressListener {
        void onProgress(long progress);
    }

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        // A new wrapper is made on each call, so the count starts at zero every time the entity is
        // written.
        super.writeTo(new ProgressOutputStream(outputStream, listener));
    }

    public static final class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(final OutputStream outputStream,
                                    final ProgressListener listener) {
            super(outputStream);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
            // Overriding the array write passes the whole buffer on at once; FilterOutputStream's
            // default would forward it one byte at a time through write(int).
            out.write(buffer, offset, length);
            bytesWritten += length;
            // The listener gets a cumulative byte count, not a percentage, and must not be null.
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(final int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            listener.onProgress(bytesWritten);
        }
    }
}
