/*
 * Primary key for the database bean, made only of a username that may be null; equals and hashCode
 * both go by that name alone, so two keys with null names are equal.
 */
package edu.cmu.mafia.Server;

import java.io.Serializable;

public class MyDatabasePK implements Serializable 
{
	public String mName;

	public MyDatabasePK() 
	{
        mName = null;	
    }

    public MyDatabasePK(String username)
    {
        mName = username;	
    }


    /**
     * required methods for primary key
     */
	public int hashCode() 
	{
		int _hashCode = 0;
		if (mName != null) _hashCode = mName.hashCode();
		return _hashCode;
		}

	public boolean equals(Object obj) 
	{
		if (!(obj instanceof MyDatabasePK)) {
            return false;
        }
        MyDatabasePK pk = (MyDatabasePK)obj;
        return (mName == null) ? pk.mName == null : mName.equals(pk.mName);
	}

	public String toString() 
	{
		// The name is left out, so every key prints as "[.]".
		StringBuffer toStringValue = new StringBuffer("[.");
    	toStringValue.append(']');
        return toStringValue.toString();
    }

}
