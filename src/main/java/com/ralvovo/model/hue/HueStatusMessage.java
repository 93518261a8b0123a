/*
 * Carries a status report that ties an opuUid, sensor uid, bridge MAC, index and status string to
 * one HueMessage. Every field is set and read through plain accessors with no validation, and
 * toString nests the message's own toString.
 */
package com.ralvovo.model.hue;

public class HueStatusMessage
{
		String opuUid;
		String sensorUid;
		String bridgeMac;
		String index;
		String status;
		HueMessage message;

		public String getBridgeMac()
		{
				return bridgeMac;
		}

		public String getIndex()
		{
				return index;
		}

		public HueMessage getMessage()
		{
				return message;
		}

		public String getOpuUid()
		{
				return opuUid;
		}

		public String getSensorUid()
		{
				return sensorUid;
		}

		public String getStatus()
		{
				return status;
		}

		public void setBridgeMac( String bridgeMac )
		{
				this.bridgeMac = bridgeMac;
		}

		public void setIndex( String index )
		{
				this.index = index;
		}

		/**
		 * Stores the reference as given, so later changes to that HueMessage show through this
		 * object.
		 */
		public void setMessage( HueMessage message )
		{
				this.message = message;
		}

		public void setOpuUid( String opuUid )
		{
				this.opuUid = opuUid;
		}

		public void setSensorUid( String sensorUid )
		{
				this.sensorUid = sensorUid;
		}

		public void setStatus( String status )
		{
				this.status = status;
		}

		/**
		 * index and status are kept as strings, and a null message prints as "null".
		 */
		@Override
		public String toString()
		{
				return "HueStatusMessage{"+
						"opuUid='"+opuUid+'\''+
						", sensorUid='"+sensorUid+'\''+
						", bridgeMac='"+bridgeMac+'\''+
						", index='"+index+'\''+
						", status='"+status+'\''+
						", message="+message+
						'}';
		}
}
