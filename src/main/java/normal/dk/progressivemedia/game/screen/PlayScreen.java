/*
 * Runs the main menu one frame at a time: unless Timeline.update() takes the frame, it advances a
 * millisecond timer and routes input to the rate prompt, then to an open popup, else to the menu
 * buttons; drawing runs every frame either way. Buttons that leave the menu call startState, which
 * stores the target and stamps transitionStart, and one second later Timeline.start receives them.
 * The panel toggle flips scrolling, which drives scrollY toward scrollLimit or back to zero. init
 * must run before update, because the button tweens are created there.
 */
package normal.dk.progressivemedia.game.screen;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.game.UnlockManager;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.script.OptionMenu;
import normal.dk.progressivemedia.script.RatePrompt;
import normal.dk.progressivemedia.script.TweenCurve;
import normal.dk.progressivemedia.world.TileMap;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.timing.FrameUpdater;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;
import normal.util.TextDraw;
import normal.util.Volume;

/**
 * Main menu scene. Draws a scrolling background, a bobbing title sprite and a
 * collapsible button panel, and handles the menu buttons as well as the purchase
 * and selection popups.
 */
public final class PlayScreen {

    private static float elapsedTime;       // Animation timer in milliseconds
    private static TweenCurve pauseButton;  // Tween for the right-hand button, only shown while not locked
    private static TweenCurve startButton;  // Tween for the panel toggle button; the panel hangs above it
    private static TweenCurve infoButton;   // Tween for the labelled play button
    private static float transitionStart;   // Timestamp when a screen transition began

    // Animation frames of the title sprite
    private static int[] bannerFrames = {121, 122, 123};
    private static float scrollY;  // Current menu panel height (0 = fully collapsed)
    private static float scrollLimit;       // Panel height when fully expanded
    private static float slideDuration = 800f; // Slide-in / slide-out animation duration (ms)

    // Button sprites shown in the panel
    private static int[] laneSprites = {418, 412, 414, 423, 398, 417};
    // Key flags aligned 1-to-1 with laneSprites
    private static int[] laneFlags = {
            -2147483584, -2147483640, -2147483616,
            -2147483392, -2147483646, -2147483632
    };
    // Frame indices of the nine-slice panel background
    private static int[] boxFrames = {623, 625, 624, 625, 625, 625, 621, 625, 622};

    /**
     * True while the panel should open; the toggle button flips it and startState clears it so the
     * panel collapses during a transition.
     */
    private static boolean scrolling;

    private static int pendingState;  // Scene state to activate after the transition fade
    private static int pendingArg;    // Argument to pass to the target scene state

    private static OptionMenu popup; // Non-null while a modal popup is open

    /** Sets up the button tweens and timers and starts the menu music. */
    public static void init() {
        // Layout 5 is the one every drawScaledSprite call below names as its second argument; it
        // is loaded again whenever a popup or the rate prompt closes.
        SpriteTable.loadLayout(5);
        // pauseButton stays null when locked; its only draw call, in update, checks the same flag.
        if (!FlagTable.locked)
            pauseButton =
                    new TweenCurve(512, 288, 448);
        startButton =
                new TweenCurve(-32, 288, 32);
        infoButton =
                new TweenCurve(240, 352, 240);

        elapsedTime = 0;
        transitionStart = 0f;

        // Six lanes give 6 * 27 * 1.35 + 25.5 = 244.2 units of fully open panel height.
        scrollLimit = laneSprites.length * 27 * 1.35f + 25.5f;
        UnlockManager.init();
        RatePrompt.checkTrigger();
        MusicPlayer.play(6);
    }

    /** Releases the menu sprites. */
    public static void dispose() {
        SpriteStore.releaseRange(119, 8);
    }

