/*
 * Receives decoded PCM from a media3 TeeAudioProcessor and turns it into a 96-bar logarithmic
 * spectrum plus bass, mid, high and overall levels. flush records the format and resets the
 * window. handleBuffer downmixes each frame to mono into a 2048-sample window. Each time the
 * window fills, analyzeFrame applies a Hann window, runs the in-place FFT, builds the bars and
 * hands them to RadioService.publishVisualizer. The window then slides by half. Input is ignored
 * until flush has set a supported encoding and a positive sample rate.
 */
package at.privario.milleniumbeatz;

import androidx.media3.common.C;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class BeatAudioTap implements TeeAudioProcessor.AudioBufferSink {
    /**
     * Length of every bars array passed to RadioService.publishVisualizer.
     */
    static final int BAR_COUNT = 96;

    /**
     * Bars span from 45 Hz up to 16 kHz or 96 % of Nyquist, whichever is lower.
     */
    private static final double MIN_FREQUENCY_HZ = 45.0;
    private static final double MAX_FREQUENCY_HZ = 16000.0;
    /**
     * Must be a power of two for fft(). At 44.1 kHz, 2048 samples cover about 46 ms and each bin
     * about 21.5 Hz.
     */
    private static final int FFT_SIZE = 2048;
    /**
     * With half overlap, an analysis runs every 1024 frames after the first, about 43 times a
     * second at 44.1 kHz.
     */
    private static final int OVERLAP = FFT_SIZE / 2;

    /**
     * samples is the mono sliding window. real and imaginary are reused as FFT work arrays, so no
     * arrays are allocated per analysis except the bars.
     */
    private final double[] samples = new double[FFT_SIZE];
    private final double[] real = new double[FFT_SIZE];
    private final double[] imaginary = new double[FFT_SIZE];

    private int sampleRateHz;
    private int channelCount;
    private int bytesPerSample;
    private int encoding;
    /**
     * Next write index into samples, from 0 up to FFT_SIZE.
     */
    private int sampleCursor;

    @Override
    public void flush(int sampleRateHz, int channelCount, int encoding) {
        this.sampleRateHz = sampleRateHz;
        this.channelCount = Math.max(1, channelCount);
        this.encoding = encoding;
        // Only float and 16-bit PCM are decoded. Any other encoding yields 0, which makes
        // handleBuffer return without reading.
        this.bytesPerSample = encoding == C.ENCODING_PCM_FLOAT ? 4 : encoding == C.ENCODING_PCM_16BIT ? 2 : 0;
        sampleCursor = 0;
        RadioService.clearVisualizer();
    }

    @Override
    public void handleBuffer(ByteBuffer input) {
        if (bytesPerSample == 0 || sampleRateHz <= 0 || channelCount <= 0) {
            return;
        }
        // The view has its own position, so reading it leaves input's position unchanged. Samples
        // are decoded in native byte order.
        ByteBuffer buffer = input.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
        int bytesPerFrame = bytesPerSample * channelCount;
        // Trailing bytes that do not form a whole frame are left unread.
        while (buffer.remaining() >= bytesPerFrame) {
            double frame = 0;
            for (int channel = 0; channel < channelCount; channel++) {
                double value;
                if (encoding == C.ENCODING_PCM_FLOAT) {
                    float raw = buffer.getFloat();
                    // Non-finite floats count as silence, and finite ones are clipped to [-1, 1].
                    value = Float.isFinite(raw) ? Math.max(-1f, Math.min(1f, raw)) : 0.0;
                } else {
                    // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.
                    value = buffer.getShort() / 32768.0;
                }
                frame += value;
            }
            samples[sampleCursor++] = frame / channelCount;
            if (sampleCursor == FFT_SIZE) {
                analyzeFrame();
                // The newer half becomes the start of the next window, so consecutive analyses
                // share 1024 samples.
                System.arraycopy(samples, OVERLAP, samples, 0, OVERLAP);
                sampleCursor = OVERLAP;
            }
        }
    }

    private void analyzeFrame() {
        double sumSquares = 0;
        for (int i = 0; i < FFT_SIZE; i++) {
            double sample = samples[i];
            // The Hann window tapers both ends to zero to limit spectral leakage. sumSquares uses
            // the unwindowed samples for the overall level.
            double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1));
            real[i] = sample * window;
            imaginary[i] = 0;
            sumSquares += sample * sample;
        }
        fft(real, imaginary);

        float[] bars = new float[BAR_COUNT];
        // At 44.1 kHz this is min(16000, 21168) = 16000 Hz, so ratio is about 355.6 and each bar
        // spans a frequency factor of about 1.063.
        double nyquist = Math.min(MAX_FREQUENCY_HZ, sampleRateHz / 2.0 * 0.96);
        double ratio = nyquist / MIN_FREQUENCY_HZ;
        float bass = 0, mids = 0, highs = 0;
        int bassBands = 0, midBands = 0, highBands = 0;
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            double lowHz = MIN_FREQUENCY_HZ * Math.pow(ratio, bar / (double) BAR_COUNT);
            double highHz = MIN_FREQUENCY_HZ * Math.pow(ratio, (bar + 1.0) / BAR_COUNT);
            // At 44.1 kHz, bar 0 covers 45 to about 47.8 Hz, giving startBin 2 and endBin 3. Bin 0
            // is always skipped and endBin stays below FFT_SIZE/2, so narrow low bars can share
            // bins.
            int startBin = Math.max(1, (int) Math.floor(lowHz * FFT_SIZE / sampleRateHz));
            int endBin = Math.min(FFT_SIZE / 2 - 1, Math.max(startBin, (int) Math.ceil(highHz * FFT_SIZE / sampleRateHz)));
            double power = 0;
            int count = 0;
            for (int bin = startBin; bin <= endBin; bin++) {
                double magnitude = Math.hypot(real[bin], imaginary[bin]) / FFT_SIZE;
                power += magnitude * magnitude;
                count++;
            }
            double rms = Math.sqrt(power / Math.max(1, count));
            double decibels = 20.0 * Math.log10(rms + 0.00000001);
            // Maps -75 dB to 0 and -13 dB to 1, clamped in between. The 1e-8 offset keeps log10
            // finite on silence.
            float normalized = clamp((float) ((decibels + 75.0) / 62.0));
            bars[bar] = normalized;
            double centerHz = Math.sqrt(lowHz * highHz);
            // Bars are grouped by their geometric center: below 180 Hz is bass, below 2500 Hz is
            // mids, the rest highs. Each group's average is published, and Math.max(1, n) guards
            // against an empty group.
            if (centerHz < 180) {
                bass += normalized;
                bassBands++;
            } else if (centerHz < 2500) {
                mids += normalized;
                midBands++;
            } else {
                highs += normalized;
                highBands++;
            }
        }
        // The overall level comes from the unwindowed RMS: -50 dB maps to 0 and -5 dB to 1.
        float level = clamp((float) ((20.0 * Math.log10(Math.sqrt(sumSquares / FFT_SIZE) + 0.00000001) + 50.0) / 45.0));
        RadioService.publishVisualizer(
                bars,
                bass / Math.max(1, bassBands),
                mids / Math.max(1, midBands),
                highs / Math.max(1, highBands),
                level
        );
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * In-place iterative radix-2 FFT; the array length must be a power of two. The first loop
     * reorders entries into bit-reversed index order. The second combines butterflies of size 2, 4
     * and so on up to count, advancing the twiddle factor by complex rotation rather than calling
     * cos and sin per element.
     */
    private static void fft(double[] real, double[] imaginary) {
        int count = real.length;
        for (int i = 1, j = 0; i < count; i++) {
            int bit = count >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double value = real[i];
                real[i] = real[j];
                real[j] = value;
                value = imaginary[i];
                imaginary[i] = imaginary[j];
                imaginary[j] = value;
            }
        }
        for (int length = 2; length <= count; length <<= 1) {
            double angle = -2 * Math.PI / length;
            double stepReal = Math.cos(angle);
            double stepImaginary = Math.sin(angle);
            for (int start = 0; start < count; start += length) {
                double twiddleReal = 1;
                double twiddleImaginary = 0;
                for (int offset = 0; offset < length / 2; offset++) {
                    int even = start + offset;
                    int odd = even + length / 2;
                    double oddReal = real[odd] * twiddleReal - imaginary[odd] * twiddleImaginary;
                    double oddImaginary = real[odd] * twiddleImaginary + imaginary[odd] * twiddleReal;
                    real[odd] = real[even] - oddReal;
                    imaginary[odd] = imaginary[even] - oddImaginary;
                    real[even] += oddReal;
                    imaginary[even] += oddImaginary;
                    double nextReal = twiddleReal * stepReal - twiddleImaginary * stepImaginary;
                    twiddleImaginary = twiddleReal * stepImaginary + twiddleImaginary * stepReal;
                    twiddleReal = nextReal;
                }
            }
        }
    }
}
