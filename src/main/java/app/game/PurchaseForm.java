/*
 * Form that offers the purchase and reports its result, steering PA by the stage it holds. The
 * two-argument constructor builds the offer with Buy and Exit commands and always sets stage 5;
 * the three-argument one builds a result page with a single OK. commandAction reads the stage: 5
 * starts SmsSender or quits, 4 resumes the game loop, 6 quits.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 *
 *设置购买提示界面应用
 */
public final class PurchaseForm
        extends Form
        implements CommandListener {

    private Command exitCommand;
    private Command actionCommand;
    private PA midlet;
    private int stage = 0;


    public PurchaseForm(PA midlet, int stage) {
        super("试玩版到期");
        this.midlet = midlet;
        this.stage = 5;
        String text = null;
        exitCommand = null;
        actionCommand = null;
        text = "游戏还在继续下面的战斗将更加激烈，还有兴趣加入楚艳潮的队伍把战斗进行到底吗？，请选择购买激活本游戏。购买将发送1条短信，每条 2 元。感谢支持！发送不成功不收取任何费用。。\n";
        purchaseFormSetup(text);
    }

    private void purchaseFormSetup(String text) {
        this.append(text);
        String exit = "退出";
        String action = "购买";
        actionCommand = new Command(action, Command.OK, 0);
        exitCommand = new Command(exit, Command.BACK, 1);
        this.addCommand(actionCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);
    }


    public PurchaseForm(PA midlet, int stage, boolean success) {
        super("购买游戏");
        this.midlet = midlet;
        this.stage = stage;
        String text = null;
        exitCommand = null;
        actionCommand = null;
        if (success)
            text = "感谢您购买正版游戏！请继续您的游戏旅程！";
        else
            text = "购买没有成功，请下次再试！";
        this.append(text);
        actionCommand = new Command("确定", Command.OK, 0);
        this.addCommand(actionCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command,
                                    Displayable displayable) {
        int commandType = command.getCommandType();
        if (commandType == Command.BACK) {
            // Only the offer page has a BACK command, so this branch is only reached from stage 5.
            if (stage == 5) {
                midlet.quitGame();
            }
        } else if (commandType == Command.OK) {
            if (stage == 6) {
                midlet.quitGame();
            } else if (stage == 4) {
                // After a successful buy a fresh thread is started, because the old loop exited
                // when running was cleared to show the purchase form.
                PA midlet = this.midlet;
                midlet.shouTi = null;
                midlet.showPurchase = false;
                midlet.running = true;
                midlet.shouTi = new Thread(midlet);
                midlet.shouTi.start();
                Display.getDisplay(midlet).setCurrent(midlet.gameScreen);
            } else {

                // The send runs on a separate thread, which later replaces this form with a stage
                // 4 or stage 6 result page.
                PA midlet = this.midlet;
                (new SmsSender(midlet)).start();

                // Both commands are removed so the buy cannot be triggered again while the message
                // is being sent.
                if (actionCommand != null) {
                    this.removeCommand(actionCommand);
                    actionCommand = null;
                }

                if (exitCommand != null) {
                    this.removeCommand(exitCommand);
                    exitCommand = null;
                }
                this.deleteAll();
                this.append("短信发送中，请稍候！");
            }
        }
    }

}
