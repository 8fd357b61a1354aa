package com.quavatix.usagemonitor.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Digest {

    public static byte[] gzip(byte[] in) {
            try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(outStream);
            gzipStream.write(in);
            gzipStream.finish();
            gzipStream.close();
            return outStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e); // never happen
        }
    }

}
