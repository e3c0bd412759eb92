/*
 * Turns decal placement requests from players into stored paint on world block faces,
 * moving-structure faces, sub-level faces, easel tiles, worn armor and living entities. Each
 * public handler either resolves a server decal or takes client-supplied pixel fragments, then
 * delegates to an apply method that checks build permission, the target and reach before touching
 * paint data. The apply methods read a face's current pixels, overlay the fragment's opaque
 * pixels, write the result back and count only the faces whose write was accepted. Most of them
 * then send each changed face to the clients that need it, and each success plays a brush sound.
 * Results return as ApplyResult, and the handlers show only failures to the player.
 */
package com.fenvedor.decals;

import com.fenvedor.ArmorPaintData;
import com.fenvedor.CanvasBlock;
import com.fenvedor.CanvasBlockEntity;
import com.fenvedor.ContraptionPaintData;
import com.fenvedor.ContraptionPaintFaceKey;
import com.fenvedor.ContraptionPaintFacePayload;
import com.fenvedor.CreateContraptionPaintHelper;
import com.fenvedor.EaselBlock;
import com.fenvedor.EaselBlockEntity;
import com.fenvedor.EntityPaintData;
import com.fenvedor.EntityPaintFacePayload;
import com.fenvedor.PaintFacePayload;
import com.fenvedor.PaintedWorldData;
import com.fenvedor.SablePaintData;
import com.fenvedor.SablePaintFaceKey;
import com.fenvedor.SablePaintFacePayload;
import com.fenvedor.SablePaintHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds no state apart from the reflective method handle; every entry point is static and only
 * acts for a ServerPlayer.
 */
public final class DecalApplier {
	// Looked up reflectively; null when SablePaintData.setFace is unavailable.
	private static final Method SABLE_SET_FACE = findSableSetFace();

	private DecalApplier() {
	}

