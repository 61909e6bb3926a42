/*
 * Flags a message when any IPv4 address in its Received headers is listed under the SpamHaus SBL
 * DNS zone. It runs the same scan as SpamCopRule and changes only the queried suffix. It borrows
 * SpamCopRule's address pattern and reverseIPAddress, so a change to either one alters both rules.
 */
package com.fenvivik.webtop.filters;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import javax.mail.internet.MimeMessage;

import org.xbill.DNS.Lookup;

public class SpamHausRule extends UserRule 
implements FilterRule {
	
	private static final String SPAMHAUS_DNS = ".sbl.spamhaus.org";
	
	private String name = "SPAMHAUS_BLACKLIST";
	private String description = "has been routed through a server blacklisted by SpamHaus";
	private String actionText = "has been routed through a server blacklisted by SpamHaus";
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
		RE regexp = new RE(SpamCopRule.FIND_IP_REG_EXP);
		
		if (receivedHdr != null) {
			for (int i=0; i < receivedHdr.length; i++) {
				REMatch matches[] = regexp.getAllMatches(receivedHdr[i]);
				if (matches != null) {
					for (int j=0; j < matches.length; j++) {
						
						IP = matches[j].toString();
						
						// Don't process local host or 127.0.0 IPs
						if (!IP.startsWith("127.0.0")) {
							// Get the reverse IP address
							reverseIP = SpamCopRule.reverseIPAddress(IP);
							Lookup lookup = new org.xbill.DNS.Lookup(reverseIP + SPAMHAUS_DNS);
							lookup.run();
							// The first successful lookup ends the scan; unsuccessful lookups and
							// addresses starting with 127.0.0 are passed over.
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

	
}
