package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache which stores byte arrays in memory for quick retrieval.
 * If the cache is full, the oldest entries will be thrown out.
 */
public final class ResourceCache
{
	/**
	 * Keys are referer strings; values are CacheEntry objects.
	 */
	public Hashtable entries;
	public int oldestAge;
	/**
	 * Capacity counts outer array length, that is chunks, not bytes.
	 */
	public int remainingCapacity;
	public static int initialCapacity = 64;
	/**
	 * This limit is applied per cache instance when it is constructed.
	 */
	public static int maxCapacity = 1024 * 384;

	/**
	 * creates a new ResourceCache
	 */
	public ResourceCache()
	{
		entries = new Hashtable(initialCapacity);
		oldestAge = 0;
		remainingCapacity = maxCapacity;
	}

	/*
	 * Checks the cache for a entry with a key that matches the referer associated
	 * with the HttpRequest object
	 * 
	 * @param request the HttpRequest identifying the resource being looked for
	 * 
	 * @return true if the resource exists cache, or false otherwise
	 */
	public final boolean isCached(HttpRequest request)
	{
		// A request with a null referer is never cached.
		if (request.referer != null)
		{
			System.out.println("search: " + request.referer);
			if (!entries.containsKey(request.referer))
			{
				System.out.println("URL not found in cache");
				return false;
			}

			System.out.println("***Found in cache");
			return true;
		}
		return false;
	}

	/**
	 * Stores a result to the cache
	 * 
	 * @param request
	 *            the HttpRequest the result was associated with
	 * @param results
	 *            the Bytearray to store in the cache
	 */
	public final void store(HttpRequest request, byte[][] results)
	{
		if (request.referer != null)
		{
			if (entries.containsKey(request.referer))
			{
				// A replaced entry is removed first, so its capacity is returned before the space
				// check.
				removeEntry(request.referer);
			}

			// Space is counted in chunks. evictOldest may remove nothing and only lower oldestAge;
			// it takes more passes once that reaches 0. If the cache is empty while the result is
			// still too large, this loop never exits.
			while ((remainingCapacity - results.length) < 0)
			{
				evictOldest();
			}

			if (!entries.containsKey(request.referer))
			{
				putEntry(request.referer, results);
			}
			else
			{
				System.out.println("data already exists in cache when it shouldn't");
			}
		}
	}

	/**
	 * Retrieves the result of a previous HttpRequest from the cache
	 * 
	 * @param request
	 *            the HttpRequest use to look up the result matches its referer
	 * @return the ByteArray stored in the cache with a referer that matches the
	 *         HttpRequest's referer
	 */
	public final byte[][] fetch(HttpRequest request)
	{
		if (request.referer != null)
		{
			// A hit makes the entry one step younger, which helps it survive eviction.
			touch(request.referer);
			printStats();
			// getData throws if the referer is not cached.
			return getData(request.referer);
		}
		return null;
	}

	private void putEntry(final String url, final byte[][] data)
	{
		// Every insert ages all existing entries, so older entries end up with a larger age.
		ageEntries();

		// A plain entry: inside an anonymous subclass, "data" would name the entry's own field.
		CacheEntry ce = new CacheEntry();
		ce.data = data;

		// add the entry
		entries.put(url, ce);
		remainingCapacity -= data.length;
	}

	private void removeEntry(String url)
	{
		CacheEntry ce = (CacheEntry) entries.get(url);
		if (ce != null)
			remainingCapacity += ce.data.length;

		// remove the entry
		entries.remove(url);
	}

	private byte[][] getData(String url)
	{
		CacheEntry ce = (CacheEntry) entries.get(url);
		return ce.data;
	}

	private void touch(String url)
	{
		CacheEntry ce = (CacheEntry) entries.get(url);

		if (ce == null)
			return;
		if (ce.age > 0)
			ce.age--;
	}

	/**
	 * This also raises oldestAge to the highest age seen. That value can be stale after removals.
	 */
	private void ageEntries()
	{
		Enumeration e = entries.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			CacheEntry ce = (CacheEntry) entries.get(key);
			if (ce != null)
			{
				ce.age++;
				if (ce.age > oldestAge)
					oldestAge = ce.age;
			}
			else
			{
				System.out.println("during demote cache objects, found element in cache that doesn't exist");
			}
		}
	}

	/**
	 * Removes one entry whose age equals oldestAge. If no entry matches, it lowers oldestAge by
	 * one so a later call can match a younger entry.
	 */
	private void evictOldest()
	{
		Enumeration e = entries.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			CacheEntry ce = (CacheEntry) entries.get(key);
			if (ce != null)
			{
				if (ce.age == oldestAge)
				{
					removeEntry(key);
					return;
				}
			}
			else
			{
				System.out.println("during demote cache objects, found element in cache that doesn't exist");
			}
		}
		if (oldestAge > 0)
			oldestAge--;
	}

	private void printStats()
	{
		System.out.println("Cache Entries: " + entries.size());
		System.out.println("Cache Capacity Remaining: " + remainingCapacity);
		System.out.println("Cache Oldest Entry: " + oldestAge);
	}

	/**
	 * The age counts how many inserts happened since this entry was stored, minus any hits.
	 */
	private static class CacheEntry
	{
		public int age;
		public byte[][] data;
	}
}
