/*
 * Plays the user's chosen transfer sound through one shared SoundPool, rate-limited on the main
 * thread. getSelectedSound resolves the saved preference to an item of sounds and falls back to
 * the classic chime. playSounds warms up, then schedules up to five SoundRunnable plays on
 * mainHandler, 180 ms apart, tracked in nextPlayTime. playByName plays a sample only when soundIds
 * maps the id and loadedIds records it as loaded. playAway adds an opt-in single play that stays
 * silent for 4 s after a warm-up.
 */
package app.ui;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.exchangeautomation.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Plays the transfer sounds through a shared SoundPool.
 */
public abstract class SoundManager {
    /**
     * Gap between queued plays, and the amount nextPlayTime advances for each scheduled play.
     */
    private static final int PLAY_SPACING_MS = 180;
    /**
     * Queue horizon: a play is scheduled only while nextPlayTime is at most 900 ms ahead of now,
     * which is about five spaced plays.
     */
    private static final int RING_MS = 900;
    /**
     * Window after lastWarmTime during which playAway stays silent.
     */
    private static final int FADE_AWAY_MS = 4000;

    /**
     * The default when the user hasn't picked one.
     */
    private static final String DEFAULT_ID = "classic_chime";

    private static final String PREF_KEY = "transfer_sound";

    /**
     * Opt-in away sound; default OFF.
     */
    private static final String PREF_AWAY_KEY = "transfer_sound_away";

    /**
     * Shared pool; playByName copies it into a local and skips playing while it is null.
     */
    public static SoundPool soundPool;

    /**
     * Uptime (ms) at which the next queued play may start.
     */
    public static volatile long nextPlayTime;

    public static volatile boolean warmedUp;

    /**
     * Uptime (ms) of the last warm-up.
     */
    public static volatile long lastWarmTime;

    /**
     * Wall-clock time (ms) the away sound was last triggered.
     */
    public static volatile long lastAwayTime;

    /**
     * Selectable sounds in display order. Each entry pairs a stable id kept in preferences with a
     * label, a description and a raw resource id. Its last flag is true only for the eight calm_
     * entries.
     */
    public static final List<SoundItem> sounds = CollectionsKt.listOf(new SoundItem[]{
            new SoundItem("calm_warm_tone", "Warm tone", "One round, low note", R.raw.calm_warm_tone, true),
            new SoundItem("calm_low_chime", "Low chime", "Two soft low notes", R.raw.calm_low_chime, true),
            new SoundItem("calm_wood_knock", "Wood knock", "Two gentle knocks on wood", R.raw.calm_wood_knock, true),
            new SoundItem("calm_water_drop", "Water drop", "A soft, low drop", R.raw.calm_water_drop, true),
            new SoundItem("calm_singing_bowl", "Singing bowl", "One low bowl, slowly fading", R.raw.calm_singing_bowl, true),
            new SoundItem("calm_soft_pad", "Soft pad", "A warm chord that swells in", R.raw.calm_soft_pad, true),
            new SoundItem("calm_gentle_pluck", "Gentle pluck", "One low plucked string", R.raw.calm_gentle_pluck, true),
            new SoundItem("calm_felt_piano", "Felt piano", "Two soft piano notes", R.raw.calm_felt_piano, true),
            new SoundItem(DEFAULT_ID, "Classic chime", "Two rising bell notes", R.raw.classic_chime, false),
            new SoundItem("cash_register", "Cash register", "Click, drawer and a bright ching", R.raw.cash_register, false),
            new SoundItem("coin_drop", "Coin drop", "A coin bouncing to rest", R.raw.coin_drop, false),
            new SoundItem("success_ding", "Success ding", "One clean, warm ding", R.raw.success_ding, false),
            new SoundItem("double_chime", "Double chime", "The same bright note twice", R.raw.double_chime, false),
            new SoundItem("rising_notes", "Rising notes", "Four quick notes up", R.raw.rising_notes, false),
            new SoundItem("marimba", "Marimba", "Two soft wooden notes", R.raw.marimba, false),
            new SoundItem("soft_pop", "Soft pop", "Two little bubble pops", R.raw.soft_pop, false),
            new SoundItem("sparkle", "Sparkle", "A shower of high tinkles", R.raw.sparkle, false),
            new SoundItem("kalimba", "Kalimba", "Two plucked notes", R.raw.kalimba, false),
            new SoundItem("glass_tap", "Glass tap", "A light tap on a glass", R.raw.glass_tap, false),
            new SoundItem("bright_bell", "Bright bell", "One small bell that rings on", R.raw.bright_bell, false)});

