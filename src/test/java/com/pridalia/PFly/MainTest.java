/*
 * Loads the plug-in compiled into target/classes into the stub server and drives it by typing
 * console lines as players, then compares everything printed to standard output. Each test starts
 * from a fresh server with three players: Op, an op with 100, Alex, allowed flight with 20, and
 * Zed, who has no balance and so no account. The stub prints balances, flight changes and player
 * messages, so the captured text records the plug-in's whole effect. start swaps System.out for
 * the buffer before the server is built and stop puts it back.
 */
package com.pridalia.PFly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Keeps the real standard output so stop can restore it after each test.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @Before
    public void start() throws Exception {
        // Redirected before the Server is constructed so that the output of the plug-in's onEnable
        // is captured, which enable() checks.
        System.setOut(new PrintStream(out, true));
        server = new Server(folder.getRoot(), new File("target/classes").toURI().toURL(), "Op:op:100", "Alex:fly:20", "Zed");
    }

    @After
    public void stop() {
        System.setOut(console);
    }

    /**
     * Clears the buffer first, so the result holds only what these lines and ticks print; at 20
     * ticks a second, run(0, ...) runs no tick and run(11) runs 220.
     */
    private String run(int seconds, String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.console(line);
        }
        for (int tick = 0; tick < 20 * seconds; tick++) {
            server.tick();
        }
        return out.toString();
    }

    @Test
    public void enable() {
        assertTrue(out.toString().contains("* Alex may not fly"));
    }

    @Test
    public void buy() throws Exception {
        // Buying 5 seconds at one unit a second takes Alex from 20 to 15.
        assertEquals("* Alex's balance: 15.0\n[Alex] Buying 5 seconds of flying for 5.0.\n[Alex] Type /pfly accept to fly.\n"
                + "[Alex] Type /pfly cancel for a refund.\n", run(0, "Alex /pfly 5"));
        // 17.0 is 20 minus 3, so the pending purchase of 5 must be refunded before the new one is
        // charged.
        assertTrue(run(0, "Alex /pfly 3").contains("balance: 17.0"));
        // 50 seconds cost 50, more than Alex's balance.
        assertEquals("[Alex] You need 50.0.\n", run(0, "Alex /pfly 50"));
        assertEquals("[Zed] You have no account.\n", run(0, "Zed /pfly 5"));
        assertTrue(run(0, "Alex /pfly accept", "Alex /pfly 1").endsWith("[Alex] You are already flying.\n"));
    }

    @Test
    public void accept() throws Exception {
        assertEquals("[Alex] No purchase pending.\n", run(0, "Alex /pfly accept"));
        run(0, "Alex /pfly 11");
        assertEquals("* Alex may fly\n[Alex] You may fly for 11 seconds.\n", run(0, "Alex /pfly accept"));
        // Over the 11 seconds, notices are expected only at 10 and at 3 seconds left.
        assertEquals("[Alex] 10 seconds of flying left.\n[Alex] 3 seconds of flying left!\n", run(11));
        // One more second passes the 11 bought and ends the flight.
        assertEquals("* Alex may not fly\n[Alex] Your flight has ended.\n", run(1));
    }

    @Test
    public void cancel() throws Exception {
        assertEquals("[Alex] No purchase pending.\n", run(0, "Alex /pfly cancel"));
        run(0, "Alex /pfly 5");
        // The refund of 5 puts the balance back at 20.
        assertEquals("[Alex] Canceled, money refunded.\n* Alex's balance: 20.0\n", run(0, "Alex /pfly cancel"));
        run(0, "Alex /pfly 5", "Alex /pfly accept");
        assertEquals("[Alex] No purchase pending.\n", run(0, "Alex /pfly cancel"));
    }

    @Test
    public void refresh() throws Exception {
        run(0, "Alex /pfly 5", "Alex /pfly accept");
        assertEquals("[Alex] You may not do that.\n", run(0, "Alex /pfly refresh"));
        // Op's refresh grounds Alex, so Alex's time query right after finds no flight.
        assertEquals("* Alex may not fly\n[Alex] You are not flying.\n", run(1, "Op /pfly refresh", "Alex /pfly time"));
    }

    @Test
    public void help() throws Exception {
        assertTrue(run(0, "Alex /pfly fly").startsWith("[Alex] Not a command.\n[Alex] /PFly [amount]:"));
        assertEquals("[Alex] This plugin is brought to you by ExampleDev\n", run(0, "Alex /pfly"));
    }

    @Test
    public void fall() throws Exception {
        String falls = "* Alex's fall damage cancelled\n* Alex's fall damage taken\n";
        // The same pair of fall results is expected both before any flight and after a one-second
        // flight has run out within two seconds of ticks.
        assertEquals(falls, run(0, "Alex fall", "Alex fall"));
        run(2, "Alex /pfly 1", "Alex /pfly accept");
        assertEquals(falls, run(0, "Alex fall", "Alex fall"));
    }

    @Test
    public void quit() throws Exception {
        run(1, "Alex /pfly 5", "Alex /pfly accept", "Alex quit");
        // Once Alex has quit, the remaining seconds of the flight produce no output.
        assertEquals("", run(10));
    }

    @Test
    public void give() throws Exception {
        assertEquals("* Alex may fly\n[Op] You gave Alex 5 seconds of flying.\n[Alex] 5 seconds of flying left.\n", run(0, "Op /pfly Alex 5"));
        // Six seconds of ticks outlast the 5 given.
        assertEquals("[Op] You are not flying.\n[Alex] 3 seconds of flying left!\n* Alex may not fly\n[Alex] Your flight has ended.\n",
                run(6, "Op /pfly time"));
        assertEquals("[Alex] You may not do that.\n[Op] Say how many seconds.\n[Op] Say how many seconds.\n",
                run(0, "Alex /pfly Op 5", "Op /pfly Zed", "Op /pfly Zed x"));
        // A give from the console is expected to fail, so the stub server prints the command's
        // usage under [console].
        assertTrue(run(0, "console /pfly Alex 5").startsWith("[console] /pfly"));
    }

    @Test
    public void time() throws Exception {
        assertTrue(run(0, "Alex /pfly 5", "Alex /pfly accept", "Alex /pfly time").endsWith("[Alex] 5 seconds of flying left.\n"));
    }
}
