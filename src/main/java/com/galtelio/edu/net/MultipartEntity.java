/*
 * Builds a multipart/form-data request body in memory for HttpClient senders. Each add call
 * appends a boundary line, the part headers and the part's bytes to one buffer. The closing
 * boundary comes either from the last file part flagged isLast or from finish(), and must be
 * written exactly once, after every part. The buffer then serves getContentLength, getContent and
 * writeTo, so the body can be sent more than once. A file read failure is kept and rethrown there.
 */
package com.galtelio.edu.net;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * multipart/form-data 请求体：各部分写入内存，带 isLast 标记的文件部分之后写结束分隔符（只有文本部分时由 finish() 写）。
 */
public class MultipartEntity implements HttpEntity {

    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String boundary;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /** A file part's read error, thrown when the body is written so a cut body is never sent. */
    private IOException failure;

    public MultipartEntity() {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // 30 characters are drawn from a 64-symbol alphabet. The boundary marks part edges and
        // must not occur inside any part's content.
        for (int i = 0; i < 30; i++) {
            sb.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
        }
        boundary = sb.toString();
    }

    public void addStringPart(String key, String value) {
        write("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                + value + "\r\n");
    }

    public void addFilePart(String key, String fileName, InputStream stream, boolean isLast) {
        addFilePart(key, fileName, stream, "application/octet-stream", isLast);
    }

    public void addFilePart(String key, String fileName, InputStream stream, String contentType, boolean isLast) {
        // The file bytes follow these headers unchanged; the empty line after the last header ends
        // the headers.
        write("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n");
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("zxapp_commons", "err", e);
            // Bytes read before the failure stay in the buffer and later parts are still appended;
            // the stored exception keeps writeTo and getContent from sending any of it. A later
            // failure overwrites an earlier one.
            failure = e;
        } finally {
            try {
                // The stream is closed here whether or not reading succeeded, so the caller gives
                // up the stream when it passes it in.
                stream.close();
            } catch (IOException e) {
                Log.e("zxapp_commons", "err", e);
            }
        }
        // A CRLF ends the part's content before the next boundary line.
        write("\r\n");
        if (isLast) {
            write("--" + boundary + "--\r\n");
        }
    }

    /** The closing boundary, for a body whose parts are text alone. */
    public void finish() {
        write("--" + boundary + "--\r\n");
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because every call copies the same buffer.
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // This is the exact length of what writeTo sends, since both come from the same buffer;
        // read it only after the closing boundary is written.
        return out.size();
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException {
        if (failure != null)
            throw failure;
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (failure != null)
            throw failure;
        outstream.write(out.toByteArray());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /**
     * There is nothing to release; the buffer stays usable after this call.
     */
    @Override
    public void consumeContent() throws IOException {
    }
}
