// Stand-in for the JSR-120 message type (javax.wireless.messaging.Message), which MicroEmulator lacks; the SMS stand-in is org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface Message {
}
