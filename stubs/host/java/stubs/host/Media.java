/*
 * Part of the device stand-in (see Device): the media framework's part for a VideoView, which Robolectric only
 * records. When a shown VideoView is given a video, this reads its length as the device's decoder would (an MP4's
 * movie header, "mvhd" box) and reports it prepared; once started, the video ends after that length on the device's
 * clock. A file it cannot read is never prepared.
 */
package stubs.host;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

final class Media {
    private static final Map<VideoView, String> PREPARED = new WeakHashMap<>();
    private static final Map<VideoView, Boolean> PLAYING = new WeakHashMap<>();

    private Media() {
    }

    /** Prepares and plays the shown videos; true if anything happened. */
    static boolean step(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean busy = false;
        if (view instanceof VideoView) {
            VideoView video = (VideoView) view;
            ShadowVideoView shadow = Shadow.extract(video);
            String uri = shadow.getVideoURIString();
            if (uri != null && !uri.equals(PREPARED.get(video)) && shadow.getOnPreparedListener() != null) {
                PREPARED.put(video, uri);
                int duration = duration(uri.replaceFirst("^file://", ""));
                if (duration >= 0) {
                    shadow.setDuration(duration);
                    // Android passes the MediaPlayer here; this listener gets null.
                    shadow.getOnPreparedListener().onPrepared(null);
                    busy = true;
                }
            }
            boolean started = shadow.getCurrentVideoState() == ShadowVideoView.START;
            if (started && PLAYING.put(video, true) == null) {
                // Each start waits the whole duration again, so a paused video that is started
                // again waits its full length, not the rest as on a device.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (PLAYING.remove(video) != null && shadow.getCurrentVideoState() == ShadowVideoView.START
                            && shadow.getOnCompletionListener() != null) {
                        shadow.getOnCompletionListener().onCompletion(null);
                    }
                }, video.getDuration());
                busy = true;
            } else if (!started) {
                PLAYING.remove(video);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                busy |= step(((ViewGroup) view).getChildAt(i));
            }
        }
        return busy;
    }

    /** The length in milliseconds from the file's movie header, or -1 when there is none. */
    private static int duration(String path) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            // Any occurrence of the mvhd type is taken as the header, even inside media data,
            // where a decoder walks the box tree.
            for (int at = 4; at + 36 <= file.limit(); at++) {
                if (file.getInt(at) == 0x6d766864) { // "mvhd"
                    boolean version1 = file.get(at + 4) == 1;
                    long timescale = file.getInt(at + (version1 ? 24 : 16)) & 0xffffffffL;
                    long length = version1 ? file.getLong(at + 28) : file.getInt(at + 20) & 0xffffffffL;
                    return timescale == 0 ? -1 : (int) (length * 1000 / timescale);
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }
}
