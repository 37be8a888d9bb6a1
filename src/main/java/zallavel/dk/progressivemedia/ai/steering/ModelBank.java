/*
 * Holds two animation timelines loaded from fixed ids, advances and resets them together, and
 * draws one of them at a world position with the camera's zoom and scale. load must run before
 * updateAll, drawModel or resetAll. unload releases textures and is harmless when nothing is
 * loaded.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.animation.Timeline;
import zallavel.dk.progressivemedia.scene.Camera;

public final class ModelBank {
	private static Timeline[] models;

	public static void load() {
		models = new Timeline[modelIds.length];
		for (int i = 0; i < models.length; i++) {
			models[i] = Timeline.load(modelIds[i]);
			// Its textures are loaded here; unload unloads them again before dropping each
			// timeline.
			models[i].loadTextures();
		}
	}

	public static void updateAll(float delta) {
		for (int i = 0; i < models.length; i++) {
			// Delta is truncated, so a step below 1 advances nothing.
			models[i].advance((int) delta);
		}
	}

	public static void drawModel(int maxBodies, int x, int y) {
		float distScaled = Camera.worldToScreenXFloat(x, y);
		float distScaled2 = Camera.worldToScreenYFloat(x, y);
		int front = 0;
		// Index 1 is drawn only when the level's last sector index equals the argument; otherwise
		// index 0 is drawn.
		if (LevelLoader.lastSectorIndex == maxBodies) {
			front = 1;
		}
		models[front].drawScaled(distScaled, distScaled2, Camera.getZoomVelocity(), 1f, Camera.scale);
	}

	public static void unload() {
		if (models != null) {
			for (int i = 0; i < models.length; i++) {
				models[i].unloadTextures();
				models[i] = null;
			}
			models = null;
		}
	}

	public static void resetAll() {
		for (int i = 0; i < models.length; i++) {
			models[i].reset(0);
		}
	}

	private static short[] modelIds = { -24548, 16371 };
}
