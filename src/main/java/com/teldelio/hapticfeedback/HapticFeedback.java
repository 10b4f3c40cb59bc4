/*
 * Plays fixed vibration patterns for impact, notification and selection feedback through the
 * system Vibrator. The constructor builds each pattern once, turning an intensity into short
 * alternating off/on pulses and joining multi-part patterns with gaps. The public methods only
 * play a stored array. A shared instance is created lazily in a static field.
 */
package com.teldelio.hapticfeedback;

import android.content.Context;
import android.os.Vibrator;

public class HapticFeedback {
    private static HapticFeedback m_instance;

    private Vibrator m_vibrator;

    private long[] m_lightSequence;
    private long[] m_mediumSequence;
    private long[] m_heavySequence;
    private long[] m_successSequence;
    private long[] m_warningSequence;
    private long[] m_errorSequence;
    private long[] m_selectionSequence;

    /**
     * Only the first call's context is used; later calls return the stored object.
     */
    public static HapticFeedback instance(Context context) {
        if (m_instance == null) {
            m_instance = new HapticFeedback(context);
        }

        return m_instance;
    }

    public HapticFeedback(Context context) {
        m_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        m_lightSequence = genVibratorPattern(0.6f, 25);

        m_mediumSequence = genVibratorPattern(0.75f, 25);

        m_heavySequence = genVibratorPattern(1.0f, 25);

        // Success rises from the 0.6 to the 0.75 level after an 80 ms gap; warning reverses them.
        m_successSequence = appendPatterns(genVibratorPattern(0.6f, 25), 80, genVibratorPattern(0.75f, 25));
        m_warningSequence = appendPatterns(genVibratorPattern(0.75f, 25), 80, genVibratorPattern(0.6f, 25));

        m_errorSequence = appendPatterns(
                appendPatterns(genVibratorPattern(0.75f, 25), 60, genVibratorPattern(0.75f, 25)),
                60,
                appendPatterns(genVibratorPattern(0.1f, 25), 60, genVibratorPattern(0.6f, 50))
        );

        m_selectionSequence = genVibratorPattern(0.5f, 25);
    }

    public boolean isAvailable() {
        return m_vibrator.hasVibrator();
    }

    public void impactLight() {
        // Repeat index -1 plays the pattern once without looping.
        m_vibrator.vibrate(m_lightSequence, -1);
    }

    public void impactMedium() {
        m_vibrator.vibrate(m_mediumSequence, -1);
    }

    public void impactHeavy() {
        m_vibrator.vibrate(m_heavySequence, -1);
    }

    public void success() {
        m_vibrator.vibrate(m_successSequence, -1);
    }

    public void warning() {
        m_vibrator.vibrate(m_warningSequence, -1);
    }

    public void error() {
        m_vibrator.vibrate(m_errorSequence, -1);
    }

    public void selectionChanged() {
        m_vibrator.vibrate(m_selectionSequence, -1);
    }

    // Approximates an intensity by alternating short on/off pulses over the given duration
    private long[] genVibratorPattern(float intensity, long duration){
        // 0.6 gives about 0.2, 0.5 gives 0 and 1.0 gives 1.
        float dutyCycle = Math.abs(2 * intensity - 1); // between 0..1
        long hWidth =  (long) ((duration - 1) * dutyCycle) + 1;
        // Full duty leaves no gap: 1.0 over 25 ms yields [0, 25], one solid pulse.
        long lWidth =  dutyCycle == 1 ? 0 : 1;

        int pulseCount = (int) (2 * ((float) duration / (hWidth + lWidth)));
        long[] pattern = new long[pulseCount];
        for (int i = 0; i < pulseCount; ++i) {
            // Even slots are off-times and odd slots on-times, so from 0.5 up the long width is
            // on-time (0.6 over 25 ms gives [1,5,1,5,1,5,1,5]) and below it off-time (0.1 gives
            // [20,1]).
            pattern[i] = intensity < 0.5f ? (i % 2 == 0 ? hWidth : lWidth) : (i % 2 == 0 ? lWidth : hWidth);
        }
        return pattern;
    }

    // Joins two patterns with an off-time of the given delay between them
    private long[] appendPatterns(long[] pattern1, long delay, long[] pattern2) {
        // Even length ends on an on-time; odd length ends on an off-time, which the delay
        // overwrites.
        boolean smooth = pattern1.length % 2 == 0;
        long[] pattern = new long[pattern1.length + pattern2.length + (smooth ? 2 : 1)];

        int write = 0;

        for(int i = 0; i < pattern1.length; ++i){
            pattern[write++] = pattern1[i];
        }

        if(smooth){
            pattern[write++] = delay;
        }
        else{
            pattern[write-1] = delay;
        }

        // A zero on-time keeps pattern2's first value in an off slot.
        pattern[write++] = 0L;

        for(int i = 0; i < pattern2.length; ++i){
            pattern[write++] = pattern2[i];
        }

        return pattern;
    }
}
