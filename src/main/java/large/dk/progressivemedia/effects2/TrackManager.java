/*
 * Moves entities, obstacles or the camera along keyframed paths read from BfcFile data. loadTracks
 * must run first, since it creates every per-track array that startTrack, update and the setters
 * index. Each update advances every active track's position by the time step, applies the end
 * behaviour its flags select, finds the keyframe segment under the position while honouring
 * per-key dwell times, eases between the two keys and passes the point to setPosition. setPosition
 * decodes the track id: high nibble 0 selects an entity or, for index 0xFA1, the camera, and
 * 0x1000 selects an obstacle.
 */
package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.LevelRenderer;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.rflib.storage.BfcFile;
import large.dk.progressivemedia.scene.Camera;

public final class TrackManager {
    private static int trackCount;
    private static short[] trackIds;
    /**
     * Current position in time units (file times × 10); negative while a start delay runs.
     */
    private static float[] trackPos;
    /**
     * Sum of every key's dwell time plus the last key's time.
     */
    private static float[] trackLength;
    private static short[] trackFlags;
    private static boolean[] trackActive;
    /**
     * Previous camera target in 16.16, used for the lead in setPosition.
     */
    private static float lastX;
    private static float lastY;
    private static float[][] keyX;
    private static float[][] keyY;
    private static float[][] keyTimes;
    /**
     * Time held at each key before moving on; zero for files before version 10.
     */
    private static float[][] keyDistances;
    /**
     * Easing mode per key: 1 or 3 ease the segment leaving the key, 2 or 3 the segment arriving at
     * it.
     */
    private static short[][] keyModes;

    public static void update(float timeStep) {
        for (int i = 0; i < trackCount; i++) {
            if (trackActive[i]) {
                updateTrack(i, timeStep);
            }
        }
    }

