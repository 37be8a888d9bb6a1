/*
 * Paged, swipeable list screen whose content setMode chooses: text pages, a tilt or key help page,
 * achievements three to a page, or registry entries two to a page that open a URL when tapped.
 * update advances the clock and the back-sprite slide, passes input to a SnapWheel pager unless an
 * effect is playing, then draws the current page, any neighbour scrolling in and the page dots.
 * The touch, drag and fling callbacks forward pointer 0 to the pager. A settled touch stores a
 * screen point that drawPage tests in mode 3. setMode must run before update because it builds
 * pager and lineCounts.
 */
package large.dk.progressivemedia.scene2;

import large.engine.FrameTimer;
import large.engine.Sprite;
import large.engine.Text;
import large.dk.progressivemedia.game.AchievementManager;
import large.dk.progressivemedia.game.EffectTriggers;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.MessageQueue;
import large.dk.progressivemedia.game.SpriteTable;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.registry.ListItem;
import large.dk.progressivemedia.registry.Registry;
import large.dk.progressivemedia.gameui.ScriptRunner;
import large.dk.progressivemedia.gameui.SnapWheel;
import large.dk.progressivemedia.rflib.browser.BrowserLauncher;
import large.dk.progressivemedia.rflib.engine.FrameLimiter;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.dk.progressivemedia.rflib.texture.FontTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.texture.TextRenderer;

public final class ListScreen {
    public static void update() {
        time += FrameTimer.tick();

        // Phase 0 slides the bottom sprite in until slideRange and then moves to phase 1, where
        // nothing changes; phase 2, set by key 4, slides it out and holds at 0.
        switch (phase) {
            case 0:
                slide += FrameTimer.tick();

                if (slide >= slideRange) {
                    slide = slideRange;
                    phase = 1;
                }
                break;

            case 2:
                slide -= FrameTimer.tick();
                if (slide <= 0) {
                    slide = 0;
                }
                break;
        }

        if (!EffectPlayer.update()) {
            pager.update();

            // Key 4 is the id passed with the sprite drawn at the end of update; pressing it
            // starts effect 1 and the slide-out.
            if (KeyState.isPressed(4)) {
                EffectTriggers.triggerBurst14();
                EffectPlayer.start(1, 0);
                phase = 2;
            }
        }

        OverlayPainter.drawTiledBackground(-(float) ((int) ((time * 0.3f)) % 768), 0);

        // draw the current page and the neighbour that is scrolling in
        float extra = pager.getRemainder() * 800;
        // The remainder is the pager's offset from the rounded page, scaled to 800 units. A
        // negative remainder puts the next page to the right: at -0.25, page r is drawn at -200
        // and page r+1 at 600.
        if (pager.getRemainder() < 0) {
            drawPage(pager.getRounded() + 1, (int) (extra + 800));
        }

        drawPage(pager.getRounded(), (int) extra);

        // A positive remainder brings in the previous page from the left, 800 units before the
        // current one.
        if (pager.getRemainder() > 0) {
            drawPage(pager.getRounded() - 1, (int) (extra - 800));
        }

        // With pageWidth 720 the dots are (800-720)/4 = 20 apart and centred; for 9 pages the
        // first dot sits at (800-160)/2 = 320.
        float dotSpacing = (800 - pageWidth) / 4, dotStart = (800 - (pageCount - 1) * dotSpacing)
                                                              / 2;

        for (int i = 0; i < pageCount; i++) {
            int idx = 401;

            if (i == pager.getRounded()) {
                idx = 402;
            }

            Sprite.draw(idx, dotStart + i * dotSpacing, 426.8f);
        }

        // The y position comes from easing between 556 and 426.8 by slide out of slideRange.
        OverlayPainter.drawScaledSprite(393, 6, 4, 67.2f,
                                   ScriptRunner.easeInterpolate(2, 556f, 426.8f,
                                                                slide, slideRange),
                                   1f, 2f);

        FrameLimiter.limitFrameRate();
    }

