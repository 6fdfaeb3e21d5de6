/*
 * Converts a Serializable object to a byte array with Java object serialization, and converts it
 * back. Each method closes its streams in a finally block whether or not the write or read
 * succeeds.
 */
package com.galtelio.edu.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An object serialization utility.
 */
public class ObjectSerializer {
    /**
     * Any write failure, such as a member that is not serializable, propagates to the caller as
     * the declared Exception.
     */
    public static byte[] serialize(final Serializable object) throws Exception {
        OutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(object);
            byte[] bytes = ((ByteArrayOutputStream) outputStream).toByteArray();
            return bytes;
        } finally {
            if (objectOutputStream != null) {
                objectOutputStream.flush();
                objectOutputStream.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }

    /**
     * A null array fails in the ByteArrayInputStream constructor.
     */
    public static Serializable deserialize(final byte[] bytes) throws Exception {
        InputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            inputStream = new ByteArrayInputStream(bytes);
            objectInputStream = new ObjectInputStream(inputStream);
            // readObject can fail when the stored class is not on this classpath, and the cast
            // fails if the stored object is not Serializable.
            Serializable object = (Serializable) objectInputStream.readObject();
            return object;
        } finally {
            // The object stream is closed before the byte stream it wraps.
            if (objectInputStream != null) {
                objectInputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
