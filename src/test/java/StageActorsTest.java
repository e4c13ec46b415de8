import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The rules of play for where stage actors go: an enemy dropped in falls, a thrown knife and a thrown player keep their lane. */
class StageActorsTest {

    /** The first enemy (bucket 2) that matches, waiting up to 3 s for it to be spawned. */
    private static Object enemy(java.util.function.Predicate<Object> match) {
        assertTrue(within(3000, () -> Emu.actors(2).stream().anyMatch(match)), "not spawned");
        return Emu.actors(2).stream().filter(match).findFirst().get();
    }

    private static boolean within(long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Emu.frames(1);
        }
        return true;
    }

    /** The first row of the running stage's event table that spawns an enemy and matches. */
    private static int eventRow(java.util.function.Predicate<int[]> match) {
        int[][] events = (int[][]) Emu.get("eventTable");
        int row = 0;
        while (events[row][0] < 0 || events[row][1] < 0 || !match.test(events[row])) row++;
        return row;
    }

    @Test
    void anEnemyDroppedFromAboveFallsOntoTheFloorWhereItEntered() {
        // stage 2 opens with an enemy dropped from 200 px up (event flag 16): continue a save of it
        Emu.startWithSave(103, 1, 1, 1, 1, 1, 1, 0, 2, 2, 10000, 7000, 5000, 3000, 1000, 0, 0);
        Emu.waitScreen(87);
        Emu.press(-5);
        Emu.waitScreen(76);
        Emu.press(-5);
        Emu.waitScreen(83);
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitScreen(64);
        Emu.skipIntro();
        int x = ((int[][]) Emu.get("eventTable"))[eventRow(e -> (e[4] & 16) != 0)][2];
        Object enemy = enemy(a -> true);
        int floor = (Integer) Emu.get("groundY");
        boolean landed = within(5000, () -> Emu.num(enemy, "posY") == floor && Emu.num(enemy, "key") != 9);
        assertTrue(landed, "in the air at x " + Emu.num(enemy, "posX") + ", y " + Emu.num(enemy, "posY"));
        assertEquals(x, Emu.num(enemy, "posX"), 30);
        assertEquals("", Emu.whoopsies());
    }

    /** Stage 1's first enemy holding a knife (weapon kind 0); the player 110 px to the right, where she faces when spawned. */
    private static Object knifeHolder() {
        Emu.start();
        Emu.newGame(0);
        int[][] spawns = (int[][]) Emu.get("spawnTable");
        Emu.skipTo(eventRow(e -> spawns[e[1]][2] == 0), -110);
        return enemy(a -> Emu.of(a, "held") != null);
    }

    @Test
    void aKnifeThrownByAnEnemyFliesAlongHerLaneAndHitsThePlayerNotHer() {
        Object thrower = knifeHolder();
        Object player = Emu.get("playerSprite");
        int health = Emu.num(thrower, "health");
        assertTrue(within(10000, () -> knife() != null), "no knife thrown");
        Object knife = knife();
        assertEquals(Emu.num(thrower, "posZ"), Emu.num(knife, "posZ"), 5, "the knife's lane");
        assertTrue(within(3000, () -> Emu.of(player, "lastHitBy") == knife), "the knife never reached the player");
        assertTrue(Emu.num(player, "health") < 50);
        assertEquals(health, Emu.num(thrower, "health"), "the thrower hit by her own knife");
        assertEquals("", Emu.whoopsies());
    }

    private static String state(Object a) {
        return String.format("key %d action %d x %d y %d z %d facing %d flags %x input %x", Emu.num(a, "key"), Emu.num(a, "action"),
                Emu.num(a, "posX"), Emu.num(a, "posY"), Emu.num(a, "posZ"), Emu.num(a, "facing"), Emu.num(a, "flags"), Emu.num(a, "input"));
    }

    private static Object knife() {
        return Emu.actors(4).stream().filter(a -> Emu.num(a, "key") == 42).findFirst().orElse(null);
    }

    @Test
    void anEnemyGrabbingAndThrowingThePlayerKeepsHimInTheirLane() {
        Emu.start();
        Emu.newGame(0);
        Emu.skipTo(eventRow(e -> (e[4] & 4) != 0), -20);         // 20 px right of stage 1's boss (type 2)
        Object player = Emu.get("playerSprite");
        Object enemy = enemy(a -> (Emu.num(a, "stateFlags") & 16) != 0);
        BooleanSupplier thrown = () -> Emu.num(player, "key") == 17;
        Emu.serially(() -> {         // its steering stops (0x20); it grabs now and then, the test picks when
            Emu.put(enemy, "stateFlags", Emu.num(enemy, "stateFlags") | 0x20);
            Emu.put(enemy, "input", 0);
        });
        assertTrue(within(5000, () -> {                          // both idle, the player 8..20 px in front
            int dx = Emu.num(player, "posX") - Emu.num(enemy, "posX");
            Emu.hold(dx <= 8 ? '5' : dx > 20 ? '4' : 0);
            return thrown.getAsBoolean() || dx > 8 && dx <= 20 && Emu.num(player, "key") == 1
                    && Emu.num(enemy, "key") == 1 && (Emu.num(player, "flags") & 0x880) == 0;
        }), () -> "not both idle: " + state(player) + " / " + state(enemy));
        Emu.hold(0);
        if (!thrown.getAsBoolean()) Emu.serially(() -> Emu.put(enemy, "input", 0x40));   // grab
        assertTrue(within(5000, thrown), () -> "never thrown: " + state(player) + " / " + state(enemy));
        assertEquals(Emu.num(enemy, "posZ"), Emu.num(player, "posZ"), 1, "the thrown player's lane");
        assertEquals("", Emu.whoopsies());
    }

    @Test
    void walkingWithAWeaponIntoADazedEnemyLeavesHerWhereSheStands() {
        Object enemy = knifeHolder();
        Object player = Emu.get("playerSprite");
        int[] at = new int[2];
        Emu.serially(() -> {         // he takes her knife; she stands dazed (13) 18 px in front of him, facing him, 3 px off his lane
            Object knife = Emu.of(enemy, "held");
            Emu.put(enemy, "held", null);
            Emu.put(player, "held", knife);
            Emu.put(player, "holdType", Emu.num(knife, "holdType"));
            Emu.put(player, "facing", 0);
            at[0] = Emu.num(player, "posX") + 18;
            at[1] = Emu.num(player, "posZ") + 3;
            Emu.put(enemy, "posX", at[0]);
            Emu.put(enemy, "xFixed", at[0] << 16);
            Emu.put(enemy, "posZ", at[1]);
            Emu.put(enemy, "zFixed", at[1] << 16);
            Emu.put(enemy, "facing", 1);
            Emu.put(enemy, "velX", 0);
            Emu.put(enemy, "key", 13);
            Emu.put(enemy, "action", 12);
            Emu.put(enemy, "scriptPos", 0);
        });
        Emu.hold('5');               // he walks on; a grab needs empty hands
        Emu.frames(10);
        Emu.hold(0);
        assertEquals(at[0], Emu.num(enemy, "posX"), () -> state(player) + " / " + state(enemy));
        assertEquals(at[1], Emu.num(enemy, "posZ"));
        assertNull(Emu.of(player, "attached"));
        assertEquals("", Emu.whoopsies());
    }
}
