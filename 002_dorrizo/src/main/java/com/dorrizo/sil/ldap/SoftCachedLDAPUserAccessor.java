package com.dorrizo.sil.ldap;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches the results of LDAP queries, but uses SoftReferences to allow the GC do its magic
 *
 */
public class SoftCachedLDAPUserAccessor implements LDAPUserAccessor {
	
	private static final Log LOG = LogFactory.getLog(SoftCachedLDAPUserAccessor.class); 

	/**
	 * Keyed by the full query string. A null result is stored as a SoftReference to null, so it
	 * reads as a miss and is fetched again next time.
	 */
	private Map<String, SoftReference<LDAPUser>> cachedSearches;
	private Map<String, Long> cachedSearchesTimes;
	private LDAPUserAccessor proxySubject;
	private long timeout;
	/**
	 * Time in milliseconds of the last cleanup. The same timeout sets both the cleanup interval
	 * and the maximum age of an entry.
	 */
	private long lastCleanup;
	
	private ReentrantReadWriteLock lock;
		
	public SoftCachedLDAPUserAccessor(LDAPUserAccessor proxySubject, long timeout) {
		this.proxySubject = proxySubject;
		this.timeout = timeout;
		cachedSearches = new HashMap<String, SoftReference<LDAPUser>>();
		cachedSearchesTimes = new HashMap<String, Long>();
		lock = new ReentrantReadWriteLock();
		lastCleanup = System.currentTimeMillis();
	}

	@Override
	public LDAPUser getUser(String ldapQuery) throws NamingException, IOException {
		
		LDAPUser u = null;
		
		try {
			
			// this is a read operation, we want to assure that we get something fresh ...
			lock.readLock().lock();
		
			SoftReference<LDAPUser> entry = cachedSearches.get(ldapQuery);
			
			// TODO: mght be wise to do something with timeouts when fetching from cache ?
			if (entry != null && entry.get() != null) {
				u = entry.get();
				
			} else {
				
				// fetch and store the result to the cache ... 
				u = proxySubject.getUser(ldapQuery);
			
				// ReentrantReadWriteLock cannot upgrade a read lock to a write lock. The read hold
				// must be released first, or writeLock().lock() would wait forever on this
				// thread's own read hold.
				try {
					lock.readLock().unlock();
					lock.writeLock().lock();
					
					cachedSearches.put(ldapQuery, new SoftReference<LDAPUser>(u));
					cachedSearchesTimes.put(ldapQuery, System.currentTimeMillis());
					
					if (LOG.isDebugEnabled())
						LOG.debug(String.format("Stored LDAP entry [%s] for key:%s", (u != null? u.getDN() : "-"), ldapQuery));
					
				} finally {
					// assure that we do have a readlock in place
					lock.readLock().lock();
					// Taking the read lock while holding the write lock is allowed. Releasing the
					// write lock last keeps exactly one read hold for the outer finally to
					// release.
					lock.writeLock().unlock();
				}			
			}
	
			// do some cleanup as well ... 
			if (mustPerformCleanup()) {
				try {
					lock.readLock().unlock();
					lock.writeLock().lock();
					
					// properly check whether we need to do the cleanup, this should not be
					// invoked VERY often anyway
					
					if (mustPerformCleanup()) {		
						LOG.debug("Performing cleanup.");
						performCleanup();
					}
					
				} finally {
					// assure that we do have a readlock in place
					lock.readLock().lock();
					lock.writeLock().unlock();
				}
			}
			
		}  finally {	
			lock.readLock().unlock();
		}
			
		return u;

	}
	
	@Override
	public Collection<LDAPUser> getUsers(String ldapQuery) throws NamingException, IOException {
		// Multi-user queries bypass the cache.
		return proxySubject.getUsers(ldapQuery);
	}

	@Override
	public LDAPUser getUser(String cn, String dn, String memberOf,
			String email, String objectClass) throws NamingException, IOException {
		
		// Goes through the query-string overload so these lookups share the cache.
		return getUser(LDAPQueryUtils.createQuery(cn, dn, memberOf, email, objectClass));
		

	}
	
	/**
	 * Caller must hold the write lock. Drops entries whose referent was collected and entries
	 * older than timeout, keeping both maps in step.
	 */
	private void performCleanup() {
			
		
		Iterator<Map.Entry<String, SoftReference<LDAPUser>>> i = cachedSearches.entrySet().iterator();
		while(i.hasNext()) {
			
			Map.Entry<String, SoftReference<LDAPUser>> mentry = i.next();
			SoftReference<LDAPUser> entry = mentry.getValue();
			if (entry.get() == null) {
				i.remove();
				cachedSearchesTimes.remove(mentry.getKey());
				
				if (LOG.isDebugEnabled())
					LOG.debug(String.format("Cleaned entry [m1] : %s", mentry.getKey()));
				
			} else {
				Long l = cachedSearchesTimes.get(mentry.getKey());
				// Entries with no recorded time are kept.
				if (l!=null && System.currentTimeMillis() - l > timeout) {
					i.remove();
					cachedSearchesTimes.remove(mentry.getKey());
					if (LOG.isDebugEnabled())
						LOG.debug(String.format("Cleaned entry [m2] : %s", mentry.getKey()));
				}

			}
		}
		
		lastCleanup = System.currentTimeMillis();

	}
	
	private boolean mustPerformCleanup() {
		// True once more than timeout ms have passed. For example, lastCleanup 1000 and timeout
		// 500 first give true at 1501.
		return ((lastCleanup+timeout) - System.currentTimeMillis() < 0);
	}


}
