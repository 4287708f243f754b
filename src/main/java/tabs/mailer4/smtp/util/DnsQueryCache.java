/*
 * Process-wide map from lookup keys to address lists, created once when the class loads and
 * reached through getInstance. Entries expire lazily: lookup drops an entry older than the TTL
 * when it finds one, and nothing else removes entries. Both methods synchronize on the single
 * instance, so lookups on several threads can share it.
 */
package tabs.mailer4.smtp.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

public class DnsQueryCache {
	private static DnsQueryCache _instance = null;
	static {
		_instance = new DnsQueryCache();
	}
	public static DnsQueryCache getInstance() {
		return _instance;
	}
	private DnsQueryCache() {
		
	}

	/**
	 * 3,600,000 ms: an entry added at time t is returned until t + 3,599,999 ms and removed at the
	 * first lookup after that.
	 */
	private static final long TTL = 1000 * 60 * 60; // 1hour
	
	private class CacheItem {
		public LinkedList<String>	ipList = null;
		public long					createTime = 0;
	}
	private HashMap<String, CacheItem> _cache = 
			new HashMap<String, CacheItem>(2000);
	
	public synchronized LinkedList<String> lookup(String key) {
		LinkedList<String> retval = null;
		
		CacheItem item = _cache.get(key);
		if(null != item) {
			long now = Calendar.getInstance().getTimeInMillis();
			if((now - item.createTime) < TTL) {
				// 存在していて TTL 内ならキャッシュを返す
				retval = item.ipList;
			}
			else {
				// 存在していても TTL 外ならキャッシュ削除
				_cache.remove(key);
			}
		}
		
		return retval;
	}
	/**
	 * A second add for the same key replaces the entry and restarts its hour. The list is stored
	 * by reference, and lookup hands back that same object.
	 */
	public synchronized void add(String key, LinkedList<String> ipList) {
		CacheItem item = new CacheItem();
		item.ipList = ipList;
		item.createTime = Calendar.getInstance().getTimeInMillis();
		_cache.put(key, item);
	}
}
