package kr.neolab.sdk.pen.offline;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.ink.structure.Stroke;

/**
 * Stand-in for the NeoLAB pen SDK's offline file parser (the SDK is not served): reads the strokes
 * of one offline file that the stand-in pen synced.
 *
 * An offline file is a zip named {@code <section>_<owner>_<note>_<page>_<timestamp>.zip} holding
 * one or more text entries whose names carry an extension (e.g. {@code page.stroke}). Each line of
 * an entry is one stroke: the colour as ARGB hex, then its dots, all separated by ';', each dot
 * {@code x,y,pressure,timestamp} in paper units, e.g.
 * {@code ff000000;10.5,20,300,1500000000000;11,21.5,310,1500000000010}.
 * Empty lines and lines starting with '#' are skipped.
 */
public class OfflineFileParser {

    private final String filePath;

    public OfflineFileParser(String filePath) {
        this.filePath = filePath;
    }

    public Stroke[] parse() throws IOException {
        List<Stroke> strokes = new ArrayList<Stroke>();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(filePath));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    strokes.add(parseStroke(line));
                }
            }
        } finally {
            zis.close();
        }
        return strokes.toArray(new Stroke[strokes.size()]);
    }

    private static Stroke parseStroke(String line) throws IOException {
        String[] parts = line.split(";");
        try {
            Stroke stroke = new Stroke((int) Long.parseLong(parts[0].trim(), 16));
            for (int i = 1; i < parts.length; i++) {
                String[] v = parts[i].split(",");
                stroke.add(new Dot(Float.parseFloat(v[0].trim()), Float.parseFloat(v[1].trim()),
                        Integer.parseInt(v[2].trim()), Long.parseLong(v[3].trim())));
            }
            return stroke;
        } catch (RuntimeException e) {
            throw new IOException("bad stroke line: " + line, e);
        }
    }
}
