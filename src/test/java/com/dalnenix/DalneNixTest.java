package com.dalnenix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The plug-in loaded from plugin.yml by the stand-in server, driven by console lines and ticks. */
class DalneNixTest {
    /**
     * The usage text is printed once for each stock line with no argument or an unknown one, which
     * is how the usage test counts two.
     */
    private static final String USAGE = "Usage: /stock <start|stop|reset|prices|threshold>";

    /**
     * The server and both helpers share this buffer; the first test reads it without a reset to
     * see the enable message.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Server server = new Server(new PrintStream(out, true, UTF_8));

    /**
     * Loads plugin.yml and enables the plug-in, then adds Alice, so every test has a player to
     * give to, drop for and look at.
     */
    @BeforeEach
    void enable() throws Exception {
        server.load();
        server.console("join Alice");
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Clearing first keeps earlier output, such as the enable message, out of the result.
        out.reset();
        for (String line : lines) server.console(line);
        return out.toString(UTF_8);
    }

    private String ticks(int count) {
        out.reset();
        for (int i = 0; i < count; i++) server.tick();
        return out.toString(UTF_8);
    }

    private static int count(String text, String part) {
        // The quoted pattern treats $ and other symbols literally, and the limit -1 keeps trailing
        // empty pieces, so "x$1y$1" split on "$1" gives three pieces and a count of two.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private void giveEveryMaterial() {
        // Gives two of every non-air material, so each has a price line in the look output whose
        // change after a flip can be found.
        for (Material m : Material.values()) if (!m.isAir()) server.console("give Alice " + m + " 2");
    }

    @Test
    void enableRegistersStockAndCreatesTheBar() {
        // This reads the buffer without run, so it still holds the line that load printed.
        assertTrue(out.toString(UTF_8).contains("Enabled DalneNix 1.0.0"));
        // No tick has run yet, so the bar still shows its starting title at full progress.
        assertTrue(run("stock start", "look Alice").contains("Alice's boss bar: Block Market — Not started (100%, YELLOW)"));
    }

    @Test
    void stockWithNoOrAnUnknownArgumentPrintsTheUsage() {
        assertEquals(2, count(run("stock", "stock foo"), USAGE));
    }

    @Test
    void startOpensTheMarketAndRunsBothTimers() {
        String opened = run("stock start");
        assertTrue(opened.contains("Thank you for watching"));
        assertTrue(opened.contains("BLOCK MARKET OPEN! Drop blocks to sell."));
        assertTrue(opened.contains("Goal: $1,000,000"));
        assertTrue(opened.contains("[Alice] title: 📈 BLOCK MARKET / Drop blocks to sell!"));
        assertTrue(opened.contains("[Alice] sound: UI_TOAST_CHALLENGE_COMPLETE"));
        // One tick is enough for both bars to show the countdown at 59s.
        ticks(1);
        String seen = run("look Alice");
        assertTrue(seen.contains("Alice's boss bar: Next price flip: 59s"));
        assertTrue(seen.contains("Alice's action bar: $0 ██████████ $1M"));
    }

    @Test
    void aSecondStartStopsTheFirstSoADropIsPaidOnce() {
        // The second start closes the first market, and the drop must still be paid only once.
        String sold = run("stock start", "stock start", "drop Alice DIRT");
        assertTrue(sold.contains("Block Market closed."));
        assertEquals(1, count(sold, "[Alice] title: +$50 / Dirt"));
    }

