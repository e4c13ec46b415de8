/*
 * Checks KeyedEntryTable as a fixed pool of CacheEntry objects taken from a free list into
 * numbered buckets, each new entry at the head of its bucket. removeUnused walks the entries, runs
 * the handler chosen by each key, and frees flagged entries with their fields reset for reuse.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The entry pool and the key dispatch it runs through GameScreen.computeFlags. */
class KeyedEntryTableTest {

    @Test
    void insertTakesEntriesFromTheFreeListUntilTheCapacityIsUsed() {
        // Two buckets and three entries: the fourth insert finds the free list empty and returns
        // null.
        KeyedEntryTable table = new KeyedEntryTable(null, 2, 3);
        CacheEntry a = table.insert(33, 0);
        CacheEntry b = table.insert(33, 1);
        CacheEntry c = table.insert(33, 0);
        assertNull(table.insert(33, 0));
        assertSame(c, table.getBucket(0));
        // c went into bucket 0 last, so it heads the bucket and links on to a.
        assertSame(a, c.next);
        assertSame(b, table.getBucket(1));
        assertFalse(table.hasBucket(2));
    }

    @Test
    void retainedEntriesAreFreedAndResetByTheNextRemoveUnused() {
        KeyedEntryTable table = new KeyedEntryTable(null, 1, 2);
        CacheEntry kept = table.insert(33, 0);
        CacheEntry retained = table.insert(33, 0);
        retained.poolFlags = 1;
        retained.posX = 40;
        // Only the entry whose poolFlags is 1 leaves bucket 0 on the next removeUnused; kept, at
        // 0, stays, and retain(null) must not throw.
        table.retain(retained);
        table.retain(kept);
        table.retain(null);
        assertEquals(0, kept.poolFlags);
        table.removeUnused();
        assertSame(kept, table.getBucket(0));
        assertNull(kept.next);
        CacheEntry reused = table.insert(33, 0);
        assertSame(retained, reused);
        assertEquals(0, reused.poolFlags);
        assertEquals(0, reused.posX);
        assertNull(table.insert(33, 0));
    }

    @Test
    void theKeySelectsTheHandlerAndAReturnedTwoFreesTheEntry() {
        GameScreen.collisionBoxes = new int[4][8];
        GameScreen.cameraX = 0;
        GameScreen.viewWidth = 176;
        KeyedEntryTable table = new KeyedEntryTable(null, 1, 2);
        CacheEntry idle = table.insert(33, 0);
        CacheEntry thrown = table.insert(42, 0);
        // Fixed point with 16 fraction bits: each pass adds velX, so posX goes 170, 174, 178. 178
        // lies past cameraX 0 plus viewWidth 176, the key 42 handler flags 2, and the third pass
        // frees the entry.
        thrown.xFixed = 170 << 16;
        thrown.velX = 4 << 16;
        table.removeUnused();
        assertEquals(174, thrown.posX);
        assertEquals(0, idle.posX);
        table.removeUnused();
        assertEquals(178, thrown.posX);
        assertEquals(2, thrown.poolFlags);
        table.removeUnused();
        assertSame(idle, table.getBucket(0));
        assertNull(idle.next);
    }
}
