/*
 * Flags a message when any IPv4 address found in its Received headers is listed in the SpamCop DNS
 * blocklist. matchRule scans every Received header with FIND_IP_REG_EXP and skips addresses
 * starting with 127.0.0. It reverses the octets of each remaining address with reverseIPAddress,
 * queries the reversed name under SPAMCOP_DNS, and returns true on the first successful lookup.
 * SpamHausRule reuses both the pattern and the reversal helper.
 */
package com.fenvivik.webtop.filters;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.util.StringTokenizer;

import javax.mail.internet.MimeMessage;

import org.xbill.DNS.Lookup;

public class SpamCopRule extends UserRule 
implements FilterRule {
	
	/**
	 * Appended to the reversed address to form the queried name, for example
	 * 10.113.0.203.bl.spamcop.net.
	 */
	private static final String SPAMCOP_DNS = ".bl.spamcop.net";
	// Matches a dotted IPv4 address
	public static final String FIND_IP_REG_EXP = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
	
	private String name = "SPAMCOP_BLACKLIST";
	private String description = "has been routed through a server blacklisted by SpamCop";
	private String actionText = "has been routed through a server blacklisted by SpamCop";
	private int inputType = NO_INPUT;
	
	public String getRuleName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getActionText() {
		return actionText;
	}
	
	public int getInputType() {
		return inputType;
	}



	public boolean matchRule(int accountID, MimeMessage msg) throws Exception {
		
		// Iterate through the Received header
		String[] receivedHdr = msg.getHeader("Received");
		String IP = null;
		String reverseIP = null;
		RE regexp = new RE(FIND_IP_REG_EXP);
		
		// With no Received headers the rule returns false without making any DNS query.
		if (receivedHdr != null) {
			for (int i=0; i < receivedHdr.length; i++) {
				REMatch matches[] = regexp.getAllMatches(receivedHdr[i]);
				if (matches != null) {
					for (int j=0; j < matches.length; j++) {
						
						// Matches are queried in header order, one DNS lookup per address, until a
						// listing is found.
						IP = matches[j].toString();
						
						// Don't process local host or 127.0.0 IPs
						if (!IP.startsWith("127.0.0")) {
							// Get the reverse IP address
							reverseIP = reverseIPAddress(IP);
							Lookup lookup = new org.xbill.DNS.Lookup(reverseIP + SPAMCOP_DNS);
							lookup.run();
							// Any result other than SUCCESSFUL counts as not listed, and the scan
							// moves on to the next address.
							if (lookup.getResult() == Lookup.SUCCESSFUL) {
								return true;
							}
						}
						
					}
				}
			} // End iterate through hop headers
			
		} // End if Received headers not null
		
		return false;
	} 



	/** Reverses an IP address (takes 203.0.113.10 converts to 10.113.0.203) */
	public static String reverseIPAddress(String ip) {
		// The input needs at least four dot-separated parts or nextToken throws
		// NoSuchElementException; any parts after the fourth are ignored.
		StringBuffer rev = new StringBuffer();
		StringTokenizer tok = new StringTokenizer(ip, ".");
		String tuple1 = tok.nextToken();
		String tuple2 = tok.nextToken();
		String tuple3 = tok.nextToken();
		String tuple4 = tok.nextToken();
		rev = new StringBuffer(tuple4).append(".").append(tuple3).append(".").append(tuple2).append(".").append(tuple1);
		return rev.toString();
	}
	
}
