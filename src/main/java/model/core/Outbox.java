/*
 * Delivers messages directly to the recipient agent found through the World singleton and keeps
 * each one that is not a reply, for lookup by removeMessage or by topic. A message to an unknown
 * recipient becomes a re:not_existing message back to its sender.
 */
package model.core;

import java.util.HashSet;
import java.util.Iterator;

public class Outbox {
	private HashSet<Message> storage;
	
	public Outbox() {
		storage = new HashSet<Message>();
	}
	
	public boolean isEmpty() {
		return storage.isEmpty();
	}
	
	public void sendMessage(Message m) {
		if (World.Instance().getAgent(m.recipientId) == null) { // checking for recipient existence
			// the message goes back only to a sender that still exists
			if (World.Instance().getAgent(m.senderId) != null) {
				sendMessage(new Message(m.recipientId, m.senderId, "re:not_existing", m));
			}
		} else {
			if (m.inReplyTo == null) {
				storage.add(m);
			}
			World.Instance().getAgent(m.recipientId).receiveMessage(m);
		}
	}
	
	public boolean removeMessage(Message m) {
		return storage.remove(m);
	}
	
	public boolean findMessage(String topic) {
		Iterator<Message> iterator = storage.iterator();
		while (iterator.hasNext()) {
			Message m = iterator.next();
			if (m.topic.equals(topic)) {
				return true;
			}
		}
		return false;
	}
}
