package aster.amo.veilmon

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.Reader
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.impl.launch.StandInLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Drives the stand-in server as a user does: console lines in, printed lines out. */
class VeilmonTest {
    private val configFile = Path.of("config", "veilmon.json")

    /** Alice at the origin facing +X and a two-block wall; pikachu summoned at 6.5 64 0.5 stands behind it. */
    private val behindWall = arrayOf("join alice 0.5 64 0.5 -90 0", "setblock 3 64 0", "setblock 3 65 0")

    /** Writes the config (none: no file), then runs the lines; a `config JSON` line rewrites the file mid-session. */
    private fun run(config: String?, vararg lines: String): List<String> {
        // The folder may not exist before the first run, and writing the file would fail without
        // it.
        Files.createDirectories(configFile.parent)
        // Null deletes the file so the mod starts with no config; any string, even one that is not
        // JSON, is written as it is.
        if (config == null) Files.deleteIfExists(configFile) else Files.writeString(configFile, config)
        // One queue per run, drained by the reader below as the server asks for console lines.
        val pending = ArrayDeque(lines.toList())
        // Only readLine is overridden, so the server is expected to read its console line by line.
        val input = object : BufferedReader(Reader.nullReader()) {
            override fun readLine(): String? {
                var line = pending.removeFirstOrNull()
                // Config lines are consumed here and never reach the server: the file is rewritten
                // between the lines before and after, so a following veilmon reload reads the new
                // text. Several config lines in a row leave only the last one in the file.
                while (line != null && line.startsWith("config ")) {
                    Files.writeString(configFile, line.removePrefix("config "))
                    line = pending.removeFirstOrNull()
                }
                // Once the queue is empty this is null, which is end of stream for a
                // BufferedReader.
                return line
            }
        }
        val out = ByteArrayOutputStream()
        // Returns once the server has used up the input; each call builds a fresh class loader and
        // server, so only the config file carries over between runs.
        StandInLauncher.run(input, PrintStream(out, true))
        // Blank lines, including the one after the final newline, are dropped.
        return out.toString().lines().filter { it.isNotEmpty() }
    }

    /**
     * Read again on every call, so it reflects what the latest run wrote back.
     */
    private fun savedConfig(): JsonObject = JsonParser.parseString(Files.readString(configFile)).asJsonObject

    /** Each line cut to what tells it apart: a packet's kind, entity and species, or the tracked states. */
    private fun brief(out: List<String>) = out.map { it.substringBefore(" aspects").replace(Regex(".*trackedStates="), "states=") }

    /** The species of each spawn that reaches alice. */
    private fun speciesSeen(out: List<String>) =
        out.filter { it.startsWith("alice <- bundle") }.map { Regex("species=(\\S+)").find(it)!!.groupValues[1] }

    @Test
    fun `start creates the default config and the commands answer`() {
        // With no file the defaults apply: 2-tick interval, 96-block range, and no tracked state
        // because no Pokemon exists yet.
        assertEquals(listOf("[console] Veilmon enabled=true, interval=2t, range=96.0b, trackedStates=0"), run(null, "veilmon status"))
        // The file is created from the defaults, whose dummy species is eevee.
        assertEquals("cobblemon:eevee", savedConfig()["dummySpecies"].asString)
        assertEquals(2, savedConfig()["checkIntervalTicks"].asInt)
    }

