/*
 * Decides, for each player and each nearby Pokemon entity, whether the entity should be masked,
 * using removal, world, ownership, distance and ray casts from the eye and from clipped
 * third-person camera points, and swaps in a shared dummy identity when it is. Outgoing traffic
 * passes through rewriteOutgoing, which descends into bundles and replaces spawn and class_2739
 * packets. Meanwhile tick calls syncPlayer to push identity values whenever a mask state flips.
 * Both paths record results in maskStates, so a change already sent in a packet is not resent by
 * the next sync. The cachedDummy identity lasts until reset or reload clears it.
 */
package aster.amo.veilmon.visibility

import aster.amo.veilmon.config.VeilmonConfig
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.spawn.SpawnPokemonPacket
import com.cobblemon.mod.common.pokemon.Gender
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlin.math.sqrt
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_2561
import net.minecraft.class_2596
import net.minecraft.class_2602
import net.minecraft.class_2658
import net.minecraft.class_2739
import net.minecraft.class_2940
import net.minecraft.class_2945
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3959
import net.minecraft.class_7648
import net.minecraft.class_8042
import net.minecraft.class_8609
import net.minecraft.server.MinecraftServer

/**
 * Hides the identity of nearby Cobblemon entities from players who cannot see them.
 *
 * This class works in two directions:
 *
 * 1. Periodically sends identity metadata for nearby Pokemon entities whenever a player's mask state changes.
 * 2. Rewrites spawn / late metadata packets as they are sent to players.
 */
object PokemonVeilController {
    // True while a packet is being sent that must not be rewritten.
    private val bypassing = ThreadLocal.withInitial { false }
    /**
     * Last mask decision known to be on each player's client for each entity, keyed by both UUIDs;
     * a missing key makes the next sync send identity values unconditionally.
     */
    private val maskStates = ConcurrentHashMap<StateKey, Boolean>()

    /**
     * Built lazily from the config and kept until reset; volatile so a dummy built on one thread
     * is seen whole by others.
     */
    @Volatile
    private var cachedDummy: IdentityView? = null

    fun isBypassing(): Boolean = bypassing.get()

    /**
     * The finally block clears the flag even when the send throws, so later packets on this thread
     * are rewritten again.
     */
    fun sendBypassing(listener: class_8609, packet: class_2596<*>, sendListener: class_7648?) {
        bypassing.set(true)
        try {
            listener.method_52391(packet, sendListener)
        } finally {
            bypassing.set(false)
        }
    }

    fun trackedStateCount(): Int = maskStates.size

    /**
     * Clearing states makes every in-range entity look new to the next syncPlayer call, which then
     * resends its identity; clearing the dummy makes config changes to the dummy species, level or
     * scale take effect.
     */
    fun reset() {
        cachedDummy = null
        maskStates.clear()
    }

    /**
     * Reset runs before the server check, so with a null server only the cached state is dropped.
     */
    fun reload(server: MinecraftServer?) {
        reset()
        val config = VeilmonConfig.current()
        if (server == null) return

        for (player in server.method_3760().method_14571()) {
            if (config.enabled) {
                syncPlayer(player, config)
            } else {
                revealNearby(player, config)
            }
        }
    }

    /**
     * Packets other than bundles, Pokemon spawn wrappers and class_2739 packets, and any packet
     * when masking is disabled or there is no player, are returned as the same instance.
     */
    fun rewriteOutgoing(player: class_3222?, packet: class_2596<*>): class_2596<*> {
        if (player == null) return packet
        if (!VeilmonConfig.current().enabled) return packet

        if (packet is class_8042) {
            return rewriteBundlePacket(player, packet)
        }

        // Only a class_2658 wrapper whose payload is a SpawnPokemonPacket is rewritten; other
        // wrapped payloads fall through.
        val wrapper = packet as? class_2658
        val spawnPokemon = wrapper?.comp_1646() as? SpawnPokemonPacket
        if (wrapper != null && spawnPokemon != null) {
            return rewriteSpawnPacket(player, wrapper, spawnPokemon)
        }

        if (packet is class_2739) {
            return rewriteEntityDataPacket(player, packet)
        }

        return packet
    }

