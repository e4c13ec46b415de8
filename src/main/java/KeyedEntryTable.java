/**
 * Fixed pool of entries spread over singly linked bucket chains; entries move between the chains
 * and a free list and are never allocated after construction.
 */
public class KeyedEntryTable
{
	private GameScreen	owner		= null;

	private CacheEntry	freeList	= null;

	private CacheEntry[] buckets		= null;

	private int			bucketCount;

	private int			capacity;

	public KeyedEntryTable(GameScreen owner) {
		this.owner = owner;
		this.bucketCount = 6;
		this.capacity = 16;
		this.allocateEntries();
	}

	public KeyedEntryTable(GameScreen owner, int bucket, int capacity) {
		this.owner = owner;
		this.bucketCount = bucket;
		this.capacity = capacity;
		this.allocateEntries();
	}

	/**
	 * All capacity entries are created up front and pushed onto the free list, so insert fails
	 * with null instead of allocating.
	 */
	private void allocateEntries() {
		int i;

		this.buckets = new CacheEntry[this.bucketCount];
		for (i = 0; i < this.bucketCount; i++) {
			this.buckets[i] = null;
		}
		for (i = 0; i < this.capacity; i++) {
			CacheEntry entry = new CacheEntry();
			entry.next = this.freeList;
			this.freeList = entry;
		}
	}

	/**
	 * Every chained entry is reset and pushed back onto the free list; entries from later buckets
	 * end up at the front of the free list.
	 */
	public void clearAll() {
		int i;
		CacheEntry thisEntry, nextEntry;

		thisEntry = nextEntry = null;

		for (i = 0; i < this.bucketCount; i++) {
			thisEntry = buckets[i];
			while (thisEntry != null) {
				nextEntry = thisEntry;
				thisEntry = nextEntry.next;
				nextEntry.reset();
				nextEntry.next = this.freeList;
				this.freeList = nextEntry;
			}
			buckets[i] = null;
		}
	}

	/**
	 * Keeps the relative order of the surviving entries in each bucket, then ORs fresh flags from
	 * the owner into each survivor.
	 */
	public void removeUnused() {
		CacheEntry entry, next_entry;
		CacheEntry this_chain, end_chain, current_add;

		entry = next_entry = null;
		this_chain = end_chain = current_add = null;

		for (int i = 0; i < this.bucketCount; i++) {

			end_chain = null;
			this_chain = null;

			entry = this.buckets[i];
			while (entry != null) {
				next_entry = entry;
				entry = next_entry.next;

				// Entries without flag bit 2 stay in the bucket, the rest go back to the free list
				if ((next_entry.poolFlags & 2) == 0) {
					next_entry.next = null;
					if (end_chain != null) {
						end_chain.next = next_entry;
					} else {
						this_chain = next_entry;
					}
					end_chain = next_entry;
				} else {
					next_entry.reset();
					next_entry.next = this.freeList;
					this.freeList = next_entry;
				}
			}

			this.buckets[i] = this_chain;

			current_add = this.buckets[i];
			while (current_add != null) {
				current_add.poolFlags |= owner.computeFlags(current_add.key,
						current_add);
				current_add = current_add.next;
			}

		}

	}

	public void setEntryKey(int key, CacheEntry entry) {
		entry.key = key;
	}

	/**
	 * Only entries with flag bit 1 set are marked; 6 sets bits 2 and 4, so a retained entry is
	 * released by the next removeUnused.
	 */
	public void retain(CacheEntry entry) {
		if (entry == null || (entry.poolFlags & 1) == 0) {
			return;
		}

		entry.poolFlags |= 6;

	}

	/**
	 * Pushes onto the front of the chain, so the newest entry is the one getBucket returns first.
	 * bucket is not range checked here.
	 */
	public CacheEntry insert(int key, int bucket) {
		CacheEntry entry = null;

		if (this.freeList == null) {
			return null;
		}

		entry = this.freeList;
		this.freeList = entry.next;

		entry.bucket = bucket;
		entry.key = key;
		entry.next = this.buckets[bucket];
		this.buckets[bucket] = entry;

		return entry;
	}

	public CacheEntry getBucket(int bucket) {
		return this.buckets[bucket];
	}

	/**
	 * Negative bucket values are not rejected and would throw.
	 */
	public boolean hasBucket(int bucket) {
		if (bucket >= this.bucketCount) {
			return false;
		}
		return (this.buckets[bucket] != null);
	}
}