    // Flags: 1 reverses at the end, 2 wraps around, 4 starts at the end,
    // 8 waits out a negative start position, 0x10 runs backwards.
    public static void updateTrack(int trackIndex, float timeStep) {
        if (!trackActive[trackIndex]) {
            return;
        }

        if ((trackFlags[trackIndex] & 0x10) > 0) {
            trackPos[trackIndex] -= timeStep;
        } else {
            trackPos[trackIndex] += timeStep;
        }

        boolean enforceBounds = true;
        // While flag 8 is set and the position is still negative, the end checks are skipped; the
        // flag clears for good once the position reaches 0.
        if ((trackFlags[trackIndex] & 8) > 0) {
            if (trackPos[trackIndex] >= 0f) {
                trackFlags[trackIndex] &= ~8;
            } else {
                enforceBounds = false;
            }
        }

        if (enforceBounds) {
            // Past the end, reverse reflects the overrun (length 120, position 125 becomes 115,
            // now running backwards), wrap subtracts the length (125 becomes 5), and otherwise the
            // track clamps and stops; each case first puts the target on the last key.
            if (trackPos[trackIndex] > trackLength[trackIndex]) {
                if ((trackFlags[trackIndex] & 1) > 0) {
                    trackFlags[trackIndex] |= 0x10;
                    float overrun = trackPos[trackIndex] - trackLength[trackIndex];
                    trackPos[trackIndex] = trackLength[trackIndex] - overrun;
                } else if ((trackFlags[trackIndex] & 2) > 0) {
                    trackPos[trackIndex] -= trackLength[trackIndex];
                } else {
                    trackPos[trackIndex] = trackLength[trackIndex];
                    trackActive[trackIndex] = false;
                }
                float endX = keyX[trackIndex][keyX[trackIndex].length - 1];
                float endY = keyY[trackIndex][keyY[trackIndex].length - 1];
                setPosition(trackIds[trackIndex], endX, endY);
            }

            // Below zero with wrap, a flag 4 track reflects and runs forward if it also reverses,
            // else jumps to the end; other tracks reflect and run forward. Without wrap, a flag 4
            // reversing track turns forward and loses flag 1, so it runs to the end once and
            // stops; the rest clamp at 0 and stop.
            if (trackPos[trackIndex] < 0f) {
                if ((trackFlags[trackIndex] & 2) > 0) {
                    if ((trackFlags[trackIndex] & 4) > 0) {
                        if ((trackFlags[trackIndex] & 1) > 0) {
                            trackFlags[trackIndex] &= ~0x10;
                            trackPos[trackIndex] *= -1f;
                        } else {
                            trackPos[trackIndex] = trackLength[trackIndex];
                        }
                    } else {
                        trackPos[trackIndex] = -trackPos[trackIndex];
                        trackFlags[trackIndex] &= ~0x10;
                    }
                } else if ((trackFlags[trackIndex] & 4) > 0 && (trackFlags[trackIndex] & 1) > 0) {
                    trackFlags[trackIndex] &= ~0x10;
                    trackFlags[trackIndex] &= ~1;
                    trackPos[trackIndex] = 0f;
                } else {
                    trackPos[trackIndex] = 0f;
                    trackActive[trackIndex] = false;
                }
            }

            // Track target 0xFA1 drives the camera.
            if (!trackActive[trackIndex] && (trackIds[trackIndex] & ~0xF000) == 0xFA1) {
                Camera.setLocked(false);
            }
        }

        if (trackActive[trackIndex]) {
            // Dwell times are removed as keys are passed, and the clamp below holds the target on
            // a key while its dwell runs. For example, with times 0,50,120 and dwells 0,20,0,
            // position 60 gives 40, clamped to 50 on key 1; position 75 gives 55, t = 5/70.
            float localTime = trackPos[trackIndex] - keyDistances[trackIndex][0];
            int keyIndex = 0;
            // Stops at the last segment so keyIndex + 1 stays in range; this needs at least two
            // keys.
            while (keyIndex < keyTimes[trackIndex].length - 2
                    && localTime > keyTimes[trackIndex][keyIndex + 1]) {
                localTime -= keyDistances[trackIndex][keyIndex + 1];
                keyIndex++;
            }
            if (localTime < keyTimes[trackIndex][keyIndex]) {
                localTime = keyTimes[trackIndex][keyIndex];
            }

            int easingType;
            // Mode 1 or 3 on the start key and 2 or 3 on the end key give type 1 (start only), 2
            // (end only) or 4 (both); nonzero modes matching neither rule also give 4, and two
            // zero modes give 0.
            if (keyModes[trackIndex][keyIndex] != 0 || keyModes[trackIndex][keyIndex + 1] != 0) {
                int startEase = keyModes[trackIndex][keyIndex] == 1 || keyModes[trackIndex][keyIndex] == 3
                        ? 1 : 0;
                int endEase = keyModes[trackIndex][keyIndex + 1] == 2 || keyModes[trackIndex][keyIndex + 1] == 3
                        ? 1 : 0;
                if (startEase != 0 && endEase == 0) {
                    easingType = 1;
                } else if (startEase == 0 && endEase != 0) {
                    easingType = 2;
                } else {
                    easingType = 4;
                }
            } else {
                easingType = 0;
            }

            // The ratio runs 0..1 across the segment; during a delay or dwell it is 0 because
            // localTime was clamped to the start key.
            float segmentT = (localTime - keyTimes[trackIndex][keyIndex])
                    / (keyTimes[trackIndex][keyIndex + 1] - keyTimes[trackIndex][keyIndex]);
            float newX = ScriptRunner.easeInterpolate(easingType, keyX[trackIndex][keyIndex],
                    keyX[trackIndex][keyIndex + 1], segmentT, 1.0f);
            float newY = ScriptRunner.easeInterpolate(easingType, keyY[trackIndex][keyIndex],
                    keyY[trackIndex][keyIndex + 1], segmentT, 1.0f);
            setPosition(trackIds[trackIndex], newX, newY);
        }
    }

