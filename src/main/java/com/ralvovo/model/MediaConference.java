/*
 * Holds a conference's id, subject and participant list. Equality and hash code depend only on the
 * id, so two instances with the same id, or both with a null id, are equal whatever their subject
 * or participants.
 */
package com.ralvovo.model;

import java.util.ArrayList;

public class MediaConference
{
	private String mConfId;
	private String mSubject;
	private ArrayList<ConferenceParticipant> mParticipants;

	/**
	 * Starts with an empty participant list and no subject.
	 */
	public MediaConference( String mConfId )
	{
		this.mConfId = mConfId;
		mParticipants = new ArrayList<>(  );
	}

	/**
	 * Leaves the id null and keeps the caller's list object itself, so changes made through either
	 * reference are shared; a null list here makes addParticipant throw NullPointerException.
	 */
	public MediaConference( String mSubject, ArrayList<ConferenceParticipant> mParticipants )
	{
		this.mSubject = mSubject;
		this.mParticipants = mParticipants;
	}

	public String getConfId()
	{
		return mConfId;
	}

	public ArrayList<ConferenceParticipant> getParticipants()
	{
		return mParticipants;
	}

	public String getSubject()
	{
		return mSubject;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj instanceof MediaConference )
		{
			MediaConference conf = (MediaConference)obj;
			// Compares ids only, e.g. conferences with id "a" but different subjects are equal.
			return objectsEqual( mConfId, conf.getConfId() );
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Uses the id alone, and 0 when it is null, so objects that are equal under equals get the
		// same hash.
		return mConfId == null ? 0 : mConfId.hashCode();
	}

	/**
	 * True when both are the same reference (including both null), or when a is non-null and
	 * a.equals(b).
	 */
	public boolean objectsEqual( Object a, Object b )
	{
		return a == b || ( a != null && a.equals( b ) );
	}

	@Override
	public String toString()
	{
		return "MediaConference [mConfId = "+mConfId+", mSubject = "+mSubject+
				", mParticipants = "+mParticipants+"]";
	}


	public void setConfId( String mConfId )
	{
		this.mConfId = mConfId;
	}

	public void setSubject( String subject )
	{
		this.mSubject = subject;
	}

	public void addParticipant( ConferenceParticipant participant )
	{
		mParticipants.add( participant );
	}
}