    /**
     * Only pointer 0 is handled, and the point is kept only when pager.settle returns true; it is
     * scaled into 800 by 480 screen units.
     */
    public static void onTouch(float x, float y, int pointer) {
        if (pointer == 0) {
            if (pager.settle(x)) {
                touchX = 800 * x;
                touchY = 480 * y;
            }
        }
    }

    public static void onDrag(float pos, int pointer) {
        if (pointer == 0) {
            pager.setAnchor(pos);
        }
    }

    public static void onFling(float v, int pointer) {
        if (pointer == 0) {
            pager.drag(v);
        }
    }

    public static void setMode(int n) {
        // 0x3840/2400 is integer division: 14400/2400 = 6.
        SpriteTable.loadSprite(0x3840 / 2400);
        mode = n;

        int[] icons = null;

        if (mode == 0) {
            icons = mainSprites;
        } else if (mode == 1) {
            if (UnitFlags.skipRender) {
                icons = keySprites;
            } else {
                icons = tiltSprites;
            }
        } else if (mode == 2) {
            // This rounds the achievement count up to whole pages of three; for example, 7
            // achievements give 2 pages and then 3.
            pageCount = AchievementManager.getCount() / 3;

            if (AchievementManager.getCount() % 3 > 0) {
                pageCount++;
            }

            labels = null;
            icons = null;
        } else if (mode == 3) {
            // Starts at one page; drawPage enlarges pageCount once registry entries are available.
            pageCount = 1;
            Registry.clear(StringTable.getString(4063247));
            labels = null;
            icons = null;
        }

        // Modes 0 and 1 put one string per page, so pageCount is the label count: 9 in mode 0 and
        // 1 in mode 1.
        if (icons != null) {
            labels = new String[icons.length];

            for (int i = 0; i < icons.length; i++) {
                labels[i] = StringTable.getString(icons[i]);
            }

            pageCount = labels.length;
        }

        // A zero entry means that page's wrapped line count has not been measured yet.
        lineCounts = new int[pageCount];
        pager = new SnapWheel(pageCount, false);
        pager.setPosition(0);
        touchX = -1;
        slide = 0;
        phase = 0;
    }

