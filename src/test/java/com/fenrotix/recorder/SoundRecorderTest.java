/*
 * Drives the SoundRecorder singleton against a fake microphone and Robolectric's AudioTrack
 * shadow. The test records chunks and round-trips them through packing, then checks failed reads
 * and broken packed data. It plays through twice and checks that the bytes heard are the
 * microphone's. The shadow's listener copies each written buffer into m_heard, and the test reads
 * it from another thread, so both sides lock it. tearDown removes the listener and destroys the
 * singleton, so the next test starts fresh.
 */
package com.fenrotix.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.SoundPool;

import com.fenrotix.ufiselect.AppRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundRecorderTest.Microphone.class)
public class SoundRecorderTest {
    /**
     * The microphone: every read gives bytes 0, 1, 2, ... Robolectric's own AudioRecord shadow
     * sizes the minimum buffer without the channel count, so a stereo buffer is no whole number
     * of frames and AudioRecord refuses it; Android always gives whole frames. While s_error is
     * set, every read fails with it, as on Android when the audio server has died.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        static volatile int s_error;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            // Always whole frames. Example: 8000 Hz, stereo, 16-bit gives 2*2*(8000/4) = 8000
            // bytes.
            return channelCount * 2 * (sampleRateInHz / 4);
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // 0 is AudioRecord's success code, so starting the recording goes ahead.
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            if (s_error != 0)
                return s_error;
            // Byte i of each read holds i as a byte, and counting restarts with every read, so
            // data can be checked by position.
            for (int i = 0; i < sizeInBytes; i++)
                audioData[offsetInBytes + i] = (byte) i;
            return sizeInBytes;
        }
    }

    private final List<byte[]> m_heard = new ArrayList<byte[]>();
    /**
     * volatile because the thread writing to the track sets it while the test thread reads it.
     */
    private volatile AudioTrack m_track;
    private final ShadowAudioTrack.OnAudioDataWrittenListener m_listener = (track, data, format) -> {
        m_track = track;
        synchronized (m_heard) {
            // Cloned so later writes into the same array cannot change what was saved.
            m_heard.add(data.clone());
        }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(m_listener);
        SoundRecorder.getInstance().onDestroy();
    }

    private boolean heard() {
        synchronized (m_heard) {
            return !m_heard.isEmpty();
        }
    }

    @Test
    public void recordsWithAndWithoutPlayThroughAndChunksRoundTrip() throws Exception {
        ShadowAudioTrack.addAudioDataListener(m_listener);
        SoundRecorder recorder = SoundRecorder.getInstance();

        // without play-through: chunks are read, and a compressed chunk comes back whole
        recorder.startRecord();
        assertTrue(recorder.getIsRecording());
        byte[] chunk = recorder.getRecordBuffer();
        byte[] packed = recorder.getRecordDeflaterBuffer();
        recorder.stopRecord();
        // The packed form must be non-empty and shorter than the chunk it came from.
        assertTrue(packed.length > 0 && packed.length < chunk.length);
        assertArrayEquals(chunk, recorder.getRecordInflaterBuffer(packed));
        assertFalse(heard());
        // a failed read gives an empty chunk; data cut short or no zlib data end the unpacking
        Microphone.s_error = AudioRecord.ERROR_DEAD_OBJECT;
        assertEquals(0, recorder.getRecordBuffer().length);
        Microphone.s_error = 0;
        // Run on a daemon thread with a 10 s limit, so unpacking that never ends fails the test
        // instead of stopping the run.
        Thread unpack = new Thread(() -> {
            recorder.getRecordInflaterBuffer(Arrays.copyOf(packed, packed.length / 2));
            recorder.getRecordInflaterBuffer(new byte[] {1, 2, 3});
        });
        unpack.setDaemon(true);
        unpack.start();
        unpack.join(10000);
        assertFalse("the unpacking hangs", unpack.isAlive());

        // with play-through, twice: what the microphone gives is heard on the track
        for (int round = 0; round < 2; round++) {
            recorder.startRecordAndPlay();
            assertTrue(recorder.getIsRecording());
            // Waits until the track has been given at least one buffer.
            AppRun.waitFor("play-through", this::heard);
            recorder.stopRecord();
            assertFalse(recorder.getIsRecording());
            // The track can stop after stopRecord returns, so the test waits for that state.
            AppRun.waitFor("the play-through to end", () -> m_track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
            synchronized (m_heard) {
                byte[] first = m_heard.get(0);
                // The first buffer must follow the microphone's count: byte 1 is 1, and the last
                // byte is its own index as a byte.
                assertTrue(first.length > 0 && first[1] == 1 && first[first.length - 1] == (byte) (first.length - 1));
                // Cleared so the next round sees only its own buffers.
                m_heard.clear();
            }
        }
        // onDestroy frees the track it played through
        recorder.onDestroy();
        // m_track is the last track the listener saw written to.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, m_track.getState());

        // the sound pool beside it plays what it loads
        SoundPool pool = new SoundAdapter(4, AudioManager.STREAM_MUSIC, 0).getSoundPool();
        // Robolectric's SoundPool shadow records the path it was given, which is what
        // wasPathPlayed checks.
        pool.play(pool.load("/sdcard/rec.pcm", 1), 1f, 1f, 1, 0, 1f);
        assertTrue(shadowOf(pool).wasPathPlayed("/sdcard/rec.pcm"));
    }
}
