// Stand-in for the push SDK core's lib.push.core.model.MessageRecord: one row of the message
// database (database.MessageDatabase).
package lib.push.core.model;

public class MessageRecord {
    public String msgId;
    public String readFlag;
    public String clickFlag;
    public String expireTime;
    public String status;
}
