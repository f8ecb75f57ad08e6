/*
 * Turns a raw frame file into an H.264 MP4 in the app cache and offers it through Android's share
 * sheet. encodeAndShare sets the busy flag, runs encode on a worker thread, then passes a
 * FileProvider URI to the UI thread. encode checks a 20-byte header, then streams each frame's
 * stamp and YUV bytes through the watermark, fill and the codec, draining output into a MediaMuxer
 * until end of stream. Any IOException or RuntimeException ends in a log entry and a toast.
 */
package com.jalvara.clips;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import unnamed.ShareSheetOpener;
import unnamed.Watermark;

/**
 * Prépare un clip vidéo à partir d'un fichier d'images brutes.
 *
 * <p>Les images YUV420 sont lues, traitées, encodées en H.264 dans un
 * fichier .mp4 du cache, puis partagées via la feuille de partage
 * d'Android (FileProvider).</p>
 */
public final class TranceClip {

    private static final String TAG = "JalvaraClip";

    /** En-tête : nombre magique, largeur, hauteur, images/s, nombre d'images (int32, little-endian), puis images. */
    private static final int MAGIC = 0x504C435A;
    /**
     * Five little-endian int32 fields of 4 bytes each give 20 bytes.
     */
    private static final int HEADER_BYTES = 20;
    /** Côté maximal accepté pour une image. */
    private static final int MAX_SIDE = 2048;

    /** Un seul clip à la fois. */
    private static volatile boolean busy = false;

    private TranceClip() {}

    /** Message passager à l'écran (erreurs et indications). */
    private static void toast(final Activity activity, final String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /** Ouvre la feuille de partage d'Android sur le clip préparé. */
    public static void share(Uri uri, String text, String title, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setClipData(ClipData.newRawUri(title, uri));
        // The read grant together with the ClipData lets the app picked in the chooser open the
        // content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException missing) {
            // Toast.makeText is called directly here, so share must run on the UI thread.
            Toast.makeText(activity, "Aucune appli pour partager le clip.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lance la préparation du clip en arrière-plan, puis la feuille de
     * partage. Les appels parallèles sont refusés.
     */
    public static void encodeAndShare(
        final Activity activity,
        final String framesPath,
        final String watermark,
        final String shareText,
        final String shareTitle
    ) {
        // A second call while a clip is being prepared returns without any message.
        if (busy) return;
        busy = true;
        toast(activity, "Préparation du clip...");
        new Thread(() -> {
            try {
                // Every clip is written to the same cache path, so each run replaces the file from
                // the previous one.
                File out = new File(new File(activity.getCacheDir(), "clips"), "transe.mp4");
                encode(new File(framesPath), out, watermark);
                share(activity, out, shareText, shareTitle);
            } catch (IOException | RuntimeException failure) {
                Log.e(TAG, "Clip impossible", failure);
                toast(activity, "Le clip n'a pas pu être préparé.");
            } finally {
                // Cleared in finally so that a failed encode still allows the next request.
                busy = false;
            }
        }, "jalvara-clip").start();
    }

    /** Timeout d'une tentative de send/receive codec (µs). */
    private static final long TIMEOUT_US = 10_000;

    private static void encode(File frames, File out, String watermark) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(frames), 64 << 10)) {
            ByteBuffer header = ByteBuffer.wrap(readFully(in, new byte[HEADER_BYTES]))
                .order(ByteOrder.LITTLE_ENDIAN);
            if (header.getInt() != MAGIC) throw new IOException("Fichier d'images inconnu");
            int width = header.getInt();
            int height = header.getInt();
            int fps = header.getInt();
            int frameCount = header.getInt();
            // Sides must be even because the chroma planes are half width and half height. A
            // 640×360 clip needs 640*360*3/2 = 345,600 bytes per frame.
            if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE
                    || (width % 2) != 0 || (height % 2) != 0 || fps <= 0 || frameCount <= 0) {
                throw new IOException("Dimensions du clip invalides");
            }
            File folder = out.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Dossier des clips impossible à créer");
            }

            Watermark watermarker = new Watermark(watermark, width, height);
            byte[] stampBuffer = new byte[4];
            byte[] yuv = new byte[width * height * 3 / 2];

            MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Example: 640×360 at 30 fps gives 640*360*30/2 = 3,456,000 bit/s. 160×120 at 15 fps
            // gives 144,000, which is raised to the 600,000 floor.
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(600_000, width * height * fps / 2));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaMuxer muxer = null;
            boolean muxing = false;
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // track stays -1 until the encoder reports its output format, and no sample is
                // written before then.
                int track = -1;
                int sent = 0;
                boolean inputDone = false;
                boolean outputDone = false;
                long lastStamp = 0;
                // Each pass offers at most one input frame and drains at most one output buffer,
                // each wait lasting up to TIMEOUT_US.
                while (!outputDone) {
                    if (!inputDone) {
                        int slot = encoder.dequeueInputBuffer(TIMEOUT_US);
                        if (slot >= 0) {
                            // The end-of-stream buffer is stamped one frame after the last one; at
                            // 30 fps that is lastStamp + 33,333 µs.
                            if (sent == frameCount) {
                                // Toutes les images sont envoyées : tampon
                                // vide portant le drapeau de fin.
                                encoder.queueInputBuffer(slot, 0, 0,
                                    lastStamp + 1_000_000L / fps,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                // Each frame starts with a 4-byte millisecond stamp, turned into
                                // microseconds here, so 40 ms becomes 40,000 µs. The frame's
                                // width*height*3/2 YUV bytes follow it.
                                long stamp = readStampMs(in, stampBuffer) * 1000;
                                // The first frame may carry any non-negative stamp, and every
                                // later stamp must be greater than the one before.
                                if (sent > 0 && stamp <= lastStamp) {
                                    // Les heures des images doivent croître
                                    // strictement.
                                    throw new IOException("Heures des images dans le désordre");
                                }
                                lastStamp = stamp;
                                readFully(in, yuv);
                                watermarker.apply(yuv);
                                Image image = encoder.getInputImage(slot);
                                if (image == null) {
                                    throw new IOException("L'encodeur refuse les images YUV");
                                }
                                fill(image, yuv, width, height);
                                encoder.queueInputBuffer(slot, 0, yuv.length, stamp, 0);
                                // Once sent equals the frame count from the header, the next free
                                // slot carries the end flag instead of a frame.
                                sent++;
                            }
                        }
                    }
                    // Negative codes other than the format change, such as a timeout, are ignored,
                    // and the loop tries again.
                    int outputSlot = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (outputSlot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // La piste est ajoutée dès que le format de sortie
                        // est connu.
                        track = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxing = true;
                    } else if (outputSlot >= 0) {
                        ByteBuffer data = encoder.getOutputBuffer(outputSlot);
                        // Codec-config buffers, empty buffers and anything produced before the
                        // muxer started are released without being written. The end flag on any
                        // buffer ends the loop.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                && info.size > 0 && muxing && data != null) {
                            data.position(info.offset);
                            data.limit(info.offset + info.size);
                            muxer.writeSampleData(track, data, info);
                        }
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        encoder.releaseOutputBuffer(outputSlot, false);
                    }
                }
            } finally {
                // stop is called only on a started muxer, since MediaMuxer throws when stopping
                // one that never started; release runs in every case.
                encoder.release();
                if (muxer != null) {
                    if (muxing) muxer.stop();
                    muxer.release();
                }
            }
        }
    }

    /** Copie l'image YUV420 dans les plans du codec, ligne par ligne (respecte les rembourrages). */
    private static void fill(Image image, byte[] yuv, int width, int height) {
        // The source frame is planar: Y first, then two quarter-size chroma blocks. For 640×360, Y
        // takes 230,400 bytes and each chroma block takes 57,600, so the chroma blocks start at
        // 230,400 and 288,000.
        Image.Plane[] planes = image.getPlanes();
        int chroma = width * height / 4;
        copyPlane(planes[0], yuv, 0, width, height);
        copyPlane(planes[1], yuv, width * height, (width / 2), (height / 2));
        copyPlane(planes[2], yuv, width * height + chroma, (width / 2), (height / 2));
    }

    private static void copyPlane(
        Image.Plane plane, byte[] yuv, int offset, int rowWidth, int rows
    ) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < rows; row++) {
            // Destination rows start at row*rowStride, so codec padding is skipped, while source
            // rows are packed at rowWidth. With rowStride 704, row 2 starts at byte 1,408.
            int out = row * rowStride;
            int in = offset + row * rowWidth;
            if (pixelStride == 1) {
                buffer.position(out);
                buffer.put(yuv, in, rowWidth);
            } else {
                // A pixel stride above 1 means samples are spread apart, so each byte is written
                // at an absolute index pixelStride apart, leaving the bytes between untouched.
                for (int col = 0; col < rowWidth; col++) {
                    buffer.put(out + col * pixelStride, yuv[in + col]);
                }
            }
        }
    }

    private static byte[] readFully(InputStream in, byte[] target) throws IOException {
        int offset = 0;
        // read may return fewer bytes than asked, so the loop runs until the array is full.
        // Reaching end of stream first means a truncated file.
        while (offset < target.length) {
            int read = in.read(target, offset, target.length - offset);
            if (read < 0) throw new IOException("Fichier d'images tronqué");
            offset += read;
        }
        return target;
    }

    private static long readStampMs(InputStream in, byte[] stampBuffer) throws IOException {
        int stamp = ByteBuffer.wrap(readFully(in, stampBuffer))
            .order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Stamps are signed int32, so negative values are rejected. The caller multiplies by 1000
        // in long, so the largest accepted stamp cannot overflow.
        if (stamp < 0) throw new IOException("Heure d'image invalide");
        return stamp;
    }

    private static void share(Activity activity, File clip, String text, String title) {
        // The authority is the package name plus ".files". getUriForFile throws
        // IllegalArgumentException if the clip lies outside that provider's paths, and the
        // worker's catch turns this into the failure toast.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", clip);
        activity.runOnUiThread(new ShareSheetOpener(uri, text, title, activity));
    }
}