    /**
     * Runs the full sync only on ticks divisible by checkIntervalTicks; with an interval of 20
     * that means ticks 0, 20, 40 and so on.
     */
    fun tick(server: MinecraftServer) {
        val config = VeilmonConfig.current()
        if (!config.enabled) {
            return
        }

        if (server.method_3780() % config.checkIntervalTicks != 0) {
            return
        }

        // States of players who went offline are pruned first, so the map does not keep entries
        // for players no longer listed.
        val onlinePlayers = HashSet<UUID>()
        for (player in server.method_3760().method_14571()) {
            onlinePlayers.add(player.method_5667())
        }
        maskStates.keys.removeIf { it.playerId !in onlinePlayers }

        for (player in server.method_3760().method_14571()) {
            syncPlayer(player, config)
        }
    }

    /**
     * Each sub-packet goes back through rewriteOutgoing, so nested bundles and every supported
     * packet type inside are handled too.
     */
    private fun rewriteBundlePacket(player: class_3222, bundlePacket: class_8042): class_8042 {
        val rewrittenPackets = ArrayList<class_2596<in class_2602>>()
        var changed = false

        for (subPacket in bundlePacket.method_48324()) {
            @Suppress("UNCHECKED_CAST")
            val replacement = rewriteOutgoing(player, subPacket) as class_2596<in class_2602>
            rewrittenPackets.add(replacement)
            // Reference comparison: a sub-packet counts as changed only when a new instance was
            // returned.
            changed = changed || replacement !== subPacket
        }

        // When nothing was replaced, the original bundle is returned rather than a copy.
        return if (changed) class_8042(rewrittenPackets) else bundlePacket
    }

    private fun rewriteSpawnPacket(
        player: class_3222,
        wrapper: class_2658,
        packet: SpawnPokemonPacket,
    ): class_2596<*> {
        // The entity is looked up by network id in the player's current level; an unknown id or a
        // non-Pokemon entity leaves the packet untouched.
        val entity = getPokemonEntity(player, packet.vanillaSpawnPacket.method_11167()) ?: return wrapper

        val config = VeilmonConfig.current()
        val context = VisibilityContext.create(player, config)
        val mask = shouldMask(player, entity, config, context)
        // Recording the decision here keeps the next syncPlayer pass from sending the same
        // identity again.
        remember(player, entity, mask)

        if (!mask) {
            return wrapper
        }

        val hidden = hiddenIdentity(entity)
        // Keeps the Pokemon UUID, battle, pose, ball, spawn timing, riding fields and the embedded
        // vanilla spawn packet, but takes species, form, aspects, scale, label and nickname from
        // the hidden identity and sends the gender as GENDERLESS.
        val rewritten = SpawnPokemonPacket(
            null,
            packet.pokemonUUID,
            null,
            hidden.scaleModifier,
            hidden.speciesId,
            Gender.GENDERLESS,
            false,
            hidden.formName,
            hidden.aspects,
            packet.battleId,
            packet.phasingTargetId,
            packet.beamMode,
            packet.platform,
            if (hidden.nicknameVisible) hidden.nickname.method_27661() else null,
            null,
            hidden.labelLevel,
            packet.poseType,
            packet.unbattlable,
            hidden.hideLabel,
            packet.caughtBall,
            packet.spawnYaw,
            packet.friendship,
            packet.freezeFrame,
            packet.tickSpawned,
            packet.rideBoosts,
            packet.rideStamina,
            packet.silent,
            packet.vanillaSpawnPacket,
        )

        // A fresh class_2658 wraps the rebuilt packet; the incoming wrapper is not modified.
        return class_2658(rewritten)
    }

