/*
 * Reads the first entry of a zip archive given as bytes, Base64 text or a file path, and writes a
 * byte array as a single-entry zip to a file, a byte array or Base64 text. Most failures are
 * caught: readers log through the given Logger and return null, writers print the stack trace and
 * return false or null. readFromZip ignores entry names, so output of writeToZippedString read
 * back with readFromZippedString yields the original bytes.
 */
package com.valsanor.common.utils;

import com.valsanor.common.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static byte[] readFromZippedBytes(byte[] zippedContent, Logger logger) {
        InputStream fis = new ByteArrayInputStream(zippedContent);

        return readFromZip(fis, logger);
    }

    public static byte[] readFromZippedString(String zippedContent, Logger logger) {
        byte[] decompressedArr = null;
        try {
            // Uses the basic Base64 alphabet; invalid text throws IllegalArgumentException, which
            // is logged and yields null.
            decompressedArr = readFromZippedBytes(Base64.getDecoder().decode(zippedContent), logger);
        } catch(Exception ex) {
            logger.error("Failed to decode zipped content:", ex);
        }

        return decompressedArr;
    }

    public static byte[] readFromZippedFile(String filePath, Logger logger) {
        try {
            // No close here: closing the ZipInputStream in readFromZip also closes this stream.
            InputStream fis = new FileInputStream(filePath);

            return readFromZip(fis, logger);
        } catch (FileNotFoundException e) {
            logger.error("Failed to unzip file:", e);
        }

        return null;
    }

    /**
     * filePath is the archive written to disk; fileName names the entry inside it.
     */
    public static boolean writeToZippedFile(String filePath, String fileName, byte[] content) {
        FileOutputStream fos = null;
        boolean success = false;

        try {
            fos = new FileOutputStream(filePath);
            success = writeToZip(fos, fileName, content);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return success;
    }

    public static String writeToZippedString(byte[] content) {
        byte[] zippedBytes = writeToZippedByteArray(content);

        if (zippedBytes == null) {
            return null;
        }

        return Base64.getEncoder().encodeToString(zippedBytes);
    }

    public static byte[] writeToZippedByteArray(byte[] content) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] zippedBytes = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The entry name is fixed; readers here take the first entry whatever its name.
            boolean success = writeToZip(byteArrayOutputStream, "zipped", content);

            if (success) {
                // Read only after writeToZip returns: it closes the ZipOutputStream, which writes
                // the zip's central directory, so earlier bytes would be an incomplete archive.
                zippedBytes = byteArrayOutputStream.toByteArray();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return zippedBytes;
    }

    private static byte[] readFromZip(InputStream inputStream, Logger logger) {
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(inputStream);
            // Only the first entry is read; an archive with no entries returns null, while an
            // empty entry returns an empty array.
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len;
                // ZipInputStream.read returns -1 at the end of the current entry, which ends the
                // loop.
                while ((len = zis.read(data)) > 0) {
                    buffer.write(data, 0, len);
                }
                buffer.flush();

                // The finally block still closes the entry and stream after this return.
                return buffer.toByteArray();
            }
        } catch (Exception ex) {
            logger.error("Error reading from zip:", ex);
        } finally {
            if (zis != null) {
                try {
                    zis.closeEntry();
                } catch (Exception ex) {
                    logger.error("Error reading from zip:", ex);
                }

                try {
                    zis.close();
                } catch (Exception ex) {
                    logger.error("Error reading from zip:", ex);
                }
            }
        }

        return null;
    }

    private static boolean writeToZip(OutputStream outputStream, String fileName, byte[] content) {
        ZipOutputStream zipOut = null;
        boolean success = false;

        try {
            zipOut = new ZipOutputStream(outputStream);
            ZipEntry zipEntry = new ZipEntry(fileName);
            zipOut.putNextEntry(zipEntry);
            zipOut.write(content);
            // Reached only when the entry header and content were written without an exception.
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (zipOut != null) {
                    zipOut.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return success;
    }
}
