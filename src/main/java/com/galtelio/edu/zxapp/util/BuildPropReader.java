/*
 * Reads the system build.prop file from the root directory into a Properties object, one fresh
 * read per load() call. getProperty returns null for a missing key, and a file that cannot be read
 * makes load throw IOException.
 */
package com.galtelio.edu.zxapp.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildPropReader {
    private final Properties properties = new Properties();

    private BuildPropReader() throws IOException{
        FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(),"build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String key){
        return properties.getProperty(key);
    }

    public static BuildPropReader load() throws IOException {
        return new BuildPropReader();
    }

}
