/*
 * Part of the stand-in for the app's native library (see ShadowNativeMethods): the audio decoder
 * behind NativeMethods.audioDecode_*. It decodes a whole file at open into the PCM that the app
 * mixes (16-bit little-endian stereo at 44.1 kHz, as PcmTimeUtils counts it): WAV is read
 * directly, MP3 through JLayer, MP4/M4A (AAC or PCM) through JCodec. Times are in milliseconds.
 */
package com.elrirel.shadows;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

final class PcmAudioDecoder {
    static final int RATE = 44100;
    /** Bytes of one millisecond's worth of PCM times 1000: two channels of two bytes. */
    static final int BYTES_PER_SECOND = RATE * 4;

    final byte[] pcm;
    final long bitrate;
    private int pos;

    private PcmAudioDecoder(byte[] pcm, long fileBytes) {
        this.pcm = pcm;
        long ms = totalMs();
        this.bitrate = ms > 0 ? fileBytes * 8 * 1000 / ms : 0;
    }

    /** The decoder of a readable WAV, MP3 or MP4 audio file with some sound, else null. */
    static PcmAudioDecoder open(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.canRead()) return null;
        try {
            byte[] head = new byte[12];
            int n;
            try (InputStream in = new FileInputStream(file)) {
                n = in.read(head);
            }
            byte[] pcm;
            if (n == 12 && tag(head, 0, "RIFF") && tag(head, 8, "WAVE")) {
                pcm = readWav(Files.readAllBytes(file.toPath()));
            } else if (n >= 8 && tag(head, 4, "ftyp")) {
                pcm = readMp4(file);
            } else if (n >= 3 && (tag(head, 0, "ID3") || (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0)) {
                pcm = readMp3(file);
            } else {
                return null;
            }
            return pcm == null || pcm.length < 4 ? null : new PcmAudioDecoder(pcm, file.length());
        } catch (Exception | Error e) {
            return null;
        }
    }

    long totalMs() {
        return pcm.length * 1000L / BYTES_PER_SECOND;
    }

    synchronized byte[] grab(long ms) {
        if (pos >= pcm.length || ms <= 0) return null;
        int n = (int) Math.min(pcm.length - pos, bytes(ms));
        byte[] out = new byte[n];
        System.arraycopy(pcm, pos, out, 0, n);
        pos += n;
        return out;
    }

    synchronized long nextPos() {
        return pos * 1000L / BYTES_PER_SECOND;
    }

    synchronized int seek(long ms) {
        pos = (int) Math.min(pcm.length, bytes(Math.max(0, ms)));
        return 0;
    }

    /** Bytes of ms milliseconds of PCM, whole stereo frames. */
    static long bytes(long ms) {
        return (ms * RATE + 999) / 1000 * 4;
    }

