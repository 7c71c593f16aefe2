/*
 * Reads a font's name from a .ttf or .otf file by walking its table directory through a
 * RandomAccessFile kept in the shared file field, which the readUint helpers consume in sequence.
 * It finds the directory entry whose tag matches the name-table constant, reads that whole table
 * into memory, and scans its records with the buffer-based readUint16At. The first record with
 * name ID 4 and platform ID 1 whose string fits inside the buffer is decoded and returned. Any
 * other outcome, including an IOException, returns null.
 */
package app.util2;

import com.elrirel.utils.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FontNameReader {

    /**
     * Shared with the readers below, so readFontName must open it before readUint8, readUint16,
     * readUint32 or readFully is called.
     */
    public RandomAccessFile file = null;

    public String readFontName(String filePath) {

        // The extension must equal "ttf" or "otf" exactly as FileUtils.getFileExt returns it;
        // otherwise the file is never opened.
        if (!"ttf".equals(FileUtils.getFileExt(filePath))
                && !"otf".equals(FileUtils.getFileExt(filePath))) {
            return null;
        }

        //初始化字体名称
        String fontName = null;

        try {
            file = new RandomAccessFile(filePath, "r");

            // The first four bytes must be one of the three accepted sfnt version tags; anything
            // else is rejected before the table directory is read.
            int sfnt = readUint32();
            if (sfnt != 0x74727565 && sfnt != 0x10000 && sfnt != 0x4F54544F) {
                file.close();
                return null;
            }

            int numTables = readUint16();
            //查找名字表
            int searchRange = readUint16();
            int entrySelector = readUint16();
            int rangeShift = readUint16();

            // Each directory entry is 16 bytes: tag, checksum, offset and length, each read as a
            // big-endian 32-bit value from the current file position.
            for (int i = 0; i < numTables; ++i) {
                int tag = readUint32();
                int checkSum = readUint32();
                int offset = readUint32();
                int length = readUint32();
                if (tag != 0x6E616D65) {
                    continue;
                }
                // Checked before allocating the buffer; because values are signed ints, a length
                // with the top bit set reads as negative and is skipped as well.
                if (length > 20 * 1024 * 1024 || length < 1) {
                    continue;
                }

                byte[] nameTableBuf = new byte[length];
                // A negative offset makes seek throw IOException, which is caught below and ends
                // in null.
                file.seek(offset);
                readFully(nameTableBuf);

                //解析名字表

                int count = readUint16At(nameTableBuf, 2);
                // The record count is at table byte 2 and the string-storage offset at byte 4;
                // 12-byte records start at byte 6, so record j begins at 6 + 12*j.
                int stringOffset = readUint16At(nameTableBuf, 4);
                for (int j = 0; j < count; ++j) {
                    int base0 = j * 12;
                    int platID = readUint16At(nameTableBuf, base0 + 6);
                    // Within a record, name ID is at byte 6, string length at 8 and string offset
                    // at 10, hence +12, +14 and +16; for j = 1 the name ID is read at byte 24.
                    int nameID = readUint16At(nameTableBuf, base0 + 12);
                    if (nameID != 4 || platID != 1) {
                        continue;
                    }
                    int slen = readUint16At(nameTableBuf, base0 + 14);
                    int soff = readUint16At(nameTableBuf, base0 + 16);

                    int offset2 = soff + stringOffset;
                    // Keeps the string inside the buffer read from the file; a string ending
                    // exactly at the table end is accepted.
                    if (offset2 < 0 || offset2 + slen > length) {
                        continue;
                    }
                    //找到字体名
                    fontName = new String(nameTableBuf, offset2, slen);
                    file.close();
                    return fontName;
                }
            }
            file.close();
        } catch (IOException ex) {
            // The file is closed when an exception is thrown.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ignored) {
            }
            return null;
        }

        return fontName;
    }

    public int readUint16At(byte[] buf, int offset) {
        // Reads past the end give 0 instead of throwing, so a truncated table makes the count or a
        // field read as 0.
        if (buf.length <= offset || buf.length <= offset + 1) {
            return 0;
        }
        int b0 = buf[offset] & 0xFF;
        int b1 = buf[offset + 1] & 0xFF;

        // Big-endian order: bytes 0x01 and 0x02 give 0x0102, which is 258.
        return b0 << 8 | b1;
    }

    public void readFully(byte[] buf) throws IOException {
        // One read call must fill the whole buffer; a short read is reported as an IOException.
        int count = file.read(buf);
        if (count != buf.length) {
            throw new IOException();
        }
    }


    public int readUint8() throws IOException {
        int b0 = file.read();
        return b0 & 0xFF;
    }

    public int readUint32() throws IOException {
        int b0 = readUint8();
        int b1 = readUint8();
        int b2 = readUint8();
        int b3 = readUint8();

        // Assembled in a signed int, so values of 0x80000000 or more come out negative.
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    public int readUint16() throws IOException {
        int b0 = readUint8();
        int b1 = readUint8();

        return b0 << 8 | b1;
    }
}
