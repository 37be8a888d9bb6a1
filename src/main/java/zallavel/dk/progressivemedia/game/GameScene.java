/*
 * Runs one game scene frame by frame. update handles selection, pending level loads, the death and
 * respawn countdown, the timed zone edges and the simulation systems. drawWorld then paints the
 * world back to front in one of two modes chosen by fullRender: textured sprites, or flat glows,
 * rings and frames. drawButtons adds the HUD buttons. The static fields carry state between these
 * calls and the other classes: a picked body, a queued level id, the death countdown, simulation
 * time and whether player input is accepted.
 */
package zallavel.dk.progressivemedia.game;

import com.flurry.android.FlurryAgent;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.particles.ParticlePool;
import zallavel.dk.progressivemedia.particles.Sparkles;
import zallavel.dk.progressivemedia.level.LevelResult;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.script.ScriptQueue;
import zallavel.dk.progressivemedia.script.ScriptRunner;
import zallavel.dk.progressivemedia.ai.steering.BodyState;
import zallavel.dk.progressivemedia.ai.steering.Boost;
import zallavel.dk.progressivemedia.ai.steering.Buffers;
import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.Emitter;
import zallavel.dk.progressivemedia.ai.steering.Hazard;
import zallavel.dk.progressivemedia.ai.steering.HazardTimer;
import zallavel.dk.progressivemedia.ai.steering.HomingTracker;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.ai.steering.MarkerRenderer;
import zallavel.dk.progressivemedia.ai.steering.ModelBank;
import zallavel.dk.progressivemedia.ai.steering.ObjectPhysics;
import zallavel.dk.progressivemedia.ai.steering.PathMotion;
import zallavel.dk.progressivemedia.ai.steering.PhaseTimer;
import zallavel.dk.progressivemedia.ai.steering.PulseEffect;
import zallavel.dk.progressivemedia.ai.steering.SpriteManager;
import zallavel.dk.progressivemedia.ai.steering.TrailEffect;
import zallavel.dk.progressivemedia.ai.steering.Updater;
import zallavel.dk.progressivemedia.ai.steering.ZoneCollider;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.core.FrameTimer;
import zallavel.dk.progressivemedia.rflib.core.Haptics;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.FixedMath;

public final class GameScene {
   /**
    * Picks the drawWorld path. True draws textured sprites; false draws flat glows, rings, frames
    * and lines.
    */
   private static boolean fullRender = true;
   /**
    * Level id that update should load. -2 means nothing is queued, so any value of -1 or more
    * triggers loadLevel, -1 included.
    */
   private static int pendingScene = -2;
   /**
    * Set by the first queued level load. That first load then returns from update, so the rest of
    * that frame is skipped.
    */
   private static boolean introShown = false;
   /**
    * Death countdown used while Car.state is 0. The death effects run only on a frame when it
    * reads exactly 140, and respawn happens once it drops to 0 or below.
    */
   public static int deathTimer = 70;
   /**
    * Advanced by the truncated delta only on frames where the world simulates.
    */
   public static int timeTick = 0;
   /**
    * BodyState index picked for one frame, or -1 for none. update always resets it to -1 after
    * reading it.
    */
   public static int selectedEntity = -1;
   public static int spareCounter = 0;
   /**
    * Cleared when death effects run, and set again on respawn and after a queued level load.
    */
   public static boolean inputEnabled = true;