    private fun rewriteEntityDataPacket(
        player: class_3222,
        packet: class_2739,
    ): class_2739 {
        // Same entity lookup as for spawns, using the entity id carried by the packet.
        val entity = getPokemonEntity(player, packet.comp_1127()) ?: return packet

        val config = VeilmonConfig.current()
        val context = VisibilityContext.create(player, config)
        val mask = shouldMask(player, entity, config, context)
        // Recorded only when the packet carries every identity value; otherwise the client keeps
        // the identity it had, and the next periodic sync sends the new one.
        val sentIds = packet.comp_1128().map { it.comp_1115() }
        if (identityValues(entity, mask).all { it.comp_1115() in sentIds }) remember(player, entity, mask)

        if (!mask) {
            return packet
        }

        // Values with identity ids are replaced by hidden ones and all other values pass through
        // in their original order.
        val rewritten = ArrayList<class_2945.class_7834<*>>(packet.comp_1128().size)
        var changed = false
        for (value in packet.comp_1128()) {
            val replacement = hiddenReplacement(entity, value.comp_1115())
            if (replacement != null) {
                rewritten.add(replacement)
                changed = true
            } else {
                rewritten.add(value)
            }
        }

        // A new packet is built only if at least one identity value was present; otherwise the
        // original instance is returned.
        return if (changed) class_2739(packet.comp_1127(), rewritten) else packet
    }

    /**
     * Maps a tracked data id to the matching hidden value; ids outside the eight identity
     * accessors give null, meaning keep the original.
     */
    private fun hiddenReplacement(entity: PokemonEntity, id: Int): class_2945.class_7834<*>? {
        val hidden = hiddenIdentity(entity)
        return when (id) {
            PokemonEntity.SPECIES.comp_2327() -> dataValue(PokemonEntity.SPECIES, hidden.speciesId.toString())
            PokemonEntity.ASPECTS.comp_2327() -> dataValue(PokemonEntity.ASPECTS, hidden.aspects)
            PokemonEntity.LABEL_LEVEL.comp_2327() -> dataValue(PokemonEntity.LABEL_LEVEL, hidden.labelLevel)
            PokemonEntity.HIDE_LABEL.comp_2327() -> dataValue(PokemonEntity.HIDE_LABEL, hidden.hideLabel)
            PokemonEntity.SCALE_MODIFIER.comp_2327() -> dataValue(PokemonEntity.SCALE_MODIFIER, hidden.scaleModifier)
            PokemonEntity.NICKNAME.comp_2327() -> dataValue(PokemonEntity.NICKNAME, hidden.nickname)
            PokemonEntity.NICKNAME_VISIBLE.comp_2327() -> dataValue(PokemonEntity.NICKNAME_VISIBLE, hidden.nicknameVisible)
            PokemonEntity.MARK.comp_2327() -> dataValue(PokemonEntity.MARK, hidden.mark)
            else -> null
        }
    }

    /**
     * Collects Pokemon inside the player's bounding box grown by trackingRangeBlocks and sends a
     * class_2739 packet only for entities whose mask state is new or differs from the stored one.
     */
    private fun syncPlayer(player: class_3222, config: VeilmonConfig) {
        val level = player.method_51469()
        val nearbyArea = player.method_5829().method_1014(config.trackingRangeBlocks)
        val context = VisibilityContext.create(player, config)
        val seen = HashSet<UUID>()

        for (entity in level.method_18467(PokemonEntity::class.java, nearbyArea)) {
            if (entity.method_31481()) {
                continue
            }

            seen.add(entity.method_5667())
            val mask = shouldMask(player, entity, config, context)
            // put returns the previous decision, so the read and the update happen in one map
            // operation.
            val previous = maskStates.put(StateKey(player.method_5667(), entity.method_5667()), mask)
            if (previous == null || previous != mask) {
                player.field_13987.method_14364(class_2739(entity.method_5628(), identityValues(entity, mask)))
            }
        }

        val playerId = player.method_5667()
        // Entities that left the box or were removed lose their entry; if one comes back into
        // range, previous is null and its identity is sent again.
        maskStates.keys.removeIf { it.playerId == playerId && it.entityId !in seen }
    }

