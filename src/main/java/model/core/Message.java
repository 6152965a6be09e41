package model.core;

import java.util.logging.Level;

/**
 * This class represent communication objects which can be send between agents in the simulation.
 */
public class Message {

	/**
	 * Id of agent which sent this message
	 */
	public final Long senderId;
	/**
	 * Id of agent which should receive this message
	 */
	public final Long recipientId;
	/**
	 * Topic of this message
	 */
	public final String topic;
	/**
	 * Message which is replied to by this message.
	 */
	public final Message inReplyTo;
	/**
	 * Attachment from the message. Any object.
	 */
	public final Object attachment;

	/**
	 * Constructor of <code>Message</code> class. It is assumed the message has no attachment.
	 * @param senderId Id of the agent which sent the message
	 * @param recipientId Intended recipient of the message
	 * @param topic Topic of the message
	 */
	public Message(Long senderId, Long recipientId, String topic) {
		this.senderId = senderId;
		this.recipientId = recipientId;
		this.topic = topic;
		this.inReplyTo = null;
		this.attachment = null;
		// Missing fields do not stop construction; the exception is only logged as a warning and
		// the message is still created with nulls.
		if(this.topic == null || this.senderId ==null || this.recipientId == null) {
			try {
				throw new SkyPigException("Wrong message specification: senderId: " + String.valueOf(senderId)
						+ ", recipientId: " + String.valueOf(recipientId)
						+ ", topic: " + topic);
			} catch(SkyPigException ex) {
				World.log(Level.WARNING, Config.getLogInfo(), ex);
			}
		}
	}

	/**
	 * Another constructor of <code>Message</code> class. This one accepts information to which message this one is replying.
	 * @param senderId Id of the agent which sent the message
	 * @param recipientId Intended recipient of the message
	 * @param topic Topic of the message
	 * @param inReplyTo Information to which message this one is replying
	 */
	public Message(Long senderId, Long recipientId, String topic, Message inReplyTo) {
		this.senderId = senderId;
		this.recipientId = recipientId;
		this.topic = topic;
		this.inReplyTo = inReplyTo;
		this.attachment = null;
		// Same check as the other constructors: missing fields are logged, not rejected.
		if(this.topic == null || this.senderId ==null || this.recipientId == null) {
			try {
				throw new SkyPigException("Wrong message specification: senderId: " + String.valueOf(senderId)
						+ ", recipientId: " + String.valueOf(recipientId)
						+ ", topic: " + topic);
			} catch(SkyPigException ex) {
				World.log(Level.WARNING, Config.getLogInfo(), ex);
			}
		}
	}

	/**
	 * Another constructor of <code>Message</code> class. This one accepts any object as an attachment.
	 * @param senderId Id of the agent which sent the message
	 * @param recipientId Intended recipient of the message
	 * @param topic Topic of the message
	 * @param attachment Attachment to the message. Any object.
	 */
	public Message(Long senderId, Long recipientId, String topic, Object attachment) {
		this.senderId = senderId;
		this.recipientId = recipientId;
		this.topic = topic;
		this.inReplyTo = null;
		this.attachment = attachment;
		// Same check as the other constructors: missing fields are logged, not rejected.
		if(this.topic == null || this.senderId ==null || this.recipientId == null) {
			try {
				throw new SkyPigException("Wrong message specification: senderId: " + String.valueOf(senderId)
						+ ", recipientId: " + String.valueOf(recipientId)
						+ ", topic: " + topic);
			} catch(SkyPigException ex) {
				World.log(Level.WARNING, Config.getLogInfo(), ex);
			}
		}
	}

	/**
	 * Another constructor of <code>Message</code> class. This one accepts any object as an attachment and information to which message is this one replying.
	 * @param senderId Id of the agent which sent the message
	 * @param recipientId Intended recipient of the message
	 * @param topic Topic of the message
	 * @param inReplyTo Information to which message this one is replying
	 * @param attachment Attachment to the message. Any object.
	 */
	public Message(Long senderId, Long recipientId, String topic, Message inReplyTo, Object attachment) {
		this.senderId = senderId;
		this.recipientId = recipientId;
		this.topic = topic;
		this.inReplyTo = inReplyTo;
		this.attachment = attachment;
		// Same check as the other constructors: missing fields are logged, not rejected.
		if(this.topic == null || this.senderId ==null || this.recipientId == null) {
			try {
				throw new SkyPigException("Wrong message specification: senderId: " + String.valueOf(senderId)
						+ ", recipientId: " + String.valueOf(recipientId)
						+ ", topic: " + topic);
			} catch(SkyPigException ex) {
				World.log(Level.WARNING, Config.getLogInfo(), ex);
			}
		}
	}
}