    /**
     * Converts to 16.16 (1.5 becomes 98304) and routes by the id's high nibble; ids with other
     * nibbles change nothing.
     */
    public static void setPosition(int trackId, float x, float y) {
        int targetType = trackId & 0xF000;
        int targetIndex = trackId & ~0xF000;
        int fixedX = (int) (x * 65536f);
        int fixedY = (int) (y * 65536f);

        switch (targetType) {
            case 0:
                if (targetIndex == 0xFA1) {
                    Camera.setLocked(true);
                    // The camera target is pushed ahead by the last step's movement scaled by
                    // OverlayPainter.scaleInt(65536). lastX and lastY hold the previous target in
                    // 16.16.
                    Camera.approach(
                            Label.fixedMultiply(OverlayPainter.scaleInt(65536), (int) (fixedX - lastX)) + fixedX,
                            Label.fixedMultiply(OverlayPainter.scaleInt(65536), (int) (fixedY - lastY)) + fixedY,
                            false);
                    // Stored after use, so the next call measures only this step's movement.
                    lastX = fixedX;
                    lastY = fixedY;
                    break;
                }

                // 0xFA0 maps to entity 0; any other index is offset by Config.firstEntityIndex.
                if (targetIndex == 0xFA0) {
                    targetIndex = -Config.firstEntityIndex;
                }
                targetIndex += Config.firstEntityIndex;
                // shiftAll must run before the overwrite below, since it needs the old position.
                if (targetIndex == Config.frameCounter) {
                    shiftAll(fixedX, fixedY, EntityState.posX[targetIndex], EntityState.posY[targetIndex]);
                }
                // Current and previous positions are set alike, leaving no difference between them
                // after the move.
                EntityState.posX[targetIndex] = fixedX;
                EntityState.posY[targetIndex] = fixedY;
                EntityState.prevX[targetIndex] = fixedX;
                EntityState.prevY[targetIndex] = fixedY;
                // A non-negative lifeTimer is passed to LevelRenderer.setOffset as its first
                // argument along with the new position.
                if (EntityState.lifeTimer[targetIndex] >= 0) {
                    LevelRenderer.setOffset(EntityState.lifeTimer[targetIndex], fixedX, fixedY);
                }
                break;

            case 0x1000:
                // Same shift rule for the obstacle matching Config.lastIndex.
                if (targetIndex == Config.lastIndex) {
                    shiftAll(fixedX, fixedY, Obstacle.centerX[targetIndex], Obstacle.centerY[targetIndex]);
                }
                Obstacle.centerX[targetIndex] = fixedX;
                Obstacle.centerY[targetIndex] = fixedY;
                if (Obstacle.linkedId[targetIndex] >= 0) {
                    LevelRenderer.setOffset(Obstacle.linkedId[targetIndex], fixedX, fixedY);
                }
                break;
        }
    }

    /**
     * Replaces the track's flags. Flag 4 starts at the full length running backwards; otherwise
     * the position starts at -10 × startTime, e.g. startTime 3 gives -30, and any nonzero
     * startTime sets flag 8 so that span passes before end checks apply. 0xFA0 also sends the
     * first key in 16.16 to Spinner.setPositions.
     */
    public static void startTrack(int trackIndex, int trackId, int trackFlagsValue, float startTime) {
        trackIds[trackIndex] = (short) trackId;
        trackFlags[trackIndex] = (short) trackFlagsValue;
        trackActive[trackIndex] = true;
        if ((trackFlags[trackIndex] & 4) > 0) {
            trackPos[trackIndex] = trackLength[trackIndex];
            trackFlags[trackIndex] |= 0x10;
        } else {
            trackPos[trackIndex] = -10.0f * startTime;
        }
        if (startTime != 0f) {
            trackFlags[trackIndex] |= 8;
        }
        if ((trackId & ~0xF000) == 0xFA0) {
            Spinner.setPositions(
                    (int) (keyX[trackIndex][0] * 65536f),
                    (int) (keyY[trackIndex][0] * 65536f));
        }
    }

