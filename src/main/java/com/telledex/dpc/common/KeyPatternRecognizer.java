/*
 * Recognizes a configured sequence of volume, back and menu key presses entered within time
 * limits. loadPattern sets the steps. Each key event then goes to nextAction, which matches the
 * expected step and measures the gap since the previous correct press. It reports true once the
 * last step matches.
 */
package com.telledex.dpc.common;

import android.view.KeyEvent;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class KeyPatternRecognizer {

    /**
     * Index of the next expected step; zero means no sequence is in progress.
     */
    private int currentIndex;
    /**
     * Measures the gap since the last correct press. It is reset on every outcome, so start() at
     * step zero never meets a running stopwatch.
     */
    private Stopwatch stopwatch;
    private ArrayList<String> pattern;
    private Map<Integer, String> keyCodeToPatternMap;

    public KeyPatternRecognizer() {
        currentIndex = 0;
        stopwatch = Stopwatch.createUnstarted();
        pattern = new ArrayList<>();
        keyCodeToPatternMap = getKeyCodeToPatternMap();
    }

    /**
     * Maps key codes to the bracketed tokens used in pattern strings; keys not listed here can
     * never be part of a pattern.
     */
    private Map<Integer, String> getKeyCodeToPatternMap() {
        LinkedHashMap<Integer, String> map = Maps.newLinkedHashMap();
        map.put(KeyEvent.KEYCODE_VOLUME_UP, "[VolumeUp]");
        map.put(KeyEvent.KEYCODE_VOLUME_DOWN, "[VolumeDown]");
        map.put(KeyEvent.KEYCODE_BACK, "[Back]");
        map.put(KeyEvent.KEYCODE_MENU, "[Menu]");
        return ImmutableMap.copyOf(map);
    }

    /**
     * Example: "[VolumeUp][VolumeUp][Back]" becomes "[VolumeUp] [VolumeUp] [Back]" and splits into
     * three steps. A null string leaves the pattern empty, and nextAction then never returns true.
     */
    public void loadPattern(String patternString) {
        pattern.clear();

        if(patternString == null) {
            return;
        }

        patternString = patternString.trim();
        patternString = patternString.replace("][", "] [");
        pattern.addAll(Lists.newArrayList(patternString.split(" ")));
    }

    public boolean nextAction(int keyCode) {
        Logger.debug("Received keycode: " + keyCode);
        boolean patternEntered = false;
        // Keys outside the map are ignored and keep the current progress.
        boolean keyCodeCorrespondsToPattern = keyCodeToPatternMap.containsKey(keyCode);

        if(keyCodeCorrespondsToPattern && !pattern.isEmpty()) {
            String notation = keyCodeToPatternMap.get(keyCode);
            String currentStep = pattern.get(currentIndex);

            if(notation.equals(currentStep)) {
                // For three steps, the first press starts timing. The second must come less than
                // 11 seconds later (index 1 + 10), and the third less than 12 seconds after the
                // second. Otherwise the sequence restarts.
                if(currentIndex == 0) {
                    stopwatch.start();
                } else {
                    stopwatch.stop();
                }

                // each further step allows one more second than the previous one
                if(stopwatch.elapsed(TimeUnit.SECONDS) >= currentIndex + 10) {
                    stopwatch.reset();
                    currentIndex = 0;
                    Logger.debug(KeyPatternRecognizer.class.getSimpleName() + "To late.");
                } else {
                    stopwatch.reset().start();
                    currentIndex++;
                    Logger.debug(KeyPatternRecognizer.class.getSimpleName() + "Correct action registered.");
                    // After the last step, index and stopwatch return to the start, so the pattern
                    // can be entered again.
                    if(currentIndex >= pattern.size()) {
                        stopwatch.reset();
                        currentIndex = 0;
                        patternEntered = true;
                    }
                }
            } else {
                // A wrong key is not taken as a new first step, even if it matches step one, so
                // the user must press it again.
                stopwatch.reset();
                currentIndex = 0;
                Logger.debug(KeyPatternRecognizer.class.getSimpleName() + "Wrong action.");
            }
        }

       return patternEntered;
    }
}
