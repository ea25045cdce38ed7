package nxm.sys.test;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 * The message_echo primitive responds to MSG_TEST messages with an echo of the received
 * MSG_TEST message with a different info value and sent back to its From object.
 */
@InternalUseOnly
public class message_echo extends Primitive {
    private int info;
    private int count;
    private double endTime;

    @Override
    public int open () {
        info = MA.getL("INFO", 1);
        count = MA.getL("COUNT", 1);
        // The end time is WAIT seconds after open. process returns 9 once that time is reached or
        // once COUNT is zero or less.
        endTime = MA.getD("WAIT", 5.0) + Time.current();
        return 0;
    }

    @Override
    public int process() {
        if (Time.current() >= endTime || count <= 0) {
            return 9;
        }
        return 8;
    }

    @Override
    public int close() {
        return 0;
    }

    @Override
    public int processMessage(Message msg) {
        if (msg.getName().startsWith("MSG_TEST")) {
            MessageHandler src = (MessageHandler)msg.getFrom();
            // The received Message object itself is changed and sent back, not a copy. Its info
            // becomes the INFO value and its From becomes this primitive.
            msg.setInfo(info);
            msg.setTo(src);
            msg.setFrom(this);
            src.processMessage(msg);
            return 0;
        }
        // Messages not named MSG_TEST... get the default handling.
        return super.processMessage(msg);
    }
}
