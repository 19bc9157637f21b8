/*
 * Pairs a user name with an id for the recipient spinner. toString supplies the name shown, the
 * default id -1 marks the "Everyone" entry, and Comparator orders entries by name.
 */
package com.elvovel.joinnet;

public class UserNameId
{
	public String m_strUserName;
	public int m_iUserId;

	public UserNameId ()
	{
		m_iUserId = -1;
	}

	@Override
	public String toString ()
	{
		return m_strUserName;
	}
	
	public static class Comparator implements java.util.Comparator<UserNameId>
	{
        @Override
        public int compare (UserNameId User1, UserNameId User2)
        {
        	return User1.m_strUserName.compareTo(User2.m_strUserName);
        }
        
        @Override
        public boolean equals (Object object)
        {
             return (object == this) ? true : false;
        }
    }
};
