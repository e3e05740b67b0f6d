package talvevio.epicdamageindicator.client.render;

/**
 * A projected point in GUI-scaled screen coordinates, with the scale its distance gives.
 */
public record ScreenPoint(float x, float y, float scale) {
}
