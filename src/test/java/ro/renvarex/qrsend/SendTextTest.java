package ro.renvarex.qrsend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import ro.renvarex.qrsend.transport.OpticalSender;
import ro.renvarex.qrsend.transport.TransferInbox;

public class SendTextTest extends ScreenTest {
    @Test
    public void color4() throws Exception {
        model.mode = OpticalSender.Mode.COLOR4;
        String message = "hello world";
        writeText(message);
        System.out.println(screen());
        TransferInbox inbox = new TransferInbox();
        click(activity.getString(R.string.start_send));
        for (int i = 0; i < model.sender.getFrameCount() * 2 && !inbox.isComplete(); i++) {
            long shown = model.displayedFrames;
            waitFor(() -> model.displayedFrames > shown);
            for (String text : decodeShownFrame()) inbox.accept(text);
        }
        System.out.println(screen());
        assertEquals(message, new String(inbox.getData(), StandardCharsets.UTF_8));
    }
}
