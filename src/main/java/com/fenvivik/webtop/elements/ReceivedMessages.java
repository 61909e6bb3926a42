package com.fenvivik.webtop.elements;

import com.fenvivik.webtop.people.EmailAccount;

import java.util.ArrayList;

//==============================================================================
//Class representing the UIDs and File objects from a received email from mailbox.
//==============================================================================
public class ReceivedMessages
{
	/**
	 * Both constructors leave UIDs and fileObjs null; callers must assign them before use.
	 */
	public ArrayList UIDs;
	public ArrayList fileObjs;
	public EmailAccount account;
	
	public ReceivedMessages()
	{
	}

	public ReceivedMessages(EmailAccount account)
	{
		this.account = account;
	}
}