    // Moves the first nine entities along when the tracked one moves less than 30 units.
    private static void shiftAll(int newX, int newY, int oldX, int oldY) {
        int dx = newX - oldX;
        int dy = newY - oldY;
        // Manhattan distance: a move of 10 units right and 15 down (25) shifts them, 20 and 15
        // (35) does not.
        if (Math.abs(dx) + Math.abs(dy) < 1966080) {
            for (int i = 0; i < 9; i++) {
                EntityState.posX[i] += dx;
                EntityState.posY[i] += dy;
                EntityState.prevX[i] += dx;
                EntityState.prevY[i] += dy;
            }
        }
    }

    /**
     * Sets or clears flag 2 only, the wrap behaviour in updateTrack's end checks.
     */
    public static void setPingPong(int trackIndex, boolean enabled) {
        if (enabled) {
            trackFlags[trackIndex] |= 2;
        } else {
            trackFlags[trackIndex] &= ~2;
        }
    }

    public static boolean isActive(int trackIndex) {
        return trackActive[trackIndex];
    }

    /**
     * Stops every active track whose stored id equals trackId minus Config.firstEntityIndex,
     * undoing setPosition's entity offset.
     */
    public static void stopTrack(int trackId) {
        int targetIndex = trackId - Config.firstEntityIndex;
        for (int i = 0; i < trackCount; i++) {
            if (trackActive[i] && trackIds[i] == (short) targetIndex) {
                trackActive[i] = false;
            }
        }
    }

    /**
     * Position and flags are kept, so a track reactivated this way resumes where it stopped.
     */
    public static void setActive(int trackIndex, boolean active) {
        trackActive[trackIndex] = active;
    }

    /**
     * Reads a byte track count, then per track a byte key count and per key x, y, time × 10, dwell
     * × 10 from version 10 and easing mode from version 13; older files get zero dwell and mode.
     */
    public static void loadTracks(int version) {
        trackCount = 0;
        trackIds = null;
        trackFlags = null;
        trackPos = null;
        trackLength = null;
        trackActive = null;
        keyX = null;
        keyY = null;
        keyTimes = null;
        keyDistances = null;

        trackCount = BfcFile.readByte();
        trackIds = new short[trackCount];
        trackFlags = new short[trackCount];
        trackPos = new float[trackCount];
        trackLength = new float[trackCount];
        trackActive = new boolean[trackCount];
        keyX = new float[trackCount][];
        keyY = new float[trackCount][];
        keyTimes = new float[trackCount][];
        keyDistances = new float[trackCount][];
        keyModes = new short[trackCount][];

        for (int i = 0; i < trackCount; i++) {
            int keyCount = BfcFile.readByte();
            keyX[i] = new float[keyCount];
            keyY[i] = new float[keyCount];
            keyTimes[i] = new float[keyCount];
            keyDistances[i] = new float[keyCount];
            keyModes[i] = new short[keyCount];

            trackLength[i] = 0f;
            for (int j = 0; j < keyCount; j++) {
                keyX[i][j] = BfcFile.readShort();
                keyY[i][j] = BfcFile.readShort();
                keyTimes[i][j] = BfcFile.readShort() * 10;
                // Times are forced strictly increasing so a segment's span is never zero: raw 5
                // then 5 become 50 and 51.
                if (j > 0 && keyTimes[i][j] <= keyTimes[i][j - 1]) {
                    keyTimes[i][j] = keyTimes[i][j - 1] + 1.0f;
                }
                if (version >= 10) {
                    keyDistances[i][j] = BfcFile.readShort() * 10;
                } else {
                    keyDistances[i][j] = 0f;
                }
                if (version >= 13) {
                    keyModes[i][j] = BfcFile.readShort();
                } else {
                    keyModes[i][j] = 0;
                }
                trackLength[i] += keyDistances[i][j];
            }
            // For example, times 0,50,120 with dwells 0,20,0 give a length of 140.
            trackLength[i] += keyTimes[i][keyCount - 1];
        }
    }
}
