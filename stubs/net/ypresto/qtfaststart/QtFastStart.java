// Stand-in for qtfaststart-java (net.ypresto.qtfaststart): the library is not served by Maven
// Central. Rewrites an MP4/QuickTime file so that its index (the moov atom) comes before the media
// data (mdat), which lets players stream it: the moov is moved in front of the first mdat and its
// chunk offsets (stco/co64) are shifted by the moov's size.
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public final class QtFastStart {
    private QtFastStart() {
    }

    /** The file is not an MP4/QuickTime file this can rewrite. */
    public static class QtFastStartException extends Exception {
        public QtFastStartException(String message) {
            super(message);
        }
    }

    private static final class Atom {
        final String type;
        final long offset;
        final long size;

        Atom(String type, long offset, long size) {
            this.type = type;
            this.offset = offset;
            this.size = size;
        }
    }

    /**
     * Writes the rewritten file to out. Returns false, writing nothing, when the moov atom already
     * comes before the media data.
     */
    public static boolean fastStart(File in, File out) throws IOException, QtFastStartException {
        try (FileInputStream inStream = new FileInputStream(in)) {
            FileChannel input = inStream.getChannel();
            List<Atom> atoms = readTopLevelAtoms(input);
            Atom moov = null;
            int firstMdat = -1;
            for (int i = 0; i < atoms.size(); i++) {
                Atom atom = atoms.get(i);
                if (atom.type.equals("moov")) {
                    if (moov != null) throw new QtFastStartException("more than one moov atom");
                    moov = atom;
                } else if (atom.type.equals("mdat") && firstMdat < 0) {
                    firstMdat = i;
                }
            }
            if (moov == null) throw new QtFastStartException("no moov atom");
            if (firstMdat < 0) throw new QtFastStartException("no mdat atom");
            if (moov.offset < atoms.get(firstMdat).offset) return false;
            if (moov.size > Integer.MAX_VALUE) throw new QtFastStartException("moov atom too large");

            ByteBuffer moovData = ByteBuffer.allocate((int) moov.size);
            readFully(input, moovData, moov.offset);
            shiftChunkOffsets(moovData, 0, moovData.limit(), moov.size, moov.offset);

            try (FileOutputStream outStream = new FileOutputStream(out)) {
                FileChannel output = outStream.getChannel();
                for (int i = 0; i < atoms.size(); i++) {
                    Atom atom = atoms.get(i);
                    if (i == firstMdat) {
                        moovData.rewind();
                        while (moovData.hasRemaining()) output.write(moovData);
                    }
                    if (atom != moov) copy(input, output, atom.offset, atom.size);
                }
            }
            return true;
        }
    }

    private static List<Atom> readTopLevelAtoms(FileChannel input) throws IOException, QtFastStartException {
        List<Atom> atoms = new ArrayList<>();
        long fileSize = input.size();
        long pos = 0;
        ByteBuffer header = ByteBuffer.allocate(16);
        while (pos < fileSize) {
            if (fileSize - pos < 8) throw new QtFastStartException("truncated atom header at " + pos);
            header.clear().limit(8);
            readFully(input, header, pos);
            long size = header.getInt(0) & 0xffffffffL;
            String type = fourCc(header, 4);
            if (size == 1) {
                header.clear().limit(8);
                readFully(input, header, pos + 8);
                size = header.getLong(0);
            } else if (size == 0) {
                size = fileSize - pos;
            }
            if (size < 8 || pos + size > fileSize) {
                throw new QtFastStartException("bad size of atom " + type + " at " + pos);
            }
            atoms.add(new Atom(type, pos, size));
            pos += size;
        }
        return atoms;
    }

    /**
     * Adds shift to every chunk offset in the atoms between start and end of buf that points before
     * oldMoovOffset (that data now follows the moved moov), going down into the containers that
     * lead to the sample tables.
     */
    private static void shiftChunkOffsets(ByteBuffer buf, int start, int end, long shift, long oldMoovOffset)
            throws QtFastStartException {
        int pos = start;
        while (pos + 8 <= end) {
            long size = buf.getInt(pos) & 0xffffffffL;
            String type = fourCc(buf, pos + 4);
            int headerSize = 8;
            if (size == 1) {
                size = buf.getLong(pos + 8);
                headerSize = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < headerSize || pos + size > end) throw new QtFastStartException("bad size of atom " + type);
            int body = pos + headerSize;
            int atomEnd = (int) (pos + size);
            switch (type) {
                case "moov":
                case "trak":
                case "mdia":
                case "minf":
                case "stbl":
                    shiftChunkOffsets(buf, body, atomEnd, shift, oldMoovOffset);
                    break;
                case "stco": {
                    int count = buf.getInt(body + 4);
                    for (int i = 0; i < count; i++) {
                        int at = body + 8 + 4 * i;
                        long offset = buf.getInt(at) & 0xffffffffL;
                        if (offset < oldMoovOffset) offset += shift;
                        if (offset > 0xffffffffL) throw new QtFastStartException("chunk offset overflows stco");
                        buf.putInt(at, (int) offset);
                    }
                    break;
                }
                case "co64": {
                    int count = buf.getInt(body + 4);
                    for (int i = 0; i < count; i++) {
                        int at = body + 8 + 8 * i;
                        long offset = buf.getLong(at);
                        if (offset < oldMoovOffset) buf.putLong(at, offset + shift);
                    }
                    break;
                }
                default:
                    break;
            }
            pos = atomEnd;
        }
    }

    private static String fourCc(ByteBuffer buf, int at) {
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) c[i] = (char) (buf.get(at + i) & 0xff);
        return new String(c);
    }

    private static void readFully(FileChannel input, ByteBuffer buf, long position) throws IOException {
        while (buf.hasRemaining()) {
            int n = input.read(buf, position);
            if (n < 0) throw new IOException("unexpected end of file");
            position += n;
        }
        buf.flip();
    }

    private static void copy(FileChannel input, FileChannel output, long offset, long size) throws IOException {
        long done = 0;
        while (done < size) {
            long n = input.transferTo(offset + done, size - done, output);
            if (n <= 0) throw new IOException("copy stopped at " + (offset + done));
            done += n;
        }
    }
}
