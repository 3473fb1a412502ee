/*
 * Supplies Java Sound with a mixer that takes audio and discards it, so MIDI playback can run on a
 * machine without sound hardware. install wraps the calling thread's context class loader so that
 * a lookup of the MixerProvider service file returns this class's SilentAudio.service resource.
 * Java Sound then asks getMixerInfo and getMixer, and the mixer hands out lines from line() that
 * pace writes like real playback. Both mixer and lines are dynamic proxies that answer each call
 * by its method name.
 */
package app.game;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card that plays nothing, for machines without one: Java Sound's MIDI synthesizer needs
 * an audio line to open, or MicroEmulator's MIDI player never gets past CLOSED. It is offered only
 * to threads started after {@link #install()}, through their context class loader.
 */
public final class SilentAudio extends MixerProvider {
    /**
     * The service file name that Java Sound's provider lookup asks the class loader for; any other
     * resource name goes on to the parent loader.
     */
    private static final String SERVICE = "META-INF/services/" + MixerProvider.class.getName();
    /**
     * Shared by getMixerInfo and the mixer's own getMixerInfo so both report the same object; the
     * empty braces make an anonymous subclass because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "plays nothing", "1") {
    };

    /** Call before Emu.start(), so the emulator's threads inherit the class loader. */
    static void install() {
        // Only this thread's loader is replaced: threads it starts afterwards inherit it as their
        // context loader, while threads started earlier keep theirs.
        Thread t = Thread.currentThread();
        t.setContextClassLoader(new ClassLoader(t.getContextClassLoader()) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                if (SERVICE.equals(name)) {
                    return Collections.enumeration(Collections.singletonList(
                            SilentAudio.class.getResource("SilentAudio.service")));
                }
                return super.getResources(name);
            }
        });
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, null);
        // getLine ignores the info it is asked for and returns a fresh line on each call; the info
        // passed to getMixer is not checked either.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[]{Mixer.class},
                (proxy, m, args) -> switch (m.getName()) {
                    case "getMixerInfo" -> INFO;
                    case "getLineInfo" -> new Line.Info(Mixer.class);
                    case "getSourceLineInfo" -> new Line.Info[]{lineInfo};
                    case "getTargetLineInfo" -> new Line.Info[0];
                    case "isLineSupported" -> ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                    case "getMaxLines" -> AudioSystem.NOT_SPECIFIED;
                    case "getLine" -> line();
                    case "getSourceLines", "getTargetLines" -> new Line[0];
                    case "getControls" -> new Control[0];
                    case "isOpen", "isControlSupported", "isSynchronizationSupported", "equals" -> false;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "silent mixer";
                    case "getControl", "synchronize", "unsynchronize" -> throw new IllegalArgumentException();
                    default -> null;
                });
    }

    /** A line that takes what is written at the pace a sound card would. */
    private static SourceDataLine line() {
        // One-element arrays hold the mutable state the lambda captures: format[0] is the format
        // from open, open[0] whether the line is open and open[1] whether it is started.
        AudioFormat[] format = {null};
        boolean[] open = {false, false};
        return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(),
                new Class<?>[]{SourceDataLine.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "open" -> {
                        // open() with no arguments falls back to 44.1 kHz, 16-bit, stereo, signed,
                        // little-endian; the other open overloads pass the format as their first
                        // argument.
                        format[0] = args == null ? new AudioFormat(44100, 16, 2, true, false) : (AudioFormat) args[0];
                        open[0] = true;
                        yield null;
                    }
                    case "close" -> open[0] = open[1] = false;
                    case "start" -> open[1] = true;
                    case "stop" -> open[1] = false;
                    case "isOpen" -> open[0];
                    case "isRunning", "isActive" -> open[1];
                    case "write" -> {
                        int bytes = (Integer) args[2];
                        // Sleeps as long as the bytes would take to play: frame size times frame
                        // rate is bytes per second. At the default format that is 4 × 44100 =
                        // 176400, so a 17640-byte write sleeps 100 ms. The pacing reads the format
                        // stored by open.
                        Thread.sleep((long) (bytes * 1000L / (format[0].getFrameSize() * format[0].getFrameRate())));
                        yield bytes;
                    }
                    case "getFormat" -> format[0];
                    case "getBufferSize", "available" -> 4096;
                    case "getLineInfo" -> new DataLine.Info(SourceDataLine.class, format[0]);
                    case "getFramePosition" -> 0;
                    case "getLongFramePosition", "getMicrosecondPosition" -> 0L;
                    // A proxy has to return the boxed type of a primitive return, so multiplying
                    // by 1f turns -1 into a Float; the 0L answers for the long-returning methods
                    // follow the same rule.
                    case "getLevel" -> AudioSystem.NOT_SPECIFIED * 1f;
                    case "getControls" -> new Control[0];
                    case "isControlSupported", "equals" -> false;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "silent line";
                    case "getControl" -> throw new IllegalArgumentException();
                    default -> null;
                });
    }
}
