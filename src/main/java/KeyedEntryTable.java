/**
 * Keyed cache built on a fixed pool of CacheEntry objects: the constructor allocates every entry
 * up front onto a free list (16 entries over 6 buckets by default), and nothing grows it, so
 * insert returns null once the pool is exhausted. Insert pops a free entry, stamps it with key and
 * bucket, and pushes it at the head of that bucket's chain. clearAll resets every chained entry
 * and returns it to the free list. removeUnused resets and frees entries carrying flag bit 2,
 * keeps the rest in their original order, then ORs the owner's computeFlags result into each
 * survivor. retain sets bits 2 and 4 only on entries that already have bit 1.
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

	public KeyedEntryTable(GameScreen owner, int bucketCount, int capacity) {
		this.owner = owner;
		this.bucketCount = bucketCount;
		this.capacity = capacity;
		this.allocateEntries();
	}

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

	public void clearAll() {
		int i;
		CacheEntry following, entry;

		following = entry = null;

		for (i = 0; i < this.bucketCount; i++) {
			following = buckets[i];
			while (following != null) {
				entry = following;
				following = entry.next;
				entry.reset();
				entry.next = this.freeList;
				this.freeList = entry;
			}
			buckets[i] = null;
		}
	}

	public void removeUnused() {
		CacheEntry following, current;
		CacheEntry this_chain, end_chain, current_add;

		following = current = null;
		this_chain = end_chain = current_add = null;

		for (int i = 0; i < this.bucketCount; i++) {

			end_chain = null;
			this_chain = null;

			following = this.buckets[i];
			while (following != null) {
				current = following;
				following = current.next;

				// Entries without flag bit 2 stay in the bucket, the rest go back to the free list
				if ((current.poolFlags & 2) == 0) {
					current.next = null;
					if (end_chain != null) {
						end_chain.next = current;
					} else {
						this_chain = current;
					}
					end_chain = current;
				} else {
					current.reset();
					current.next = this.freeList;
					this.freeList = current;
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

	public void retain(CacheEntry entry) {
		if (entry == null || (entry.poolFlags & 1) == 0) {
			return;
		}

		entry.poolFlags |= 6;

	}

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

	public boolean hasBucket(int bucket) {
		if (bucket >= this.bucketCount) {
			return false;
		}
		return (this.buckets[bucket] != null);
	}
}