   /**
    * Paint order is the layer order: each call covers what was drawn before it. Both paths end
    * with the phase timer, the particles and possibly the front script.
    */
   public static void drawWorld() {
      boolean afterStart = PhaseTimer.isAfterStart();
      long now = FrameTimer.now();
      StageRenderer.drawOverlayItems();
      // Draws every flaggedTiles256 body at its base radius with the green set, whatever its flag
      // 4. It goes beneath the tiles, while the red set is drawn later over most layers.
      drawSpriteSet(LevelLoader.flaggedTiles256, LevelLoader.idTilesGreen, true, 0.0F, true);
      StageRenderer.drawTiles();
      Sparkles.tick();
      if (!fullRender) {
         for(int i = 0; i < LevelLoader.flaggedTiles16.length; ++i) {
            int tile = LevelLoader.flaggedTiles16[i];
            DrawHelper.setColor(100);
            DrawHelper.drawGlow(BodyState.posX[tile], BodyState.posY[tile], BodyState.radius[tile]);
            DrawHelper.setColorRgb(255, 255, 255);
            // A body larger than LevelLoader.spawnCount gets one ring of that fixed size.
            // Otherwise it gets four rings spaced radius/4 apart, all pulled inward by an offset
            // that sweeps from 0 toward one spacing every 700 ms. Example: radius 400 gives
            // spacing 100; at now%700 = 350 the offset is 50, so the rings are at 350, 250, 150
            // and 50.
            if (BodyState.radius[tile] > LevelLoader.spawnCount) {
               DrawHelper.drawRing(BodyState.posX[tile], BodyState.posY[tile], LevelLoader.spawnCount);
            } else {
               int segment = BodyState.radius[tile] / 4;
               int offset = (int)(segment * (now % 700L)) / 700;

               for(int k = 0; k < 4; ++k) {
                  DrawHelper.drawRing(BodyState.posX[tile], BodyState.posY[tile], BodyState.radius[tile] - offset - k * segment);
               }
            }
         }
      }

      if (fullRender) {
         // Each zone gets sprite 373 and sprite 374 at its anchor and a middle sprite at the
         // anchor moved by the zone's width. The move is upward in y for palette 1, +x for palette
         // 8 and -x for palette 4. Other palettes draw nothing here. The middle sprite is 375
         // while indexBytes is 1 or 2, and 372 otherwise.
         for(int i = 0; i < Buffers.keys.length; ++i) {
            short key = Buffers.keys[i];
            int midSprite;
            if (Buffers.indexBytes[i] == 1 || Buffers.indexBytes[i] == 2) {
               midSprite = 375;
            } else {
               midSprite = 372;
            }

            if (Buffers.palette[i] == 1) {
               int x = ZoneCollider.centersX[key];
               int y = Buffers.heights[i];
               float screenX = Camera.worldToScreenXFloat(x, y);
               float screenY = Camera.worldToScreenYFloat(x, y);
               float screenYAlt = Camera.worldToScreenYFloat(x, y - Buffers.widths[i]);
               float zoom = Camera.getZoomVelocity();
               SpriteDraw.drawSpriteScaledEx(373, screenX, screenY, false, zoom, 1.0F, Camera.scale);
               SpriteDraw.drawSpriteScaledEx(midSprite, screenX, screenYAlt, false, zoom, 1.0F, Camera.scale);
               SpriteDraw.drawSpriteScaledEx(374, screenX, screenY, false, zoom, 1.0F, Camera.scale);
            } else if (Buffers.palette[i] == 8) {
               int x = Buffers.heights[i];
               int y = ZoneCollider.centersY[key];
               float screenX = Camera.worldToScreenXFloat(x, y);
               float screenY = Camera.worldToScreenYFloat(x, y);
               float screenXAlt = Camera.worldToScreenXFloat(x + Buffers.widths[i], y);
               // The horizontal cases shift the fifth argument by +0.25 (palette 8) or -0.25
               // (palette 4) from the palette 1 value.
               float zoom = Camera.getZoomVelocity() + 0.25F;
               SpriteDraw.drawSpriteScaledEx(373, screenX, screenY, false, zoom, 1.0F, Camera.scale);
               SpriteDraw.drawSpriteScaledEx(midSprite, screenXAlt, screenY, false, zoom, 1.0F, Camera.scale);
               SpriteDraw.drawSpriteScaledEx(374, screenX, screenY, false, zoom, 1.0F, Camera.scale);
            } else if (Buffers.palette[i] == 4) {
               int x = Buffers.heights[i];
               int y = ZoneCollider.centersY[key];
               float screenX = Camera.worldToScreenXFloat(x, y);
               float screenY = Camera.worldToScreenYFloat(x, y);
               float screenXAlt = Camera.worldToScreenXFloat(x - Buffers.widths[i], y);
               float zoom = Camera.getZoomVelocity() - 0.25F;
               SpriteDraw.drawSpriteScaledEx(373, screenX, screenY, false, zoom, 1.0F, Camera.scale);
               SpriteDraw.drawSpriteScaledEx(midSprite, screenXAlt, screenY, false, zoom, 1.0F, Camera.scale);
               SpriteDraw.drawSpriteScaledEx(374, screenX, screenY, false, zoom, 1.0F, Camera.scale);
            }
         }

         drawSprites(LevelLoader.flaggedTiles16, LevelLoader.idTile175, 0.0F);

         // A body is drawn only if flag 4 is set, it is active and flag 8192 is clear. Bodies
         // Boost claims are skipped here.
         for(int i = 0; i < BodyState.bodyCount; ++i) {
            if ((BodyState.flags[i] & 4) > 0 && BodyState.active[i] && (BodyState.flags[i] & 8192) == 0) {
               if (Boost.isBoostBody(i)) {
                  continue;
               }

               float screenX = Camera.worldToScreenXFloat(BodyState.posX[i], BodyState.posY[i]);
               float screenY = Camera.worldToScreenYFloat(BodyState.posX[i], BodyState.posY[i]);
               // Fits the texture to the body: diameter in pixels over texture width. Example: a
               // 64 px diameter on a 128 px wide texture gives 0.5.
               float sizeScale = (float)Camera.scaleToPixels(BodyState.radius[i] * 2) / (float)TextureBank.getWidth(BodyState.spriteId[i]);
               SpriteDraw.drawSpriteScaledEx(BodyState.spriteId[i], screenX, screenY, false, BodyState.spin[i], 1.0F, sizeScale);
            }

            // type - 10 == -2 means type 8. update uses the same test to treat a picked body as a
            // sector.
            if ((BodyState.flags[i] & 32) > 0 && BodyState.type[i] - 10 == -2) {
               ModelBank.drawModel(i, BodyState.posX[i], BodyState.posY[i]);
            }
         }

         SpriteManager.drawSprites();
         HomingTracker.draw();

         for(int i = 0; i < LevelLoader.tilesWithFlag128.length; ++i) {
            int tile = LevelLoader.tilesWithFlag128[i];
            Boost.draw(BodyState.posX[tile], BodyState.posY[tile], BodyState.type[tile] == 11);
         }

         if (afterStart) {
            Car.render();
         }

         Boost.drawTrail();
         ObjectPhysics.resolveContacts();
         Hazard.draw();
         MarkerRenderer.drawMarkers();
         ZoneCollider.drawLayer(2, 3355443);
         // The wobble factor follows timeTick, so it stops changing while the simulation is
         // paused.
         drawSprites(LevelLoader.flaggedTiles8192, LevelLoader.idTile369, 0.04F * MathUtil.cosFraction((float)timeTick / 2000.0F));
         drawSprites(LevelLoader.flaggedTiles256, LevelLoader.idTilesRed, 0.0F);
         HazardTimer.drawTimers();
         TrailEffect.drawRibbons();
      } else {
         long time = FrameTimer.now();
         SpriteManager.drawSprites();

         for(int i = 0; i < LevelLoader.tilesWithFlag128.length; ++i) {
            int tile = LevelLoader.tilesWithFlag128[i];
            Boost.draw(BodyState.posX[tile], BodyState.posY[tile], BodyState.type[tile] == 11);
         }

         if (afterStart) {
            Car.render();
         }

         Hazard.draw();

         for(int i = 0; i < BodyState.bodyCount; ++i) {
            // Flat mode also leaves out bodies with flag 8. Each remaining body is drawn as a
            // black glow and then a coloured glow at the same spot and radius.
            if ((BodyState.flags[i] & 4) > 0 && BodyState.active[i] && (BodyState.flags[i] & 8192) == 0 && (BodyState.flags[i] & 8) == 0) {
               if (Boost.isBoostBody(i)) {
                  continue;
               }

               DrawHelper.setColorRgb(0, 0, 0);
               DrawHelper.drawGlow(BodyState.posX[i], BodyState.posY[i], BodyState.radius[i]);
               DrawHelper.setColor(11119017);
               DrawHelper.drawGlow(BodyState.posX[i], BodyState.posY[i], BodyState.radius[i]);
            }

            if ((BodyState.flags[i] & 32) > 0 && BodyState.type[i] - 10 == -2) {
               ModelBank.drawModel(i, BodyState.posX[i], BodyState.posY[i]);
            }
         }

         Boost.drawTrail();
         TrailEffect.draw();
         drawCircles(LevelLoader.flaggedTiles8192, 0);
         drawCircles(LevelLoader.flaggedTiles8192, 9227996);
         drawCircles(LevelLoader.flaggedTiles256, 0);
         drawCircles(LevelLoader.flaggedTiles256, LevelLoader.headerCountZ);
         // triangle wave over a 1600 ms period, used to pulse the colour below
         int wave = Math.abs((int)(time % 1600L));
         if (wave > 800) {
            wave = 1600 - wave;
         }

         drawCircles(LevelLoader.flaggedTiles8, 0);
         // Each channel runs linearly with wave. Red is 152 + wave*103/800, green is 36 +
         // wave*146/800 and blue is 16 + wave*17/800. So wave 0 gives (152, 36, 16) and wave 800
         // gives (255, 182, 33). The + binds before <<, so each sum is shifted as a whole.
         drawCircles(LevelLoader.flaggedTiles8, ((wave * 103 / 800 + 152 << 16) + ((wave * 146 / 800 + 36 << 8) + (wave * 17 / 800 + 16))));
         drawCircles(LevelLoader.flaggedTiles2048, 0);
         ZoneCollider.drawLayer(8, 16777215);
         drawCircles(LevelLoader.flaggedTiles2048, 16777215);
         drawCircles(LevelLoader.flaggedTiles1024, 0);
         ZoneCollider.drawLayer(16, 4733713);
         drawCircles(LevelLoader.flaggedTiles1024, 4733713);
         drawCircles(LevelLoader.tilesSolid, 0);
         ZoneCollider.drawLayer(3, LevelLoader.headerCountY);
         drawCircles(LevelLoader.tilesSolid, LevelLoader.headerCountY);
         drawCircles(LevelLoader.flaggedTiles16384, 0);
         drawCircles(LevelLoader.flaggedTiles16384, 16729344);
         DrawHelper.setColorRgb(0, 0, 0);

         // Black outline of every zone at its full extent.
         for(int i = 0; i < Buffers.keys.length; ++i) {
            short key = Buffers.keys[i];
            DrawHelper.drawFrame(ZoneCollider.centersX[key], ZoneCollider.centersY[key], ZoneCollider.halfWidths[key], ZoneCollider.halfHeights[key]);
         }

         DrawHelper.setColor(10066329);

         // Inner frame: when the width is positive, the half-size on the palette's axis shrinks by
         // the width and the centre moves the same amount. It moves toward -y for palette 1, +y
         // for 2, -x for 4 and +x otherwise. Example: palette 1 with cy 100, hh 50 and width 10
         // draws cy 90 and hh 40.
         for(int i = 0; i < Buffers.keys.length; ++i) {
            short key = Buffers.keys[i];
            int cx = ZoneCollider.centersX[key];
            int cy = ZoneCollider.centersY[key];
            int hw = ZoneCollider.halfWidths[key];
            int hh = ZoneCollider.halfHeights[key];
            if (Buffers.widths[i] > 0) {
               if (Buffers.palette[i] == 1) {
                  hh -= Buffers.widths[i];
                  cy -= Buffers.widths[i];
               } else if (Buffers.palette[i] == 2) {
                  hh -= Buffers.widths[i];
                  cy += Buffers.widths[i];
               } else if (Buffers.palette[i] == 4) {
                  hw -= Buffers.widths[i];
                  cx -= Buffers.widths[i];
               } else {
                  hw -= Buffers.widths[i];
                  cx += Buffers.widths[i];
               }
            }

            DrawHelper.drawFrame(cx, cy, hw, hh);
         }

         DrawHelper.setColorRgb(0, 0, 0);

         // Draws live solid links between their two end bodies. It starts at slot 16, so lower
         // slots are never drawn here.
         for(int i = 16; i < ObjectPhysics.count; ++i) {
            if (ObjectPhysics.alive[i] && ObjectPhysics.solid[i]) {
               DrawHelper.drawWorldLine(BodyState.posX[ObjectPhysics.targetA[i]], BodyState.posY[ObjectPhysics.targetA[i]], BodyState.posX[ObjectPhysics.targetB[i]], BodyState.posY[ObjectPhysics.targetB[i]]);
            }
         }

         MarkerRenderer.drawMarkers();
         SpriteManager.drawOverlays();
      }

      // Full mode draws its overlays after the second tile pass. Flat mode already drew them
      // inside its branch.
      if (fullRender) {
         StageRenderer.drawTilesAlt();
         SpriteManager.drawOverlays();
      }

      PhaseTimer.draw();
      ParticlePool.updateAll();
      // The front script draws only when no level result is showing, the car is alive (state above
      // 0) and a script is queued.
      if (!LevelResult.isActive() && Car.state > 0 && ScriptQueue.queue[0] != null) {
         ScriptQueue.queue[0].render();
      }
   }