    /**
     * Sends real identity values for every live Pokemon in range without recording states, since
     * reload has just cleared them.
     */
    private fun revealNearby(player: class_3222, config: VeilmonConfig) {
        for (entity in player.method_51469().method_18467(
            PokemonEntity::class.java,
            player.method_5829().method_1014(config.trackingRangeBlocks),
        )) {
            if (!entity.method_31481()) {
                player.field_13987.method_14364(class_2739(entity.method_5628(), identityValues(entity, false)))
            }
        }
    }

    /**
     * Always returns the same eight values in a fixed order; the form name is not among them and
     * travels only in spawn packets.
     */
    private fun identityValues(entity: PokemonEntity, masked: Boolean): List<class_2945.class_7834<*>> {
        val identity = if (masked) hiddenIdentity(entity) else realIdentity(entity)
        return listOf(
            dataValue(PokemonEntity.SPECIES, identity.speciesId.toString()),
            dataValue(PokemonEntity.ASPECTS, identity.aspects),
            dataValue(PokemonEntity.LABEL_LEVEL, identity.labelLevel),
            dataValue(PokemonEntity.HIDE_LABEL, identity.hideLabel),
            dataValue(PokemonEntity.SCALE_MODIFIER, identity.scaleModifier),
            dataValue(PokemonEntity.NICKNAME, identity.nickname),
            dataValue(PokemonEntity.NICKNAME_VISIBLE, identity.nicknameVisible),
            dataValue(PokemonEntity.MARK, identity.mark),
        )
    }

    /**
     * Species, form and aspects come from the entity's exposed properties; the rest are read from
     * its current tracked data.
     */
    private fun realIdentity(entity: PokemonEntity): IdentityView {
        return IdentityView(
            entity.exposedSpecies.resourceIdentifier,
            entity.exposedForm.formOnlyShowdownId(),
            entity.exposedAspects.toSet(),
            entity.method_5841().method_12789(PokemonEntity.LABEL_LEVEL),
            entity.method_5841().method_12789(PokemonEntity.HIDE_LABEL),
            entity.method_5841().method_12789(PokemonEntity.SCALE_MODIFIER),
            entity.method_5841().method_12789(PokemonEntity.NICKNAME),
            entity.method_5841().method_12789(PokemonEntity.NICKNAME_VISIBLE),
            entity.method_5841().method_12789(PokemonEntity.MARK),
        )
    }

    /**
     * Species, form, aspects, label level, label hiding and scale always come from the dummy;
     * nickname and mark depend on config, which is read on every call.
     */
    private fun hiddenIdentity(entity: PokemonEntity): IdentityView {
        val dummy = dummyIdentity()
        val config = VeilmonConfig.current()
        var nickname: class_2561 = class_2561.method_43473()
        var nicknameVisible = false
        // Revealing the species name wins over hideNicknames: the nickname becomes the entity's
        // exposed species name and is shown even when the real nickname would be hidden.
        if (config.revealSpeciesNameWhileHidden) {
            nickname = entity.exposedSpecies.translatedName.method_27661()
            nicknameVisible = true
        } else if (!config.hideNicknames) {
            nickname = entity.method_5841().method_12789(PokemonEntity.NICKNAME)
            nicknameVisible = entity.method_5841().method_12789(PokemonEntity.NICKNAME_VISIBLE)
        }

        // Mark is the empty string when hideMarks is set, otherwise the entity's real mark.
        return IdentityView(
            dummy.speciesId,
            dummy.formName,
            dummy.aspects,
            dummy.labelLevel,
            dummy.hideLabel,
            dummy.scaleModifier,
            nickname,
            nicknameVisible,
            if (config.hideMarks) "" else entity.method_5841().method_12789(PokemonEntity.MARK),
        )
    }