    @Test
    fun `config is clamped, normalized and written back`() {
        // Every figure is out of range and every check flag is off. A run with no console lines
        // only starts the server, which loads the config and writes it back.
        run(
            """{"checkIntervalTicks": 0, "trackingRangeBlocks": 1000, "closeRevealDistanceBlocks": -3, "hiddenLevel": 0,
               "hiddenScaleModifier": 0, "thirdPersonCameraDistanceBlocks": 20, "thirdPersonCheckRangeBlocks": 900,
               "dummySpecies": "pikachu", "fallbackDummySpecies": " ", "checkEntityCenter": false, "checkEntityEyes": false,
               "checkThirdPersonBackCamera": false, "checkThirdPersonFrontCamera": false}""",
        )
        val saved = savedConfig()
        // Each out-of-range figure is pulled to its nearest bound: 0 ticks to 1, 1000 blocks to
        // 512, -3 to 0, level 0 to 1, scale 0 to 0.01, camera distance 20 to 8, check range 900 to
        // 512.
        assertEquals(1, saved["checkIntervalTicks"].asInt)
        assertEquals(512.0, saved["trackingRangeBlocks"].asDouble)
        assertEquals(0.0, saved["closeRevealDistanceBlocks"].asDouble)
        assertEquals(1, saved["hiddenLevel"].asInt)
        assertEquals(0.01f, saved["hiddenScaleModifier"].asFloat)
        assertEquals(8.0, saved["thirdPersonCameraDistanceBlocks"].asDouble)
        assertEquals(512.0, saved["thirdPersonCheckRangeBlocks"].asDouble)
        // A bare species name gains the cobblemon namespace, and a blank fallback is replaced by
        // magikarp.
        assertEquals("cobblemon:pikachu", saved["dummySpecies"].asString)
        assertEquals("cobblemon:magikarp", saved["fallbackDummySpecies"].asString)
        // With all four checks off, the centre check and the back camera are turned back on; the
        // eye and front-camera flags are not asserted.
        assertTrue(saved["checkEntityCenter"].asBoolean)
        assertTrue(saved["checkThirdPersonBackCamera"].asBoolean)
        // A second run: the third-person check range of 60 exceeds the tracking range of 40 and is
        // cut down to it.
        run("""{"trackingRangeBlocks": 40, "thirdPersonCheckRangeBlocks": 60}""")
        assertEquals(40.0, savedConfig()["thirdPersonCheckRangeBlocks"].asDouble)
    }

    @Test
    fun `a config that is not JSON leaves the defaults in force and the file as written, and an empty one the defaults`() {
        // System.err is swapped to capture the mod's warning and restored in finally, so a failure
        // inside run does not leave later tests writing into this buffer.
        val err = ByteArrayOutputStream()
        val systemErr = System.err
        System.setErr(PrintStream(err, true))
        val out = try {
            // A truncated object: the mod warns and keeps the defaults, and a reload of the same
            // file still reports success.
            run("""{"checkIntervalTicks": 7,""", "veilmon status", "veilmon reload")
        } finally {
            System.setErr(systemErr)
        }
        assertTrue(err.toString().contains("Failed to read config/veilmon.json, using defaults"), err.toString())
        assertEquals(listOf("[console] Veilmon enabled=true, interval=2t, range=96.0b, trackedStates=0", "[console] Veilmon config reloaded."), out)
        // The unreadable file is left as written and is not overwritten with defaults.
        assertEquals("""{"checkIntervalTicks": 7,""", Files.readString(configFile))
        // An empty file also gives the defaults; its warning is not checked.
        assertEquals(listOf("[console] Veilmon enabled=true, interval=2t, range=96.0b, trackedStates=0"), run("", "veilmon status"))
    }

    @Test
    fun `status reports the config's figures and the tracked states`() {
        // The range of 40 comes from the config. Both pikachu, hidden behind the wall, and eevee,
        // in plain view, count as tracked states for alice.
        val out = run("""{"checkIntervalTicks": 5, "trackingRangeBlocks": 40}""", *behindWall, "summon pikachu 6.5 64 0.5", "summon eevee 0.5 64 6.5", "veilmon status")
        assertEquals("[console] Veilmon enabled=true, interval=5t, range=40.0b, trackedStates=2", out.last())
    }

    @Test
    fun `a player without level 2 is refused both subcommands`() {
        // drop(1) removes bob's join line. A player without the required level gets the same error
        // as for an unknown command.
        assertEquals(
            listOf("error: Unknown or incomplete command: veilmon status", "error: Unknown or incomplete command: veilmon reload"),
            run(null, "join bob 0 64 0", "as bob veilmon status", "as bob veilmon reload").drop(1),
        )
    }

