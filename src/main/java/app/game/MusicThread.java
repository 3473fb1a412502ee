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
            if (owner.player != null) {
                if (owner.player.getState() == 400) {
                    return;
                }
                if (owner.player.getState() == 300) {
                    owner.player.deallocate();
                }
                owner.player.removePlayerListener(null);                                             //去除监听器
                owner.player.close();
                owner.player = null;
            }
            InputStream inputStream = null;
            inputStream = getClass().getResourceAsStream(GameScreen.getMusicFile(owner));
            inputStream.skip(8L);
            owner.player = Manager.createPlayer(inputStream, "audio/midi");
            if (owner.player.getState() == 100) {
                owner.player.realize();
            }
            if (owner.player.getState() == 200) {
                owner.player.prefetch();
            }
            owner.player.addPlayerListener(null);
            owner.player.setLoopCount(GameScreen.getLoopCount(owner));
            if (owner.player.getState() == 300) {
                owner.player.start();
            }

            inputStream.close();
            inputStream = null;

        } catch (Exception e) {

        }
    }

    /**
     * 音乐播放线程 并控制打开的音乐和声音文件是否关闭
     */
}
