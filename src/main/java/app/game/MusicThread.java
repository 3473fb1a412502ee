/*
 * Background thread that starts a GameScreen's MIDI music: an idle player in owner.music is
 * released and dropped, then a new one is built from the resource at GameScreen.getMusicPath, with
 * its first 8 bytes skipped, and started with the owner's listener and loop count. Any failure is
 * swallowed silently.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicThread
        extends Thread {
    private final GameScreen owner;

    MusicThread(GameScreen owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        try {
            if (owner.music != null) {
                // A player that is already playing is left alone, so a repeated start request does
                // nothing.
                if (owner.music.getState() == Player.STARTED) {
                    return;
                }
                if (owner.music.getState() == Player.PREFETCHED) {
                    owner.music.deallocate();
                }
                owner.music.removePlayerListener(GameScreen.getListener(owner));                                             //去除监听器
                owner.music.close();
                owner.music = null;
            }
            InputStream inputStream = getClass().getResourceAsStream(GameScreen.getMusicPath(owner));
            inputStream.skip(8L);
            owner.music = Manager.createPlayer(inputStream, "audio/midi");
            // Each state is checked first so the player moves through realize and then prefetch in
            // order, and start is only reached from PREFETCHED.
            if (owner.music.getState() == Player.UNREALIZED) {
                owner.music.realize();
            }
            if (owner.music.getState() == Player.REALIZED) {
                owner.music.prefetch();
            }
            owner.music.addPlayerListener(GameScreen.getListener(owner));
            owner.music.setLoopCount(GameScreen.getMusicLoopCount(owner));
            if (owner.music.getState() == Player.PREFETCHED) {
                owner.music.start();
            }

            inputStream.close();

        } catch (Exception e) {

        }
    }

    /**
     * 音乐播放线程 并控制打开的音乐和声音文件是否关闭
     */
}
