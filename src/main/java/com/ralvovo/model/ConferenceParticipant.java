/*
 * Describes one conference member by type, join flag and uid, all kept as strings. Equality and
 * hashing use only the uid, so collections find a participant by uid whatever its type or join
 * state.
 */
package com.ralvovo.model;

public class ConferenceParticipant {
	private String type;
	private String joined;
	private String uid;
	
	public String getType() {
		return type;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public boolean isJoined() {
		// Only the exact string "1" counts as joined; null or any other value gives false.
		if(joined != null){
			return joined.equals("1");
		}
		return false;
	}
	public boolean isTypeOne() {
		if(type != null){
			return type.equals("1");
		}
		return false;
	}
	public boolean isTypeZero() {
		if(type != null){
			return type.equals("0");
		}
		return false;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof ConferenceParticipant) {
			ConferenceParticipant ot = (ConferenceParticipant)o;
			return isEqual(this.uid, ot.getUid());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return uid == null ? 0 : uid.hashCode();
	}
	
	/**
	 * Null-safe comparison: two nulls are equal, and a null against a non-null is not.
	 */
	public boolean isEqual(Object o1, Object o2){
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}
	
	@Override
	public String toString() {
		return "ConferenceParticipant [mType = " + type + ", mUid = " + uid
				+ ", mJoined = " + joined + "]";
	}
	public void setJoined(String joined) {
		this.joined = joined;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
	
	
	

	/**
	 * The media side takes the cameras (type "0") of a conference; shared users join themselves.
	 */
	public boolean isSelected() {
		return isTypeZero();
	}
}