    /**
     * Draws page n shifted by extra. Indices outside 0 to pageCount-1 return at once, so no
     * neighbour is drawn past either end.
     */
    private static void drawPage(int n, int extra) {
        if (n < 0 || n >= pageCount) {
            return;
        }

        if (mode == 2) {
            float x = extra + 400f;
            float y = 94.5f;

            for (int i = 0; i < 3; i++) {
                int idx = n * 3 + i;

                if (idx >= AchievementManager.getCount()) {
                    break;
                }

                // Up to three panels, 97 units apart from y 94.5, each flagged when its
                // achievement is not done.
                MessageQueue.drawPanel(x, y, !UnitFlags.isDone(idx),
                                       AchievementManager.getName(idx), AchievementManager.getDescription(idx));
                y += 97f;
            }
        } else if (mode == 3) {
            ListItem[] items = Registry.getEntries();

            if (items != null && items.length != 0) {
                float x = extra + 400f;
                // once the entries are known, two of them share a page
                if (pageCount == 1 && items.length > 2) {
                    pageCount = items.length / 2;
                    if (items.length % 2 > 0) {
                        pageCount++;
                    }

                    if (pager.getCount() != pageCount) {
                        pager = new SnapWheel(pageCount, false);
                        pager.setPosition(0);
                    }
                }

                float y1 = 27.692307f;

                for (int i = 0; i < 2; i++) {
                    int idx = n * 2 + i;

                    if (idx >= items.length) {
                        break;
                    }

                    OverlayPainter.drawNineSlice(listSprites,
                                            1f, x - 300, y1, 600f,
                                            184.61539f);
                    int iconId = items[idx].getIconId();
                    // A negative icon id means no icon, so the text starts at the panel's left
                    // inset and also takes the width the icon would have used.
                    if (iconId >= 0) {
                        Sprite.draw(iconId, x - 300 + 35.2f, 35.2f + y1,
                                          70.4f / SpriteSheet.getWidth(iconId));
                        Text.draw(x - 300 + 35.2f + 84.48f, y1 + 35.2f, 452.15997f,
                                  147.6923f, items[idx].getTitle() + "\n\n"
                                                                    + items[idx].getDescription(), 1, 9999, false);
                    } else {
                        Text.draw(x - 300 + 35.2f, y1 + 35.2f, 529.6f,
                                  147.6923f, items[idx].getTitle() + "\n\n"
                                             + items[idx].getDescription(), 1, 9999, false);
                    }

                    // -1 means no pending tap; a tap inside this 600 by 184.6 panel opens the
                    // entry's URL.
                    if (touchX >= 0) {
                        if (touchX > x - 300 && touchX < 300 + x) {
                            if (touchY > y1 && touchY < 184.61539f + y1) {
                                BrowserLauncher.openUrl(items[idx].getUrl());
                            }
                        }
                    }

                    // The next entry goes 188.6 lower: the 184.6 panel height plus a 4-unit gap.
                    y1 = 188.61539f + y1;
                }
            } else {
                Text.draw(0, 224, 800, 0x1e0,
                          StringTable.getString(4063233), 0, 999, true);
            }

            // Clearing here means a tap is tested only against the first in-range mode 3 page
            // drawn in a frame.
            touchX = -1;
        } else {
            // Modes 0 and 1 draw a 720 by 384 panel centred horizontally and a quarter of the
            // spare height down: x = extra + 40, y = (480-384)/4 = 24.
            int x = (int) (extra + (800 - pageWidth) / 2);
            int y = (int) (0f + (480 - pageHeight) / 4);

            int w = (int) pageWidth;
            int h = (int) pageHeight;

            OverlayPainter.drawNineSlice(listSprites,
                                    1f, x, y, w, h);

            // The width of the first nine-slice sprite is used as the inner inset on all four
            // sides.
            int border = SpriteSheet.getWidth(listSprites[0]);

            x += border;
            y += border;

            w -= border * 2;
            h -= border * 2;

            // Each page is wrapped and counted once in font 2, and the cached count then centres
            // the first page vertically at 20 units per line.
            if (lineCounts[n] == 0) {
                lineCounts[n] = FontTable.wrapLines(w,
                                                    labels[n], 2).length;
            }

            // the first page is centred vertically
            TextRenderer.drawWrapped(x, n == 0 ? y + (h - lineCounts[n] * 20) / 2 : y,
                                     w, h, labels[n], 2, 0, 99999, true);
        }
    }

    /**
     * After this, setMode must run again before update or drawPage uses labels or pager.
     */
    public static void clear() {
        labels = null;
        pager = null;
    }

    private static SnapWheel pager;

    private static int mode, pageCount;

    private static String[] labels;

    private static int[] lineCounts;

    /**
     * slideRange is 0x190 = 400 time units for a full slide.
     */
    private static float slide, slideRange = 0x190;

    private static int phase;

    private static float time;

    /**
     * -1 marks that no tap is pending.
     */
    private static float touchX = -1, touchY = -1;

    private static int[] mainSprites = {
        0x420000, 0x420001, 0x420002,
        0x420003, 0x420004, 0x420005,
        0x420006, 0x420007, 0x420008
    };

    private static int[] tiltSprites = {0x400000};

    private static int[] keySprites = {0x410000};

    /**
     * Nine-slice panel sprites in three rows of three; element 0 also sets the inner border width.
     */
    private static int[] listSprites = {
            0x1BB, 0x1BA, 0x1BC,
            0x1B8, 0x1B7, 0x1B9,
            0x1B5, 0x1B4, 0x1B6
    };

    /**
     * Panel size for modes 0 and 1; pageWidth also sets the dot spacing.
     */
    private static float pageWidth = 720, pageHeight = 384;
}