    @Test
    fun `reload applies a changed file, and once disabled sends real identities and rewrites nothing`() {
        // The config lines rewrite the file between commands. tick 4 shows that, once the mod is
        // disabled, ticks send nothing more.
        val out = run(
            null, *behindWall, "summon pikachu 6.5 64 0.5",
            "config {\"dummySpecies\": \"bulbasaur\"}", "veilmon reload",
            "config {\"enabled\": false}", "veilmon reload", "tick 4", "summon squirtle 6.5 64 0.5",
        )
        // Reload sends the changed hidden identity to alice at once, before its own message.
        // Disabling sends the real species back, and the later squirtle behind the same wall
        // reaches her unaltered.
        assertEquals(
            listOf(
                "alice joined as #1", "summoned cobblemon:pikachu as #2", "alice <- bundle[spawn #2 species=cobblemon:eevee",
                "alice <- data #2 species=cobblemon:bulbasaur", "[console] Veilmon config reloaded.",
                "alice <- data #2 species=cobblemon:pikachu", "[console] Veilmon config reloaded.",
                "summoned cobblemon:squirtle as #3", "alice <- bundle[spawn #3 species=cobblemon:squirtle",
            ),
            brief(out),
        )
    }

    @Test
    fun `sync sends on first sight and on a flip, also after a data update without identity, only on interval ticks, and forgets a player who leaves`() {
        // With an interval of 3, checks fall on ticks 3, 6, 9 and 12 counted from the start; the
        // ticks in between send nothing.
        val out = run(
            """{"checkIntervalTicks": 3}""",
            "join alice 0.5 64 0.5 -90 0", "summon pikachu 200.5 64 0.5", "tick 2", "veilmon status", "tick 1", "veilmon status",
            "tp alice 196.5 64 0.5 -90 0", "pose 2 SLEEP", "tick 2", "tick 1", "tick 3",
            "setblock 198 64 0", "setblock 198 65 0", "tick 3", "veilmon status", "leave alice", "tick 3", "veilmon status",
        )
        // The spawn 200 blocks away is hidden, and the first check drops the count to 0. After the
        // tp, the pose update passes through without identity, and only the check on tick 6 sends
        // the real species. The walls then flip it back, and leaving clears alice's state.
        assertEquals(
            listOf(
                "alice joined as #1", "summoned cobblemon:pikachu as #2", "alice <- bundle[spawn #2 species=cobblemon:eevee",
                "states=1", "states=0", "alice <- data #2 pose=SLEEP", "alice <- data #2 species=cobblemon:pikachu", "alice <- data #2 species=cobblemon:eevee",
                "states=1", "states=0",
            ),
            brief(out),
        )
    }

    @Test
    fun `the spawn bundle reaches a player who cannot see with the hidden identity and one who can untouched`() {
        // Summon arguments after the position are owner (- for none), nickname and mark. Bob
        // stands 4 blocks from pikachu, facing it, and joins as #2, so pikachu is #3.
        val out = run(null, *behindWall, "join bob 6.5 64 4.5 180 0", "summon pikachu 6.5 64 0.5 - Sparky star")
        // Alice gets the hidden identity in both the spawn and its data: level 1, label hidden,
        // the species name as nickname and no mark. Bob gets the real values untouched.
        assertEquals(
            listOf(
                "alice <- bundle[spawn #3 species=cobblemon:eevee aspects=[] level=1 hideLabel=true scale=1.0 nickname=Pikachu | " +
                    "data #3 species=cobblemon:eevee aspects=[] level=1 hideLabel=true scale=1.0 nickname=Pikachu nicknameVisible=true mark=]",
                "bob <- bundle[spawn #3 species=cobblemon:pikachu aspects=[] level=5 hideLabel=false scale=1.0 nickname=Sparky | " +
                    "data #3 species=cobblemon:pikachu aspects=[] level=5 hideLabel=false scale=1.0 nickname=Sparky nicknameVisible=true mark=star]",
            ),
            out.filter { " <- " in it },
        )
    }

    @Test
    fun `owners and close viewers see through, and beyond the tracking range nothing is seen`() {
        // An owned pikachu behind the wall shows its real species. An unowned one 100 blocks away,
        // past the 96-block range, shows the dummy.
        assertEquals(
            listOf("cobblemon:pikachu", "cobblemon:eevee"),
            speciesSeen(run(null, *behindWall, "summon pikachu 6.5 64 0.5 alice", "summon pikachu 0.5 64 100.5")),
        )
        // With owner reveal off, the owned one is hidden like any other.
        assertEquals(listOf("cobblemon:eevee"), speciesSeen(run("""{"revealOwnedPokemon": false}""", *behindWall, "summon pikachu 6.5 64 0.5 alice")))
        // With a 6-block reveal distance, the unowned pikachu 6 blocks away is shown despite the
        // wall.
        assertEquals(listOf("cobblemon:pikachu"), speciesSeen(run("""{"closeRevealDistanceBlocks": 6}""", *behindWall, "summon pikachu 6.5 64 0.5")))
    }

