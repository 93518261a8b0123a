/*
 * Holds one schedule entry: a time string parsed into a Date through the shared DATE_FORMAT, a
 * creation timestamp string, a remark, a state code, an owner id, and transient tag and index
 * lists. setTimeText parses at once, so getTime reflects the last call, and text that fails to
 * parse yields the epoch Date. Equality uses the time text and the creation text, while the hash
 * uses the time text only, so equal records hash alike. Standard serialization skips the transient
 * lists, and their getters recreate empty ones on demand.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScheduleRecord implements Serializable
{
    /**
     * One instance is shared by every record; both parseTimeText and validateCreated parse with
     * it.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" , Locale.getDefault() );
    private String timeText;        // format: yyyy-MM-dd HH:mm:ss
    private Date time;              // parse from timeText
    private String remark;
    private String createdText;     // timestamp
    private String state;
    private String ownerId;
    private transient ArrayList<String> tags;
    private transient ArrayList<Integer> indexes;

    /**
     * Parses createdText only so that a null or non-matching value prints a stack trace; the
     * parsed result is discarded and createdText is kept exactly as given.
     */
    private void validateCreated()
    {
        try
        {
				DATE_FORMAT.parse( createdText );
        }
        catch ( NumberFormatException | NullPointerException | ParseException e )
        {
            new Date( 0 );
				e.printStackTrace();
        }
    }

    /**
     * Catching Exception also covers a null timeText, so time becomes the epoch (new Date(0)) and
     * is never null after setTimeText has run.
     */
    private void parseTimeText()
    {
        try
        {
            time = DATE_FORMAT.parse( timeText );
        }
        catch ( Exception e )
        {
            time = new Date( 0 );
				e.printStackTrace();
        }

    }

    public void setCreatedText( String createdText )
    {
        this.createdText = createdText;
        validateCreated();
    }

    public void setState( String state )
    {
        this.state = state;
    }

    public Date getTime()
    {
        return time;
    }

    public String getCreatedText()
    {
        return createdText;
    }

    /**
     * A null or empty state is replaced by "1" and stored, so this getter changes the field;
     * isStateOne and isStateTwo read the field directly and see null until this has run.
     */
    public String getState()
    {
        if ( state == null || state.isEmpty() )
            state = "1";
        return state;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( obj instanceof ScheduleRecord)
        {
            ScheduleRecord record = (ScheduleRecord)obj;
            // Example: two records with the same timeText but different createdText are not equal.
            return objectsEqual( timeText, record.timeText ) && objectsEqual( createdText, record.createdText );
        }
        return false;
    }

    public String getRemark()
    {
        return remark;
    }

    public String getTimeText()
    {
        return timeText;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The result is 31 * 1 + timeText.hashCode(), or 31 when timeText is null; equal records
        // share timeText, so their hashes match.
        result = prime * result + ( ( timeText == null ) ? 0 : timeText.hashCode() );
        return result;
    }

    public void setOwnerId( String ownerId )
    {
        this.ownerId = ownerId;
    }

    public boolean isStateOne(){
        return "1".equals( state );
    }

    public ArrayList<Integer> getIndexes()
    {
        if( indexes == null )
            indexes = new ArrayList<>();
        return indexes;
    }

    /**
     * Accepts and discards the value, as do setReservedE, setReservedF and setReservedG.
     */
    public void setReservedD( String reservedD )
    {

    }

    public void setReservedE( String reservedE )
    {

    }

    public void setRemark( String remark )
    {
        this.remark = remark;
    }

    public void setReservedF( String reservedF )
    {

    }

    public void setReservedG( String reservedG )
    {

    }

    public void setTimeText( String timeText )
    {
        this.timeText = timeText;
        parseTimeText();
    }

    public boolean isStateTwo(){
        return "2".equals( state );
    }

    public boolean objectsEqual( Object a, Object b )
    {
        return a == b || ( a != null && a.equals( b ) );
    }

    public ArrayList<String> getTags()
    {
        if( tags == null )
            tags = new ArrayList<>();
        return tags;
    }

    /**
     * Creates the list even when the argument is null, then appends every element, keeping
     * duplicates.
     */
    public void addIndexes( ArrayList<Integer> indexes )
    {
        if( this.indexes == null )
            this.indexes = new ArrayList<>();
        if( indexes != null )
            this.indexes.addAll( indexes );
    }
    /**
     * Follows the same pattern as addIndexes for tags.
     */
    public void addTags( ArrayList<String> tags )
    {
        if( this.tags == null )
            this.tags = new ArrayList<>();
        if( tags != null )
            this.tags.addAll( tags );
    }

}
