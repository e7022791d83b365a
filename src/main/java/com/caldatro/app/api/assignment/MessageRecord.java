/*
 * Defines a message record built from an id, title, body, date, type, category, sender, reply and
 * an integer status.
 */
package com.caldatro.app.api.assignment;

import java.util.Date;

public class MessageRecord {

	// message types and categories, not used further
	static {
		String[] messageTypes = { "INFO", "REPLY", "YESNO" };
		String[] messageCategories = { "ALERT", "MSG", "JOB" };
	}

	public MessageRecord( String id, String title, String body, Date date, String type, String category,
						  String sender, String reply, int status ) {
	}

}
