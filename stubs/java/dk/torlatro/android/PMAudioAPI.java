package dk.torlatro.android;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the native software mixer in librflib and its sound bank, which are not here. It
 * keeps the loaded sounds, the playing voices and the master volume, and mixes silence: each
 * buffer takes as long to fill as it takes to play (22050 Hz, 16-bit stereo).
 */
public final class PMAudioAPI {
    private static final HashSet<Short> loaded = new HashSet<Short>();
    // voice handle -> sound id
    private static final HashMap<Integer, Short> voices = new HashMap<Integer, Short>();
    private static int nextVoice;
    private static int masterVolume = 256;

    public static synchronized void Initialize(String pacAsset, int bufferBytes) {
    }

    public static synchronized boolean Load(short id) {
        loaded.add(id);
        return true;
    }

    public static synchronized int Play(short id, int volume) {
        if (!loaded.contains(id))
            return -1;
        voices.put(nextVoice, id);
        return nextVoice++;
    }

    public static synchronized boolean StopAllOf(short id) {
        boolean stopped = false;
        for (Iterator<Map.Entry<Integer, Short>> it = voices.entrySet().iterator(); it.hasNext();) {
            if (it.next().getValue() == id) {
                it.remove();
                stopped = true;
            }
        }
        return stopped;
    }

    public static synchronized void StopAll() {
        voices.clear();
    }

    public static synchronized void SetMasterVolume(int volume) {
        masterVolume = volume;
    }

    public static synchronized int GetMasterVolume() {
        return masterVolume;
    }

    public static boolean Begin() {
        return true;
    }

    public static void End() {
    }

    public static void Update() {
    }

    public static void UpdateAsync(short[] out) {
        Arrays.fill(out, (short)0);
        try {
            Thread.sleep(out.length * 1000L / (2 * 22050));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static synchronized void Destroy() {
        loaded.clear();
        voices.clear();
    }
}
