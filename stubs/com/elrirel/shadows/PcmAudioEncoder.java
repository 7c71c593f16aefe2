/*
 * Part of the stand-in for the app's native library (see ShadowNativeMethods): the audio encoder
 * behind NativeMethods.audioEncode_*. It takes the app's PCM (16-bit little-endian stereo at
 * 44.1 kHz) and at the end writes it to the path: a WAV file for a ".wav" path, else an MP4 audio
 * file (M4A) holding the PCM as its track, muxed with JCodec, which has no AAC encoder.
 */
package com.elrirel.shadows;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PcmAudioEncoder {
    private final String path;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    PcmAudioEncoder(String path) {
        this.path = path;
    }

    synchronized int write(byte[] data) {
        if (data == null) return 0;
        pcm.write(data, 0, data.length & ~3);
        return data.length & ~3;
    }

    /** Writes the file: the bytes of PCM written, or -1 when the file can't be written. */
    synchronized int finish() {
        byte[] data = pcm.toByteArray();
        File file = new File(path);
        try {
            if (path.toLowerCase().endsWith(".wav")) {
                ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 2).putInt(PcmAudioDecoder.RATE)
                        .putInt(PcmAudioDecoder.BYTES_PER_SECOND).putShort((short) 4).putShort((short) 16)
                        .put("data".getBytes()).putInt(data.length);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(h.array());
                    out.write(data);
                }
            } else {
                FileChannelWrapper out = NIOUtils.writableChannel(file);
                try {
                    MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
                    muxer.addPCMAudioTrack(AudioFormat.STEREO_44K_S16_LE).addSamples(ByteBuffer.wrap(data));
                    muxer.finish();
                } finally {
                    out.close();
                }
            }
            return data.length;
        } catch (Exception e) {
            file.delete();
            return -1;
        }
    }
}
