/* Stand-in for CameraX, which the registry does not serve: a plain device stand-in so that the app runs (see README). */
package androidx.camera.core;

public final class MeteringPointFactory {
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