    /**
     * Map stable sound id -> soundPool handle id.
     */
    public static final HashMap<String, Integer> soundIds = new HashMap<>();

    /**
     * SoundPool sample ids that have finished loading.
     */
    public static final Set<Integer> loadedIds = Collections.synchronizedSet(new HashSet<>());

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The sound the user picked, or the default.
     */
    public static SoundItem getSelectedSound(Context context) {
        // An absent preference yields DEFAULT_ID; the null fallback below keeps the lookup from
        // comparing against null.
        String string = Notifications.Companion.getSecureStore().getPreferences(context).getString(PREF_KEY, DEFAULT_ID);
        if (string == null) {
            string = DEFAULT_ID;
        }
        SoundItem selected = null;
        for (SoundItem item : sounds) {
            if (Intrinsics.areEqual(item.id, string)) {
                selected = item;
                break;
            }
        }
        // A saved id that matches no item lands here and resolves to the classic chime. Because
        // sounds contains DEFAULT_ID, the throw is not reached with this list.
        if (selected == null) {
            for (SoundItem item : sounds) {
                if (Intrinsics.areEqual(item.id, DEFAULT_ID)) {
                    return item;
                }
            }
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        }
        return selected;
    }

    /**
     * Posts the warm-up to the main thread.
     */
    public static void warmUp(Context context) {
        // Posting instead of running inline lets callers on any thread request the warm-up;
        // ContextTask variant 2 then runs on the main looper.
        mainHandler.post(new ContextTask(context, 2));
    }

    /**
     * Play the away sound once, if enabled, unless a warm-up ran within the last 4 s.
     */
    public static void playAway(Context context) {
        // Uses uptime, like lastWarmTime. A warm-up at 10,000 ms blocks away plays until 14,000
        // ms.
        if (warmedUp && SystemClock.uptimeMillis() - lastWarmTime < FADE_AWAY_MS) {
            return;
        }
        if (AppSettings.isSoundOn(context) && Notifications.Companion.getSecureStore().getPreferences(context).getBoolean(PREF_AWAY_KEY, false)) {
            // Recorded in wall-clock time, unlike the uptime values used for scheduling.
            lastAwayTime = System.currentTimeMillis();
            playSounds(context, 1);
        }
    }

    /**
     * Play the user's chosen sound the given number of times (capped at 5), spaced
     * apart on the main thread.
     */
    public static void playSounds(Context context, int count) {
        if (count > 0) {
            if (AppSettings.isSoundOn(context)) {
                // Requested first, so the warm-up is queued on mainHandler ahead of the first
                // SoundRunnable posted at the current uptime.
                warmUp(context);
                String id = getSelectedSound(context).id;
                // A request for 10 plays is cut to 5; zero or negative counts never get here.
                int times = Math.min(count, 5);
                for (int n = 0; n < times; n++) {
                    long now = SystemClock.uptimeMillis();
                    // Don't queue too far ahead.
                    if (nextPlayTime - now > RING_MS) {
                        return;
                    }
                    // max keeps an old nextPlayTime from scheduling in the past, while a recent
                    // burst's spacing is still honoured.
                    long playAt = Math.max(now, nextPlayTime);
                    nextPlayTime = PLAY_SPACING_MS + playAt;
                    mainHandler.postAtTime(new SoundRunnable(0, context, id), playAt);
                }
            }
        }
    }

    /**
     * Play a loaded sound by its saved id at the user's volume.
     */
    public static void playByName(Context context, String id) {
        Integer soundId = soundIds.get(id);
        if (soundId == null) {
            return;
        }
        int intValue = soundId.intValue();
        if (!loadedIds.contains(intValue)) {
            return;
        }
        // The volume setting is divided by 100, so 75 plays at 0.75 on both channels.
        // SoundPool.play then uses priority 1, no loop and normal rate.
        float volume = AppSettings.getSoundVolume(context) / 100.0F;
        SoundPool pool = soundPool;
        if (pool != null) {
            pool.play(intValue, volume, volume, 1, 0, 1.0F);
        }
    }
}
