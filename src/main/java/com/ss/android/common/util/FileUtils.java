/*
 * File helpers that open a stream on a path, copy a stream into a file in a directory created if
 * needed, and tell GIF, JPEG and PNG apart by the first bytes of a file. getImageType and isGif
 * both go through detectImageType, which reads up to 8 bytes and compares them with the magic-byte
 * arrays through matchesPrefix. Failures come back as null, false or UNKNOWN rather than as
 * exceptions.
 */
package com.ss.android.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {
    /**
     * UNKNOWN is returned for missing files, read errors and content that matches none of the
     * prefixes.
     */
    public enum ImageType {
        UNKNOWN,
        JPG,
        PNG,
        GIF,
    }

    /**
     * inputstream需要调用方主动关闭
     */
    public static InputStream openInputStream(String path) {
        // A missing path returns null without trying to open it, and a failed open also returns
        // null after printing the trace; the caller must close a returned stream.
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return is;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes ownership of is: it is closed on success and again in finally on every path, so
     * callers must not reuse it. Returns true only after the whole stream is written and the file
     * is closed.
     */
    public static boolean saveInputStream(final InputStream is, final String directory, final String filename) {
        if (is == null) {
            return false;
        }
        FileOutputStream os = null;
        try {
            File dir = new File(directory);
            // Fails only when the directory is absent and cannot be created; an existing directory
            // is reused.
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }

            File f = new File(dir, filename);
            // An existing file with the same name is overwritten.
            os = new FileOutputStream(f);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte data[] = new byte[1024];
            int len = 0;
            while ((len = is.read(data)) != -1) {
                os.write(data, 0, len);
            }
            os.flush();
            os.close();
            // Nulled after closing so the finally block does not close it a second time.
            os = null;
            is.close();
            return true;
        } catch (Exception e) {
            Logger.d("FileUtils", "save inputstream error: " + e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) { }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) { }
        }
        return false;
    }
    
    public static ImageType getImageType(String filePath){
        // Paths that StringUtils.isEmpty rejects give UNKNOWN without touching the disk.
        if(!StringUtils.isEmpty(filePath)){
            final File file=new File(filePath);
            return detectImageType(file);
        }
        return ImageType.UNKNOWN;
    }
    
    /**
     * Expected leading bytes for each format; the longest has 8 bytes, which sets the buffer size
     * in detectImageType.
     */
    private static final byte[] gif87a_magic={71,73,70,56,55,97};
    private static final byte[] gif89a_magic={71,73,70,56,57,97};
    private static final byte[] jpeg_magic={(byte) 0xFF,(byte) 0xD8,(byte) 0xFF};
    private static final byte[] png_magick={(byte) 0x89,(byte) 0x50,(byte) 0x4e,(byte) 0x47,(byte) 0x0D,(byte) 0x0A,(byte) 0x1A,(byte) 0x0A};
    
    public static ImageType detectImageType(File file){
        ImageType type=ImageType.UNKNOWN;
        if(null!=file&&file.exists()){
            FileInputStream istream=null;
            try{
                istream=new FileInputStream(file);
                // Eight bytes cover the longest prefix; the read count is not checked, so a
                // shorter file leaves zeros in the rest of the buffer.
                final byte[] buff=new byte[8];
                istream.read(buff);
                // GIF is tested first, then JPEG, then PNG, and the first match wins.
                if(matchesPrefix(buff, gif87a_magic)||matchesPrefix(buff, gif89a_magic)){
                    type=ImageType.GIF;
                }else if(matchesPrefix(buff, jpeg_magic)){
                    type=ImageType.JPG;
                }else if(matchesPrefix(buff, png_magick)){
                    type=ImageType.PNG;
                }
            }catch (Exception e) {
              //ignore
            }finally{
                try{
                if(null!=istream){
                    istream.close();
                }
                }catch (Exception e) {
                }
            }
        }
        return type;
    }
    
    public static boolean isGif(File file){
        return detectImageType(file)==ImageType.GIF;
    }
    
    /**
     * Compares only the first prefix.length bytes of data, so data must be at least as long as
     * prefix; either array being null gives false.
     */
    private static boolean matchesPrefix(byte[] data,byte[] prefix){
        boolean status=true;
        if(null!=data&&null!=prefix){
            for(int i=0;i<prefix.length;i++){
                if(data[i]!=prefix[i]){
                    status=false;
                    break;
                }
            }
        }else{
            status=false;
        }
        return status;
    }
}
