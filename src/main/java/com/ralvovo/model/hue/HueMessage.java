/*
 * Holds reported device data: a nested State of boxed values (on, bri, hue, sat, xy, ct, alert,
 * effect, colormode, reachable) plus type, name, modelid, swversion and a string-to-string map.
 * All fields are package-private and may be null when absent. ct, alert, effect, type, name,
 * swversion and pointsymbol have no accessors and are exposed here only through toString.
 */
package com.ralvovo.model.hue;

import java.util.Arrays;
import java.util.HashMap;

public class HueMessage
{
		static public class State
		{
				Boolean on;
				Integer bri;
				Integer hue;
				Integer sat;
				Float xy[];
				Integer ct;
				String alert;
				String effect;
				String colormode;
				Boolean reachable;

				public Integer getBri()
				{
						return bri;
				}

				public String getColormode()
				{
						return colormode;
				}

				public Integer getHue()
				{
						return hue;
				}

				public Boolean getReachable()
				{
						return reachable;
				}

				public Integer getSat()
				{
						return sat;
				}

				/**
				 * Returns the stored array itself, not a copy, and setXy keeps the caller's array
				 * the same way.
				 */
				public Float[] getXy()
				{
						return xy;
				}

				/**
				 * Returns the boxed Boolean, so a caller unboxing it into boolean gets a
				 * NullPointerException when on was never set.
				 */
				public Boolean isOn()
				{
						return on;
				}

				public void setBri( Integer bri )
				{
						this.bri = bri;
				}

				public void setColormode( String colormode )
				{
						this.colormode = colormode;
				}

				public void setHue( Integer hue )
				{
						this.hue = hue;
				}

				public void setOn( Boolean on )
				{
						this.on = on;
				}

				public void setSat( Integer sat )
				{
						this.sat = sat;
				}

				public void setXy( Float[] xy )
				{
						this.xy = xy;
				}

				@Override
				public String toString()
				{
						// Arrays.toString prints the xy elements, or "null", instead of the
						// array's identity string.
						return "State{"+
								"on="+on+
								", bri="+bri+
								", hue="+hue+
								", sat="+sat+
								", xy="+Arrays.toString( xy )+
								", ct="+ct+
								", alert='"+alert+'\''+
								", effect='"+effect+'\''+
								", colormode='"+colormode+'\''+
								", reachable="+reachable+
								'}';
				}
		}

		State state;
		String type;
		String name;

		public String getModelid()
		{
				return modelid;
		}

		public State getState()
		{
				return state;
		}

		String modelid;
		String swversion;
		HashMap<String, String> pointsymbol;

		public void setModelid( String modelid )
		{
				this.modelid = modelid;
		}

		@Override
		public String toString()
		{
				// Nests State.toString through string concatenation; a null state prints as
				// "null".
				return "HueMessage{"+
						"state="+state+
						", type='"+type+'\''+
						", name='"+name+'\''+
						", modelid='"+modelid+'\''+
						", swversion='"+swversion+'\''+
						", pointsymbol="+pointsymbol+
						'}';
		}
}