    /**
     * Runs one frame of the main menu: handles input, updates animations,
     * and draws the scrolling background, title sprites and button panel.
     */
    public static void update() {
        // While the timeline reports it is handling the frame, timers and input are frozen, but
        // the drawing code below still runs.
        if (!Timeline.update()) {
            elapsedTime += Gauge.getSpeed();

            // The rate prompt takes priority; while it handles a choice, popup and menu input are
            // skipped for this frame.
            if (RatePrompt.handleChoice()) {
                if (!RatePrompt.isShowing()) {
                    SpriteTable.loadLayout(5);
                }
            } else if (popup != null) {
                int choice = popup.getSelectedChoice();
                // A negative value means nothing has been chosen yet; any choice without its own
                // branch, such as 3997698, simply closes the popup.
                if (choice >= 0) {
                    SoundEffects.playClick();
                    if (choice == 3997697) {
                        UnlockManager.fetchProduct(0);
                    }

                    // FlagTable.select receives each choice's position in the list built below,
                    // which is why 4063246 maps to 3 and 4063245 to 4.
                    if (choice == 4063242)
                        FlagTable.select(0);
                    if (choice == 4063243)
                        FlagTable.select(1);
                    if (choice == 4063244)
                        FlagTable.select(2);
                    if (choice == 4063246)
                        FlagTable.select(3);
                    if (choice == 4063245)
                        FlagTable.select(4);

                    OptionMenu.hideOverlay();
                    popup = null;
                    SpriteTable.loadLayout(5);
                }
            } else {

                // Menu input is accepted only after the slide-in time and while no transition is
                // pending; transitionStart of 0 means none.
                if (elapsedTime > slideDuration && transitionStart == 0) {
                    if (!FlagTable.locked) {
                        // Starting the transition sets transitionStart, so this automatic jump to
                        // state 4 fires at most once.
                        if (FlagTable.isDone(199)) {
                            startState(4, 0);
                        }
                    }

                    // This region belongs to pauseButton, drawn below as sprite 422.
                    if (KeyInput.isPressed(-2147483520)) {
                        // Offer text with currency and amount filled in
                        String buy = SceneDraw.replaceFirst(StringTable.getString(3997696), "{CURRENCY}", UnlockManager.getPurchasedId());
                        buy = SceneDraw.replaceFirst(buy, "{AMOUNT}", UnlockManager.getFirstPurchase(0));

                        popup = new OptionMenu(buy, new int[]{3997697, 3997698});
                    }

                    if (KeyInput.isPressed(-2147483392)) {
                        popup = new OptionMenu(null, new int[]{
                                4063242,
                                4063243,
                                4063244,
                                4063246,
                                4063245
                        });
                    }

                    // Region 1 is the labelled play button; hasLoaded is cleared so the next press
                    // goes to state 4 instead of 7.
                    if (KeyInput.isPressed(1)) {
                        SoundEffects.playChirp();
                        FlurryAgent.logEvent("Pressed Play");
                        if (FlagTable.hasLoaded) {
                            startState(7, 0);
                            FlagTable.hasLoaded = false;
                        } else
                            startState(4, Stats.toTens(FlagTable.index));
                    }
                    // This region is the panel toggle button, drawn last with startButton.
                    if (KeyInput.isPressed(-2147483647)) {
                        scrolling = !scrolling;
                        SoundEffects.playClick();
                    }
                    // The regions tested from here on, apart from -2147483136, are the laneFlags
                    // entries drawn in the panel.
                    if (KeyInput.isPressed(-2147483632)) {
                        startState(5, 0);
                        SoundEffects.playClick();
                    }
                    if (KeyInput.isPressed(-2147483646)) {
                        FlurryAgent.logEvent("Pressed Info");
                        startState(5, 1);
                        SoundEffects.playClick();
                    }
                    if (KeyInput.isPressed(-2147483584)) {
                        startState(5, 2);
                        SoundEffects.playClick();
                    }
                    if (KeyInput.isPressed(-2147483136)) {
                        startState(5, 3);
                        SoundEffects.playClick();
                    }
                    if (KeyInput.isPressed(-2147483616)) {
                        startState(7, 1);
                        SoundEffects.playClick();
                    }
                    if (KeyInput.isPressed(-2147483640)) {

                        // A master volume below 25.6 out of 256 counts as muted, so this button
                        // switches between full volume and silence; the lane loop uses the same
                        // test to choose the sprite after 412.
                        if (AudioManager.getMasterVolume() / 256f < 0.1f) {
                            Volume.setVolume(1f);
                            MusicPlayer.play(6);
                            SoundEffects.playClick();
                        } else {
                            Volume.setVolume(0f);
                            MusicPlayer.stop(false);
                        }
                    }
                }

                // Opening grows the panel by one unit per millisecond and closing shrinks it 1.5
                // times as fast, so 244.2 units close in about 163 ms.
                if (scrolling)
                    scrollY = MathUtil.min(scrollY + Gauge.getSpeed(), scrollLimit);
                else
                    scrollY = MathUtil.max(scrollY - 1.5f * Gauge.getSpeed(), 0);
                // The one-second delay matches the one-second easing of the background push below.
                if (transitionStart != 0 && elapsedTime - transitionStart > 1000)
                    Timeline.start(pendingState, pendingArg);
            }
        }

        // Draw scrolling tiled background, pushed aside during the transition
        float transition = 0f;
        // transition goes from 0 to 1 over the first second after transitionStart.
        if (transitionStart != 0)
            transition = Easing.ease(1, 0f, 1f, (elapsedTime - transitionStart) / 1000f, 1);
        // Scrolls 0.3 units per millisecond, wrapping every 512; at elapsedTime 2000 this gives
        // 600 % 512 = 88, so x = -88, and a full transition adds a further 768 to the left.
        SceneDraw.drawTiledBackground(-((int) (elapsedTime * 0.3f) % 512 + 1.5f * transition * 512f), 0);
        Sprite.drawSprite(119, 240, 48, 0.9f);

        // The title sways on a cosine and slides in from 480 units to the left over the first 800
        // ms.
        float swayX = 192 + 640 * TileMap.invScale * MathUtil.cos(elapsedTime / 2539f) + Easing.ease(2, -480, 0, elapsedTime, slideDuration);
        float x = Easing.ease(1, 0f, 480, transition, 1) + swayX;
        float y = 480 * TileMap.invScale * MathUtil.cos(elapsedTime / 1977f) + 160;
        // The title frame advances every 60 ms through the three bannerFrames.
        Sprite.drawSprite(bannerFrames[(int) (elapsedTime / 60f) % bannerFrames.length], x, y, false, 0, 1, 0.8f);
        Sprite.drawSprite(120, x, y, false, 0, 1, 0.8f);

        float alpha = 1;
        // Buttons fade in during the slide-in; once a transition starts, the second ease replaces
        // this and fades them out.
        if (elapsedTime < slideDuration)
            alpha = Easing.ease(2, 0, 1, elapsedTime, slideDuration / 2);
        if (transition != 0)
            alpha = Easing.ease(1, 1, 0, elapsedTime - transitionStart, slideDuration / 2);

        if (!FlagTable.locked)
            drawButton(422, -2147483520, pauseButton, alpha);
        drawButton(396, 1, infoButton, alpha);

        float cx, cy;
        // The panel is anchored to the toggle button and grows upward from it.
        cx = startButton.getX(alpha);
        cy = startButton.getY(alpha);

        float panelHeight = scrollY;
        // The panel is drawn only once it is at least 32 units tall.
        if (!(panelHeight < 32)) {
            SceneDraw.drawNineSlice(boxFrames, 0.7f, cx - 19.2f, cy - panelHeight, 38.4f, panelHeight);
            y = cy - panelHeight + 18.9f;

            // Lanes are 35.1 apart, starting 18.9 below the panel top, and the loop stops at the
            // toggle button. With panelHeight 100, lanes land at cy-81.1, cy-46 and cy-10.9, and
            // the fourth, at cy+24.2, breaks the loop.
            for (int i = 0; i < laneSprites.length; i++) {
                int spriteId = laneSprites[i];
                if (spriteId == 412 && AudioManager.getMasterVolume() / 256f < 0.1f)
                    spriteId++;
                if (spriteId == 414 && FlagTable.ready)
                    spriteId++;

                // The last argument stays 0 while the panel is still opening and becomes 1.3 only
                // when it is fully open.
                if (panelHeight < scrollLimit)
                    SceneDraw.drawScaledSprite(spriteId, 5, laneFlags[i], cx, y, 1, 0);
                else
                    SceneDraw.drawScaledSprite(spriteId, 5, laneFlags[i], cx, y, 1, 1.3f);
                y += 35.1f;

                if (y >= cy) break;
            }
        }

        // Drawn after the panel, so the button overlaps the panel's lower edge.
        drawButton(399, -2147483647, startButton, alpha);

        // The popup is drawn last, over everything else.
        if (popup != null)
            popup.draw();

        RatePrompt.dismiss();
        FrameUpdater.runFrame();
    }

    /** Records the target scene state and argument, then starts the slide transition timer. */
    private static void startState(int state, int arg) {
        // A later call in the same frame overwrites these, so the last button press wins.
        pendingState = state;
        pendingArg = arg;
        transitionStart = elapsedTime;
        scrolling = false;
    }

    /**
     * Places the sprite at the tween's position for the current alpha; only infoButton also gets
     * string 4456448, centred horizontally and 16 units above it.
     */
    private static void drawButton(int spriteId, int regionId, TweenCurve tween, float alpha) {
        SceneDraw.drawScaledSprite(spriteId, 5, regionId, tween.getX(alpha), tween.getY(alpha), 1, 2);
        if (tween == infoButton) {
            String txt = StringTable.getString(4456448);
            TextDraw.drawText(tween.getX(alpha) - FontData.measureWidth(txt, 0) / 2, tween.getY(alpha) - 16, txt, 0);
        }
    }

}
