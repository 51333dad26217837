/*
 * Renders an audio file as a bar-style waveform image. The constructor first decodes the file with
 * the Java sound API, falling back to FFmpeg through JavaCV when the format is unsupported. It
 * mixes each frame's channels down to one signed value, averages absolute values into width /
 * boxWidth buckets, and scales them to half the usable height. render then draws one rounded bar
 * per bucket, mirrored around the vertical centre. Bucketing and scaling happen only in the
 * constructor, so later calls to setWidth, setBoxWidth, setHeight or setPeakMargin change how
 * existing buckets are drawn but do not recompute them.
 */
package com.telsalix.search.model.render;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.PreviewTypes;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class AudioGraphPreview {

    /**
     * Sizes are in pixels. width is split into boxWidth-wide slots, and pad is both taken off each
     * bar's width and used as its offset. border is the inset of the inner bar, and peakMargin is
     * the height kept free above and below the tallest bar combined.
     */
    private int height = 244;
    private int width = 1440;
    private int boxWidth = 10;
    private int border = 1;
    private int pad = 5;
    private int leftMargin = 0;
    private int rightMargin = 0;
    /**
     * peakMargin copies pad's initial value only; a later setPad does not change it.
     */
    private int peakMargin = pad;
    /**
     * bg1 and bg2 are the two ends of the diagonal background gradient, which is painted only when
     * the preview format has no alpha.
     */
    private Color bg1 = new Color(0xffffff);
    private Color bg2 = new Color(0xffffff);
    private Color bars = new Color(0x00c6ff);
    private Color outer = new Color(0x00c6ff);
    /**
     * Frame count reported by the decoded stream, set by sampleAudio.
     */
    private int frameLength;
    private float[] subsets;

    /**
     * Only UnsupportedAudioFileException triggers the FFmpeg fallback, which opens the file again
     * from the start. Other IOExceptions propagate to the caller.
     */
    public AudioGraphPreview(File file) throws IOException {
        float []samples;
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(file)) {
            samples = processAudio(stream);
        } catch (UnsupportedAudioFileException e) {
            try (AudioInputStream ffmpegStream = sampleWithFFmpeg(file)) {
                samples = processAudio(ffmpegStream);
            }
        }
        // subsets must run before normalise, which rescales the bucket array that subsets fills.
        subsets(samples);
        normalise();
    }

    public BufferedImage render() {
        return drawGraph();
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getBoxWidth() {
        return boxWidth;
    }

    public void setBoxWidth(int boxWidth) {
        this.boxWidth = boxWidth;
    }

    public int getBorder() {
        return border;
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public int getPad() {
        return pad;
    }

    public void setPad(int pad) {
        this.pad = pad;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public int getPeakMargin() {
        return peakMargin;
    }

    public void setPeakMargin(int peakMargin) {
        this.peakMargin = peakMargin;
    }

    public Color getBg1() {
        return bg1;
    }

    public void setBg1(Color bg1) {
        this.bg1 = bg1;
    }

    public Color getBg2() {
        return bg2;
    }

    public void setBg2(Color bg2) {
        this.bg2 = bg2;
    }

    public Color getBars() {
        return bars;
    }

    public void setBars(Color bars) {
        this.bars = bars;
    }

    public Color getOuter() {
        return outer;
    }

    public void setOuter(Color outer) {
        this.outer = outer;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public float[] getSubsets() {
        return subsets;
    }

    /**
     * Decodes all audio into memory as 16-bit signed big-endian PCM and wraps it in an
     * AudioInputStream whose length is counted in frames: bytes / 2 / channels. For example, 4,000
     * bytes of stereo audio give 1,000 frames. Closing a ByteArrayInputStream has no effect, so
     * the returned stream stays readable after the inner try ends.
     */
    private AudioInputStream sampleWithFFmpeg(File file) throws IOException {
        AudioInputStream stream;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            int channels = grabber.getAudioChannels();
            AudioFormat audioFormat = new AudioFormat(grabber.getSampleRate(), 16, channels, true, true);
            byte[] bytes = processFrames(grabber);
            try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
                int length = (bytes.length / 2) / channels;
                stream = new AudioInputStream(inputStream, audioFormat, length);
            }
        }
        return stream;
    }

    /**
     * The cast to ShortBuffer requires the grabber to deliver 16-bit samples in samples[0]. Frames
     * whose samples are null are skipped. The bytes of all frames are appended in the order they
     * are grabbed.
     */
    private byte[] processFrames(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Frame frame;
        while ((frame = grabber.grabFrame()) != null) {
            final ShortBuffer channelSamplesShortBuffer;
            if (frame.samples != null) {
                channelSamplesShortBuffer = (ShortBuffer) frame.samples[0];
                channelSamplesShortBuffer.rewind();
                // Each short becomes two bytes in big-endian order, the ByteBuffer default, which
                // matches the format built in sampleWithFFmpeg.
                ByteBuffer outBuffer = ByteBuffer.allocate(channelSamplesShortBuffer.limit() * 2);
                for (int i = 0; i < channelSamplesShortBuffer.limit(); i++) {
                    if (channelSamplesShortBuffer.hasRemaining()) {
                        // get(i) reads by absolute index and does not move the position.
                        // hasRemaining therefore stays true, and every index below the limit is
                        // copied.
                        short val = channelSamplesShortBuffer.get(i);
                        outBuffer.putShort(val);
                    }
                }
                baos.writeBytes(outBuffer.array());
                outBuffer.clear();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Any encoding other than signed PCM is first converted to 16-bit signed PCM, keeping the
     * sample rate, channel count and byte order.
     */
    private float []processAudio(AudioInputStream in) throws IOException {
        AudioFormat fmt = in.getFormat();
        if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            return processUnsignedAudio(in);
        }
        return sampleAudio(fmt, in);
    }

    private float []processUnsignedAudio(AudioInputStream in) throws IOException {
        AudioFormat fmt = in.getFormat();
        // Frame size is channels times 2 bytes, and frame rate equals sample rate, as PCM
        // requires.
        AudioFormat signedFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                fmt.getSampleRate(), 16, fmt.getChannels(), fmt.getChannels() * (16 / 8),
                fmt.getSampleRate(), fmt.isBigEndian());
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(signedFmt, in)) {
            return sampleAudio(signedFmt, stream);
        }
    }

    /**
     * Mixes each frame to one value by averaging its channels. 8-bit samples are shifted up by 8
     * into the 16-bit range, while wider samples keep only their two most significant bytes,
     * sign-extended from bit 15. Example: 16-bit big-endian bytes 0xFF 0x38 form 0xFF38; bit 15 is
     * set, so the value becomes -200, and a stereo frame of -200 and 200 averages to 0.
     */
    private float []sampleAudio(AudioFormat fmt, AudioInputStream stream) throws IOException {
        boolean big = fmt.isBigEndian();
        int chans = fmt.getChannels();
        int bits = fmt.getSampleSizeInBits();
        int bytes = (bits + 7) >> 3;
        // The output array is sized from the reported frame count, and one value is written per
        // frame read.
        frameLength = (int) stream.getFrameLength();
        // The read buffer holds exactly 1024 whole frames.
        int bufferLength = chans * bytes * 1024;
        float []samples = new float[frameLength];
        byte[] buf = new byte[bufferLength];
        int i = 0;
        int bRead;
        while ((bRead = stream.read(buf)) > -1) {
            for (int b = 0; b < bRead;) {
                double sum = 0;
                for (int c = 0; c < chans; c++) {
                    if (bytes == 1) {
                        // Java bytes are signed, so shifting by 8 maps -128..127 to -32768..32512.
                        sum += buf[b++] << 8;
                    }
                    else {
                        int sample = 0;
                        if (big) {
                            sample |= (buf[b++] & 0xFF) << 8;
                            sample |= buf[b++] & 0xFF;
                            b += bytes - 2;
                        }
                        else {
                            // For little-endian data the low bytes come first, so any bytes beyond
                            // two are skipped before reading the low and then the high byte of the
                            // top pair.
                            b += bytes - 2;
                            sample |= buf[b++] & 0xFF;
                            sample |= (buf[b++] & 0xFF) << 8;
                        }
                        // sign is bit 15 and mask sets bits 16 to 31, so a 16-bit pattern with its
                        // top bit set becomes the matching negative int.
                        int sign = 1 << 15;
                        int mask = 0xFFFF0000;
                        if ((sample & sign) == sign) {
                            sample |= mask;
                        }
                        sum += sample;
                    }
                }
                samples[i++] = (float) (sum / chans);
            }
        }
        return samples;
    }

    /**
     * lm and rm size the image so the bars start at leftMargin and end rightMargin short of the
     * right edge. Example: width 1440, boxWidth 10, pad 5 and both margins 0 give 144 buckets,
     * remainder 0, lm -5 and an image 1435 wide. The bars start at x 0, 10, and so on, and the
     * last bar ends at 1435.
     */
    private BufferedImage drawGraph() {
        int lm = leftMargin - pad;
        int remainder = width - (subsets.length * boxWidth);
        int rm = rightMargin - remainder;
        // The preview format sets the image type through getMode. With alpha, no background is
        // painted and the image stays transparent behind the bars.
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        BufferedImage img = new BufferedImage(width + lm + rm, height, format.getMode());
    
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!format.isAlpha()) {
            GradientPaint gradient = new GradientPaint(0, 0, bg1, width + lm + rm,
                    height, bg2);
            g2d.setPaint(gradient);
            g2d.fill(new Rectangle2D.Double(0, 0, width + lm + rm, height));
        }
        g2d.setColor(bars);
    
        // Arc sizes equal the outer and inner bar widths, which gives each bar fully rounded ends.
        int bRndOut = boxWidth - pad;
        int bRndIn = (boxWidth - border * 2) - pad;
    
        for (int i = 0; i < subsets.length; i++) {
            // Bars are centred vertically and are twice the bucket value tall. A value of 50 on a
            // height of 244 runs from y 72 to y 172.
            int sample = (int) subsets[i];
            int posY = (height / 2) - sample;
            int negY = (height / 2) + sample;
            int x = i * boxWidth;
    
            // A 1-pixel box is drawn as a line in the bars colour, at x with no pad or margin
            // offset.
            if (boxWidth == 1) {
                g2d.drawLine(x, posY, x, negY);
            }
            else {
                g2d.setColor(outer);
                // The outer colour fills the whole bar, then the bars colour fills it again inset
                // by border on every side, leaving an outline border pixels thick.
                g2d.fillRoundRect(x + pad + lm, posY, boxWidth - pad, negY - posY, bRndOut, bRndOut);
                g2d.setColor(bars);
                g2d.fillRoundRect(x + border + pad + lm, posY
                        + border, (boxWidth - border * 2) - pad, (negY - posY)
                        - border * 2, bRndIn, bRndIn);
            }
        }
        g2d.dispose();
        g2d.drawImage(img, 1, 1, img.getWidth(), img.getHeight(), null);
        return img;
    } // End of drawGraph()
    
    
    /**
     * Splits the samples into width / boxWidth equal runs and stores the mean absolute value of
     * each run. Samples past numSubsets * subsetLength are ignored. Example: 1440 / 10 gives 144
     * buckets, and 144,100 samples give runs of 1,000 with the last 100 samples dropped.
     */
    private void subsets(float []samples) {
        int numSubsets = width / boxWidth;
        int subsetLength = samples.length / numSubsets;
        subsets = new float[numSubsets];
        int s = 0;
        for (int i = 0; i < subsets.length; i++) {
            double sum = 0;
            for (int k = 0; k < subsetLength; k++) {
                sum += Math.abs(samples[s++]);
            }
            subsets[i] = (float) (sum / subsetLength);
        }
    }
    
    
    /**
     * Scales every bucket so the loudest one reaches (height - peakMargin) / 2 pixels. Example:
     * height 244, peakMargin 5, a loudest bucket of 8192 and another of 4096 give a factor of 4,
     * so the buckets become 32768 and 16384, then 119.5 and 59.75 pixels.
     */
    private void normalise() {
        // Find a normalisation value
        float normal = 0;
        for (float sample : subsets) {
            if (sample > normal) {
                normal = sample;
            }
        }
        normal = 32768f / normal;

        for (int i = 0; i < subsets.length; i++) {
            subsets[i] *= normal;
            subsets[i] = (subsets[i] / 32768f) * ((height - peakMargin) / 2f);
        }
    }
}
