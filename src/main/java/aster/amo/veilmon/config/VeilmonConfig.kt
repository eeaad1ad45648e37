/*
 * Holds the server settings as a Gson-mapped class with a single published instance. load() reads
 * veilmon.json from the loader's config directory, or creates it with defaults when it is absent.
 * It then clamps and normalizes the values and publishes them through a volatile field that
 * current() returns, and finally rewrites the file. A reload replaces the whole object instead of
 * mutating it, so code should call current() rather than keep an old reference.
 */
package aster.amo.veilmon.config

import aster.amo.veilmon.Veilmon
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

/**
 * Server-side settings that define how aggressively Veilmon hides Pokemon and what to show while they are concealed.
 */
class VeilmonConfig {
    var enabled = true
    var checkIntervalTicks = 2
    var trackingRangeBlocks = 96.0
    var closeRevealDistanceBlocks = 2.0
    var revealOwnedPokemon = true
    var dummySpecies = "cobblemon:eevee"
    var fallbackDummySpecies = "cobblemon:magikarp"
    var hiddenLevel = 1
    var hideHiddenLabels = true
    var hiddenScaleModifier = 1.0f
    var revealSpeciesNameWhileHidden = true
    var hideNicknames = true
    var hideMarks = true
    var checkEntityCenter = true
    var checkEntityEyes = true
    var checkThirdPersonCamera = true
    var checkThirdPersonBackCamera = true
    var checkThirdPersonFrontCamera = true
    var thirdPersonCameraDistanceBlocks = 4.0
    var thirdPersonCheckRangeBlocks = 32.0

    /** Squared distances, for comparing against squared distances without taking square roots. */
    fun trackingRangeSqr(): Double = trackingRangeBlocks * trackingRangeBlocks
    fun closeRevealDistanceSqr(): Double = closeRevealDistanceBlocks * closeRevealDistanceBlocks
    fun thirdPersonCheckRangeSqr(): Double = thirdPersonCheckRangeBlocks * thirdPersonCheckRangeBlocks

    /**
     * Clamps each setting into its allowed range; for example, an interval of 0 becomes 1 and a
     * tracking range of 1000 becomes 512. thirdPersonCheckRangeBlocks is clamped against the
     * already-clamped tracking range, so with a range of 1000 and a third-person value of 600,
     * both end at 512.
     */
    private fun sanitize() {
        checkIntervalTicks = checkIntervalTicks.coerceAtLeast(1)
        trackingRangeBlocks = trackingRangeBlocks.coerceIn(8.0, 512.0)
        closeRevealDistanceBlocks = closeRevealDistanceBlocks.coerceIn(0.0, 16.0)
        hiddenLevel = hiddenLevel.coerceAtLeast(1)
        hiddenScaleModifier = hiddenScaleModifier.coerceAtLeast(0.01f)
        thirdPersonCameraDistanceBlocks = thirdPersonCameraDistanceBlocks.coerceIn(1.0, 8.0)
        thirdPersonCheckRangeBlocks = thirdPersonCheckRangeBlocks.coerceIn(0.0, trackingRangeBlocks)
        dummySpecies = normalizeSpecies(dummySpecies, "cobblemon:eevee")
        fallbackDummySpecies = normalizeSpecies(fallbackDummySpecies, "cobblemon:magikarp")
        // At least one entity check, and below at least one third-person camera direction, must
        // stay on; when both are false, the first one is forced back to true.
        if (!checkEntityCenter && !checkEntityEyes) {
            checkEntityCenter = true
        }
        if (!checkThirdPersonBackCamera && !checkThirdPersonFrontCamera) {
            checkThirdPersonBackCamera = true
        }
    }

    companion object {
        private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
        private val configPath: Path = FabricLoader.getInstance().configDir.resolve("veilmon.json")

        /**
         * Volatile, so a config published by load() is visible to any thread that calls current()
         * afterward.
         */
        @Volatile
        private var loadedConfig = VeilmonConfig()

        fun current(): VeilmonConfig = loadedConfig

        /**
         * Sanitizes before publishing, then writes back so the file holds the clamped, normalized
         * values. A file that could not be read is left as it is.
         */
        fun load(): VeilmonConfig {
            val read = readOrCreate()
            // read is null only when reading or parsing failed. Defaults are then used, and the
            // check below leaves the broken file untouched.
            val loaded = read ?: VeilmonConfig()
            loaded.sanitize()
            loadedConfig = loaded
            if (read != null) write(loaded)
            Veilmon.LOGGER.info(
                "Loaded Veilmon config: enabled={}, interval={}t, range={}b, dummy={}",
                loaded.enabled,
                loaded.checkIntervalTicks,
                loaded.trackingRangeBlocks,
                loaded.dummySpecies,
            )
            return loaded
        }

        private fun readOrCreate(): VeilmonConfig? {
            if (!Files.exists(configPath)) {
                // A missing file is written with defaults here and written again after sanitize;
                // the defaults already lie in range, so the content does not change.
                return VeilmonConfig().also { write(it) }
            }

            return try {
                Files.newBufferedReader(configPath).use { reader ->
                    gson.fromJson(reader, VeilmonConfig::class.java)
                } ?: VeilmonConfig()
            } catch (exception: Exception) {
                Veilmon.LOGGER.warn("Failed to read {}, using defaults", configPath, exception)
                null
            }
        }

        private fun write(config: VeilmonConfig) {
            try {
                Files.createDirectories(configPath.parent)
                Files.newBufferedWriter(configPath).use { writer ->
                    gson.toJson(config, writer)
                }
            } catch (exception: IOException) {
                Veilmon.LOGGER.warn("Failed to write {}", configPath, exception)
            }
        }

        // Gson may leave the value null when the JSON sets it to null.
        private fun normalizeSpecies(value: String?, fallback: String): String {
            if (value.isNullOrBlank()) {
                return fallback
            }
            // Bare names get the default namespace, so "pikachu" becomes "cobblemon:pikachu",
            // while any value that already holds a colon is kept as given.
            return if (':' in value) value else "cobblemon:$value"
        }
    }
}