    /**
     * The species falls back from dummySpecies to fallbackDummySpecies to a random species; a
     * random pick is cached too, so every masked entity shares it until reset.
     */
    private fun dummyIdentity(): IdentityView {
        val cached = cachedDummy
        if (cached != null) {
            return cached
        }

        val config = VeilmonConfig.current()
        val species = PokemonSpecies.getByIdentifier(speciesId(config.dummySpecies))
            ?: PokemonSpecies.getByIdentifier(speciesId(config.fallbackDummySpecies))
            ?: PokemonSpecies.random()
        val form = species.standardForm

        // Nickname, nickname visibility and mark here are placeholders that hiddenIdentity
        // replaces per entity.
        return IdentityView(
            species.resourceIdentifier,
            form.formOnlyShowdownId(),
            form.aspects.toSet(),
            config.hiddenLevel,
            config.hideHiddenLabels,
            config.hiddenScaleModifier,
            class_2561.method_43473(),
            false,
            "",
        ).also { cachedDummy = it }
    }

    private fun getPokemonEntity(player: class_3222, entityId: Int): PokemonEntity? {
        return player.method_51469().method_8469(entityId) as? PokemonEntity
    }

    /**
     * Returns true to hide; checks run in a fixed order, and the first rule that matches decides.
     */
    private fun shouldMask(player: class_3222, entity: PokemonEntity, config: VeilmonConfig, context: VisibilityContext): Boolean {
        if (entity.method_31481() || player.method_31481()) {
            return false
        }
        // An entity in another level than the player is always masked.
        if (entity.method_37908() != player.method_51469()) {
            return true
        }

        // Owned Pokemon are revealed only to their owner, and only when revealOwnedPokemon is on.
        val owner = entity.method_6139()
        if (config.revealOwnedPokemon && owner != null && owner == player.method_5667()) {
            return false
        }

        // Squared distances avoid a square root; an entity 3 blocks away gives 9, revealed if
        // closeRevealDistanceSqr is 9 or more, without any ray cast.
        val distanceSqr = player.method_5858(entity)
        if (distanceSqr <= config.closeRevealDistanceSqr()) {
            return false
        }
        if (distanceSqr > config.trackingRangeSqr()) {
            return true
        }

        // Within tracking range, the entity is masked exactly when no configured ray reaches it.
        return !hasLineOfSight(player, entity, config, context, distanceSqr)
    }

    /**
     * Tries the eye ray to the entity's eyes, then to its body center, then, within the
     * third-person range, the back and front camera positions; any clear ray counts as seen.
     */
    private fun hasLineOfSight(player: class_3222, entity: PokemonEntity, config: VeilmonConfig, context: VisibilityContext, distanceSqr: Double): Boolean {
        val eyePos = context.eye
        val entityEyes = if (config.checkEntityEyes) entity.method_33571() else null
        // The center point is the entity position raised by half its height.
        val entityCenter = if (config.checkEntityCenter) entity.method_19538().method_1031(0.0, entity.method_17682() * 0.5, 0.0) else null

        if (entityEyes != null && hasClearRay(player, eyePos, entityEyes)) return true
        if (entityCenter != null && hasClearRay(player, eyePos, entityCenter)) return true

        // With both eye and center checks disabled, both targets are null, so every camera check
        // also fails and the entity stays masked.
        if (!config.checkThirdPersonCamera || distanceSqr > config.thirdPersonCheckRangeSqr()) {
            return false
        }

        if (config.checkThirdPersonBackCamera && hasCameraLineOfSight(player, context, context.backCamera(), entityEyes, entityCenter)) return true
        return config.checkThirdPersonFrontCamera && hasCameraLineOfSight(player, context, context.frontCamera(), entityEyes, entityCenter)
    }

    private fun hasCameraLineOfSight(
        player: class_3222,
        context: VisibilityContext,
        camera: class_243,
        entityEyes: class_243?,
        entityCenter: class_243?,
    ): Boolean {
        // A camera that could not move away from the eye adds nothing over the eye checks.
        if (camera.method_1025(context.eye) < 0.01) return false
        if (entityEyes != null && hasClearRay(player, camera, entityEyes)) return true
        return entityCenter != null && hasClearRay(player, camera, entityCenter)
    }