    @Test
    void aDropSellsWhileOpenAndLiesOnTheGroundWhileClosed() {
        String closed = run("drop Alice DIAMOND_ORE 2");
        assertTrue(closed.contains("Alice's DIAMOND_ORE x2 lies on the ground"));
        assertFalse(closed.contains("title"));
        run("stock start");
        String sold = run("drop Alice DIAMOND_ORE 2");
        // Two Diamond Ore at $30K each give +$60K, and a sold item prints no "lies on the ground"
        // line.
        assertTrue(sold.contains("[Alice] title: +$60K / Diamond Ore x2"));
        assertTrue(sold.contains("[Alice] sound: ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertFalse(sold.contains("lies on the ground"));
    }

    @Test
    void everySecondTheBarCountsDownAndItemsShowBalanceAndPrice() {
        // Twelve Diamond Ore sold at $30K make the $360K balance that the action bar shows below.
        run("give Alice DIRT 3", "give Alice DIAMOND_ORE", "stock start", "drop Alice DIAMOND_ORE 12");
        ticks(21);
        String seen = run("look Alice");
        // After 21 ticks the countdown reads 58s, and 58 / 60 rounds to 97%.
        assertTrue(seen.contains("Alice's boss bar: Next price flip: 58s (97%, GREEN)"));
        assertTrue(seen.contains("Alice's action bar: $360K ██████████ $1M"));
        assertTrue(seen.contains("Alice's DIRT x3: $50 each | $150 total (x3)"));
        // The line ends right after the each price: a single item gets no total part, unlike the
        // stack of three.
        assertTrue(seen.contains("Alice's DIAMOND_ORE x1: $30K each\n"));
    }

    @Test
    void theBarTurnsYellowAtThirtySecondsAndRedAtTen() {
        run("stock start");
        // 581 ticks leave 30s, and 30 / 60 is 50%. The next 400 ticks leave 10s, and 10 / 60
        // rounds to 17%, now red.
        ticks(1 + 20 * 29);
        assertTrue(run("look Alice").contains("Alice's boss bar: Next price flip: 30s (50%, YELLOW)"));
        ticks(20 * 20);
        assertTrue(run("look Alice").contains("Alice's boss bar: ⚠ PRICES FLIP IN 10s ⚠ (17%, RED)"));
    }

    @Test
    void afterSixtySecondsPricesFlipAndADropPaysTheNewPrice() {
        giveEveryMaterial();
        run("stock start");
        ticks(1);
        // This snapshot is taken after one tick, before any flip, so each price line can be
        // compared with the lines after the flip.
        List<String> before = run("look Alice").lines().toList();
        // With the first tick, these 1,180 ticks complete the 60 seconds, so the flip falls inside
        // this batch.
        String flip = ticks(20 * 59);
        int surges = count(flip, "blocks are SURGING!");
        int crashes = count(flip, "blocks CRASHED!");
        // The flip must print one to three surge lines and one to three crash lines. The flip text
        // is shown if the check fails.
        assertTrue(surges >= 1 && surges <= 3, flip);
        assertTrue(crashes >= 1 && crashes <= 3, flip);
        assertTrue(flip.contains("[Alice] title: 📈 MARKET FLIP!"));
        assertTrue(flip.contains("[Alice] sound: BLOCK_NOTE_BLOCK_BELL"));

        String changed = run("look Alice").lines()
                .filter(line -> line.contains(" each") && !before.contains(line)).findFirst().orElseThrow();
        // Captures the material and the total for its two items, which a drop of those same two
        // must pay.
        Matcher item = Pattern.compile("Alice's (\\w+) x2: .* \\| \\$(\\S+) total").matcher(changed);
        assertTrue(item.find(), changed);
        assertTrue(run("drop Alice " + item.group(1) + " 2").contains("[Alice] title: +$" + item.group(2) + " / "));
    }

    @Test
    void pricesListsTheTopTenToPlayersAndNothingToTheConsole() {
        String list = run("as Alice stock prices");
        assertTrue(list.contains("[Alice] === TOP 10 BLOCK PRICES ==="));
        assertEquals(10, count(list, "[Alice]   ─ "));
        assertTrue(list.contains("[Alice]   ─ Dragon Egg $500K"));
        assertTrue(list.contains("[Alice] Next flip: 60s"));
        // From the console the prices subcommand prints nothing at all.
        assertEquals("", run("stock prices"));
    }

    @Test
    void eachMilestoneIsAnnouncedOnceByWhoeverReachesItFirst() {
        run("join Bob", "stock start");
        // 25 × $30K = $750K passes every milestone up to $750K but not the $1,000,000 goal.
        String first = run("drop Alice DIAMOND_ORE 25");
        for (String amount : List.of("10K", "50K", "100K", "250K", "500K", "750K"))
            assertEquals(1, count(first, "★ Alice hit $" + amount + " on the block market!"));
        assertFalse(first.contains("MILLIONAIRE"));
        // Bob reaching the same $750K announces nothing, because Alice already reached each
        // milestone.
        assertFalse(run("drop Bob DIAMOND_ORE 25").contains(" hit $"));
    }

    @Test
    void reachingTheGoalWinsAndStopsTheMarket() {
        run("join Bob", "stock start");
        // 64 × $30K = $1.92M passes the goal in one drop.
        String won = run("drop Alice DIAMOND_ORE 64");
        assertTrue(won.contains("★★★ Alice IS A BLOCK MARKET MILLIONAIRE! ★★★"));
        assertTrue(won.contains("[Alice] title: 💰 MILLIONAIRE! / $1,000,000 from the block market!"));
        assertFalse(won.contains("[Bob] title: 💰"));
        assertTrue(won.contains("[Bob] sound: UI_TOAST_CHALLENGE_COMPLETE"));
        // Winning closes the market, so Bob's drop is not sold.
        assertTrue(run("drop Bob DIAMOND_ORE 64").contains("lies on the ground"));
    }

    @Test
    void stopClosesTheMarket() {
        run("stock start");
        assertTrue(run("stock stop").contains("Block Market closed."));
        assertTrue(run("drop Alice DIRT").contains("Alice's DIRT x1 lies on the ground"));
        ticks(20 * 60);
        // After stop, a full minute of ticks leaves the bar at 0% without a countdown.
        assertTrue(run("look Alice").contains("Alice's boss bar: Block Market — Stopped (0%"));
    }

    @Test
    void resetBringsBalancesPricesCountdownAndMilestonesBackToTheStart() {
        giveEveryMaterial();
        run("stock start");
        ticks(1);
        String atStart = run("look Alice");
        run("drop Alice DIAMOND_ORE");
        ticks(20 * 59);
        // The reset comes after a flip and after Alice's sale, and it must undo both.
        assertTrue(run("stock reset").contains("Market reset."));
        ticks(20);
        // Twenty ticks after the reset, the whole look output, prices and balance included, must
        // match the first snapshot.
        assertEquals(atStart, run("look Alice"));
        // The $10K announcement appears again, so the reset also clears reached milestones.
        assertTrue(run("drop Alice DIAMOND_ORE").contains("★ Alice hit $10K"));
    }

    @Test
    void thresholdShowsAndSetsTheGoal() {
        assertTrue(run("stock threshold").contains("Current threshold: $1,000,000"));
        assertTrue(run("stock threshold 500").contains("Threshold set to $500"));
        run("stock start");
        // Ten Dirt at $50 make $500, which reaches the new goal.
        assertTrue(run("drop Alice DIRT 10").contains("Alice IS A BLOCK MARKET MILLIONAIRE!"));
    }

    @Test
    void thresholdRefusesANonNumberAndZeroOrLess() {
        // The bare threshold line shows the goal left at $1,000,000 after both refusals.
        String refused = run("stock threshold abc", "stock threshold 0", "stock threshold");
        assertTrue(refused.contains("Invalid number: abc"));
        assertTrue(refused.contains("Threshold must be greater than 0."));
        assertTrue(refused.contains("Current threshold: $1,000,000"));
    }

    @Test
    void stopDisablesThePlugInAndItsMarketTimer() {
        run("stock start");
        // The stop line disables the plug-in and makes console return false.
        assertFalse(server.console("stop"));
        // A minute of ticks after disabling must not run the market timer.
        assertFalse(ticks(20 * 60).contains("MARKET FLIP"));
    }
}