   /**
    * Order matters within a frame. A handled pick or the first level load returns early, and the
    * result key skips the whole simulation block below it.
    */
   public static void update(float delta) {
      StageRenderer.update(delta);
      if (KeyState.isPressed(-2146435072) && !TextScroller.isFinished()) {
         SoundPlayer.playClick();
         TextScroller.reset();
      }

      // A pick only acts while the car is alive. Body type 8 moves the camera to that sector and
      // type 9 does nothing. Any other type queues scripts[type - 10] and clears flag 2, so that
      // type minus 10 must be a valid index. Only that last case ends the frame early.
      if (selectedEntity >= 0) {
         int selected = selectedEntity;
         boolean handled = false;
         if (Car.state != 0) {
            int type = BodyState.type[selected] - 10;
            if (type == -2) {
               // Picking the current sector again does nothing, so ModelBank.resetAll runs once per
               // new sector.
               if (selected != LevelLoader.lastSectorIndex) {
                  LevelLoader.cameraX = BodyState.posX[selected];
                  LevelLoader.cameraY = BodyState.posY[selected];
                  LevelLoader.lastSectorIndex = selected;
                  ModelBank.resetAll();
               }
            } else if (type != -1) {
               ScriptQueue.enqueue(ScriptQueue.scripts[type]);
               BodyState.flags[selected] &= ~2;
               handled = true;
            }
         }

         selectedEntity = -1;
         if (handled) {
            return;
         }
      }

      // A loaded level with a negative id finishes the phase at once.
      if (pendingScene >= -1) {
         LevelLoader.loadLevel(pendingScene, true);
         pendingScene = -2;
         if (LevelLoader.currentLevelId < 0) {
            PhaseTimer.finish();
         }

         inputEnabled = true;
         if (!introShown) {
            introShown = true;
            return;
         }
      }

      // Death sequence. When deathTimer reads 140, it vibrates, logs an analytics event, disables
      // input and reshapes the bodies by Car.mode.
      if (Car.state == 0) {
         if (deathTimer == 140) {
            Haptics.vibrate(180);
            FlurryAgent.logEvent("Waz Died");
            inputEnabled = false;
            if (Car.mode == 2) {
               for(int i = 0; i < 9; ++i) {
                  // Radii grow with the index: body 0 gets 16<<15 = 524288 and body 8 gets 24<<15
                  // = 786432.
                  BodyState.radius[i] = i + 16 << 15;
                  BodyState.flags[i] = 7;
                  BodyState.spriteId[i] = 52;
               }

               BodyState.spriteId[0] = 55;
               BodyState.spriteId[1] = 64;

               for(int i = 0; i < 29; ++i) {
                  ObjectPhysics.alive[i] = false;
               }
            } else {
               // Other modes shrink body 0 to 131072 and bodies 2 to 4 to 65536. Body 2 gets flags
               // 1 and is placed 655360 along y from body 0.
               BodyState.radius[0] = 131072;
               BodyState.radius[2] = 65536;
               BodyState.radius[3] = 65536;
               BodyState.radius[4] = 65536;
               BodyState.flags[2] = 1;
               BodyState.posX[2] = BodyState.posX[0];
               BodyState.posY[2] = BodyState.posY[0] + 655360;
            }

            // Kills link 28, writes Car.lastTarget into the flags of the body at the link's B end
            // and makes that body the car's target. Resetting lastTarget to -1 keeps this from
            // running again.
            if (Car.lastTarget >= 0) {
               ObjectPhysics.alive[28] = false;
               BodyState.flags[ObjectPhysics.targetB[28]] = Car.lastTarget;
               Car.lastTarget = -1;
               Car.target = ObjectPhysics.targetB[28];
            }
         }

         // Aims the camera ahead of body 0 by ten times its last-frame movement.
         Camera.tryMoveTo(BodyState.posX[0] + (BodyState.posX[0] - BodyState.prevX[0]) * 10, BodyState.posY[0] + (BodyState.posY[0] - BodyState.prevY[0]) * 10);
         --deathTimer;
         if (deathTimer <= 0) {
            // Respawn order: register sprites at the stored camera point, configure physics with
            // the new sprite set, then Car.init, then unlock the camera. A pending reset reloads
            // the current level after all of this.
            LevelLoader.registerDirectionalSprites(LevelLoader.cameraX, LevelLoader.cameraY, Car.tileSize);
            selectedEntity = -1;
            int spriteSet = LevelLoader.registerSpriteSet(Car.tileSize);
            ObjectPhysics.configure(spriteSet, 0, 0, 4, 0x10000, 65500, false, false);
            Car.init();
            inputEnabled = true;
            Camera.setLocked(false);
            if (LevelLoader.resetPending) {
               LevelLoader.loadLevel(LevelLoader.currentLevelId, false);
            }
         }
      }

      SpriteManager.updateSprites(delta);
      if (KeyState.isPressed(-2146430976)) {
         PhaseTimer.setRepeat();
      }

      // The result key starts the level result. That frame then skips scripts, particles, the
      // phase timer, the simulation, player control and Boost.
      if (KeyState.isPressed(-2147221504)) {
         SoundPlayer.playClick();
         LevelResult.start(0);
      } else {
         ScriptQueue.update();
         ScriptRunner script = ScriptQueue.queue[0];
         ParticlePool.ageAll(delta);
         PhaseTimer.update();
         // The world advances only after the start, and only while no script is queued or the
         // front script is ready.
         if (PhaseTimer.isAfterStart() && (script == null || script.ready)) {
            CollisionHandler.touchSpeed += delta;
            HomingTracker.update(delta);
            Hazard.tick(delta);
            HazardTimer.tickTimers(delta);
            PulseEffect.updatePulses();

            // Zone edges with state 2 are frozen. The others grow by 16384 a frame, except the one
            // whose key equals LevelLoader.lastLevelId, and are clamped to 0..196608. Falling
            // below 0 in state 0 moves to state 1 and starts tileBytes' script unless it is -1. A
            // flagBytes of -2 then freezes the edge in state 2. Passing 196608 in state 1 returns
            // to state 0 and starts flagBytes' script unless it is -1. Example: 190000 + 16384 =
            // 206384 is clamped to 196608.
            for(int i = 0; i < Buffers.keys.length; ++i) {
               if (Buffers.indexBytes[i] != 2) {
                  if (Buffers.keys[i] != LevelLoader.lastLevelId) {
                     Buffers.widths[i] += 16384;
                  }

                  if (Buffers.widths[i] < 0) {
                     Buffers.widths[i] = 0;
                     if (Buffers.indexBytes[i] == 0) {
                        Buffers.indexBytes[i] = 1;
                        if (Buffers.tileBytes[i] != -1) {
                           ScriptQueue.startScript(Buffers.tileBytes[i]);
                           SoundPlayer.playClick();
                        }

                        if (Buffers.flagBytes[i] == -2) {
                           Buffers.indexBytes[i] = 2;
                        }
                     }
                  }

                  if (Buffers.widths[i] > 196608) {
                     Buffers.widths[i] = 196608;
                     if (Buffers.indexBytes[i] == 1) {
                        Buffers.indexBytes[i] = 0;
                        if (Buffers.flagBytes[i] != -1) {
                           ScriptQueue.startScript(Buffers.flagBytes[i]);
                        }
                     }
                  }

                  // Writes the width back into the zone box. Palette 1 moves centre y to heights -
                  // width and sets halfHeight to offsets + width. Palette 2 sets only halfHeight.
                  // Palette 4 also moves centre x. Example: palette 1 with heights 1000, offsets
                  // 200 and width 50 gives centreY 950 and halfHeight 250.
                  short key = Buffers.keys[i];
                  if (Buffers.palette[i] == 1) {
                     ZoneCollider.centersY[key] = Buffers.heights[i] - Buffers.widths[i];
                     ZoneCollider.halfHeights[key] = Buffers.offsets[i] + Buffers.widths[i];
                  } else if (Buffers.palette[i] == 2) {
                     ZoneCollider.halfHeights[key] = Buffers.offsets[i] + Buffers.widths[i];
                  } else {
                     if (Buffers.palette[i] == 4) {
                        ZoneCollider.centersX[key] = Buffers.heights[i] - Buffers.widths[i];
                     }

                     ZoneCollider.halfWidths[key] = Buffers.offsets[i] + Buffers.widths[i];
                  }
               }
            }

            TrailEffect.update(delta);
            ModelBank.updateAll(delta);
            Car.speed -= delta;
            Emitter.updateEmitters(delta);
            Updater.applyConstraints(delta);
            PathMotion.updateAll(delta);
            // The fractional part of delta is dropped each frame, so timeTick can lag the
            // summed delta.
            timeTick += (int)delta;
         }

         // HUD timers tick on every frame not taken by the result key, even while the world is
         // held.
         HudTimers.tick();
         // Player control needs input enabled, the phase finished, and either no script or a
         // visible one at the front.
         if (inputEnabled && PhaseTimer.isFinished() && (script == null || script.visible)) {
            PlayerController.updatePlayer();
            // let the camera lead the player in the direction of travel
            int x = BodyState.posX[0] + FixedMath.fixedMul(GameUtil.toScaledInt(655360), BodyState.posX[0] - BodyState.prevX[0]);
            int y = BodyState.posY[0] + FixedMath.fixedMul(GameUtil.toScaledInt(655360), BodyState.posY[0] - BodyState.prevY[0]);
            Camera.moveToward(x, y, true);
         }

         // Runs on every frame not taken by the result key, whether or not the player moved.
         Boost.update();
      }
   }

