package com.dorrizo.sil.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an implementation of LDAPUserAccessor, supporting the LDAPUser in cache. On each
 * {@link #getUser(String)} call, if the user is not found in cache, an actual LDAP search will be
 * performed.
 * <p>
 * The cache will be expired after a configurable period of time, N.B. the time is decided AFTER the
 * next access to the cache after that period of time - there is no thread that will check that.
 * 
 */
public class HardCachedLDAPUserAccessor implements LDAPUserAccessor {
   private static final Log LOG = LogFactory.getLog(HardCachedLDAPUserAccessor.class);

   private LDAPUserAccessor proxySubject;

   private long timeout;

   private Map<String, TimedLDAPUserEntry> cachedSearches;

   private List<LDAPUser> cachedUsers;

   private List<Integer> freeUserIndexes;

   private ReentrantReadWriteLock lock;

   private long lastCleanup;

   /**
    * Cache entry for one query. It stores an index into cachedUsers rather than the user, so
    * positions in that list must never shift.
    */
   class TimedLDAPUserEntry {
      /** When it was initialized. */
      private long timeStamp = System.currentTimeMillis();
      
      /** What its user index is. */
      private int userIndex;
      
      public TimedLDAPUserEntry(int userIndex) {
         this.userIndex = userIndex;
      }
      
      /**
       * Expired once more than tmout ms have passed since the last update. An entry exactly tmout
       * old is still valid.
       */
      public boolean isExpired(long tmout) {
         return (timeStamp + tmout - System.currentTimeMillis()) < 0;
      }
      
      public boolean isValid(long tmout) {
         return !isExpired(tmout);
      }
      
      public long getTimeStamp() {
         return timeStamp;
      }
      
      public int getUserIndex() {
         return userIndex;
      }
      
      public void updated() {
         timeStamp = System.currentTimeMillis();
      }
   }
   
   public HardCachedLDAPUserAccessor(LDAPUserAccessor proxySubject, long timeout) {
      this.proxySubject = proxySubject;
      this.timeout = timeout;
      this.cachedSearches = new HashMap<String,TimedLDAPUserEntry>();
      this.cachedUsers = new ArrayList<LDAPUser>();
      this.freeUserIndexes = new ArrayList<Integer>();
      this.lock = new ReentrantReadWriteLock();
      this.lastCleanup = System.currentTimeMillis();
   }

   @Override
   public LDAPUser getUser(String ldapQuery) throws NamingException, IOException {
      LDAPUser u = null; 

      try {
         // On a miss or an expiry the LDAP call runs while this read lock is held, so writers wait
         // for it but other readers carry on.
         lock.readLock().lock();
         TimedLDAPUserEntry entry = cachedSearches.get(ldapQuery);
         if (entry == null) {
            u = proxySubject.getUser(ldapQuery);
            try {
               // A read lock cannot be upgraded, so it is released first. Another thread may store
               // this query before the write lock is taken.
               lock.readLock().unlock();
               lock.writeLock().lock();
               // Recheck, another thread may have cached it meanwhile
               entry = cachedSearches.get(ldapQuery);
               if (entry == null) {
                  // A null result is cached as well, so a query with no match is not repeated
                  // until its entry expires.
                  if (freeUserIndexes.isEmpty()) {
                     cachedUsers.add(u);
                     entry = new TimedLDAPUserEntry(cachedUsers.size() - 1);
                  } else {
                     int index = freeUserIndexes.remove(freeUserIndexes.size() - 1);
                     cachedUsers.set(index, u);
                     entry = new TimedLDAPUserEntry(index);
                  }
                  cachedSearches.put(ldapQuery, entry);
               } else {
                  cachedUsers.set(entry.getUserIndex(), u);
                  entry.updated();
               }
            } finally {
               // The read lock is taken again before the write lock is released, so the outer
               // finally always has a read lock to release.
               lock.readLock().lock();
               lock.writeLock().unlock();
            }
         } else if (entry.isExpired(timeout)) {
            u = proxySubject.getUser(ldapQuery);
            try {
               lock.readLock().unlock();
               lock.writeLock().lock();
               // The entry keeps its slot while still mapped; only the user at that index and the
               // timestamp change.
               if (cachedSearches.get(ldapQuery) == entry) {
                  cachedUsers.set(entry.getUserIndex(), u);
                  entry.updated();
               }
            } finally {
               lock.readLock().lock();
               lock.writeLock().unlock();
            }
         } else {
            u = cachedUsers.get(entry.getUserIndex());
         }
         // Cleanup is checked on every call, cache hits included. No other thread triggers it.
         if (mustPerformCleanup()) {
            try {
               lock.readLock().unlock();
               lock.writeLock().lock();
               // Rechecked under the write lock so that only one waiting thread cleans up per
               // period.
               if (mustPerformCleanup()) {
                  performCleanup();
               }
            } finally {
               lock.readLock().lock();
               lock.writeLock().unlock();
            }
         }
      } finally {
         lock.readLock().unlock();
      }
      
      return u;
   }

   @Override
   public Collection<LDAPUser> getUsers(String ldapQuery) throws NamingException, IOException {
      // Cannot cache this way, not implemented
      return proxySubject.getUsers(ldapQuery);
   }

   @Override
   public LDAPUser getUser(String cn, String dn, String memberOf, String email, String objectClass)
         throws NamingException, IOException {
      return getUser(LDAPQueryUtils.createQuery(cn, dn, memberOf, email, objectClass));
   }

   /**
    * Removes expired query entries and frees their user slots for reuse. cachedUsers never shrinks, because removing from it would
    * shift the indexes that other entries hold.
    */
   private void performCleanup() {
      LOG.debug("Performing cleanup.");
      for (Iterator<Map.Entry<String, TimedLDAPUserEntry>> i = cachedSearches.entrySet().iterator(); i
            .hasNext(); ) {
         Map.Entry<String, TimedLDAPUserEntry> mentry = i.next();
         TimedLDAPUserEntry entry = mentry.getValue();
         if (entry.isExpired(timeout)) {
            // N.B. The slot is cleared and kept for reuse by a later entry.
            cachedUsers.set(entry.getUserIndex(), null);
            freeUserIndexes.add(entry.getUserIndex());
            i.remove();
         }
      }
      lastCleanup = System.currentTimeMillis();
   }

   private boolean mustPerformCleanup() {
      // Due once 1.5 timeouts have passed since the last cleanup. With the 900,000 ms timeout from
      // LDAPUserConfig that is 1,350,000 ms, or 22.5 minutes.
      return (lastCleanup + timeout * 3 / 2 - System.currentTimeMillis()) < 0;
   }
}
