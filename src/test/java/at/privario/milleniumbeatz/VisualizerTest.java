package at.privario.milleniumbeatz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.C;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VisualizerTest {
    @Before
    public void setUp() {
        ScriptedServer.reset();
        RadioService.clearVisualizer();
    }

    private static float max(float[] values) {
        float max = 0;
        for (float value : values) max = Math.max(max, value);
        return max;
    }

    @Test
    public void playingBeatPublishesBarsAndPauseClearsThem() {
        ScriptedServer.wavStream(30);
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class,
                new Intent(RadioService.ACTION_PLAY)).create().startCommand(0, 1);
        assertTrue(ScriptedServer.waitFor(() -> max(RadioService.visualizerBars) > 0 && RadioService.visualizerLevel > 0
                && RadioService.visualizerBass > 0));
        service.get().onStartCommand(new Intent(RadioService.ACTION_PAUSE), 0, 2);
        // Buffers already on their way through the sink may publish once more before the player stops.
        assertTrue(ScriptedServer.waitFor(() -> !RadioService.isPlaying && RadioService.visualizerUpdatedAt == 0));
        assertEquals(0f, max(RadioService.visualizerBars) + RadioService.visualizerLevel, 0f);
        service.destroy();
    }

    private static void feed(int encoding, int frames, java.util.function.IntFunction<Double> sample) {
        BeatAudioTap tap = new BeatAudioTap();
        tap.flush(44100, 1, encoding);
        ByteBuffer buffer = ByteBuffer.allocate(frames * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            if (encoding == C.ENCODING_PCM_FLOAT) buffer.putFloat(sample.apply(i).floatValue());
            else buffer.putShort((short) (sample.apply(i) * 32767));
        }
        buffer.flip();
        tap.handleBuffer(buffer);
    }

    @Test
    public void toneLandsInItsOwnBarAndSilenceGivesZeros() {
        feed(C.ENCODING_PCM_16BIT, 2048, i -> 0.5 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
        float[] bars = RadioService.visualizerBars;
        int peak = 0;
        for (int bar = 1; bar < bars.length; bar++) if (bars[bar] > bars[peak]) peak = bar;
        // Bar b spans 45 Hz * (16000 / 45)^(b / 96) up to the next bar's start.
        int expected = (int) (96 * Math.log(1000 / 45.0) / Math.log(16000 / 45.0));
        assertTrue("peak in bar " + peak + ", expected " + expected, Math.abs(peak - expected) <= 1);
        assertTrue(RadioService.visualizerMid > RadioService.visualizerBass);

        feed(C.ENCODING_PCM_16BIT, 2048, i -> 0.0);
        assertArrayEquals(new float[BeatAudioTap.BAR_COUNT], RadioService.visualizerBars, 0f);
        assertEquals(0f, RadioService.visualizerLevel, 0f);
    }

    @Test
    public void nonFiniteFloatsCountAsSilence() {
        feed(C.ENCODING_PCM_FLOAT, 2048, i -> i % 2 == 0 ? Double.NaN : Double.POSITIVE_INFINITY);
        assertTrue(RadioService.visualizerUpdatedAt > 0);
        assertArrayEquals(new float[BeatAudioTap.BAR_COUNT], RadioService.visualizerBars, 0f);
        assertEquals(0f, RadioService.visualizerLevel, 0f);
    }

    @Test
    public void otherEncodingsPublishNothing() {
        feed(C.ENCODING_PCM_32BIT, 2048, i -> 0.5 * Math.sin(i / 10.0));
        assertEquals(0L, RadioService.visualizerUpdatedAt);
    }
}