	/**
	 * Resolves the decal by the payload's id and falls back to the player's current selection when
	 * that id is unknown. The chosen decal becomes the new selection before stamping. A non-server
	 * player is ignored, so a client-side call does nothing. Only failures are shown, as an
	 * action-bar message; success is signalled by the sound played in applyToBlock.
	 */
	public static void apply(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		Decal decal = DecalRepository.get(payload.decalId());
		if (decal == null) {
			decal = DecalSelections.selectedDecal(player);
		}
		if (decal == null) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal("No Pixel Painter decals are loaded."), true);
			return;
		}
		DecalSelections.select(player, decal.id());
		ApplyResult result = applyToBlock(
				player,
				payload.pos(),
				payload.clickedFace(),
				payload.anchorPixel(),
				payload.rotation(),
				payload.mirrored(),
				payload.verticalMirrored(),
				payload.uStep(),
				payload.vStep(),
				decal
		);
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Same resolve-and-select flow as apply, routed to applyToContraption with the target entity
	 * id.
	 */
	public static void applyContraption(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceContraptionDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		Decal decal = DecalRepository.get(payload.decalId());
		if (decal == null) {
			decal = DecalSelections.selectedDecal(player);
		}
		if (decal == null) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal("No Pixel Painter decals are loaded."), true);
			return;
		}
		DecalSelections.select(player, decal.id());
		ApplyResult result = applyToContraption(
				player,
				payload.entityId(),
				payload.pos(),
				payload.face(),
				payload.anchorPixel(),
				payload.rotation(),
				payload.mirrored(),
				payload.verticalMirrored(),
				payload.uStep(),
				payload.vStep(),
				decal
		);
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Same resolve-and-select flow, routed to applyToSable with the payload's sub-level UUID.
	 */
	public static void applySable(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceSableDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		Decal decal = DecalRepository.get(payload.decalId());
		if (decal == null) {
			decal = DecalSelections.selectedDecal(player);
		}
		if (decal == null) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal("No Pixel Painter decals are loaded."), true);
			return;
		}
		DecalSelections.select(player, decal.id());
		ApplyResult result = applyToSable(
				player,
				payload.subLevelId(),
				payload.pos(),
				payload.face(),
				payload.anchorPixel(),
				payload.rotation(),
				payload.mirrored(),
				payload.verticalMirrored(),
				payload.uStep(),
				payload.vStep(),
				decal
		);
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Unlike the block handlers, a missing decal is tolerated when client decals are allowed. The
	 * decal then stays null, and applyToArmor treats the fragments as client-provided and checks
	 * them against the size budget instead of against a server decal.
	 */
	public static void applyArmor(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceArmorDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		Decal decal = DecalRepository.get(payload.decalId());
		if (decal == null) {
			decal = DecalSelections.selectedDecal(player);
		}
		if (decal == null && !DecalConfig.allowClientDecals()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal("No Pixel Painter decals are loaded."), true);
			return;
		}
		// The selection is updated only when a server decal was found, so a client-only stamp
		// leaves the previous selection in place.
		if (decal != null) {
			DecalSelections.select(player, decal.id());
		}
		ApplyResult result = applyToArmor(player, payload.entityId(), payload.slot(), payload.fragments(), decal);
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Same null-tolerant resolution as applyArmor, routed to applyToEntity.
	 */
	public static void applyEntity(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceEntityDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		Decal decal = DecalRepository.get(payload.decalId());
		if (decal == null) {
			decal = DecalSelections.selectedDecal(player);
		}
		if (decal == null && !DecalConfig.allowClientDecals()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal("No Pixel Painter decals are loaded."), true);
			return;
		}
		if (decal != null) {
			DecalSelections.select(player, decal.id());
		}
		ApplyResult result = applyToEntity(player, payload.entityId(), payload.fragments(), decal);
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Easel stamping needs a server decal. It takes cell coordinates instead of a face and has no
	 * u or v step, because DecalEaselPlacement lays out the cells itself.
	 */
	public static void applyEasel(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceEaselDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		Decal decal = DecalRepository.get(payload.decalId());
		if (decal == null) {
			decal = DecalSelections.selectedDecal(player);
		}
		if (decal == null) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal("No Pixel Painter decals are loaded."), true);
			return;
		}
		DecalSelections.select(player, decal.id());
		ApplyResult result = applyToEasel(
				player,
				payload.pos(),
				payload.cellX(),
				payload.cellY(),
				payload.anchorPixel(),
				payload.rotation(),
				payload.mirrored(),
				payload.verticalMirrored(),
				decal
		);
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * The client-decal handlers skip decal lookup and selection entirely; the decal id is used
	 * only as the display name in the success message.
	 */
	public static void applyClient(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceClientDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		ApplyResult result = applyClientToBlock(player, payload.decalId(), payload.fragments());
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Forwards the easel position and raw fragments; all checks happen in applyClientToEasel.
	 */
	public static void applyClientEasel(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceClientEaselDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		ApplyResult result = applyClientToEasel(player, payload.decalId(), payload.pos(), payload.fragments());
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Forwards the entity id and raw fragments; entity and per-fragment checks happen in
	 * applyClientToContraption.
	 */
	public static void applyClientContraption(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceClientContraptionDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		ApplyResult result = applyClientToContraption(player, payload.decalId(), payload.entityId(), payload.fragments());
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Forwards the sub-level id and raw fragments; validation happens in applyClientToSable.
	 */
	public static void applyClientSable(net.minecraft.world.entity.player.Player playerEntity, RequestPlaceClientSableDecalPayload payload) {
		if (!(playerEntity instanceof ServerPlayer player)) {
			return;
		}
		ApplyResult result = applyClientToSable(player, payload.decalId(), payload.subLevelId(), payload.fragments());
		if (!result.success()) {
			player.displayClientMessage(net.minecraft.network.chat.Component.literal(result.message()), true);
		}
	}

	/**
	 * Shortest overload. It derives the u and v steps from the clicked face using DecalPlacement's
	 * defaults, and the overloads below then supply unmirrored placement.
	 */
	public static ApplyResult applyToBlock(ServerPlayer player, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation, Decal decal) {
		Direction uStep = DecalPlacement.defaultUStep(clickedFace);
		Direction vStep = DecalPlacement.defaultVStep(clickedFace);
		return applyToBlock(player, pos, clickedFace, anchorPixel, rotation, uStep, vStep, decal);
	}

	public static ApplyResult applyToBlock(ServerPlayer player, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation, Direction uStep, Direction vStep, Decal decal) {
		return applyToBlock(player, pos, clickedFace, anchorPixel, rotation, false, uStep, vStep, decal);
	}

	public static ApplyResult applyToBlock(ServerPlayer player, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation, boolean mirrored, Direction uStep, Direction vStep, Decal decal) {
		return applyToBlock(player, pos, clickedFace, anchorPixel, rotation, mirrored, false, uStep, vStep, decal);
	}

	/**
	 * Full block overload. Checks run cheapest first: decal present, build permission, target not
	 * air, target within reach. DecalPlacement then lays out the fragments with a filter that
	 * rejects any candidate face that is air, has no surfaces or is out of reach. A decal hanging
	 * off an edge therefore just loses those pixels instead of failing.
	 */
	public static ApplyResult applyToBlock(ServerPlayer player, BlockPos pos, Direction clickedFace, int anchorPixel, int rotation, boolean mirrored, boolean verticalMirrored, Direction uStep, Direction vStep, Decal decal) {
		if (decal == null) {
			return ApplyResult.failure("Unknown decal.");
		}
		if (!player.mayBuild()) {
			return ApplyResult.failure("You cannot build here.");
		}
		ServerLevel level = player.serverLevel();
		if (level.getBlockState(pos).isAir()) {
			return ApplyResult.failure("No block face targeted.");
		}
		// The range is read once and shared by the anchor check and the fragment filter, so both
		// use the same limit.
		double interactionRange = player.blockInteractionRange();
		if (!canReachBlock(player, pos, interactionRange)) {
			return ApplyResult.failure("That block is too far away.");
		}

		// PaintedWorldData is the per-level store that each fragment is read from and written to.
		PaintedWorldData data = PaintedWorldData.get(level);
		List<DecalPlacement.Fragment> fragments = DecalPlacement.fragments(
				decal,
				pos,
				clickedFace,
				anchorPixel,
				rotation,
				mirrored,
				verticalMirrored,
				uStep,
				vStep,
				(candidatePos, candidateFace) -> isPaintableBlockFace(level, candidatePos, candidateFace)
						&& canReachBlock(player, candidatePos, interactionRange)
		);
		// An empty list means every candidate face was filtered out or the decal has no opaque
		// pixels over paintable faces.
		if (fragments.isEmpty()) {
			return ApplyResult.failure("That decal has no visible pixels on paintable blocks.");
		}

		int stamped = 0;
		for (DecalPlacement.Fragment fragment : fragments) {
			// copyFace may return null for an unpainted face; overlay then starts from a blank
			// 4096-entry array.
			int[] base = data.copyFace(fragment.pos(), fragment.face());
			int[] updated = overlay(base, fragment.pixels());
			// When setFace returns false the face is skipped: it is not synced, sent or counted.
			// stamped therefore counts only faces whose stored paint was accepted.
			if (!data.setFace(fragment.pos(), fragment.face(), updated)) {
				continue;
			}
			BlockState state = level.getBlockState(fragment.pos());
			// A canvas block entity keeps its own pixel copy, so it is updated alongside the world
			// paint data.
			syncCanvas(level, fragment.pos(), fragment.face(), state, updated);
			// Only players tracking the fragment's chunk receive the new face payload.
			PacketDistributor.sendToPlayersTrackingChunk(
					level,
					new ChunkPos(fragment.pos()),
					new PaintFacePayload(fragment.pos(), fragment.face(), updated)
			);
			stamped++;
		}
		// Zero here means fragments existed but every write was rejected, which is reported as the
		// decal not changing the faces.
		if (stamped == 0) {
			return ApplyResult.failure("That decal would not change these faces.");
		}
		// The sound is played with a null source player, so everyone nearby hears it, including
		// the stamper.
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + decal.id() + " across " + stamped + " face(s).");
	}

	/**
	 * The contraption overloads default both mirror flags to false; u and v steps must still be
	 * supplied.
	 */
	public static ApplyResult applyToContraption(ServerPlayer player, int entityId, BlockPos pos, Direction face, int anchorPixel, int rotation, Direction uStep, Direction vStep, Decal decal) {
		return applyToContraption(player, entityId, pos, face, anchorPixel, rotation, false, uStep, vStep, decal);
	}

	public static ApplyResult applyToContraption(ServerPlayer player, int entityId, BlockPos pos, Direction face, int anchorPixel, int rotation, boolean mirrored, Direction uStep, Direction vStep, Decal decal) {
		return applyToContraption(player, entityId, pos, face, anchorPixel, rotation, mirrored, false, uStep, vStep, decal);
	}

	/**
	 * Contraption stamping. The entity must exist in the player's level, be recognised as a
	 * contraption and pass DecalContraptionTarget.canTarget, whose failure message asks the player
	 * to sneak. Positions and faces are in the contraption's own block space. Reach is tested
	 * after the face centre is mapped to world space.
	 */
	public static ApplyResult applyToContraption(ServerPlayer player, int entityId, BlockPos pos, Direction face, int anchorPixel, int rotation, boolean mirrored, boolean verticalMirrored, Direction uStep, Direction vStep, Decal decal) {
		if (decal == null) {
			return ApplyResult.failure("Unknown decal.");
		}
		if (!player.mayBuild()) {
			return ApplyResult.failure("You cannot build here.");
		}
		Entity entity = player.level().getEntity(entityId);
		if (entity == null || !CreateContraptionPaintHelper.isContraptionEntity(entity)) {
			return ApplyResult.failure("No assembled contraption targeted.");
		}
		if (!DecalContraptionTarget.canTarget(player, entity)) {
			return ApplyResult.failure("Sneak to stamp decals onto this contraption.");
		}
		double interactionRange = player.blockInteractionRange();
		// A missing paintable block at the anchor and an out-of-reach anchor share the same "too
		// far away" message.
		if (!DecalContraptionTarget.hasPaintableBlock(entity, pos) || !canReachContraption(player, entity, pos, face, interactionRange)) {
			return ApplyResult.failure("That contraption face is too far away.");
		}

		List<DecalPlacement.Fragment> fragments = DecalPlacement.fragments(
				decal,
				pos,
				face,
				anchorPixel,
				rotation,
				mirrored,
				verticalMirrored,
				uStep,
				vStep,
				(candidatePos, candidateFace) -> DecalContraptionTarget.hasPaintableBlock(entity, candidatePos)
						&& CreateContraptionPaintHelper.paintSurfaces(entity, candidatePos, candidateFace).length > 0
						&& canReachContraption(player, entity, candidatePos, candidateFace, interactionRange)
		);
		if (fragments.isEmpty()) {
			return ApplyResult.failure("That decal has no visible pixels on paintable contraption blocks.");
		}

		int stamped = 0;
		for (DecalPlacement.Fragment fragment : fragments) {
			// Existing paint is found by scanning the entity's face snapshot; null means
			// unpainted.
			int[] base = copyContraptionFace(entity, fragment.pos(), fragment.face());
			int[] updated = overlay(base, fragment.pixels());
			if (!ContraptionPaintData.setFace(entity, fragment.pos(), fragment.face(), updated)) {
				continue;
			}
			// Sent to players tracking the contraption entity, and to the entity itself if it is a
			// player.
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(
					entity,
					new ContraptionPaintFacePayload(entity.getId(), fragment.pos(), fragment.face(), updated)
			);
			stamped++;
		}
		if (stamped == 0) {
			return ApplyResult.failure("That decal would not change these contraption faces.");
		}
		// The sound plays at the contraption entity's block position, not at the stamped face.
		player.serverLevel().playSound(null, entity.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + decal.id() + " across " + stamped + " contraption face(s).");
	}

	/**
	 * The sub-level overloads default both mirror flags to false.
	 */
	public static ApplyResult applyToSable(ServerPlayer player, UUID subLevelId, BlockPos pos, Direction face, int anchorPixel, int rotation, Direction uStep, Direction vStep, Decal decal) {
		return applyToSable(player, subLevelId, pos, face, anchorPixel, rotation, false, uStep, vStep, decal);
	}

	public static ApplyResult applyToSable(ServerPlayer player, UUID subLevelId, BlockPos pos, Direction face, int anchorPixel, int rotation, boolean mirrored, Direction uStep, Direction vStep, Decal decal) {
		return applyToSable(player, subLevelId, pos, face, anchorPixel, rotation, mirrored, false, uStep, vStep, decal);
	}

	/**
	 * Sub-level stamping. subLevel is an opaque object looked up by UUID, and null means no such
	 * body exists in the player's level. Reads go through SablePaintData.copyFaces and writes
	 * through the reflective setSableFace. If that method could not be found, every write returns
	 * false and the call ends with the "would not change" failure.
	 */
	public static ApplyResult applyToSable(ServerPlayer player, UUID subLevelId, BlockPos pos, Direction face, int anchorPixel, int rotation, boolean mirrored, boolean verticalMirrored, Direction uStep, Direction vStep, Decal decal) {
		if (decal == null) {
			return ApplyResult.failure("Unknown decal.");
		}
		if (!player.mayBuild()) {
			return ApplyResult.failure("You cannot build here.");
		}
		Object subLevel = SablePaintHelper.subLevelById(player.level(), subLevelId);
		if (subLevel == null) {
			return ApplyResult.failure("No assembled physics body targeted.");
		}
		double interactionRange = player.blockInteractionRange();
		if (!DecalSableTarget.hasPaintableBlock(subLevel, player.level(), pos) || !canReachSable(player, subLevel, pos, face, interactionRange)) {
			return ApplyResult.failure("That physics body face is too far away.");
		}

		List<DecalPlacement.Fragment> fragments = DecalPlacement.fragments(
				decal,
				pos,
				face,
				anchorPixel,
				rotation,
				mirrored,
				verticalMirrored,
				uStep,
				vStep,
				(candidatePos, candidateFace) -> DecalSableTarget.hasPaintableBlock(subLevel, player.level(), candidatePos)
						&& SablePaintHelper.paintSurfaces(subLevel, player.level(), candidatePos, candidateFace).length > 0
						&& canReachSable(player, subLevel, candidatePos, candidateFace, interactionRange)
		);
		if (fragments.isEmpty()) {
			return ApplyResult.failure("That decal has no visible pixels on paintable physics blocks.");
		}

		int stamped = 0;
		for (DecalPlacement.Fragment fragment : fragments) {
			// The base comes from a snapshot filtered by the sub-level UUID, position and face.
			int[] base = copySableFace(subLevel, subLevelId, fragment.pos(), fragment.face());
			int[] updated = overlay(base, fragment.pixels());
			if (!setSableFace(subLevel, fragment.pos(), fragment.face(), updated)) {
				continue;
			}
			SablePaintFacePayload payload = new SablePaintFacePayload(subLevelId, fragment.pos(), fragment.face(), updated);
			// Each changed face is sent to every player in the stamper's server level, not only to
			// those near the body.
			for (ServerPlayer target : player.serverLevel().players()) {
				PacketDistributor.sendToPlayer(target, payload);
			}
			stamped++;
		}
		if (stamped == 0) {
			return ApplyResult.failure("That decal would not change these physics faces.");
		}
		// The sound goes to the world position of the anchor block's centre; when globalPosition
		// returns null, the player's own position is used instead.
		var globalPos = SablePaintHelper.globalPosition(subLevel, net.minecraft.world.phys.Vec3.atCenterOf(pos), 1.0F);
		BlockPos soundPos = globalPos == null ? player.blockPosition() : BlockPos.containing(globalPos);
		player.serverLevel().playSound(null, soundPos, SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + decal.id() + " across " + stamped + " physics face(s).");
	}

	/**
	 * Fragment positions and faces come from the client, so each one is rechecked for reach
	 * and paintability here. Fragments that fail these checks are skipped rather than failing the whole
	 * request.
	 */
	public static ApplyResult applyClientToBlock(ServerPlayer player, String decalId, List<ClientDecalFragment> fragments) {
		// Config, build permission, fragment shape and the opaque-pixel budget are all checked
		// before any world access.
		ApplyResult valid = validateClientDecalRequest(player, fragments);
		if (!valid.success()) {
			return valid;
		}
		ServerLevel level = player.serverLevel();
		PaintedWorldData data = PaintedWorldData.get(level);
		int stamped = 0;
		for (ClientDecalFragment fragment : fragments) {
			// No separate anchor or air check comes first; isPaintableBlockFace rejects air
			// itself. A list aimed only at invalid faces ends in the failure below.
			if (!canReachBlock(player, fragment.pos(), player.blockInteractionRange())
					|| !isPaintableBlockFace(level, fragment.pos(), fragment.face())) {
				continue;
			}
			int[] base = data.copyFace(fragment.pos(), fragment.face());
			int[] updated = overlay(base, fragment.pixels());
			if (!data.setFace(fragment.pos(), fragment.face(), updated)) {
				continue;
			}
			BlockState state = level.getBlockState(fragment.pos());
			syncCanvas(level, fragment.pos(), fragment.face(), state, updated);
			PacketDistributor.sendToPlayersTrackingChunk(
					level,
					new ChunkPos(fragment.pos()),
					new PaintFacePayload(fragment.pos(), fragment.face(), updated)
			);
			stamped++;
		}
		// This message mentions visible pixels even when visible fragments were present but all
		// were skipped or rejected.
		if (stamped == 0) {
			return ApplyResult.failure("That client decal has no visible pixels on paintable blocks.");
		}
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + clientDecalName(decalId) + " across " + stamped + " face(s).");
	}

	/**
	 * Client-fragment version of applyToContraption. It applies the same entity and canTarget
	 * checks, then checks paintability, surfaces and reach for each fragment in place of
	 * DecalPlacement's filter. Fragments that fail are skipped.
	 */
	public static ApplyResult applyClientToContraption(ServerPlayer player, String decalId, int entityId, List<ClientDecalFragment> fragments) {
		ApplyResult valid = validateClientDecalRequest(player, fragments);
		if (!valid.success()) {
			return valid;
		}
		Entity entity = player.level().getEntity(entityId);
		if (entity == null || !CreateContraptionPaintHelper.isContraptionEntity(entity)) {
			return ApplyResult.failure("No assembled contraption targeted.");
		}
		if (!DecalContraptionTarget.canTarget(player, entity)) {
			return ApplyResult.failure("Sneak to stamp decals onto this contraption.");
		}
		int stamped = 0;
		for (ClientDecalFragment fragment : fragments) {
			if (!DecalContraptionTarget.hasPaintableBlock(entity, fragment.pos())
					|| CreateContraptionPaintHelper.paintSurfaces(entity, fragment.pos(), fragment.face()).length == 0
					|| !canReachContraption(player, entity, fragment.pos(), fragment.face(), player.blockInteractionRange())) {
				continue;
			}
			int[] base = copyContraptionFace(entity, fragment.pos(), fragment.face());
			int[] updated = overlay(base, fragment.pixels());
			if (!ContraptionPaintData.setFace(entity, fragment.pos(), fragment.face(), updated)) {
				continue;
			}
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(
					entity,
					new ContraptionPaintFacePayload(entity.getId(), fragment.pos(), fragment.face(), updated)
			);
			stamped++;
		}
		if (stamped == 0) {
			return ApplyResult.failure("That client decal has no visible pixels on paintable contraption blocks.");
		}
		player.serverLevel().playSound(null, entity.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + clientDecalName(decalId) + " across " + stamped + " contraption face(s).");
	}

	/**
	 * Client-fragment version of applyToSable with per-fragment checks. Unlike applyToSable, the
	 * success sound plays at the player's position rather than at the body.
	 */
	public static ApplyResult applyClientToSable(ServerPlayer player, String decalId, UUID subLevelId, List<ClientDecalFragment> fragments) {
		ApplyResult valid = validateClientDecalRequest(player, fragments);
		if (!valid.success()) {
			return valid;
		}
		Object subLevel = SablePaintHelper.subLevelById(player.level(), subLevelId);
		if (subLevel == null) {
			return ApplyResult.failure("No assembled physics body targeted.");
		}
		int stamped = 0;
		for (ClientDecalFragment fragment : fragments) {
			if (!DecalSableTarget.hasPaintableBlock(subLevel, player.level(), fragment.pos())
					|| SablePaintHelper.paintSurfaces(subLevel, player.level(), fragment.pos(), fragment.face()).length == 0
					|| !canReachSable(player, subLevel, fragment.pos(), fragment.face(), player.blockInteractionRange())) {
				continue;
			}
			int[] base = copySableFace(subLevel, subLevelId, fragment.pos(), fragment.face());
			int[] updated = overlay(base, fragment.pixels());
			if (!setSableFace(subLevel, fragment.pos(), fragment.face(), updated)) {
				continue;
			}
			SablePaintFacePayload payload = new SablePaintFacePayload(subLevelId, fragment.pos(), fragment.face(), updated);
			for (ServerPlayer target : player.serverLevel().players()) {
				PacketDistributor.sendToPlayer(target, payload);
			}
			stamped++;
		}
		if (stamped == 0) {
			return ApplyResult.failure("That client decal has no visible pixels on paintable physics blocks.");
		}
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + clientDecalName(decalId) + " across " + stamped + " physics face(s).");
	}

	/**
	 * Defaults verticalMirrored to false.
	 */
	public static ApplyResult applyToEasel(ServerPlayer player, BlockPos pos, int cellX, int cellY, int anchorPixel, int rotation, boolean mirrored, Decal decal) {
		return applyToEasel(player, pos, cellX, cellY, anchorPixel, rotation, mirrored, false, decal);
	}

	/**
	 * Server-decal easel stamping. easelTarget checks permission, block type, reach and block
	 * entity, and the anchor cell must hold a tile. DecalEaselPlacement receives hasTile, so
	 * pixels spilling onto empty cells are dropped.
	 */
	public static ApplyResult applyToEasel(ServerPlayer player, BlockPos pos, int cellX, int cellY, int anchorPixel, int rotation, boolean mirrored, boolean verticalMirrored, Decal decal) {
		if (decal == null) {
			return ApplyResult.failure("Unknown decal.");
		}
		EaselTarget target = easelTarget(player, pos);
		if (!target.result().success()) {
			return target.result();
		}
		if (!target.easel().hasTile(cellX, cellY)) {
			return ApplyResult.failure("No easel canvas or banner tile targeted.");
		}
		List<EaselDecalFragment> fragments = DecalEaselPlacement.fragments(
				decal,
				cellX,
				cellY,
				anchorPixel,
				rotation,
				mirrored,
				verticalMirrored,
				target.easel()::hasTile
		);
		if (fragments.isEmpty()) {
			return ApplyResult.failure("That decal has no visible pixels on this easel.");
		}
		return applyEaselFragments(player, pos, target.state(), target.easel(), fragments, decal.id());
	}

	/**
	 * Client easel fragments carry their own cell coordinates. Here they are checked only for
	 * shape and pixel budget; cells without a tile are skipped inside applyEaselFragments.
	 */
	public static ApplyResult applyClientToEasel(ServerPlayer player, String decalId, BlockPos pos, List<EaselDecalFragment> fragments) {
		if (!DecalConfig.allowClientDecals()) {
			return ApplyResult.failure("This server does not allow client-provided Pixel Painter decals.");
		}
		if (!validEaselClientFragments(fragments)) {
			return ApplyResult.failure("That client easel decal is too large or empty.");
		}
		EaselTarget target = easelTarget(player, pos);
		if (!target.result().success()) {
			return target.result();
		}
		return applyEaselFragments(player, pos, target.state(), target.easel(), fragments, clientDecalName(decalId));
	}

	/**
	 * Armor stamping. With a server decal, the fragments must match its opaque colours and pixel
	 * count. With no decal, client decals must be allowed and the fragments must pass the size
	 * budget checked further down. The target must be a living entity within entity reach, wearing
	 * paintable armor in one of the four armor slots.
	 */
	public static ApplyResult applyToArmor(ServerPlayer player, int entityId, EquipmentSlot slot, List<ArmorDecalFragment> fragments, Decal decal) {
		if (decal == null) {
			if (!DecalConfig.allowClientDecals()) {
				return ApplyResult.failure("This server does not allow client-provided Pixel Painter decals.");
			}
		} else if (!fragmentsMatchArmorDecal(fragments, decal)) {
			return ApplyResult.failure("That armor decal request did not match the selected server decal.");
		}
		if (!player.mayBuild()) {
			return ApplyResult.failure("You cannot build here.");
		}
		// A negative id cannot name an entity, so it is rejected before the lookup.
		if (entityId < 0 || !isArmorSlot(slot)) {
			return ApplyResult.failure("No armor targeted.");
		}
		Entity entity = player.level().getEntity(entityId);
		if (!(entity instanceof net.minecraft.world.entity.LivingEntity livingEntity)) {
			return ApplyResult.failure("No armor target found.");
		}
		// Armor reach uses the entity interaction range rather than the block range.
		if (!canReachArmor(player, entity, player.entityInteractionRange())) {
			return ApplyResult.failure("That armor is too far away.");
		}
		net.minecraft.world.item.ItemStack original = livingEntity.getItemBySlot(slot);
		if (!ArmorPaintData.isPaintableArmor(original)) {
			return ApplyResult.failure("That armor cannot be painted.");
		}
		if (fragments == null || fragments.isEmpty()) {
			return ApplyResult.failure("That decal has no visible pixels on this armor.");
		}
		// The size budget applies only to client fragments; server-decal fragments were already
		// matched against the decal.
		if (decal == null && !validArmorClientFragments(fragments)) {
			return ApplyResult.failure("That client armor decal is too large or empty.");
		}
		// All panels are painted on a copy. The copy replaces the worn item only if at least one
		// panel changed, so a fully rejected request leaves the original stack untouched.
		net.minecraft.world.item.ItemStack painted = original.copy();
		int stamped = 0;
		for (ArmorDecalFragment fragment : fragments) {
			// Each fragment targets one face and panel of the armor; an unpainted panel yields
			// null, and overlay then starts from blank.
			int[] updated = overlay(ArmorPaintData.copyFace(painted, fragment.face(), fragment.panelId()), fragment.pixels());
			if (ArmorPaintData.setFace(painted, fragment.face(), fragment.panelId(), updated)) {
				stamped++;
			}
		}
		if (stamped == 0) {
			return ApplyResult.failure("That decal would not change this armor.");
		}
		// No paint payload is sent here; the painted copy is put back into the same slot.
		livingEntity.setItemSlot(slot, painted);
		player.serverLevel().playSound(null, entity.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + (decal == null ? "client decal" : decal.id()) + " across " + stamped + " armor panel(s).");
	}

	/**
	 * Entity stamping uses the same decal and client-decal checks as applyToArmor. It paints the
	 * entity's own stored panels through EntityPaintData and sends each changed panel to players
	 * tracking the entity, and to the entity itself if it is a player.
	 */
	public static ApplyResult applyToEntity(ServerPlayer player, int entityId, List<EntityDecalFragment> fragments, Decal decal) {
		if (decal == null) {
			if (!DecalConfig.allowClientDecals()) {
				return ApplyResult.failure("This server does not allow client-provided Pixel Painter decals.");
			}
		} else if (!fragmentsMatchEntityDecal(fragments, decal)) {
			return ApplyResult.failure("That entity decal request did not match the selected server decal.");
		}
		if (!player.mayBuild()) {
			return ApplyResult.failure("You cannot build here.");
		}
		if (entityId < 0) {
			return ApplyResult.failure("No mob or player targeted.");
		}
		Entity entity = player.level().getEntity(entityId);
		if (entity == null || !EntityPaintData.isLivingPaintTarget(entity)) {
			return ApplyResult.failure("No mob or player target found.");
		}
		if (!canReachEntity(player, entity, player.entityInteractionRange())) {
			return ApplyResult.failure("That mob or player is too far away.");
		}
		if (fragments == null || fragments.isEmpty()) {
			return ApplyResult.failure("That decal has no visible pixels on this mob or player.");
		}
		if (decal == null && !validEntityClientFragments(fragments)) {
			return ApplyResult.failure("That client entity decal is too large or empty.");
		}
		int stamped = 0;
		for (EntityDecalFragment fragment : fragments) {
			int[] updated = overlay(EntityPaintData.copyFace(entity, fragment.face(), fragment.panelId()), fragment.pixels());
			if (!EntityPaintData.setFace(entity, fragment.face(), fragment.panelId(), updated)) {
				continue;
			}
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(
					entity,
					new EntityPaintFacePayload(entity.getId(), fragment.face(), fragment.panelId(), updated)
			);
			stamped++;
		}
		if (stamped == 0) {
			return ApplyResult.failure("That decal would not change this mob or player.");
		}
		player.serverLevel().playSound(null, entity.blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + (decal == null ? "client decal" : decal.id()) + " across " + stamped + " entity panel(s).");
	}

	/**
	 * Acts only when the block is a canvas, the face is one of its paintable faces and the block
	 * entity is a CanvasBlockEntity. Other blocks keep their paint only in PaintedWorldData.
	 */
	private static void syncCanvas(ServerLevel level, BlockPos pos, Direction face, BlockState state, int[] pixels) {
		if (state.getBlock() instanceof CanvasBlock
				&& CanvasBlock.isPaintableFace(state, face)
				&& level.getBlockEntity(pos) instanceof CanvasBlockEntity canvas) {
			canvas.setPixels(pixels);
		}
	}

	/**
	 * A face counts as paintable when the block is not air and DecalSurfaceTarget reports at least
	 * one surface for that face.
	 */
	private static boolean isPaintableBlockFace(ServerLevel level, BlockPos pos, Direction face) {
		if (level.getBlockState(pos).isAir()) {
			return false;
		}
		return DecalSurfaceTarget.surfacesForFace(level, pos, face, 1.0F).length > 0;
	}

	/**
	 * Distance runs from the player's eyes to the block centre and may be up to range plus 8
	 * blocks of slack. It is compared squared to avoid a square root. With a range of 4.5, the
	 * limit is 12.5 blocks, a squared distance of 156.25.
	 */
	private static boolean canReachBlock(ServerPlayer player, BlockPos pos, double range) {
		double slack = 8.0D;
		double maxDistance = range + slack;
		return player.getEyePosition(1.0F).distanceToSqr(Vec3.atCenterOf(pos)) <= maxDistance * maxDistance;
	}

	/**
	 * Maps the centre of the face from contraption space to world space; a null result counts as
	 * out of reach. The same 8-block slack applies.
	 */
	private static boolean canReachContraption(ServerPlayer player, Entity contraption, BlockPos pos, Direction face, double range) {
		Vec3 global = CreateContraptionPaintHelper.globalPosition(contraption, pos, face, 0.5F, 0.5F, 0.0F, 1.0F);
		if (global == null) {
			return false;
		}
		double slack = 8.0D;
		double maxDistance = range + slack;
		return player.getEyePosition(1.0F).distanceToSqr(global) <= maxDistance * maxDistance;
	}

	/**
	 * Same test as canReachContraption, but through the sub-level helpers: the face centre becomes
	 * a local position, then a world position.
	 */
	private static boolean canReachSable(ServerPlayer player, Object subLevel, BlockPos pos, Direction face, double range) {
		Vec3 local = SablePaintHelper.localFacePosition(subLevel, player.level(), pos, face, 0.5F, 0.5F, 0.0F);
		Vec3 global = SablePaintHelper.globalPosition(subLevel, local, 1.0F);
		if (global == null) {
			return false;
		}
		double slack = 8.0D;
		double maxDistance = range + slack;
		return player.getEyePosition(1.0F).distanceToSqr(global) <= maxDistance * maxDistance;
	}

	/**
	 * The order of checks decides the message: permission, block type, reach, block entity. On
	 * failure, state and easel are null, so callers must check result before using them.
	 */
	private static EaselTarget easelTarget(ServerPlayer player, BlockPos pos) {
		if (!player.mayBuild()) {
			return new EaselTarget(ApplyResult.failure("You cannot build here."), null, null);
		}
		ServerLevel level = player.serverLevel();
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof EaselBlock)) {
			return new EaselTarget(ApplyResult.failure("No easel targeted."), null, null);
		}
		if (!canReachBlock(player, pos, player.blockInteractionRange())) {
			return new EaselTarget(ApplyResult.failure("That easel is too far away."), null, null);
		}
		if (!(level.getBlockEntity(pos) instanceof EaselBlockEntity easel)) {
			return new EaselTarget(ApplyResult.failure("No easel targeted."), null, null);
		}
		return new EaselTarget(ApplyResult.success("OK"), state, easel);
	}

	/**
	 * Writes each fragment into its tile's paint in place and skips fragments whose cell has no
	 * tile. After any change, the easel rebuilds its banner design from the tiles, marks itself
	 * changed and sends a block update so clients redraw. None of this happens when nothing
	 * changed.
	 */
	private static ApplyResult applyEaselFragments(ServerPlayer player, BlockPos pos, BlockState state, EaselBlockEntity easel, List<EaselDecalFragment> fragments, String decalName) {
		int stamped = 0;
		for (EaselDecalFragment fragment : fragments) {
			EaselBlockEntity.Tile tile = easel.tile(fragment.cellX(), fragment.cellY());
			if (tile == null) {
				continue;
			}
			int[] updated = overlay(tile.paint().copyPixels(), fragment.pixels());
			if (copyInto(tile, updated)) {
				stamped++;
			}
		}
		if (stamped == 0) {
			return ApplyResult.failure("That decal would not change this easel.");
		}
		easel.syncBannerDesignFromTiles();
		easel.setChanged();
		player.serverLevel().sendBlockUpdated(pos, state, state, 3);
		player.serverLevel().playSound(null, pos, SoundEvents.BRUSH_GENERIC, SoundSource.BLOCKS, 0.32F, 1.05F);
		return ApplyResult.success("Stamped " + decalName + " across " + stamped + " easel tile(s).");
	}

	/**
	 * Writes all 4096 entries and reports whether any setPixel call changed one. The
	 * non-short-circuit |= keeps calling setPixel after the first change, so every index is
	 * copied.
	 */
	private static boolean copyInto(EaselBlockEntity.Tile tile, int[] source) {
		boolean changed = false;
		for (int index = 0; index < 4096; index++) {
			changed |= tile.paint().setPixel(index, source[index]);
		}
		return changed;
	}

	/**
	 * Uses the distance between entity positions rather than eye to centre, plus 8 blocks of
	 * slack, compared squared.
	 */
	private static boolean canReachArmor(ServerPlayer player, Entity entity, double range) {
		double slack = 8.0D;
		double maxDistance = range + slack;
		return player.distanceToSqr(entity) <= maxDistance * maxDistance;
	}

	/**
	 * Same formula as canReachArmor, applied to mobs and players.
	 */
	private static boolean canReachEntity(ServerPlayer player, Entity entity, double range) {
		double slack = 8.0D;
		double maxDistance = range + slack;
		return player.distanceToSqr(entity) <= maxDistance * maxDistance;
	}

	/**
	 * Accepts only the four worn armor slots; hand slots and any other slot are rejected.
	 */
	private static boolean isArmorSlot(EquipmentSlot slot) {
		return slot == EquipmentSlot.HEAD
				|| slot == EquipmentSlot.CHEST
				|| slot == EquipmentSlot.LEGS
				|| slot == EquipmentSlot.FEET;
	}

	/**
	 * Each fragment must have exactly 4096 entries. Opaque pixels are summed across fragments, and
	 * the request is rejected as soon as the total exceeds 65536. That allows sixteen fully opaque
	 * fragments (exactly 65536), while a seventeenth full one pushes the total to 69632 and fails.
	 * A total of zero also fails.
	 */
	private static ApplyResult validateClientDecalRequest(ServerPlayer player, List<ClientDecalFragment> fragments) {
		if (!DecalConfig.allowClientDecals()) {
			return ApplyResult.failure("This server does not allow client-provided Pixel Painter decals.");
		}
		if (!player.mayBuild()) {
			return ApplyResult.failure("You cannot build here.");
		}
		if (fragments == null || fragments.isEmpty()) {
			return ApplyResult.failure("That client decal has no visible pixels.");
		}
		int visible = 0;
		for (ClientDecalFragment fragment : fragments) {
			int[] pixels = fragment.pixels();
			if (pixels.length != 4096) {
				return ApplyResult.failure("That client decal fragment was invalid.");
			}
			visible += visiblePixelCount(pixels);
			if (visible > 65536) {
				return ApplyResult.failure("That client decal is too large.");
			}
		}
		if (visible == 0) {
			return ApplyResult.failure("That client decal has no visible pixels.");
		}
		return ApplyResult.success("OK");
	}

	/**
	 * Same shape and budget rules as validateClientDecalRequest, applied to armor fragments; the
	 * caller checks for an empty list first.
	 */
	private static boolean validArmorClientFragments(List<ArmorDecalFragment> fragments) {
		int visible = 0;
		for (ArmorDecalFragment fragment : fragments) {
			int[] pixels = fragment.pixels();
			if (pixels.length != 4096) {
				return false;
			}
			visible += visiblePixelCount(pixels);
			if (visible > 65536) {
				return false;
			}
		}
		return visible > 0;
	}

	/**
	 * Same shape and budget rules, applied to entity fragments; the caller checks for an empty
	 * list first.
	 */
	private static boolean validEntityClientFragments(List<EntityDecalFragment> fragments) {
		int visible = 0;
		for (EntityDecalFragment fragment : fragments) {
			int[] pixels = fragment.pixels();
			if (pixels.length != 4096) {
				return false;
			}
			visible += visiblePixelCount(pixels);
			if (visible > 65536) {
				return false;
			}
		}
		return visible > 0;
	}

	/**
	 * Also rejects null or empty lists, because applyClientToEasel has no earlier emptiness check.
	 */
	private static boolean validEaselClientFragments(List<EaselDecalFragment> fragments) {
		if (fragments == null || fragments.isEmpty()) {
			return false;
		}
		int visible = 0;
		for (EaselDecalFragment fragment : fragments) {
			int[] pixels = fragment.pixels();
			if (pixels.length != 4096) {
				return false;
			}
			visible += visiblePixelCount(pixels);
			if (visible > 65536) {
				return false;
			}
		}
		return visible > 0;
	}

	/**
	 * A pixel counts as visible when its top 8 bits are nonzero: 0x01000000 counts, 0x00FFFFFF
	 * does not.
	 */
	private static int visiblePixelCount(int[] pixels) {
		int count = 0;
		for (int pixel : pixels) {
			if ((pixel >>> 24) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A null or blank id falls back to a generic name in success messages.
	 */
	private static String clientDecalName(String decalId) {
		return decalId == null || decalId.isBlank() ? "client decal" : decalId;
	}

	/**
	 * Checks that client fragments could have come from this decal. Every opaque fragment pixel
	 * must equal some opaque decal pixel value, the opaque count across all fragments may not
	 * exceed the decal's, and at least one must be present. Positions are not compared. Example: a
	 * decal with 10 opaque pixels in two colours rejects 11 opaque fragment pixels, or any pixel
	 * of a third colour.
	 */
	private static boolean fragmentsMatchArmorDecal(List<ArmorDecalFragment> fragments, Decal decal) {
		Set<Integer> allowedPixels = new HashSet<>();
		int maxPixels = 0;
		for (int pixel : decal.pixels()) {
			if ((pixel >>> 24) != 0) {
				allowedPixels.add(pixel);
				maxPixels++;
			}
		}
		int seen = 0;
		for (ArmorDecalFragment fragment : fragments) {
			int[] pixels = fragment.pixels();
			if (pixels.length != 4096) {
				return false;
			}
			for (int pixel : pixels) {
				if ((pixel >>> 24) == 0) {
					continue;
				}
				if (!allowedPixels.contains(pixel)) {
					return false;
				}
				// The pre-increment counts this pixel before the limit test, so the eleventh pixel
				// against a limit of 10 fails at once.
				if (++seen > maxPixels) {
					return false;
				}
			}
		}
		return seen > 0;
	}

	/**
	 * Same colour-set and count checks as fragmentsMatchArmorDecal, applied to entity fragments.
	 */
	private static boolean fragmentsMatchEntityDecal(List<EntityDecalFragment> fragments, Decal decal) {
		Set<Integer> allowedPixels = new HashSet<>();
		int maxPixels = 0;
		for (int pixel : decal.pixels()) {
			if ((pixel >>> 24) != 0) {
				allowedPixels.add(pixel);
				maxPixels++;
			}
		}
		int seen = 0;
		for (EntityDecalFragment fragment : fragments) {
			int[] pixels = fragment.pixels();
			if (pixels.length != 4096) {
				return false;
			}
			for (int pixel : pixels) {
				if ((pixel >>> 24) == 0) {
					continue;
				}
				if (!allowedPixels.contains(pixel)) {
					return false;
				}
				if (++seen > maxPixels) {
					return false;
				}
			}
		}
		return seen > 0;
	}

	/**
	 * Linear scan of the entity's full face snapshot. It returns the matching face's array, or
	 * null for an unpainted face, which overlay turns into a blank base.
	 */
	private static int[] copyContraptionFace(Entity entity, BlockPos pos, Direction face) {
		Map<ContraptionPaintFaceKey, int[]> snapshot = ContraptionPaintData.copyFaces(entity);
		for (Map.Entry<ContraptionPaintFaceKey, int[]> entry : snapshot.entrySet()) {
			ContraptionPaintFaceKey key = entry.getKey();
			if (key.entityId() == entity.getId() && key.pos().equals(pos) && key.face() == face) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Same scan for sub-level faces, matching the UUID, position and face.
	 */
	private static int[] copySableFace(Object subLevel, UUID subLevelId, BlockPos pos, Direction face) {
		Map<SablePaintFaceKey, int[]> snapshot = SablePaintData.copyFaces(subLevel, subLevelId);
		for (Map.Entry<SablePaintFaceKey, int[]> entry : snapshot.entrySet()) {
			SablePaintFaceKey key = entry.getKey();
			if (key.subLevelId().equals(subLevelId) && key.pos().equals(pos) && key.face() == face) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Invokes the looked-up static setFace with a null receiver. Anything other than Boolean true,
	 * and any access or invocation failure, counts as not written, so the fragment is skipped
	 * rather than aborting the stamp.
	 */
	private static boolean setSableFace(Object subLevel, BlockPos pos, Direction face, int[] pixels) {
		if (SABLE_SET_FACE == null) {
			return false;
		}
		try {
			Object result = SABLE_SET_FACE.invoke(null, subLevel, pos, face, pixels);
			return result instanceof Boolean value && value;
		} catch (IllegalAccessException | InvocationTargetException ignored) {
			return false;
		}
	}

	/**
	 * Runs once during class initialisation. Only a missing method is caught; it yields null,
	 * which makes every sub-level write report false.
	 */
	private static Method findSableSetFace() {
		try {
			Method method = SablePaintData.class.getDeclaredMethod("setFace", Object.class, BlockPos.class, Direction.class, int[].class);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException ignored) {
			return null;
		}
	}

	/**
	 * Clones base, or starts from 4096 zeros when base is null, then replaces each entry whose
	 * fragment pixel has a nonzero top byte. There is no blending, so a partly transparent decal
	 * pixel overwrites completely. Example: base 0xFF00FF00 with fragment 0x80FF0000 gives
	 * 0x80FF0000, while fragment 0x00FFFFFF leaves 0xFF00FF00.
	 */
	private static int[] overlay(int[] base, int[] fragment) {
		int[] out = base == null ? new int[4096] : base.clone();
		for (int i = 0; i < 4096; i++) {
			int source = fragment[i];
			if ((source >>> 24) != 0) {
				out[i] = source;
			}
		}
		return out;
	}

	/**
	 * Outcome of a stamp attempt; the handlers above show the message to the player only when
	 * success is false.
	 */
	public record ApplyResult(boolean success, String message) {
		public static ApplyResult success(String message) {
			return new ApplyResult(true, message);
		}

		public static ApplyResult failure(String message) {
			return new ApplyResult(false, message);
		}
	}

	/**
	 * Returned by easelTarget; state and easel are null unless result is a success.
	 */
	private record EaselTarget(ApplyResult result, BlockState state, EaselBlockEntity easel) {
	}
}
