package model.core;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

// concurrent version
public class Inbox {

	/**
	 * Unbounded and lock-free, so several threads can add and poll messages at the same time.
	 */
	private ConcurrentLinkedQueue<Message> storage;

	public Inbox() {
		storage = new ConcurrentLinkedQueue<Message>();
	}

	

	/**
	 * adds a message to the inbox
	 * @param message the message to add
	 */
	public void addMessage(Message message) {
		this.storage.add(message);
	}
	
	/**
	 * returns true if there is no message in the inbox
	 * @return true if the inbox is empty
	 */
	public boolean isEmpty(){
		return this.storage.isEmpty();
	}
	
	/**
	 * find and returns the first message from the queue according to FIFO logic
	 * returns null if the queue is empty
	 * 
	 */
	public Message getMessage(){
		// poll removes the head atomically, so each message goes to exactly one caller.
		return this.storage.poll();
		
	}


	/**
	 * finds all messages of the given sender without removing them
	 * @param sender id of the sender
	 * @return the messages of the sender
	 */
	public Set<Message> findMessage(Long sender) {
		HashSet<Message> set = new HashSet<Message>();

		// The iteration is weakly consistent: messages added or polled at the same time may or may
		// not be seen. Messages that compare equal collapse into one entry in the set.
		for (Message m : this.storage) {
			if (m.senderId.equals(sender)) {
				set.add(m);
			}
		}

		return set;
	}
	
	
	
}