    /**
     * Casts a ray in the player's level from one point to the other, with the player passed as the
     * context entity.
     */
    private fun hasClearRay(player: class_3222, from: class_243, to: class_243): Boolean {
        val result = player.method_51469().method_17742(
            class_3959(
                from,
                to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player,
            ),
        )
        // A miss counts as clear, and so does a hit less than 1 block from the target (squared
        // distance below 1.0), so a block touching the target does not hide it.
        return result.method_17783() == class_239.class_240.field_1333 || result.method_17784().method_1025(to) < 1.0
    }

    /**
     * Moves the camera from the eye by offset, stopping 0.10 blocks short of the first block the
     * ray hits; with a 4-block offset and a hit at 2.5 blocks, the camera ends 2.4 blocks out.
     */
    private fun clippedCameraPosition(player: class_3222, eye: class_243, offset: class_243): class_243 {
        val desired = eye.method_1019(offset)
        // A zero-length offset has no direction to normalize, so the eye itself is used.
        if (offset.method_1027() <= 0.0) return eye

        val result = player.method_51469().method_17742(
            class_3959(eye, desired, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player),
        )
        if (result.method_17783() == class_239.class_240.field_1333) return desired

        val safeDistance = sqrt(result.method_17784().method_1025(eye)) - 0.10
        // A hit within 0.10 blocks of the eye leaves no room, so the camera collapses onto the eye
        // and hasCameraLineOfSight then skips it.
        if (safeDistance <= 0.0) return eye

        val direction = offset.method_1029()
        return eye.method_1019(direction.method_1021(min(safeDistance, offset.method_1033())))
    }

    /**
     * Overwrites the stored decision without sending anything; callers have just sent or passed on
     * the matching packet.
     */
    private fun remember(player: class_3222, entity: PokemonEntity, masked: Boolean) {
        maskStates[StateKey(player.method_5667(), entity.method_5667())] = masked
    }

    private fun <T> dataValue(accessor: class_2940<T>, value: T): class_2945.class_7834<T> {
        return class_2945.class_7834.method_46360(accessor, value)
    }

    /**
     * An unparseable identifier falls back to cobblemon:eevee.
     */
    private fun speciesId(value: String): class_2960 {
        return class_2960.method_12829(value) ?: class_2960.method_60655("cobblemon", "eevee")
    }

    /**
     * Keyed by UUIDs rather than network entity ids.
     */
    private data class StateKey(val playerId: UUID, val entityId: UUID)

    /**
     * Everything a client needs to display a Pokemon's identity, filled either from the real
     * entity or from the dummy.
     */
    private data class IdentityView(
        val speciesId: class_2960,
        val formName: String,
        val aspects: Set<String>,
        val labelLevel: Int,
        val hideLabel: Boolean,
        val scaleModifier: Float,
        val nickname: class_2561,
        val nicknameVisible: Boolean,
        val mark: String,
    )

    /**
     * Created once per player for a sync pass or a rewritten packet, so the eye position and the
     * camera positions are computed at most once for all entities checked in that pass.
     */
    private class VisibilityContext private constructor(val player: class_3222, val config: VeilmonConfig) {
        val eye: class_243 = player.method_33571()
        private var cachedBackCamera: class_243? = null
        private var cachedFrontCamera: class_243? = null

        fun backCamera(): class_243 {
            cachedBackCamera?.let { return it }
            // Offset is the player's method_5720 vector scaled by minus
            // thirdPersonCameraDistanceBlocks, the reverse of frontCamera's offset.
            val offset = player.method_5720().method_1021(-config.thirdPersonCameraDistanceBlocks)
            return clippedCameraPosition(player, eye, offset).also { cachedBackCamera = it }
        }

        fun frontCamera(): class_243 {
            cachedFrontCamera?.let { return it }
            // Same clipping as backCamera, but with the offset pointing the other way.
            val offset = player.method_5720().method_1021(config.thirdPersonCameraDistanceBlocks)
            return clippedCameraPosition(player, eye, offset).also { cachedFrontCamera = it }
        }

        companion object {
            fun create(player: class_3222, config: VeilmonConfig): VisibilityContext = VisibilityContext(player, config)
        }
    }
}
