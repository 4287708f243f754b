/*
 * Resolves a mail domain to IP address strings through JNDI's DNS provider, keeping results in the
 * shared DnsQueryCache. lookupMX reads MX records and orders them by preference. It then turns
 * each host name into addresses through lookupA, so a successful MX lookup also fills A entries in
 * the cache. Neither lookup throws: each reports through an IpLookuped holder, where dnsStatus
 * says whether ipList can be used and errorMsg otherwise carries the exception message. Cache keys
 * carry an A: or MX: prefix, so the two kinds of result for one domain never overwrite each other.
 */
package tabs.mailer4.smtp.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NameNotFoundException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class DnsQuery {
	private DirContext _ictx;

    private static final String IPADDRESS_PATTERN = 
    	"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
    	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
    	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
    	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";    
    
	private Pattern _pattern; 

	/**
	 * Result of one lookup. dnsStatus is true only when ipList came from the cache or from a query
	 * that finished. On failure, ipList is an empty or partly filled list and must not be used.
	 */
	public class IpLookuped {
		public boolean dnsStatus = false;
		public String errorMsg = "";
		public LinkedList<String> ipList = null;
	}

	public DnsQuery() {
		Hashtable <String, String> env = new Hashtable <String, String> ();
		env.put("java.naming.factory.initial",
				"com.sun.jndi.dns.DnsContextFactory");
		try {
			_ictx = new InitialDirContext(env);
		} catch (Exception e) {
		}

		_pattern = Pattern.compile(IPADDRESS_PATTERN);
	}
    public IpLookuped lookupA(String domain) {
    	IpLookuped ipLookuped = new IpLookuped();

		DnsQueryCache cache = DnsQueryCache.getInstance();
		String cacheKey = "A:" + domain;
		ipLookuped.ipList = cache.lookup(cacheKey);
		if(null != ipLookuped.ipList) {
			ipLookuped.dnsStatus = true;
			return ipLookuped;
		}
    	
		try {
			ipLookuped.ipList = new LinkedList<String>();
			Attributes attrs = _ictx.getAttributes(domain, new String[] {"A"});
			Attribute attr = attrs.get("A");
			for(int i = 0; i < attr.size(); i++) {
				String v = (String)attr.get(i);
				ipLookuped.ipList.add(v);
			}
			cache.add(cacheKey, ipLookuped.ipList);
			ipLookuped.dnsStatus = true;
			return ipLookuped;
		} catch (NameNotFoundException e) {
        	ipLookuped.errorMsg = e.getMessage();
			return ipLookuped;
		} catch (Exception e) {
			ipLookuped.errorMsg = e.getMessage();
			return ipLookuped;
		}
	}
    private class MxRecord {
    	private int		_preference = 0;
    	private String	_name = "";
    	
    	/**
    	 * Parses the text form of an MX value: preference, a space, then the host. For example,
    	 * "10 mx.example.com." gives preference 10 and name mx.example.com. A non-numeric
    	 * preference leaves the name empty, and lookupMX drops such a record.
    	 */
    	public MxRecord(String v) {
    		int i = v.indexOf(' ');
    		try {
    			_preference = Integer.parseInt(v.substring(0, i));
    			_name = v.substring(i + 1);
    		} catch (NumberFormatException e) {
			}
    	}
    	public String getName() {
    		return _name;
    	}
    }
    private Comparator<MxRecord> getMxRecordComparator() {
    	return new Comparator<MxRecord>() {
    		@Override
    		public int compare(MxRecord o1, MxRecord o2) {
    			return (o1._preference - o2._preference);
    		}
    	};
    }
	public IpLookuped lookupMX(String domain) {
		IpLookuped ipLookuped = new IpLookuped();

		DnsQueryCache cache = DnsQueryCache.getInstance();
		String cacheKey = "MX:" + domain;
		ipLookuped.ipList = cache.lookup(cacheKey);
		if(null != ipLookuped.ipList) {
			ipLookuped.dnsStatus = true;
			return ipLookuped;
		}

		try {
			ipLookuped.ipList = new LinkedList<String>();
			Attributes attrs = _ictx.getAttributes(domain, new String[] {"MX"});
			Attribute attr = attrs.get("MX");
			LinkedList<MxRecord> records = new LinkedList<MxRecord>();
			for(int i = 0; i < attr.size(); i++) {
				String v = (String)attr.get(i);
				MxRecord record = new MxRecord(v);
				// 不正なMXレコードは無視
				if(record.getName().length() > 0) {
					records.add(record);
				}
			}
			// Ascending preference puts the most preferred exchangers' addresses first. The sort
			// is stable, so equal preferences keep the order DNS returned them in.
			Collections.sort(records, getMxRecordComparator());

			for(MxRecord record : records) {
				// Names go through lookupA and its failures are skipped; when none is left, the
				// lookup fails and nothing is cached.
				if(isIpAddress(record.getName())) {
					ipLookuped.ipList.add(record.getName());
				}
				else {
					IpLookuped a = lookupA(record.getName());
					if(a.dnsStatus) {
						for(String ip : a.ipList) {
							ipLookuped.ipList.add(ip);
						}
					}
				}
			}
			if(ipLookuped.ipList.isEmpty()) {
				ipLookuped.errorMsg = "no mail exchanger has an address";
				return ipLookuped;
			}
			cache.add(cacheKey, ipLookuped.ipList);
			ipLookuped.dnsStatus = true;
			return ipLookuped;
		} catch (NameNotFoundException e) {
        	ipLookuped.errorMsg = e.getMessage();
			return ipLookuped;
		} catch (Exception e) {
			ipLookuped.errorMsg = e.getMessage();
			return ipLookuped;
		}
	}
	private boolean isIpAddress(String name) {
	    Matcher matcher = _pattern.matcher(name);
	    return matcher.matches();
	}
}
