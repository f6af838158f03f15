/*
 * Multipart HTTP entity that reports upload progress. writeTo wraps the target stream in a
 * counting filter, and every write through it adds to a byte total that is passed to the
 * ProgressListner. A new counter is made on each writeTo call, so the total starts from zero each
 * time the entity is written.
 */
package net.dalverix.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.dalverix.listener.ProgressListner;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 用于显示上传时的进度条
 */
public class ProcessEntity extends MultipartEntity {
    private final String TAG = ProcessEntity.class.getSimpleName();

    /**
     * Must be non-null, because every write calls it.
     */
    private ProgressListner listener;

    public ProcessEntity(final ProgressListner listener) {
        super();
        this.listener = listener;
    }

    public ProcessEntity(final HttpMultipartMode mode, final String boundary,
            final Charset charset, ProgressListner listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    public ProcessEntity(final HttpMultipartMode mode,ProgressListner listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    /**
     * An inner, non-static class, so it can use the outer TAG for logging.
     */
    public class CountingOutputStream extends FilterOutputStream {

        private ProgressListner listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                final ProgressListner listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] buffer, int offset, int length)
                throws IOException {
            // Forwards the whole slice in one call, where FilterOutputStream's default would write
            // it byte by byte. The listener gets the running total: two writes of 4096 bytes
            // report 4096 and then 8192.
            out.write(buffer, offset, length);
            this.transferred += length;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int oneByte) throws IOException {
            Debug.i(TAG, "rpc 上传图片 int  transferred=" + transferred);
            out.write(oneByte);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }

    }
}
