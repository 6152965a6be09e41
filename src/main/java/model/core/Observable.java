package model.core;

public interface Observable {
		
	//return a signature that describes the agent
	public abstract Signature getSignature();
}
