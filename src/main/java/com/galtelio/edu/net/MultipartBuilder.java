/*
 * Collects text and file parts for a multipart POST and turns them into an HttpEntity in build().
 * Parts live in two maps keyed by field name, so adding a key again replaces its earlier part. A
 * null key, value or stream is dropped instead of stored. build() adds all text parts first, then
 * the file parts, telling the entity which file part comes last.
 */
package com.galtelio.edu.net;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;

public class MultipartBuilder {

    protected ConcurrentHashMap<String, String> stringParts;

    protected ConcurrentHashMap<String, FilePart> fileParts;

    public MultipartBuilder() {
        initMaps();
    }


    private void initMaps() {
        stringParts = new ConcurrentHashMap<String, String>();
        fileParts = new ConcurrentHashMap<String, FilePart>();
    }


    public void addStringPart(String key, String value) {
        if (key != null && value != null) {
            stringParts.put(key, value);
        }
    }

    public void addFilePart(String key, InputStream stream, String fileName) {
        addFilePart(key, stream, fileName, null);
    }

    public void addFilePart(String key, InputStream stream, String fileName, String mimeType) {
        if (key != null && stream != null) {
            // The stream is stored unread here; nothing reads it until build hands it to the
            // entity.
            fileParts.put(key, new FilePart(stream, fileName, mimeType));
        }
    }

    /**
     * Text parts alone are sent too, closed by the closing boundary; build() returns null only when
     * no part was added.
     */
    public HttpEntity build() {
        MultipartEntity entity = null;
        // returns null when no parts were added
        if (!fileParts.isEmpty() || !stringParts.isEmpty()) {
            entity = new MultipartEntity();
            for (Map.Entry<String, String> entry : stringParts
                    .entrySet()) {
                entity.addStringPart(entry.getKey(),
                        entry.getValue());
            }
            int currentIndex = 0;
            // lastIndex is the final position in the map's iteration order; with two files it is
            // 1, so the second one visited gets isLast. ConcurrentHashMap does not keep insertion
            // order, so files may not go out in the order they were added.
            int lastIndex = fileParts.entrySet().size() - 1;
            for (Map.Entry<String, FilePart> entry : fileParts
                    .entrySet()) {
                FilePart file = entry.getValue();
                if (file.stream != null) {
                    boolean isLast = currentIndex == lastIndex;
                    if (file.contentType != null) {
                        // A given MIME type is passed on; without one, the overload that takes no
                        // type is used.
                        entity.addFilePart(entry.getKey(),
                                file.getFileName(), file.stream,
                                file.contentType, isLast);
                    } else {
                        entity.addFilePart(entry.getKey(),
                                file.getFileName(), file.stream, isLast);
                    }
                }
                currentIndex++;
            }
            // With no file part, no part is the last one: the closing boundary follows the text.
            if (fileParts.isEmpty())
                entity.finish();
        }
        return entity;
    }

    private static class FilePart {
        public InputStream stream;
        public String fileName;
        public String contentType;

        public FilePart(InputStream stream, String fileName, String contentType) {
            this.stream = stream;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        /**
         * A part added without a file name is sent under a fixed placeholder name instead of null.
         */
        public String getFileName() {
            if (fileName != null) {
                return fileName;
            } else {
                return "nofilename";
            }
        }
    }
}
