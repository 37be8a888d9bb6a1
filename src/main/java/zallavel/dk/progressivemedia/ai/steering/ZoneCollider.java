/*
 * Loads axis-aligned rectangular zones from the stage file and keeps each active body out of them,
 * handling side and corner contact separately. Each zone carries a one-bit layer flag that changes
 * its effect. Checkpoints apply an impulse instead of pushing, boost and launch pads change
 * LevelLoader.startY for the lead body, and fragile zones shrink a matching Buffers entry.
 * PulseEffect resizes zones through the shared half-size arrays, and drawLayer outlines zones by
 * layer mask.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.DrawHelper;
import zallavel.dk.progressivemedia.game.StageRenderer;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.render.FixedMath;

public final class ZoneCollider {
	public static final byte LAYER_PULSE = 2;

	/**
	 * This is the index of a BodyState slot used as a scratch point for corner pushes, so it must
	 * be a valid body index.
	 */
	public static int capacity;
	public static int count;
	public static int[] centersX;
	public static int[] centersY;
	public static int[] halfWidths;
	public static int[] halfHeights;
	public static byte[] layerFlags;
	public static int[] linkedIds;

	public static void resolveZones() {
		// Stays -1 unless the Car.leadBody body touches a zone this pass.
		LevelLoader.lastLevelId = -1;
		for (int i = 0; i < BodyState.bodyCount; i++) {
			// Bodies with flag 0x20 ignore zones.
			if (BodyState.active[i] && (BodyState.flags[i] & 0x20) <= 0) {
				for (int j = 0; j < count; j++) {
					// The broad test checks that the body's bounding square overlaps the zone
					// rectangle.
					if (BodyState.posY[i] + BodyState.radius[i] > centersY[j] - halfHeights[j] && BodyState.posY[i] - BodyState.radius[i] < centersY[j] + halfHeights[j] && BodyState.posX[i] + BodyState.radius[i] > centersX[j] - halfWidths[j] && BodyState.posX[i] - BodyState.radius[i] < centersX[j] + halfWidths[j]) {
						// Contact is on a side when the body's centre lies within the zone's
						// vertical or horizontal span; otherwise it is at a corner.
						boolean nearEdge = (BodyState.posY[i] > centersY[j] - halfHeights[j] && BodyState.posY[i] < centersY[j] + halfHeights[j]) || (BodyState.posX[i] > centersX[j] - halfWidths[j] && BodyState.posX[i] < centersX[j] + halfWidths[j]);
						int px = centersX[j];
						int py = centersY[j];
						// For corner contact, px and py become the corner nearest the body, and
						// the zone is skipped unless that corner lies within the body's radius.
						if (!nearEdge) {
							if (BodyState.posY[i] < centersY[j]) {
								py -= halfHeights[j];
							} else {
								py += halfHeights[j];
							}
							if (BodyState.posX[i] < centersX[j]) {
								px -= halfWidths[j];
							} else {
								px += halfWidths[j];
							}
							if (FixedMath.fixedHypot(px - BodyState.posX[i], py - BodyState.posY[i]) > BodyState.radius[i]) {
								continue;
							}
						}
						boolean activatedKey = true;
						// The lead body sets leadTouching and records this zone's index; when it
						// touches several zones, the last one checked wins.
						if (i == Car.leadBody) {
							LevelLoader.leadTouching = true;
							LevelLoader.lastLevelId = j;
						}
						// Checkpoint zones call TrailEffect.applyImpulse, and the body is not
						// pushed out of them.
						if (layerFlags[j] == LAYER_CHECKPOINT) { // checkpoint
							TrailEffect.applyImpulse(i, j);
							activatedKey = false;
						} else {
							if (i == Car.leadBody) {
								// For the lead body startY defaults to startX, and boost and
								// launch pads replace it.
								LevelLoader.startY = LevelLoader.startX;
								if (layerFlags[j] == LAYER_BOOST_PAD) { // boost
									LevelLoader.startY = LevelLoader.dampingMain;
								} else if (layerFlags[j] == LAYER_LAUNCH_PAD) { // launch
									LevelLoader.startY = LevelLoader.dampingX;
								}
							}
							// While Car.state is positive, a fragile zone takes 0x10000 off the
							// width of the first Buffers entry keyed to it; once the width falls
							// below -0x8000 it is held at -0x8001.
							if (layerFlags[j] == LAYER_FRAGILE && Car.state > 0) {
								for (int o = 0; o < Buffers.keys.length; o++) {
									if (j == Buffers.keys[o]) {
										Buffers.widths[o] -= 0x10000;
										if (Buffers.widths[o] < -0x8000) {
											Buffers.widths[o] = -0x8001;
										}
										break;
									}
								}
							}
						}
						if (activatedKey) {
							if (nearEdge) {
								boolean horizontal = BodyState.posY[i] > centersY[j] - halfHeights[j] && BodyState.posY[i] < centersY[j] + halfHeights[j];
								// Bodies 1 to 4 are first tried against one fixed edge: body 2 at
								// the low-Y edge, body 1 at the high-Y edge, body 3 at the high-X
								// edge and body 4 at the low-X edge. Each is placed only if that
								// spot lies beyond body 0 on that axis, and a successful placement
								// skips the general push for this zone.
								if (i < 9 && i != 0) {
									if (i == 2) {
										int yy = centersY[j] - halfHeights[j] - BodyState.radius[i];
										if (yy > BodyState.posY[0]) {
											BodyState.posY[i] = yy;
											BodyState.prevY[i] = BodyState.posY[i];
											continue;
										}
									} else if (i == 1) {
										int yy = centersY[j] + halfHeights[j] + BodyState.radius[i];
										if (yy < BodyState.posY[0]) {
											BodyState.posY[i] = yy;
											BodyState.prevY[i] = BodyState.posY[i];
											continue;
										}
									} else if (i == 3) {
										int yy = centersX[j] + halfWidths[j] + BodyState.radius[i];
										if (yy < BodyState.posX[0]) {
											BodyState.posX[i] = yy;
											BodyState.prevX[i] = BodyState.posX[i];
											continue;
										}
									} else if (i == 4) {
										int yy = centersX[j] - halfWidths[j] - BodyState.radius[i];
										if (yy > BodyState.posX[0]) {
											BodyState.posX[i] = yy;
											BodyState.prevX[i] = BodyState.posX[i];
											continue;
										}
									}
								}
								// Side contact moves the body 90% of the way to resting just
								// outside the nearer side; e.g. a body 10 units short moves 9.
								if (horizontal) {
									int w = centersX[j] + halfWidths[j] + BodyState.radius[i];
									if (BodyState.posX[i] < centersX[j]) {
										w = centersX[j] - halfWidths[j] - BodyState.radius[i];
									}
									BodyState.posX[i] += (int) ((w - BodyState.posX[i]) * 0.9f);
								} else {
									int h = centersY[j] + halfHeights[j] + BodyState.radius[i];
									if (BodyState.posY[i] < centersY[j]) {
										h = centersY[j] - halfHeights[j] - BodyState.radius[i];
									}
									BodyState.posY[i] += (int) ((h - BodyState.posY[i]) * 0.9f);
								}
							} else {
								// Corner contact places the scratch body at the corner and calls
								// applyPush in mode 3 at full strength, so the body is pushed away
								// when it is nearer than its radius. The scratch slot is then
								// zeroed.
								BodyState.posX[capacity] = px;
								BodyState.posY[capacity] = py;
								ObjectPhysics.applyPush(i, capacity, BodyState.radius[i], 0x10000, 3, false);
								BodyState.posX[capacity] = 0;
								BodyState.posY[capacity] = 0;
							}
						}
					}
				}
			}
		}
	}

	public static final int LAYER_FRAGILE = 4;

	public static final int LAYER_LAUNCH_PAD = 8;

	public static final int LAYER_BOOST_PAD = 16;

	public static final int LAYER_CHECKPOINT = 32;

	public static void allocate(int maxBodies) {
		// The argument is compared with 4 and 12 to decide whether each record also holds a layer
		// and a linked id.
		count = BfcFile.readUnsignedShort3();
		centersX = new int[count];
		centersY = new int[count];
		halfWidths = new int[count];
		halfHeights = new int[count];
		layerFlags = new byte[count];
		linkedIds = new int[count];
		for (int i = 0; i < count; i++) {
			// Each value is shifted left 16 bits into the units used for body positions.
			int centerX = BfcFile.readUnsignedShort3() << 16;
			int centerY = BfcFile.readUnsignedShort3() << 16;
			int halfWidth = BfcFile.readUnsignedShort3() << 16;
			int halfHeight = BfcFile.readUnsignedShort3() << 16;
			int layer;
			if (maxBodies >= 4) {
				layer = BfcFile.readUnsignedShort3();
			} else {
				layer = -1;
			}
			int linkedId;
			if (maxBodies >= 12) {
				int loadId = BfcFile.readUnsignedShort3();
				// A nonzero id is mapped through StageRenderer and, when found, that layer is
				// scrolled to the zone centre; zero means no link.
				if (loadId != 0) {
					linkedId = StageRenderer.getLayerValue(loadId);
					if (linkedId != -1) {
						StageRenderer.scrollTo(linkedId, centerX, centerY);
					}
				} else {
					linkedId = -1;
				}
			} else {
				linkedId = -1;
			}
			centersX[i] = centerX;
			centersY[i] = centerY;
			linkedIds[i] = linkedId;
			// Without a layer field, a negative half width marks a boost pad and a negative half
			// height a launch pad, each stored as positive; otherwise the zone gets flag 1.
			if (layer == -1) {
				if (halfWidth < 0) {
					halfWidths[i] = -halfWidth;
					halfHeights[i] = halfHeight;
					layerFlags[i] = LAYER_BOOST_PAD;
				} else if (halfHeight < 0) {
					halfWidths[i] = halfWidth;
					halfHeights[i] = -halfHeight;
					layerFlags[i] = LAYER_LAUNCH_PAD;
				} else {
					halfWidths[i] = halfWidth;
					halfHeights[i] = halfHeight;
					layerFlags[i] = 1;
				}
			} else {
				halfWidths[i] = halfWidth;
				halfHeights[i] = halfHeight;
				// With a layer field the flag is 1 shifted by that value; e.g. layer 5 gives 32, a
				// checkpoint.
				layerFlags[i] = (byte) (1 << layer);
			}
		}
	}

	public static void drawLayer(int layer, int color) {
		// Matching zones are outlined twice, first in black and then in the given colour.
		DrawHelper.setColorRgb(0, 0, 0);
		for (int i = 0; i < count; i++) {
			if ((layerFlags[i] & layer) > 0) {
				DrawHelper.drawFrame(centersX[i], centersY[i], halfWidths[i], halfHeights[i]);
			}
		}
		DrawHelper.setColor(color);
		for (int i = 0; i < count; i++) {
			if ((layerFlags[i] & layer) > 0) {
				DrawHelper.drawFrame(centersX[i], centersY[i], halfWidths[i], halfHeights[i]);
			}
		}
	}
}
