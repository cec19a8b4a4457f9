import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    public final String url;
    public final String text;
    
    public SmsSender(final String number, final String text) {
        final StringBuffer digits = new StringBuffer();
        if (number != null) {
            for (int i = 0; i < number.length(); ++i) {
                if (Character.isDigit(number.charAt(i)) || (number.charAt(i) == '+' && i == 0)) {
                    digits.append(number.charAt(i));
                }
            }
        }
        
        this.url = Cp1251Text.concat2("sms://", digits.toString());
        this.text = text;
    }
    
    @Override
    public final void run() {
        MessageConnection messageConnection = null;
        try {
            // Opening and sending can block, which is why this runs as a Runnable.
            messageConnection = (MessageConnection)Connector.open(this.url);
            final TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
            textMessage.setPayloadText(this.text);
            messageConnection.send(textMessage);
            MainCanvas.showMessage("SMS", Core.getText(71), 3);
        } catch (Throwable t) {
            // Any failure, including a wrong connection type, shows the error message. The
            // connection is closed in both outcomes.
            MainCanvas.showMessage("SMS", Core.getText(55), 1);
        } finally {
            Core.closeQuietly(messageConnection);
        }
    }
}
