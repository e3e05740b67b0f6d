/*
 * Lists the animation styles selectable through the animationMode client config option.
 */
package talvevio.epicdamageindicator.config;

public enum AnimationMode {
    FLOATING, POPUP, ACCUMULATED,
    RISING, SLIDING, ASCEND, WAVE
}
