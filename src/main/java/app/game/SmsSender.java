/*
 * Thread that sends one purchase SMS and records the outcome: on success it marks the slot for the
 * current game stage as unlocked, persists the flags and shows a stage 4 result form; on failure
 * it shows a stage 6 form. PA's counter carries the outcome from the send to the check below.
 */
package app.game;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 *
 * 发送购买短信 并处理相关购买信息
 */
final class SmsSender
        extends Thread {
    private final PA midlet;

    SmsSender(PA midlet) {
        super();
        this.midlet = midlet;
    }

    public final void run() {
        String phoneString = "sms://5550100";
        MessageConnection messageConnection = null;
        TextMessage textMessage = null;
        try {
            messageConnection = (MessageConnection) Connector.open(phoneString);

            textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            // The slot index is stage/2 - 1, so stage 4 or 5 picks index 1; stages below 2 or
            // above 13 throw here and count as a failed send.
            textMessage.setPayloadText("APP_ID_PLACEHOLDER" + PA.getSmsCodes(midlet)[midlet.gameScreen.stage/2 - 1]);

            messageConnection.send(textMessage);
            PA.incrementCounter(midlet);
        } catch (Exception e) {
            PA.decrementCounter(midlet);
        }

        if (PA.getCounter(midlet) >= 1) {

                if (midlet.unlocked[midlet.gameScreen.stage/2 - 1] != 1) {
                    midlet.unlocked[midlet.gameScreen.stage/2 - 1] = 1;
                }

                midlet.savePurchases();


            PA.setPurchaseForm(midlet,
                    new PurchaseForm(midlet.midlet, 4, true));
            midlet.display.setCurrent(PA.getPurchaseForm(midlet));
            PA.resetCounter(midlet, 0);
        } else {

            PA.setPurchaseForm(midlet,
                    new PurchaseForm(midlet.midlet, 6, false));
            midlet.display.setCurrent(PA.getPurchaseForm(midlet));
            PA.resetCounter(midlet, 0);
        }
    }
}