    private static boolean tag(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (b[at + i] != s.charAt(i)) return false;
        }
        return true;
    }

    private static byte[] readWav(byte[] file) {
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int format = 0, channels = 0, rate = 0, bits = 0;
        b.position(12);
        while (b.remaining() >= 8) {
            byte[] id = new byte[4];
            b.get(id);
            int size = b.getInt();
            int start = b.position();
            size = Math.min(size, b.remaining());
            if (tag(id, 0, "fmt ")) {
                format = b.getShort() & 0xffff;
                channels = b.getShort();
                rate = b.getInt();
                b.getInt();
                b.getShort();
                bits = b.getShort();
                if (format == 0xfffe && size >= 26) {
                    b.position(start + 24);
                    format = b.getShort() & 0xffff;
                }
            } else if (tag(id, 0, "data")) {
                if (channels <= 0 || rate <= 0 || (format != 1 && format != 3)) return null;
                int sampleBytes = bits / 8;
                int frames = size / (sampleBytes * channels);
                float[][] s = new float[channels][frames];
                for (int f = 0; f < frames; f++) {
                    for (int c = 0; c < channels; c++) {
                        int at = start + (f * channels + c) * sampleBytes;
                        s[c][f] = format == 3 ? (bits == 64 ? (float) b.getDouble(at) : b.getFloat(at))
                                : sample(file, at, sampleBytes);
                    }
                }
                return toPcm(s, rate);
            }
            b.position(start + size + (size & 1));
        }
        return null;
    }

    /** A little-endian integer sample as -1..1 (8-bit WAV samples are unsigned). */
    private static float sample(byte[] d, int at, int bytes) {
        if (bytes == 1) return ((d[at] & 0xff) - 128) / 128f;
        long v = d[at + bytes - 1];
        for (int i = bytes - 2; i >= 0; i--) v = v << 8 | (d[at + i] & 0xff);
        return v / (float) (1L << (bytes * 8 - 1));
    }

    private static byte[] readMp3(File file) throws Exception {
        Bitstream stream = new Bitstream(new BufferedInputStream(new FileInputStream(file)));
        Samples out = new Samples();
        try {
            Decoder decoder = new Decoder();
            Header header;
            while ((header = stream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, stream);
                out.add(buffer.getBuffer(), buffer.getBufferLength(), buffer.getChannelCount(), buffer.getSampleFrequency());
                stream.closeFrame();
            }
        } finally {
            stream.close();
        }
        return out.toPcm();
    }

    private static byte[] readMp4(File file) throws Exception {
        FileChannelWrapper channel = NIOUtils.readableChannel(file);
        try {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            if (demuxer.getAudioTracks().isEmpty()) return null;
            DemuxerTrack track = demuxer.getAudioTracks().get(0);
            AACDecoder aac = track instanceof PCMMP4DemuxerTrack ? null : new AACDecoder(track.getMeta().getCodecPrivate());
            AudioFormat pcmFormat = aac == null ? track.getMeta().getAudioCodecMeta().getFormat() : null;
            Samples out = new Samples();
            ByteBuffer decoded = ByteBuffer.allocate(1 << 16);
            Packet packet;
            while ((packet = track.nextFrame()) != null) {
                ByteBuffer data;
                AudioFormat format;
                if (aac == null) {
                    data = packet.getData();
                    format = pcmFormat;
                } else {
                    decoded.clear();
                    AudioBuffer frame = aac.decodeFrame(packet.getData(), decoded);
                    data = frame.getData();
                    format = frame.getFormat();
                }
                out.add(data, format);
            }
            return out.toPcm();
        } finally {
            channel.close();
        }
    }

    /** Decoded samples gathered as 16-bit values, converted to the app's PCM at the end. */
    private static final class Samples {
        private final ByteArrayOutputStream shorts = new ByteArrayOutputStream();
        private int channels;
        private int rate;

        void add(short[] s, int length, int channels, int rate) {
            this.channels = channels;
            this.rate = rate;
            for (int i = 0; i < length; i++) {
                shorts.write(s[i]);
                shorts.write(s[i] >> 8);
            }
        }

        void add(ByteBuffer data, AudioFormat f) {
            channels = f.getChannels();
            rate = f.getSampleRate();
            int bytes = f.getSampleSizeInBits() / 8;
            ByteBuffer d = data.duplicate();
            while (d.remaining() >= bytes) {
                byte[] s = new byte[bytes];
                d.get(s);
                int hi = f.isBigEndian() ? 0 : bytes - 1;
                int lo = f.isBigEndian() ? (bytes > 1 ? 1 : 0) : Math.max(0, bytes - 2);
                int v = bytes == 1 ? (s[0] << 8) : (s[hi] << 8 | (s[lo] & 0xff));
                shorts.write(v);
                shorts.write(v >> 8);
            }
        }

        byte[] toPcm() {
            if (channels <= 0 || rate <= 0) return null;
            byte[] b = shorts.toByteArray();
            int frames = b.length / 2 / channels;
            float[][] s = new float[channels][frames];
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    int at = (f * channels + c) * 2;
                    s[c][f] = (short) ((b[at + 1] << 8) | (b[at] & 0xff)) / 32768f;
                }
            }
            return PcmAudioDecoder.toPcm(s, rate);
        }
    }

    /** Channels of -1..1 samples at a rate as 16-bit little-endian stereo at 44.1 kHz (linear resampling). */
    static byte[] toPcm(float[][] s, int rate) {
        int frames = s[0].length;
        int outFrames = (int) ((long) frames * RATE / rate);
        byte[] out = new byte[outFrames * 4];
        for (int f = 0; f < outFrames; f++) {
            double t = (double) f * rate / RATE;
            int i = (int) t;
            float k = (float) (t - i);
            int j = Math.min(i + 1, frames - 1);
            for (int c = 0; c < 2; c++) {
                float[] ch = s[Math.min(c, s.length - 1)];
                float v = ch[i] + (ch[j] - ch[i]) * k;
                int q = Math.max(-32768, Math.min(32767, Math.round(v * 32767)));
                out[f * 4 + c * 2] = (byte) q;
                out[f * 4 + c * 2 + 1] = (byte) (q >> 8);
            }
        }
        return out;
    }
}
