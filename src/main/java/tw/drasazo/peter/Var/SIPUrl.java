/*
 * Extracts the user and host from a SIP address, and builds To and From header texts for a device
 * from its IPTable entry.
 */
package tw.drasazo.peter.Var;

public class SIPUrl extends CommObj {
	private static final String sep1 = "sip:";
	private static final String sep2 = "@";
	private static final String sep3 = ">";
	public String to = null;
	public String from = null;
	public int line_id = -1;
	
	public SIPUrl(String tag) {
		int d1 = tag.indexOf(sep1);
		int d2 = tag.indexOf(sep2);
		int d3 = tag.indexOf(sep3);
		// Needs "sip:", then a nonempty user, then "@", then ">", and uses the first occurrence of
		// each. "<sip:101@pbx>" gives user "101" and ip "pbx"; any other layout sets nothing.
		if((d1 != -1) && (d2 > d1 + sep1.length()) && (d3 > d2)) {		 
			d1 += sep1.length();	
			user = tag.substring(d1, d2);
			ip = tag.substring(d2+ 1, d3);
			parse_user(user);
			}
		}
	
	public SIPUrl(IPTable d) {
		StringBuilder b = new StringBuilder();		
		b.append("<").append(sep1).append(d.user);
		b.append(sep2).append(d.ip).append(sep3);
		to = b.toString();
		// Each insert goes to index 0, so from reads as the quoted user, a space, and then the to
		// text.
		b.insert(0, "\" ");
		b.insert(0, d.user).
			insert(0,"\"");	
		from = b.toString();
		}
	
	public SIPUrl(IPTable d,int line_id) {
		to = new StringBuilder().append(line_id).append(",<").append(sep1).
		append(d.user).append(sep2).append(d.ip).append(sep3).toString();
		this.line_id = line_id;
		}	
	}