   /**
    * Sets the colour once, even when no body passes. Then it glows each body with flag 4 whose
    * bounding box overlaps a camera-centred window. The window reaches 37311829 to the left but
    * 20971520 to the right, top and bottom. An empty list skips everything, including setColor.
    */
   private static void drawCircles(int[] ids, int color) {
      if (ids.length > 0) {
         int cx = Camera.getFixedX();
         int cy = Camera.getFixedY();
         int left = cx - 37311829;
         int right = cx + 20971520;
         int top = cy - 20971520;
         int bottom = cy + 20971520;
         DrawHelper.setColor(color);

         for(int j = 0; j < ids.length; ++j) {
            if ((BodyState.flags[ids[j]] & 4) > 0) {
               int x = BodyState.posX[ids[j]];
               int y = BodyState.posY[ids[j]];
               int r = BodyState.radius[ids[j]];
               if (x + r > left && y + r > top && x - r < right && y - r < bottom) {
                  DrawHelper.drawGlow(x, y, r);
               }
            }
         }
      }
   }

   /**
    * Draws only bodies with flag 4, at their current radius.
    */
   public static void drawSprites(int[] ids, int[] sprites, float alphaScale) {
      drawSpriteSet(ids, sprites, true, alphaScale, false);
   }

   /**
    * Sprites cycle by list position (i % sprites.length), so sprites must be non-empty whenever
    * ids is. Each sprite's fit size is the smaller of its texture width and height, read once per
    * call. useBaseRadius draws every listed body at baseRadius without the flag 4 test.
    */
   private static void drawSpriteSet(int[] ids, int[] sprites, boolean flag, float alphaScale, boolean useBaseRadius) {
      if (ids.length > 0) {
         int[] sizes = new int[sprites.length];

         for(int i = 0; i < sprites.length; ++i) {
            sizes[i] = MathUtil.min(TextureBank.getWidth(sprites[i]), TextureBank.getHeight(sprites[i]));
         }

         float scaled = alphaScale * Camera.scale;

         for(int i = 0; i < ids.length; ++i) {
            if (useBaseRadius || (BodyState.flags[ids[i]] & 4) > 0) {
               int spriteIndex = i % sprites.length;
               int entity = ids[i];
               int x = BodyState.posX[entity];
               int y = BodyState.posY[entity];
               int r = BodyState.radius[entity];
               if (useBaseRadius) {
                  r = BodyState.baseRadius[entity];
               }

               // The scale is alphaScale*Camera.scale added to the fit ratio, so a nonzero
               // alphaScale enlarges the sprite. Example: a 96 px diameter on a size-48 sprite
               // gives 2.0, or 2.04 with alphaScale 0.04 and Camera.scale 1.
               float zoom = scaled + (float)Camera.scaleToPixels(r * 2) / (float)sizes[spriteIndex];
               SpriteDraw.drawSpriteScaledEx(sprites[spriteIndex], Camera.worldToScreenXFloat(x, y), Camera.worldToScreenYFloat(x, y), false, BodyState.spin[entity], 1.0F, zoom);
            }
         }
      }

   }

   /**
    * Button 405 carries the same key code update checks for the level result. Button 403 carries
    * the text-skip key code and shows only while the phase is neither finished nor after its
    * start, or while text is still scrolling.
    */
   public static void drawButtons() {
      GameUtil.drawScaledSprite(405, 0, -2147221504, 43.2F, 45.600002F, 1.0F, 1.5F);
      if (!PhaseTimer.isFinished() && !PhaseTimer.isAfterStart() || !TextScroller.isFinished()) {
         GameUtil.drawScaledSprite(403, 0, -2146435072, 810.8F, 45.600002F, 1.0F, 1.5F);
      }

      HudTimers.draw();
   }
}
