/*
 * MIDlet that holds the game's purchase state and drives its frame loop. The constructor loads the
 * six unlock flags from the record store, creates the GameScreen and starts a thread that calls
 * runFrame every 80 ms until the static running flag drops or showPurchase asks for the purchase
 * form. PurchaseForm and SmsSender reach the SMS codes, the send counter and the current form
 * through the static accessors here, and write the flags back with savePurchases.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PA
        extends MIDlet
        implements Runnable {

    Display display = Display.getDisplay(this);
    GameScreen gameScreen = null;
    public static boolean running = false;
    public boolean showPurchase = false;
    public PA midlet;
    /**
     * One code per unlock slot, parallel to unlocked; SmsSender picks the entry from the game
     * stage.
     */
    private String[] smsCodes = {
        "062", "063", "064", "065", "066", "067"};
    /**
     * Persisted unlock flags, one int per slot; SmsSender sets a slot to 1 after a successful
     * send.
     */
    public int[] unlocked = {0, 0, 0, 0, 0, 0};
    /**
     * Outcome of the last SMS send: raised on success, lowered on failure, and set back to 0 once
     * the result is shown.
     */
    private int counter = 0;

    private PurchaseForm purchaseForm = null;  //购买界面

    Thread shouTi;

    public PA() {
        super();
        midlet = this;
        loadPurchases();
        gameScreen = new GameScreen(this);
        running = true;
        shouTi = new Thread(this);
        shouTi.start();
    }

    static String[] getSmsCodes(PA midlet) {
        return midlet.smsCodes;
    }

    static int getCounter(PA midlet) {
        return midlet.counter;
    }

    static int resetCounter(PA midlet, int value) {
        midlet.counter = 0;
        return 0;
    }

    static int incrementCounter(PA midlet) {
        return midlet.counter++;
    }

    static int decrementCounter(PA midlet) {
        return midlet.counter--;
    }

    static PurchaseForm getPurchaseForm(PA midlet) {
        return midlet.purchaseForm;
    }

    static PurchaseForm setPurchaseForm(PA midlet, PurchaseForm purchaseForm) {
        midlet.purchaseForm = purchaseForm;
        return purchaseForm;
    }

    public final void quitGame() {
        running = false;
        shouTi = null;
        destroyApp(true);
        notifyDestroyed();
    }


    protected void pauseApp() {
    }


    protected void startApp() {
    }


    protected void destroyApp(boolean unconditional) {
    }


    /**
     *
     * 游戏界面进程
     */
    public void run() {
        Display.getDisplay(this).setCurrent(gameScreen);
        while (running) {
            if (!showPurchase) {
                gameScreen.runFrame();
            } else {
                // A purchase request stops the music and clears running, so this pass is the
                // loop's last; PurchaseForm starts a new thread after a successful buy.
                if (midlet.gameScreen.soundOn) {
                    midlet.gameScreen.stopMusic();
                }
                midlet.running = false;
                midlet.purchaseForm = new PurchaseForm(midlet.midlet, 5);
                midlet.display.setCurrent(midlet.purchaseForm);
            }

            try {
                // sleep is static, so this pauses the loop thread itself for 80 ms per frame.
                shouTi.sleep(80);
            } catch (Exception e) {
            }
        }
    }


    /**
     *
     * 新建一个文档文件 将用户购买的版本存入文档中
     */
    public final void savePurchases() {
        try {
            String str = "pabuy";
            RecordStore recordStore =
                    RecordStore.openRecordStore(str, true);

            ByteArrayOutputStream byteArrayOutputStream =
                    null;
            DataOutputStream dataOutputStream =
                    null;
            byte[] writeBytes = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // Each flag is written as a 4-byte int, giving a 24-byte record for six slots.
                for (int i = 0; i < unlocked.length; i++) {
                    dataOutputStream.writeInt(unlocked[i]);
                }

                System.out.println("Write successful");

                writeBytes = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                dataOutputStream.close();
            } catch (Exception e) {
            }
            int records = recordStore.getNumRecords();

            // Exactly one record means the store was written before and record 1 is overwritten;
            // any other count appends a new record.
            if (records != 1) {
                recordStore.addRecord(writeBytes, 0, writeBytes.length);
            } else {
                recordStore.setRecord(1, writeBytes, 0, writeBytes.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }


    /**
     * 获取购买条目
     */
    private void loadPurchases() {
        try {
            String recordStoreName = "pabuy";
            // Opening without create throws when the store is missing, which sends control to the
            // catch below.
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);

            ByteArrayInputStream byteArrayInputStream =
                    new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataInputStream =
                    new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < unlocked.length; i++)
                unlocked[i] = dataInputStream.readInt();

            byteArrayInputStream.close();
            dataInputStream.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
            /**If record not found,
             * create new records for required
             * game data - save it.
             */
            savePurchases();
            e.printStackTrace();
        }
    }
}