    @Test
    fun `line of sight through the eye, the centre and the third-person cameras`() {
        // Alice faces +X; pikachu stands 6 blocks off in +Z. A block at (0, 65, 3) stops the eye and centre rays;
        // the back camera's rays cross that row at x=-2, the front camera's at x=2, and a back camera pulled in by
        // a block at (-2, 65, 0) behind her crosses it at x=-1.
        fun sees(config: String?, vararg blocks: String) = speciesSeen(
            run(config, "join alice 0.5 64 0.5 -90 0", *blocks.map { "setblock $it" }.toTypedArray(), "summon pikachu 0.5 64 6.5"),
        ).single() == "cobblemon:pikachu"
        // Turns off both cameras at once; later cases turn off one camera each.
        val camerasOff = """{"checkThirdPersonCamera": false}"""

        // With nothing in the way, pikachu is seen.
        assertTrue(sees(null))
        assertFalse(sees(camerasOff, "0 65 3"))
        // A block that holds pikachu's own eye and centre is hit within a block of them: it does not hide him.
        assertTrue(sees(camerasOff, "0 64 6"))
        // The front camera is blocked at x=2, so only the back camera still sees him, and turning
        // it off hides him.
        assertTrue(sees(null, "0 65 3", "2 65 3"))
        assertFalse(sees("""{"checkThirdPersonBackCamera": false}""", "0 65 3", "2 65 3"))
        // The mirror case: the back camera is blocked at x=-2, and the front camera still sees.
        assertTrue(sees(null, "0 65 3", "-2 65 3"))
        assertFalse(sees("""{"checkThirdPersonFrontCamera": false}""", "0 65 3", "-2 65 3"))
        // Front is blocked at x=2; the block at x=-1 misses the back camera's ray, which crosses
        // at x=-2.
        assertTrue(sees(null, "0 65 3", "2 65 3", "-1 65 3"))
        // The block behind her pulls the back camera in, so its ray now crosses at x=-1 and is
        // stopped.
        assertFalse(sees(null, "0 65 3", "2 65 3", "-1 65 3", "-2 65 0"))
    }

    @Test
    fun `the hidden identity - dummy, fallback or random species, and the name, nickname and mark rules`() {
        // single fails unless exactly one line reaches alice: the bundle for pikachu #2.
        fun hidden(config: String) = run(config, *behindWall, "summon pikachu 6.5 64 0.5 - Sparky star").single { it.startsWith("alice <- ") }

        // Defaults: eevee, level 1, label hidden, scale 1.0, the species name Pikachu as nickname,
        // and no mark.
        assertTrue(hidden("{}").contains("data #2 species=cobblemon:eevee aspects=[] level=1 hideLabel=true scale=1.0 nickname=Pikachu nicknameVisible=true mark=]"))
        // An identifier that does not parse gives eevee, the default dummy, not the fallback
        // magikarp.
        assertTrue(hidden("""{"dummySpecies": "Not Valid"}""").contains("data #2 species=cobblemon:eevee"))
        // A valid but unknown species falls back to magikarp. With hiding off, the nickname and
        // mark pass through, and the level, label and scale follow the config.
        assertTrue(
            hidden(
                """{"dummySpecies": "missingno", "revealSpeciesNameWhileHidden": false, "hideNicknames": false, "hideMarks": false,
                   "hiddenLevel": 7, "hideHiddenLabels": false, "hiddenScaleModifier": 0.5}""",
            ).contains("data #2 species=cobblemon:magikarp aspects=[] level=7 hideLabel=false scale=0.5 nickname=Sparky nicknameVisible=true mark=star]"),
        )
        val random = hidden("""{"dummySpecies": "missingno", "fallbackDummySpecies": "nothing", "revealSpeciesNameWhileHidden": false}""")
        assertTrue(Regex("spawn #2 species=cobblemon:(bulbasaur|charmander|squirtle|pikachu|eevee|magikarp) .* nickname=- \\|").containsMatchIn(random), random)
        // With the species name not revealed and nicknames hidden, the data carries an empty
        // nickname marked not visible.
        assertTrue(random.endsWith("nickname= nicknameVisible=false mark=]"), random)
    }
}
