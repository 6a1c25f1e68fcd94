/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

/** The stand-in lens focuses anywhere, so a point carries nothing. */
public final class MeteringPoint {
    MeteringPoint() {
    }
}
